package checks;

/**
 * Checks of parameters that must not be null.
 */
public final class ParamChecks {
    /**
     * Private: holds static checks only, no instances.
     */
    private ParamChecks() {
    }

    public static void checkParameterNotNull(final Object value, final String name) {
        if (value == null) {
            // The message names the parameter.
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
