package enums;

/**
 * Helpers of the enums that are kept as their ordinal codes (1 for the first constant, 0 for
 * none).
 */
public final class EnumValues {
    /** The codes of all count constants: 1 to count. */
    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    /** A code of 0 stands for null, which the caller does not accept. */
    public static void check(int code) {
        if (code == 0) {
            throw null;
        }
    }
}
