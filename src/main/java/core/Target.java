package core;

/**
 * What a set of rules is applied to.
 */
public class Target {
}
