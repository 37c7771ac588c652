package app.dose;

public class IsotopeAlt {

    /**
     * The constructor ignores all of its arguments.
     */
    public IsotopeAlt(String name, double hl, String hl_u, double init_amount, String l) {

    }
}
