package de.norrivia.zkl.commons;

/**
 * Argument checks shared by all parts.
 */
public final class Condition
{
    /**
     * Not instantiable. The class only holds static checks.
     */
    private Condition()
    {
    }

    /**
     * Throws an {@link IllegalArgumentException} with the given message when the condition is false.
     *
     * @param condition the condition that must hold
     * @param message the message of the exception
     */
    public static void checkArgument(boolean condition, String message)
    {
        if (!condition)
        {
            throw new IllegalArgumentException(message);
        }
    }
}
