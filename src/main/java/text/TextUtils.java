package text;

public final class TextUtils {
    private TextUtils() {
    }

    /** True when the text is empty or holds only whitespace. */
    public static boolean isEmptyText(String text) {
        return text.isBlank();
    }
}
