/*
 * Drives the Brainstorm MIDlet through MicroEmulator's headless host and checks what a player sees
 * at each step. The start method launches the host and stores the running MIDlet in the midlet
 * field, so every other helper needs start (or menu) to have run first in each test. Keys and
 * commands reach the MIDlet through the host's DisplayAccess, and shownAfter then polls until a
 * different screen becomes current. That gives each step a wait on the next screen. The tests
 * cover the splash screens, the menu, the quiz, the high-score table, pause and resume, and error
 * alerts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the real Brainstorm MIDlet in MicroEmulator's headless host, as a player would.
 */
public class BrainstormTest {
    /** The answers of puzzle 1, in order */
    private static final String[] ANSWERS = {"Rome", "Mars", "Eight", "Au", "South"};
    /**
     * Passed to the host as the JAD properties file; unreadablePuzzleOrScoresShowErrorAlerts also
     * copies its lines to build a modified JAD.
     */
    private static final String MANIFEST = "src/main/MANIFEST.MF";
    private MIDlet midlet;

    /** Starts Brainstorm the way the host does; returns the first splash screen */
    private Displayable start(String jad, String recordStores) throws Exception {
        // The --rms argument picks the record store kind; most tests use "memory", while
        // highScoresStayAcrossRestarts uses "file" so scores survive a second start.
        Headless.main(new String[] {"--rms", recordStores, "--propertiesjad", jad, "Brainstorm"});
        this.midlet = MIDletBridge.getCurrentMIDlet();
        // Passing null means any current screen counts, so this returns the first screen the
        // MIDlet shows.
        return shownAfter(null);
    }

    /** Starts Brainstorm and passes both splash screens with a key; returns the menu */
    private List menu(String jad, String recordStores) throws Exception {
        // Each key press waits for a new screen; the cast fails if the screen after the second
        // splash is not a List.
        return (List) pressKey(pressKey(start(jad, recordStores)));
    }

    private List menu() throws Exception {
        return menu(MANIFEST, "memory");
    }

    /**
     * May be null before the MIDlet has shown anything, which shownAfter allows for.
     */
    private Displayable current() {
        return Display.getDisplay(this.midlet).getCurrent();
    }

    /** Polls briefly until the screen shown is no longer before */
    private Displayable shownAfter(Displayable before) throws InterruptedException {
        // 500 polls of 10 ms give a wait of about 5 s, long enough for the 2.5 s splash timeout.
        for (int i = 0; i < 500; i++) {
            // Screens are compared by identity, so a command that leaves the same Displayable
            // object current makes the wait fail.
            if (current() != null && current() != before)
                return current();
            Thread.sleep(10);
        }
        fail("the screen stayed " + before);
        // Unreachable, since fail throws, but the compiler needs a return.
        return null;
    }

