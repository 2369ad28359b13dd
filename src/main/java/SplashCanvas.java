import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* This Canvas draws an image centered on a background color.
* It replaces itself with next when the screen is tapped or a key is
* pressed. It will dismiss itself after duration milliseconds if duration
* is greater than 0. Pass a duration less than 0 for no timeout.
*/
public final class SplashCanvas extends Canvas implements Runnable {
    /** Display on which next is shown once this is dismissed */
    private Display display;
    /**
     * The screen shown on dismissal. It may be another SplashCanvas, which chains splashes.
     */
    private Displayable next;
    /** Currently displayed image */
    private Image image;
    /** Duration to sit still */
    private int duration = -1;
    /** Color to fill unused background with */
    private int backgroundColor;
    /** Reference to owner */
    private Brainstorm game;
    /** Set once next has been shown */
    private boolean dismissed;

    /** Pass null for extendedSettings. */
    public SplashCanvas(Display display, Displayable next, Image image,
                              String[] extendedSettings, int duration,
                              int background, Brainstorm game) {
        this.display = display;
        this.next = next;
        this.image = image;
        this.duration = duration;
        this.backgroundColor = background;
        this.game = game;
    }

    protected void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(this.image, getWidth() / 2, getHeight() / 2,
                           Graphics.HCENTER | Graphics.VCENTER);
    }
    
    /** Starts a thread to switch displays if the duration's positive */
    protected void showNotify() {
        // Runs on every showing. A duration of 0 or less starts no timer.
        if (duration > 0) new Thread(this).start();
    }

    /** Switches back to screen to show next */
    private void dismiss() {
        if (this.dismissed) return;
        // Set before waiting, so later calls from a key, pointer or the timer return at once.
        this.dismissed = true;
        // Wait until the game's ready. If it's already ready,
        // it won't go into the while
        while (!this.game.ready) {
            try {
                Thread.sleep(250);
            } catch (Throwable e) {}
        }
        display.setCurrent(next);
    }

    /** Switches displays */
    protected void keyPressed(int keyCode) {
        dismiss();
    }

    /** Switches displays */
    protected void pointerPressed(int x, int y) {
        dismiss();
    }

    /** Waits for the duration, then dismisses the splash screen */
    public void run() {
        if (duration > 0) {
            try {
                Thread.sleep(duration);
            } catch (Exception e) {}
            // So, if it has not been dismissed yet, we should dismiss it
            if (!this.dismissed) dismiss();
        }
    }
}
