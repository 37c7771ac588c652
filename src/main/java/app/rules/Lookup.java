package app.rules;

/**
 * What a set of rules offers for one target.
 */
public class Lookup {
}