    /** The host's side of the MIDlet's display, where keys and commands come in */
    private DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
    }

    private Displayable pressKey(Displayable canvas) throws Exception {
        // Any key would do; KEY_NUM5 stands for a player pressing a key to leave a splash screen.
        host().keyPressed(Canvas.KEY_NUM5);
        return shownAfter(canvas);
    }

    private static Vector commands(Displayable d) throws Exception {
        // setAccessible lets the reflective call through even if getCommands is not public.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector) getCommands.invoke(d);
    }

    private static String labels(Displayable d) throws Exception {
        // Each label is followed by a space, so a menu with Select and Exit gives "Select Exit ".
        StringBuffer labels = new StringBuffer();
        Vector commands = commands(d);
        for (int i = 0; i < commands.size(); i++)
            labels.append(((Command) commands.elementAt(i)).getLabel()).append(' ');
        return labels.toString();
    }

    /** The command that the current screen shows as label */
    private Command command(String label) throws Exception {
        // Returns the first command whose label matches exactly.
        Vector commands = commands(current());
        for (int i = 0; i < commands.size(); i++)
            if (label.equals(((Command) commands.elementAt(i)).getLabel()))
                return (Command) commands.elementAt(i);
        // The failure message lists the labels the screen does offer.
        fail(label + " is not among " + labels(current()));
        return null;
    }

    /** Carries out a command of the current screen, as the host does; returns the screen shown next */
    private Displayable press(Command c) throws Exception {
        // The screen is captured before the command so that shownAfter can wait until it changes.
        Displayable d = current();
        host().commandAction(c, d);
        return shownAfter(d);
    }

    private Displayable press(String label) throws Exception {
        return press(command(label));
    }

    /** Chooses entry index of the current list */
    private Displayable choose(int index) throws Exception {
        ((List) current()).setSelectedIndex(index, true);
        // The entry is selected first, because the MIDlet handles SELECT_COMMAND on the List's
        // selection.
        return press(List.SELECT_COMMAND);
    }

    /**
     * Returns the first item of the type in form order, or null if there is none.
     */
    private static <T> T item(Form form, Class<T> type) {
        for (int i = 0; i < form.size(); i++)
            if (type.isInstance(form.get(i)))
                return type.cast(form.get(i));
        return null;
    }

    /** Chooses puzzle 1 from the menu; returns the quiz form behind the first progress alert */
    private Form puzzle1() throws Exception {
        // The first choice is New game on the menu and the second is Puzzle 1 on the puzzle list;
        // OK then dismisses the "Question 1 of 5" alert.
        choose(0);
        choose(0);
        return (Form) press("OK");
    }

    /** Plays puzzle 1 from the menu, right on the first correct questions, up to the game-over alert */
    private void play(int correct) throws Exception {
        Form quiz = puzzle1();
        for (int i = 0; i < ANSWERS.length; i++) {
            // Questions before correct get the right answer and the rest get "x"; for example,
            // play(2) enters Rome, Mars, x, x, x and scores 2.
            item(quiz, TextField.class).setString(i < correct ? ANSWERS[i] : "x");
            if (i < ANSWERS.length - 1) {
                // Next shows a verdict alert and OK returns to the quiz; on the last question Done
                // instead leaves the game-over alert current.
                press("Next");
                press("OK");
            } else
                press("Done");
        }
    }

    /** Enters name on the name form behind the game-over alert; returns the score table */
    private String submit(String name) throws Exception {
        // Assumes the score ranks, since only then does OK on the game-over alert lead to the name
        // form.
        Form nameForm = (Form) press("OK");
        item(nameForm, TextField.class).setString(name);
        // The table alert is read after OK has taken the MIDlet back to the menu.
        Alert table = (Alert) press("Done");
        press("OK");
        return table.getString();
    }

    @Test
    public void startShowsSplashScreensThenMenu() throws Exception {
        // Only the first splash is left with a key, so the second one is tested for its timeout.
        Displayable splash2 = pressKey(start(MANIFEST, "memory"));
        assertTrue(splash2 instanceof Canvas);
        // The second splash screen leaves by itself after 2.5 s
        List menu = (List) shownAfter(splash2);
        assertEquals("Brainstorm", menu.getTitle());
        assertEquals(4, menu.size());
        assertEquals("New game", menu.getString(0));
        assertEquals("High scores", menu.getString(1));
        assertEquals("Help", menu.getString(2));
        assertEquals("About", menu.getString(3));
        assertEquals("Select Exit ", labels(menu));
        // A splash screen with no timeout leaves on a key; the host loaded SplashCanvas itself
        Canvas noTimeout = (Canvas) this.midlet.getClass().getClassLoader().loadClass("SplashCanvas")
                .getConstructors()[0].newInstance(Display.getDisplay(this.midlet), menu,
                        Image.createImage(1, 1), null, -1, 0, this.midlet);
        // This canvas was built with menu as its next screen; shownAfter(menu) waits until it is
        // showing, and a key must return exactly that menu.
        Display.getDisplay(this.midlet).setCurrent(noTimeout);
        assertSame(menu, pressKey(shownAfter(menu)));
    }

    @Test
    public void newGameListsPuzzlesAndBackReturns() throws Exception {
        List menu = menu();
        List puzzles = (List) choose(0);
        assertEquals(3, puzzles.size());
        assertEquals("Puzzle 1", puzzles.getString(0));
        assertEquals("Puzzle 3", puzzles.getString(2));
        assertSame(menu, press("Back"));
    }

    @Test
    public void puzzleShowsItsFirstQuestionAndQuitReturns() throws Exception {
        List menu = menu();
        choose(0);
        // Picks Puzzle 2 from the puzzle list.
        Alert progress = (Alert) choose(1);
        assertEquals("Question 1 of 5", progress.getString());
        Form quiz = (Form) press("OK");
        assertEquals("Puzzle 2", quiz.getTitle());
        assertEquals("Score: 0", item(quiz, StringItem.class).getText());
        Gauge gauge = item(quiz, Gauge.class);
        assertEquals(0, gauge.getValue());
        // The gauge tracks progress through the puzzle's five questions.
        assertEquals(5, gauge.getMaxValue());
        TextField answer = item(quiz, TextField.class);
        assertEquals("What is the capital of France?", answer.getLabel());
        assertEquals("P", answer.getString());
        assertSame(menu, press("Quit"));
    }

    @Test
    public void answersAreCheckedAndDoneEndsTheGame() throws Exception {
        menu();
        Form quiz = puzzle1();
        TextField answer = item(quiz, TextField.class);
        // The answer "rOME" is accepted for Rome, so the comparison ignores case.
        answer.setString("rOME");
        assertEquals("Correct!\n\nQuestion 2 of 5", ((Alert) press("Next")).getString());
        press("OK");
        // The same quiz form object is updated in place, so its score item now reads 1.
        assertEquals("Score: 1", item(quiz, StringItem.class).getText());
        answer.setString("Venus");
        assertEquals("Incorrect, the answer was Mars.\n\nQuestion 3 of 5",
                     ((Alert) press("Next")).getString());
        press("OK");
        // Question 3 is answered with whatever the field then holds; only the command change is
        // checked here.
        press("Next");
        press("OK");
        assertTrue(labels(quiz).contains("Next") && !labels(quiz).contains("Done"));
        // Next on the second-to-last question turns into Done
        press("Next");
        press("OK");
        assertTrue(labels(quiz).contains("Done") && !labels(quiz).contains("Next"));
        // The fifth answer is wrong, so the score stays 1.
        Alert gameOver = (Alert) press("Done");
        assertEquals("Game over", gameOver.getTitle());
        assertEquals("Incorrect, the answer was South.\n\nGame over! Your score: 1",
                     gameOver.getString());
    }

    @Test
    public void rankedScoresAreNamedAndTheBestFiveKept() throws Exception {
        menu();
        play(1);
        Form nameForm = (Form) press("OK");
        assertEquals("High scores", nameForm.getTitle());
        assertEquals("You are number 1 on the high score table! Your name:",
                     ((StringItem) nameForm.get(0)).getText());
        // A blank name is stored as Anonymous.
        item(nameForm, TextField.class).setString(" ");
        assertEquals("1) Anonymous - 1\n", ((Alert) press("Done")).getString());
        press("OK");
        // Scores 5, 4, 3 and 2 join Anonymous's 1, filling the five kept places.
        play(5);
        submit("e");
        play(4);
        submit("d");
        play(3);
        submit("c");
        play(2);
        submit("b");
        // A score below the five kept goes back to the menu without the name form
        play(1);
        assertTrue(press("OK") instanceof List);
        // A 3 pushes Anonymous out; its place among the tied 3s is not checked, only that f is
        // present.
        play(3);
        String table = submit("f");
        assertTrue(table, table.startsWith("1) e - 5\n2) d - 4\n"));
        assertTrue(table, table.endsWith("5) b - 2\n"));
        assertTrue(table, table.contains(") f - 3\n"));
        assertFalse(table, table.contains("Anonymous"));
    }

    @Test
    public void highScoresStayAcrossRestarts() throws Exception {
        // File-backed stores live under this directory; deleting in reverse path order removes
        // files before the folders that hold them.
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        if (stores.exists())
            Files.walk(stores.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        menu(MANIFEST, "file");
        assertEquals("No high scores yet", ((Alert) choose(1)).getString());
        press("OK");
        play(2);
        submit("ann");
        // A second start with "file" stores acts as a restart that must read back ann's score.
        menu(MANIFEST, "file");
        Alert table = (Alert) choose(1);
        assertEquals("High scores", table.getTitle());
        assertEquals("1) ann - 2\n", table.getString());
    }

    @Test
    public void helpShowsTheTextForTheDeviceKeys() throws Exception {
        menu();
        Alert help = (Alert) choose(2);
        assertEquals("Help", help.getTitle());
        // The host device here has no Send key, so the plain help text is expected.
        assertEquals(LocalizedStrings.load("BrainstormStrings", false).get("help.text"), help.getString());
        // A device whose key -14 is Send gets the text kept under help.text.send
        LocalizedStrings send = LocalizedStrings.load("BrainstormStrings", true);
        assertTrue(send.get("help.text").contains("Send"));
        assertFalse(help.getString().contains("Send"));
        // A key with no ".send" variant falls back to the plain text.
        assertEquals("Brainstorm", send.get("title"));
    }

    @Test
    public void aboutShowsVersionAndLocale() throws Exception {
        menu();
        Alert about = (Alert) choose(3);
        assertEquals("About", about.getTitle());
        assertTrue(about.getString().startsWith("Brainstorm\nCopyright Sample Games, Inc. 2003\n"));
        assertTrue(about.getString().contains("\nversion 1.0.0\nlocale "));
        // Catches a version or locale property that was missing and printed as null.
        assertFalse(about.getString().contains("null"));
    }

    @Test
    public void resumeShowsTheScreenThatWasUpAndExitEnds() throws Exception {
        menu();
        Form quiz = puzzle1();
        // Pausing through the host and then showing another form acts like an incoming call taking
        // over the screen.
        MIDletBridge.getMIDletAccess(this.midlet).pauseApp();
        // While paused, the phone shows a screen of its own
        Form call = new Form("Call");
        Display.getDisplay(this.midlet).setCurrent(call);
        shownAfter(quiz);
        MIDletBridge.getMIDletAccess(this.midlet).startApp();
        // startApp must bring back the quiz form that was up before the pause.
        assertSame(quiz, shownAfter(call));
        press("Quit");
        // Called directly rather than through press, since the MIDlet ends and no next screen
        // would appear.
        host().commandAction(command("Exit"), current());
        // Waits up to about 1 s for the host to drop the ended MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == this.midlet; i++)
            Thread.sleep(10);
        assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void unreadablePuzzleOrScoresShowErrorAlerts() throws Exception {
        Path jad = Files.createTempFile("brainstorm", ".jad");
        // Drops the Trivia-Set-Count line from the copied JAD; the list then shows 59 puzzles,
        // most of which are not in the jar.
        Files.write(jad, Files.readAllLines(Paths.get(MANIFEST)).stream()
                    .filter(line -> !line.startsWith("Trivia-Set-Count")).collect(Collectors.toList()));
        menu(jad.toString(), "memory");
        List puzzles = (List) choose(0);
        assertEquals(59, puzzles.size());
        // Puzzle 4 is not in the jar
        Alert error = (Alert) choose(3);
        assertEquals("Error", error.getTitle());
        assertTrue(error.getString().startsWith("Could not load the puzzle: "));
        assertSame(puzzles, press("OK"));
        press("Back");
        // Adds a 3-byte record to the "scores1" store, which the MIDlet then fails to read when
        // High scores is chosen.
        RecordStore store = RecordStore.openRecordStore("scores1", true);
        store.addRecord(new byte[] {1, 2, 3}, 0, 3);
        store.closeRecordStore();
        error = (Alert) choose(1);
        assertEquals("Error", error.getTitle());
        assertTrue(error.getString().startsWith("Could not read or save the high scores: "));
    }
}
