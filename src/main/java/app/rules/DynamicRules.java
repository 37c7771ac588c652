package app.rules;

import core.Query;
import core.Rule;
import core.Target;

import java.util.List;

/**
 * Rules that can change: a list of rules, the first of which answers a query.
 */
public final class DynamicRules extends Rules {
    public final List<Rule> rules;

    public DynamicRules(List<Rule> rules) {
        this.rules = rules;
    }

    @Override
    public Rule resolve(Query query) {
        // Always the first rule, whatever the query. An empty list throws
        // IndexOutOfBoundsException.
        return rules.get(0);
    }

    @Override
    public Lookup find(Target target) {
        return null;
    }

    @Override
    public List<Rule> listAll(Target target) {
        return rules;
    }

    @Override
    public boolean isFixed() {
        return rules.size() == 1;
    }

    @Override
    public boolean matches(Target target, Rule rule) {
        // contains uses Rule.equals, so rules compare by code.
        return rules.contains(rule);
    }
}
