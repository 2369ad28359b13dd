import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * This class encapsulates RMS saving, loading, and ranking of scores, as well
 * as a form for submitting scores (defaultName is set if the entry is
 * blank).
 */
public class ScoreStore implements RecordComparator, CommandListener {
    /**
     * Shared comparator for loadScores. Its game and form fields are unused in this role.
     */
    private static ScoreStore scoreComparator = new ScoreStore();
    /** The owner at any one time */
    private Brainstorm game;
    /** Set when createNameForm is called, used if name is empty on submission */
    private String defaultName;
    /** Holds input */
    private TextField nameField;

    /**
     * Returns zero for #1, one for #2, ..., -1 for all lower, to add a new high score.
     * @param storeId Record store ID
     * @param score Score to attempt to find rank for
     * @return Highscore rank for submitted score, or -1 for none
     * @throws Exception Database loading error
     */
    public static int rankFor(int storeId, int score) throws Exception {
        ScoreEntry[] scores = loadScores(storeId);
        // Slots are sorted highest first, and the first empty slot or strictly lower score gives
        // the rank. For [50, 40, 30, null, null], 40 ranks 2, below the existing 40.
        for (int i = 0; i < scores.length; i++)
            if (scores[i] == null || score > scores[i].score) return i;
        return -1;
    }

    public static void saveScore(int storeId, String name, int score)
            throws Exception {
        RecordStore store = null;
        try {
            ScoreEntry[] scores = loadScores(storeId);
            // The store is named "scores" + storeId, such as "scores1", and is created if absent.
            store = RecordStore.openRecordStore("scores" + storeId, true);
            
            // Get rid of lowest score
            if (scores[4] != null) {
                store.deleteRecord(scores[4].recordId);
            }
            // Save new score
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Record layout is a UTF name, then an int score. compare and loadScores read in this
            // same order.
            dos.writeUTF(name);
            dos.writeInt(score);
            dos.close();
            byte[] record = baos.toByteArray();
            store.addRecord(record, 0, record.length);
        } finally {
            try {
                // store is null if opening failed, and the catch absorbs the resulting exception.
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
    }

    /**
     * Never returns null. An empty score slot is represented with a null.
     */
    public static ScoreEntry[] loadScores(int storeId) throws Exception {
        RecordStore store = null;
        // Five slots, so the store must hold at most five records or index overflows the array.
        ScoreEntry[] returnArray = new ScoreEntry[5];
        try {
            store = RecordStore.openRecordStore("scores" + storeId,
                                                                true);
            RecordEnumeration recordEnum = null;
            try {
                // The enumeration is sorted highest score first by compare, and is not kept
                // updated.
                recordEnum = store.enumerateRecords(null, scoreComparator, false);
            } catch (Throwable t) {
                // No scores
            }
            if (recordEnum != null) {
                int index = 0;
                while (recordEnum.hasNextElement()) {
                    int id = recordEnum.nextRecordId();
                    ByteArrayInputStream bais = new ByteArrayInputStream(
                            store.getRecord(id));
                    DataInputStream dis = new DataInputStream(bais);
                    returnArray[index++] = new ScoreEntry(id, dis
                                                                    .readUTF(), dis.readInt());
                    dis.close();
                }
            }
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
        return returnArray;
    }

    /**
     * Builds a form asking for the player's name; its command calls submitScore
     */
    public Form createNameForm(Brainstorm game, String title, String message,
                                     String command, String defaultName) {
        this.game = game;
        this.defaultName = defaultName;
        Form nameForm = new Form(title);
        nameForm.append(message);
        this.nameField = new TextField(null, null, 25, TextField.ANY);
        nameForm.append(this.nameField);
        nameForm.addCommand(new Command(command, Command.SCREEN, 1));
        nameForm.setCommandListener(this);
        return nameForm;
    }

    public void commandAction(Command c, Displayable d) {
        String name = this.nameField.getString();
        // A blank or whitespace-only name becomes defaultName. Other names are stored untrimmed.
        if (name.trim().length() == 0) name = this.defaultName;
        this.game.submitScore(name);
    }

    /**
     * Compares two scores, arrange descending.
     */
    public int compare(byte[] a, byte[] b) {
        try {
            // Read scores from records
            ByteArrayInputStream bais1 = new ByteArrayInputStream(a);
            DataInputStream dis1 = new DataInputStream(bais1);

            dis1.readUTF(); // Skip name
            int scoreA = dis1.readInt();
            dis1.close();
            ByteArrayInputStream bais2 = new ByteArrayInputStream(b);
            DataInputStream dis2 = new DataInputStream(bais2);
            dis2.readUTF();
            int scoreB = dis2.readInt();
            dis2.close();
            if (scoreA > scoreB) return RecordComparator.PRECEDES;
            if (scoreA < scoreB) return RecordComparator.FOLLOWS;
            return RecordComparator.EQUIVALENT;
        } catch (Throwable t) {
            // Unreadable records count as equal, so sorting never throws.
            return RecordComparator.EQUIVALENT;
        }
    }
}
