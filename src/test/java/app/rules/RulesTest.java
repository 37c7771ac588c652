/*
 * Checks that Rules.Fixed resolves, lists and matches its one rule and follows the equals and
 * hashCode contract. Also checks that DefaultBootstrap.load() registers plugins listed as Java
 * services.
 */
package app.rules;

import static org.junit.Assert.*;

import core.Query;
import core.Rule;
import core.Target;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RulesTest {
    /** Listed in src/test/resources/META-INF/services/app.rules.Plugin. */
    public static class TestPlugin extends Plugin {
    }

    @Test
    public void fixedRulesResolveListAndCompare() {
        Rule rule = new Rule(7);
        Rules fixed = new Rules.Fixed(rule);
        // resolve hands back the very Rule instance it was given.
        assertSame(rule, fixed.resolve(Query.DEFAULT));
        assertEquals(Collections.singletonList(rule), fixed.listAll(new Target()));
        assertTrue(fixed.matches(null, new Rule(7)));
        assertFalse(fixed.matches(null, new Rule(8)));
        assertEquals(fixed, new Rules.Fixed(new Rule(7)));
        // Fixed wrappers of different rules share a hash code, which equals permits; Fixed also
        // equals a DynamicRules holding the one equal rule.
        assertEquals(new Rules.Fixed(new Rule(8)).hashCode(), fixed.hashCode());
        assertEquals(fixed, new DynamicRules(Collections.singletonList(new Rule(7))));
        assertNotEquals(fixed, new DynamicRules(Arrays.asList(new Rule(7), new Rule(8))));
    }

    @Test
    public void defaultBootstrapRegistersServicePlugins() {
        new Bootstrap.DefaultBootstrap().load();
        // Passes only if TestPlugin's service entry was loaded into Plugin.registered.
        assertTrue(Plugin.registered.stream().anyMatch(p -> p instanceof TestPlugin));
    }
}
