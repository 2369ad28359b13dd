import javax.microedition.lcdui.Canvas;

/**
 * Contains static string utility functions
 */
public final class StringUtil {
    /**
     * Replaces every occurrence of oldString in source with newString.
     * Returns source unchanged if any argument is null or oldString is empty.
     */
    public static String replace(String source, String oldString,
                                       String newString) {
        // Replacement proceeds left to right without overlap. "a{0}b{0}" with "7" gives "a7b7",
        // and the inserted text is never rescanned.
        if (source == null || oldString == null || newString == null
                || oldString.length() == 0)
            return source;
        if (source.indexOf(oldString) == -1)
            return source;
        StringBuffer buffer = new StringBuffer(source.length());

        while (true) {
            int position = source.indexOf(oldString);
            if (position == -1) {
                buffer.append(source);
                break;
            } else {
                buffer.append(source.substring(0, position)).append(newString);
                source = source.substring(position + oldString.length());
            }
        }
        return buffer.toString();
    }
        
    /** Performs "Send" key check
     * @param c Canvas from which to obtain the key names
     * @return Whether key code -14 is named "Send" or "Enter"
     */
    public static boolean hasSendKey(Canvas c) {
        // getKeyName may throw for key codes the device doesn't know
        try {
            // getKeyName throws for key codes the device does not define, and the catch turns that
            // into false.
            return "Send".equals(c.getKeyName(-14))
                    || "Enter".equals(c.getKeyName(-14));
        } catch (Throwable t) { return false; }
    }
}
