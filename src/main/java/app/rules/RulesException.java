package app.rules;

import core.RuleException;

/**
 * Exception for rule processing related errors.
 */
public class RulesException extends RuleException {

    /**
     * Thrown when processing rules fails.
     */
    public RulesException(String message) {
        super(message);
    }

    public RulesException(String message, Throwable cause) {
        super(message, cause);
    }
}
