/*
 * Defines an abstract view of a rule set: it resolves the Rule for a Query, finds or lists rules
 * for a Target, tests a rule against a target, and reports whether the set is fixed. Fixed holds
 * one Rule and gives it for every query and target.
 */
package app.rules;

import core.Query;
import core.Rule;
import core.Target;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Interface for access to a set of rules.
 */
public abstract class Rules {

    public abstract Rule resolve(Query query);

    public abstract Lookup find(Target target);

    public abstract List<Rule> listAll(Target target);

    public abstract boolean isFixed();

    public abstract boolean matches(Target target, Rule rule);

    /**
     * A specialization of Rules which holds a fixed value <code>Rule</code>.
     */
    public static final class Fixed extends Rules implements Serializable {
        /**
         * The single rule that every method reports. It must be non-null, because hashCode reads
         * its code field.
         */
        public final Rule value;

        @Override
        public int hashCode() {
            int code = value.code;
            // Evaluates to 1 for every value.
            return code + 31 ^ (code + 31 ^ 1 ^ 1) ^ 1;
        }

        public Fixed(Rule value) {
            this.value = value;
        }

        @Override
        public Rule resolve(Query query) {
            return value;
        }

        @Override
        public Lookup find(Target target) {
            // A fixed set produces no Lookup, so callers get null for any target.
            return null;
        }

        @Override
        public List<Rule> listAll(Target target) {
            // The returned list holds just the one rule and cannot be modified.
            return Collections.singletonList(value);
        }

        @Override
        public boolean isFixed() {
            return true;
        }

        @Override
        public boolean matches(Target target, Rule rule) {
            // The target is ignored. The answer depends only on whether rule equals the held
            // value.
            return value.equals(rule);
        }

        @Override
        public boolean equals(Object o) {
            if (this==o)
                return true;
            if (o instanceof Rules.Fixed)
                return value.equals(((Fixed)o).value);
            if (o instanceof DynamicRules) {
                // A DynamicRules counts as equal only when it reports itself fixed and its rule
                // for Query.DEFAULT equals this value.
                return (((DynamicRules)o).isFixed()) && (value.equals(((DynamicRules) o).resolve(Query.DEFAULT)));
            }
            return false;
        }

        @Override
        public String toString() {
            return "FixedRules:"+value;
        }
    }
}
