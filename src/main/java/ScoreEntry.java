/**
 * Use the string and score fields for a score entry
 * The record ID is there in case you want to do something to this entry
 * like delete it or edit it
 */
public class ScoreEntry {
    /**
     * The RMS record ID. saveScore uses it to delete the lowest entry.
     */
    public int recordId;
    public String name;
    public int score;

    public ScoreEntry(int recordId, String name, int score) {
        this.recordId = recordId;
        this.name = name;
        this.score = score;
    }
}
