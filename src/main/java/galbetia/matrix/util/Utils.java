package galbetia.matrix.util;

/**
 * Argument checks. The asserts throw IllegalArgumentException naming the argument.
 */
public class Utils {
    private Utils() {
    }

    public static boolean isEmpty(String value) {
        // Both null and "" count as empty.
        return value == null || value.length() == 0;
    }

    public static void assertNotEmpty(String value, String name) {
        if (isEmpty(value))
            throw new IllegalArgumentException(name + " must not be empty");
    }

    /**
     * Ids of the cloud start at 1, so 0 (an unset long) and negative values are undefined.
     */
    public static void assertNumberDefined(long value, String name) {
        // Example: 0 and -3 throw, and 1 passes.
        if (value <= 0)
            throw new IllegalArgumentException(name + " is not defined");
    }
}
