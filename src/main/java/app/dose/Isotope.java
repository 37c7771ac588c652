package app.dose;

public class Isotope {
    public double amount = 1.0d;
    public double doseFactor = 1.0d;
    public String label = "";
    public String unit = "";

    /**
     * The name argument is not stored.
     */
    public Isotope(String name, double hl, String hl_u, double init_amount, String l) {
        this.doseFactor = hl;
        this.unit = hl_u;
        this.amount = init_amount;
        this.label = l;
    }
}
