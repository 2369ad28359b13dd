/*
 * Runs a quiz game on a MIDP handset. On first start, startApp shows one or two chained splash
 * canvases while a background thread (run, then buildUi) builds the menu, the puzzle list and the
 * quiz form, and sets ready so the splash can hand over the screen. Choosing a puzzle loads its
 * questions from a numbered resource. commandAction then steps currentIndex through them, scores
 * each answer into score, and shows a timed alert before each question. After the last one,
 * showGameOver asks ScoreStore for a rank and either shows a name form, whose command calls back
 * into submitScore, or returns to the menu.
 */
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The main class for the game, which handles all the menus and interaction.
 * @see SplashCanvas
 * @see ScoreStore
 */
public class Brainstorm extends MIDlet
implements CommandListener, Runnable {
    /** The class that localizes almost everything */
    private LocalizedStrings strings;
    /** Screen shown when the app was paused, restored on resume */
    private Displayable pendingDisplayable;
    /** If the app has been started before, or not */
    private boolean started = false;
    /**
     * Created in buildUi with localized labels; commandAction dispatches by comparing identity, so
     * each command must stay the single instance made there.
     */
    private Command helpCommand;
    private Command aboutCommand;
    private Command exitCommand;
    private Command nextCommand;
    private Command doneCommand;
    private Command quitCommand;
    private Command backCommand;
    private Command selectCommand;
    /**
     * Stays null if the resource fails to load; null is accepted as a list entry image, so the
     * list still builds.
     */
    private Image iconImage;
    private Image jayImage;
    /**
     * Built at field initialization rather than in buildUi, so startApp can pass it to the splash
     * canvas as the next screen before the background thread has filled in its title, commands and
     * entries.
     */
    private List menuList = new List("", List.IMPLICIT);
    /**
     * This list, the form and its items are all created by buildUi and are null until it has run.
     */
    private List puzzleList;
    private Form quizForm;
    private Gauge progressGauge;
    private StringItem scoreItem;
    /**
     * Left null when the screen is 140 pixels tall or less; showQuestion checks for null before
     * appending it.
     */
    private ImageItem jayItem;
    private TextField answerField;
    /** The currently displayed question, used in several places */
    private int currentIndex = -1;
    /**
     * Refilled by loadQuestions for every puzzle; an empty vector after loading means the puzzle
     * could not be read.
     */
    private Vector questions = new Vector(6);
    /**
     * Sum of the points of every correctly answered question in the current game; reset to 0 when
     * a puzzle is chosen.
     */
    private int score;
    /** Prevents the same game's score from being submitted more than once */
    private boolean scoreSubmitted;
    /** Set to true once the nonessential stuff is finished being created */
    public boolean ready = false;

    /** Initializes the lowest priority stuff */
    public void run() {
        // Builds the menus and the quiz form while the splash screen shows
        buildUi();
    }

    /**
     * Runs on the thread started by startApp, so everything it assigns is only safe to use after
     * ready turns true.
     */
    private void buildUi() {
        // Temporary canvas, only used to query key names and screen height
        Canvas can = new SplashCanvas(null, null, null, null, -1,
                                                    -1, null);
        // Localized strings
        strings = LocalizedStrings.load("BrainstormStrings",
                 StringUtil.hasSendKey(can));

        // Load images
        try {
            // Each image is loaded in its own try block, so one missing resource leaves only that
            // image null and does not stop the rest of the UI from being built.
            iconImage = Image.createImage("/icon.png");
        } catch (Exception e) {}
        Image scoresImage = null;
        try {
            scoresImage = Image.createImage("/icon_scores.png");
        } catch (Throwable t) {}
        Image helpImage = null;
        try {
            helpImage = Image.createImage("/icon_help.png");
        } catch (Throwable t) {}
        Image aboutImage = null;
        try {
            aboutImage = Image.createImage("/icon_about.png");
        } catch (Throwable t) {}
        try { jayImage = Image.createImage("/jay.png");
        } catch (Exception e) {}
        
        // Commands
        nextCommand = new Command(strings.get("menu.next"), Command.SCREEN, 1);
        // The priorities 1 to 8 order the commands when the handset groups them into a menu; quit
        // and back are BACK types, so the handset may map them to its back key.
        doneCommand = new Command(strings.get("menu.done"), Command.SCREEN, 2);
        quitCommand = new Command(strings.get("menu.quit"), Command.BACK, 3);
        backCommand = new Command(strings.get("menu.back"), Command.BACK, 4);
        selectCommand = new Command(strings.get("menu.select"), Command.SCREEN, 5);
        helpCommand = new Command(strings.get("menu.help"), Command.SCREEN, 6);
        aboutCommand = new Command(strings.get("menu.about"), Command.HELP, 7);
        exitCommand = new Command(strings.get("menu.exit"), Command.EXIT, 8);

        // Main menu list

        this.menuList.setTitle(strings.get("title"));
        // commandAction identifies the chosen entry by comparing its text with the localized
        // labels, so the order of the appends below does not affect dispatch.
        this.menuList.setCommandListener(this);
        this.menuList.addCommand(this.selectCommand);
        this.menuList.addCommand(this.exitCommand);
        this.menuList.append(strings.get("menu.newGame"), this.iconImage);
        this.menuList.append(strings.get("menu.scores"), scoresImage);
        this.menuList.append(strings.get("menu.help"), helpImage);
        this.menuList.append(strings.get("menu.about"), aboutImage);
        
        // Puzzle chooser
        
        this.puzzleList = new List(strings.get("title"), List.IMPLICIT);
        this.puzzleList.setCommandListener(this);
        this.puzzleList.addCommand(this.selectCommand);
        this.puzzleList.addCommand(this.backCommand);

        // The default of 59 is kept when the Trivia-Set-Count property is absent or not a number,
        // because parseInt then throws and the catch leaves count unchanged. Each entry i is
        // numbered i + 1; with count 3 the entries are numbered 1, 2 and 3, and choosing the
        // second loads resource "/2".
        int count = 59;
        try {
            count = Integer.parseInt(getAppProperty("Trivia-Set-Count"));
        } catch (Exception e) {}
        for (int i = 0; i < count; i++)
            this.puzzleList.append(
            StringUtil.replace(strings.get(
            "puzzlesList.entry"), "{0}", Integer.toString(i + 1)), iconImage);
        // The quiz form
        
        this.quizForm = new Form(null);
        this.quizForm.setCommandListener(this);
        this.quizForm.addCommand(this.quitCommand);
        
        // Progress through the current puzzle
        this.progressGauge = new Gauge("", false, 1, 0);
        // The maximum of 1 is only a placeholder; a non-interactive gauge needs a positive
        // maximum, and each puzzle sets its real maximum when it starts.
        this.quizForm.append(this.progressGauge);

        this.scoreItem = new StringItem(null, null);
        this.quizForm.append(this.scoreItem);
        // The height of the temporary canvas stands in for the usable screen height; the picture
        // is only added when there is more than 140 pixels.
        if (can.getHeight() > 140) {
            // There is *some* vertical room available, show image
            this.jayItem = new ImageItem(
            null, this.jayImage, ImageItem.LAYOUT_LEFT
                                            | ImageItem.LAYOUT_NEWLINE_BEFORE
                                            | ImageItem.LAYOUT_NEWLINE_AFTER, null);
            this.quizForm.append(this.jayItem);
        }
        // Answers are limited to six characters and can contain any input.
        this.answerField = new TextField(null, null,
                                                 6,
                                                 TextField.ANY);
        this.quizForm.append(this.answerField);
        // Set last, so the splash canvas, which polls this flag before switching screens, never
        // shows a menu or form that is only half built.
        this.ready = true;
    }

    /** Shows the splash screens on first start, otherwise resumes the last screen */
    public void startApp() {
        // The first call shows the splash screens; later calls come after pauseApp and restore the
        // remembered screen instead.
        if (!this.started) {
            this.started = true;
            // Show the splash screen(s) while the rest of the UI is built
            Image splashImage = null;
            Image splash2Image = null;
            try {
                // The color splash image is used on color displays and the black-and-white one
                // otherwise; either load may fail and leave the image null.
                splashImage = Image.createImage(Display.getDisplay(this).isColor() ?
                                                   "/splash_color.png" : "/splash_bw.png");
            } catch (Exception e) {}
            try {
                splash2Image = Image.createImage("/splash2.png");
            } catch (Exception e) {}

            SplashCanvas splash;

            // The background colors are hex RGB strings read from application properties, with
            // built-in defaults; for example "ff9900" parsed in base 16 gives 0xFF9900.
            int color = Integer.parseInt((getAppProperty("Splash1-BG-Color") != null ?
                                                 getAppProperty("Splash1-BG-Color") : "ff9900"), 16);
            int bwColor = Integer.parseInt((getAppProperty("Splash1-BG-BW") != null ?
                                                    getAppProperty("Splash1-BG-BW") : "ffffff"), 16);
            int splash2Color = Integer.parseInt(
                                                (getAppProperty("Splash2-BG") != null ?
                                                 getAppProperty("Splash2-BG") : "ffffff"), 16);
            // Without a second image, one splash leads straight to the menu. Otherwise the first
            // splash leads to the second, which leads to the menu. Each splash times out after
            // 2500 ms or is dismissed by a key or a tap.
            if (splash2Image == null)
                splash = new SplashCanvas(Display.getDisplay(this),
            this.menuList, splashImage, null, 2500,
                                                  (Display.getDisplay(this).isColor() ? color
                                                           : bwColor), this);
            else {
                SplashCanvas splash2 = new SplashCanvas(
                                                                                    Display.getDisplay(this),
            this.menuList, splash2Image,
                                                                                    null, 2500,
                                                                                    splash2Color, this);
                splash = new SplashCanvas(Display.getDisplay(this),
                                                                          splash2, splashImage, null, 2500,
                                                                          (Display.getDisplay(this).isColor() ? color
                                                                                   : bwColor), this);
            }

            // The splash is shown before the builder thread starts; its dismissal waits on ready,
            // so the menu cannot appear before buildUi finishes.
            Display.getDisplay(this).setCurrent(splash);
            // Start loading the other stuff in another thread
            new Thread(this).start();
        } else {
            // Falls back to the main menu if nothing was recorded when the app was paused.
            if (this.pendingDisplayable != null)
                Display.getDisplay(this).setCurrent(this.pendingDisplayable);
            else
                Display.getDisplay(this).setCurrent(this.menuList);
            // Cleared so that a later resume without a new pause shows the menu rather than an old
            // screen.
            this.pendingDisplayable = null;
        }
    }

    /**
     * Called by the platform; the screen recorded here is the one startApp restores on resume.
     */
    public void pauseApp() {
        // Remember the current screen so it can be restored on resume
        this.pendingDisplayable = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {}

    /** Handles the menus, the puzzle chooser and the quiz form */
    public void commandAction(Command c, Displayable d) {
        // Both the list's implicit select and the explicit Select command arrive here. The chosen
        // entry is matched by its text.
        if (d == this.menuList && (c == List.SELECT_COMMAND
                                           || c == this.selectCommand)) {
            // Handle menu choice
            String choice = this.menuList.getString(
                                                            this.menuList.getSelectedIndex());
            if (choice.equals(strings.get("menu.newGame"))) {
                Display.getDisplay(this).setCurrent(this.puzzleList);
            } else if (choice.equals(strings.get("menu.scores"))) {
                showScores();
            } else if (choice.equals(strings.get("menu.help"))) {
                showHelp();
            } else if (choice.equals(strings.get("menu.about"))) {
                showAbout();
            }
        } else if (d == this.puzzleList
                           && (c == List.SELECT_COMMAND
                                       || c == this.selectCommand)) {
            // Handle puzzle choice
            loadQuestions("/" + (this.puzzleList.getSelectedIndex() + 1));
            // A puzzle that could not be read has no questions to show
            if (this.questions.size() == 0)
                return;
            // The quiz form takes the text of the chosen puzzle entry as its title.
            this.quizForm.setTitle(this.puzzleList.getString(
                                           this.puzzleList.getSelectedIndex()));
            // A finished game may have left Done on the form, so it is swapped back for Next
            // before the first question.
            this.quizForm.removeCommand(this.doneCommand);
            this.quizForm.addCommand(this.nextCommand);
            this.progressGauge.setValue(0);
            // The maximum equals the number of questions and the value is the current index, so
            // the gauge shows how many questions have already been answered.
            this.progressGauge.setMaxValue(this.questions.size());
            this.score = 0;
            // Allows exactly one score submission for this new game.
            this.scoreSubmitted = false;
            this.currentIndex = 0;
            showQuestion(this.currentIndex, null);
        } else if (c == this.nextCommand || c == this.doneCommand) {
            // Check the answer to the current question
            Question question = (Question)
                                  this.questions.elementAt(this.currentIndex);
            // The typed text is checked case-insensitively against the stored answer.
            question.userAnswer = this.answerField.getString();
            // Correct!
            if (question.isCorrect())
                this.score += question.points;
            // An incorrect answer puts the right answer into the "{0}" of the localized message,
            // and that message is shown before the next question or on the game over screen.
            String message = (question.isCorrect() ? strings.get(
                                                       "correctAlert.text") : StringUtil.replace(strings.get("incorrectAlert.text"),
                                                                                "{0}", question.answer));
            // With 5 questions, answering index 3 swaps Next for Done, and answering index 4 ends
            // the game and returns to the menu.
            if (this.currentIndex == this.questions.size() - 1) {
                // That was the last question
                showGameOver(this.menuList, message);
            } else {
                if (this.currentIndex == this.questions.size() - 2) {
                    // The next question is the last one
                    this.quizForm.removeCommand(this.nextCommand);
                    this.quizForm.addCommand(this.doneCommand);
                }
                // Show the next question
                showQuestion(++this.currentIndex, message);
            }
        } else if (c == this.quitCommand || c == this.backCommand) {
            // Quit on the quiz form and Back on the puzzle list both return to the main menu
            // without saving anything.
            Display.getDisplay(this).setCurrent(this.menuList);
        } else if (c == this.helpCommand) {
            showHelp();
        } else if (c == this.aboutCommand) {
            showAbout();
        } else if (c == this.exitCommand) {
            // Exit the MIDlet
            destroyApp(false);
            // destroyApp does nothing here; notifyDestroyed is what tells the platform the MIDlet
            // has finished.
            notifyDestroyed();
        }
    }

    /**
     * The whole puzzle must be on the first line of the resource. Questions are split by '$' and
     * their fields by '|', in the order prompt, initial text, answer; "Q1|x|a$Q2|y|b" gives two
     * questions. Consecutive delimiters are skipped, so an empty field shifts the ones after it,
     * and a missing field makes nextToken throw, which the catch handles.
     */
    private void loadQuestions(String fileName) {
        // Cleared first, so a failed or empty read leaves no questions, which commandAction checks
        // before starting a game.
        this.questions.removeAllElements();
        LineReader reader = null;
        try {
            reader = new LineReader(
                    new InputStreamReader(getClass().getResourceAsStream(fileName)));
            String s = reader.readLine();
            // An empty resource returns with no questions and no alert; the finally block still
            // closes the reader.
            if (s == null)
                return;
            // Two tokenizers are reused for the outer and inner splits instead of creating new
            // ones for each question.
            Tokenizer bigTokenizer = new Tokenizer();
            Tokenizer littleTokenizer = new Tokenizer();
            bigTokenizer.initialize(s, "$");
            while (bigTokenizer.hasMoreTokens()) {
                // Questions are separated by '$', their fields by '|'
                littleTokenizer.initialize(bigTokenizer.nextToken(), "|");
                Question question = new Question();
                question.prompt = littleTokenizer.nextToken();
                question.initialText = littleTokenizer.nextToken();
                question.answer = littleTokenizer.nextToken();
                questions.addElement(question);
            }
        } catch (Throwable t) {
            // A resource that is missing, because getResourceAsStream gives null, or that has a
            // malformed question drops any questions already parsed and reports the exception
            // text.
            this.questions.removeAllElements();
            showAlert(strings.get("error.title"),
                                  strings.get("error.text") + ": " + t);
        } finally {
            try {
                // The reader is null when opening failed; the exception from closing it is
                // swallowed.
                reader.close();
            } catch (Throwable t) {}
        }
    }

    /**
     * Deleting and re-appending every item keeps the form in the fixed order gauge, score,
     * picture, answer field before each question.
     */
    private void showQuestion(int i, String lastAnswerMessage) {
        // Rebuild the form's items
        while (this.quizForm.size() > 0)
            this.quizForm.delete(0);
        this.quizForm.append(this.progressGauge);
        this.quizForm.append(this.scoreItem);
        if (this.jayItem != null)
            this.quizForm.append(this.jayItem);
        this.quizForm.append(this.answerField);
        Question question = (Question) this.questions.elementAt(i);
        // Set to i, the number of questions already answered, before the current one.
        this.progressGauge.setValue(i);
        this.scoreItem.setText(strings.get("score.label") + ": "
                                              + this.score);

        this.answerField.setLabel(question.prompt);
        // The field starts with the question's initial text, which the player edits into an
        // answer.
        this.answerField.setString(question.initialText);
        StringBuffer textBuffer = new StringBuffer();
        if (lastAnswerMessage != null)
            textBuffer.append(lastAnswerMessage).append("\n\n");
        // "{0}" is replaced by the 1-based question number and "{1}" by the total; for i = 0 of 5
        // questions these are 1 and 5.
        textBuffer.append(StringUtil.replace(
                                  StringUtil.replace(
                                            strings.get("progress.message"),
                                            "{0}", Integer.toString(i + 1)),
                                          "{1}",
                                          Integer.toString(this.questions.size())));
        // The points line appears only for questions worth more than the default of one point.
        if (question.points > 1)
            textBuffer.append('\n').append(StringUtil.replace(
                                           strings.get("question.points"),
                                           "{0}", Integer.toString(
                                                  question.points)));

        // The alert shows the previous answer's result and the progress for 3000 ms, then
        // setCurrent moves on to the quiz form.
        Alert progressAlert = new Alert(null, textBuffer.toString(),
                                                this.jayImage,
                                                AlertType.INFO);
        progressAlert.setTimeout(3000);
        Display.getDisplay(this).setCurrent(progressAlert, this.quizForm);
    }

    /** Shows the final score and asks for a name if it makes the high score table */
    private void showGameOver(Displayable d, String lastAnswerMessage) {
        StringBuffer textBuffer = new StringBuffer();
        if (lastAnswerMessage != null)
            textBuffer.append(lastAnswerMessage).append("\n\n");
        textBuffer.append(StringUtil.replace(strings.get("gameover.text"),
                                         "{0}", Integer.toString(this.score)));
        // Check ranking for scores 
        int rank = -1;
        // A score of zero is never ranked, so it never reaches the name form.
        if (this.score > 0) {
            try {
                rank = ScoreStore.rankFor(1, this.score);
            } catch (Throwable t) {
                Alert errorAlert = new Alert(strings.get("error.title"),
                                                   strings.get("error.scoresAccess")
                                                                    + ": " + t, null,
                                                   AlertType.ERROR);
                errorAlert.setTimeout(Alert.FOREVER);
                Display.getDisplay(this).setCurrent(errorAlert);
            }
        }
        Alert gameOverAlert = new Alert(strings.get("gameover.title"),
                                                      textBuffer.toString(),
                                                      this.jayImage,
                                                      AlertType.INFO);
        gameOverAlert.setTimeout(Alert.FOREVER);
        // If the score makes the high score table, ask for a name and save it
        if (rank > -1) {
            // A new ScoreStore instance owns the name form and its command, and passes the typed
            // name, or the anonymous default, to submitScore. rankFor returns a 0-based slot, so
            // slot 0 is shown as rank 1.
            Form nameForm = new ScoreStore().createNameForm(this,
                                                                  strings.get("scores.title"),
                                                                  StringUtil.replace( // Score ranking message
                                                                      strings.get("gameover.ranked"), "{0}", 
                                                                      Integer.toString(rank + 1)),
                                                                  strings.get("menu.done"),
                                                                  strings.get("scores.anonymous"));
            // The game over alert stays until dismissed, then shows the name form or the screen
            // passed in as d.
            Display.getDisplay(this).setCurrent(gameOverAlert, nameForm);
        } else 
            Display.getDisplay(this).setCurrent(gameOverAlert, d);
    }
    
    /**
     * Called from the name form's command; the flag makes repeated presses within one game save
     * only one entry.
     */
    public void submitScore(String name) {
        if (this.scoreSubmitted)
            return;
        this.scoreSubmitted = true;
        try {
            // Uses store 1, the same store rankFor read from. On success it shows the updated
            // table.
            ScoreStore.saveScore(1, name, this.score);
            showScores();
        } catch (Throwable t) {
            Alert errorAlert = new Alert(strings.get("error.title"),
                                               strings.get("error.scoresAccess")
                                                                + ": " + t, null,
                                               AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(errorAlert);
        }
    }

    /** Shows the help text */
    private void showHelp() {

        Alert helpAlert = new Alert(strings.get("help.title"),
                                          strings.get("help.text"), null, AlertType.INFO);
        helpAlert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(helpAlert);
    }

    /** Shows the title, copyright, version and locale */
    private void showAbout() {

        // The text is set after construction from the title, fixed contact lines, the
        // MIDlet-Version property and the microedition.locale system property.
        Alert aboutAlert = new Alert(strings.get("about.title"),
                                           null,
                                           null,
                                           AlertType.INFO);
        aboutAlert.setTimeout(Alert.FOREVER);
        StringBuffer sb = new StringBuffer(50);
        sb.append(strings.get("title")).append("\nCopyright Sample Games, Inc. 2003").append("\nwww.samplegames.example").append("\ninfo@samplegames.example");
        // If the property is missing, the concatenation shows the word null.
        sb.append("\nversion " + getAppProperty("MIDlet-Version"));
        sb.append("\nlocale " + System.getProperty("microedition.locale"));
        aboutAlert.setString(sb.toString());
        Display.getDisplay(this).setCurrent(aboutAlert);
    }

    /** Shows an info alert with the given title and text */
    private void showAlert(String title, String text) {
        Alert alert = new Alert(title, text, this.jayImage, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert);
    }

    /** Shows the high score table, then returns to the main menu */
    public void showScores() {
        // loadScores returns five slots filled from the top in descending score order, with null
        // for each empty slot, so the loop stops at the first null. An entry reads like "1) name -
        // 12".
        try {
            ScoreEntry[] scores = ScoreStore.loadScores(1);
            StringBuffer textBuffer = new StringBuffer();
            for (int i = 0; i < scores.length; i++)
                if (scores[i] != null) {
                    textBuffer.append(i+1).append(") ")
                        .append(scores[i].name).append(" - ")
                        .append(scores[i].score).append('\n');
                } else
                    break;
          
            // An empty table shows the localized no-scores text instead of an empty alert.
            if (textBuffer.length() == 0)
                textBuffer.append(strings.get("scores.noScores"));
            Alert alert = new Alert(strings.get("scores.title"),
                                          textBuffer.toString(), this.jayImage,
                                          AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            // After the alert is dismissed, the display goes to the main menu, which is also where
            // the error alert below leads.
            Display.getDisplay(this).setCurrent(alert, this.menuList);
        } catch (Throwable t) {
            Alert errorAlert = new Alert(strings.get("error.title"),
                                               strings.get("error.scoresAccess")
                                                                + ": " + t, null,
                                               AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(errorAlert, this.menuList);
        }
    }
}
