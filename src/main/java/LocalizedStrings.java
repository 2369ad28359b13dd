import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Holds the texts shown on screen, read from a strings resource of
 * "key=value" lines (UTF-8), as CLDC has no java.util.Properties.
 */
public final class LocalizedStrings {
    /** The texts, by key */
    private Hashtable table = new Hashtable();
    /** Whether get prefers the text kept under KEY + ".send" */
    private boolean hasSendKey;

    /**
     * Reads the resource "/" + name + ".properties".
     * @param name Name of the strings resource
     * @param hasSendKey Whether the device has a Send key; then the text
     *        kept under KEY + ".send" is what get(KEY) returns
     */
    public static LocalizedStrings load(String name, boolean hasSendKey) {
        LocalizedStrings strings = new LocalizedStrings();
        strings.hasSendKey = hasSendKey;
        LineReader reader = null;
        try {
            // The resource is decoded as UTF-8, whatever the platform's default encoding is.
            reader = new LineReader(new InputStreamReader(
                    LocalizedStrings.class.getResourceAsStream(
                    "/" + name + ".properties"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                int equals = line.indexOf('=');
                // Lines with no '=' or an empty key are skipped. Only the first '=' splits, so "a
                // = b=c" gives key "a" and value "b=c".
                if (equals > 0)
                    strings.table.put(line.substring(0, equals).trim(),
                                      line.substring(equals + 1).trim());
            }
        } catch (Exception e) {
        } finally {
            try {
                reader.close();
            } catch (Throwable t) {}
        }
        return strings;
    }

    /** Returns the text kept under key, or null */
    public String get(String key) {
        // When hasSendKey is set, "help.text.send" wins if present. A key without a ".send" entry
        // falls back to the plain key.
        Object text = this.hasSendKey ? this.table.get(key + ".send") : null;
        return (String) (text != null ? text : this.table.get(key));
    }
}
