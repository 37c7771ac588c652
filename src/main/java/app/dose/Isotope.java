/*
 * Holds an isotope's dose factor, unit, amount and label as public mutable fields. The constructor
 * overwrites the defaults of 1.0 and empty strings for all four.
 */
package app.dose;

public class Isotope {
    public double amount = 1.0d;
    public double doseFactor = 1.0d;
    public String label = "";
    public String unit = "";

    public Isotope(String name, double doseFactor, String unit, double amount, String label) {
        this.doseFactor = doseFactor;
        this.unit = unit;
        this.amount = amount;
        this.label = label;
    }
}
