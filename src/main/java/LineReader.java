import java.io.IOException;
import java.io.Reader;

/**
 * Reads text a line at a time, as CLDC has no BufferedReader.
 */
public final class LineReader {
    /** The reader that the characters come from */
    private Reader reader;

    /**
     * The reader is closed only through close.
     */
    public LineReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Returns the next line without its end ("\n" or "\r\n"),
     * or null at the end of the stream.
     */
    public String readLine() throws IOException {
        StringBuffer buffer = new StringBuffer();
        int c;
        while ((c = this.reader.read()) != -1 && c != '\n')
            buffer.append((char) c);
        // A last line with no "\n" is still returned. Null comes only when nothing at all is left,
        // so "\n" alone gives "".
        if (c == -1 && buffer.length() == 0)
            return null;
        int length = buffer.length();
        // Drops just one '\r' before the '\n', so "a\r\n" gives "a". A '\r' elsewhere in the line
        // stays.
        if (length > 0 && buffer.charAt(length - 1) == '\r')
            buffer.setLength(length - 1);
        return buffer.toString();
    }

    public void close() throws IOException {
        this.reader.close();
    }
}
