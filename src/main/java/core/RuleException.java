package core;

/**
 * Thrown when a rule cannot be found or applied.
 */
public class RuleException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public RuleException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public RuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
