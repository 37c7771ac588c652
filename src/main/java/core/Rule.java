/*
 * Identifies a rule by its integer code: equal codes mean equal rules, and the code doubles as the
 * hash, so rules work as map keys.
 */
package core;

/**
 * One rule, known by its code.
 */
public class Rule {
    public final int code;

    public Rule(int code) {
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Rule && ((Rule) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Rule:" + code;
    }
}
