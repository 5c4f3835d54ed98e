import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen: full-screen, so the soft keys arrive as -6 and -7, with the paint, key and
 * hide callbacks public so that ScreenSwitcher can hand them on to the shown screen.
 */
public abstract class BaseCanvas extends Canvas {

    public BaseCanvas() {
        setFullScreenMode(true);
    }

    public abstract void paint(Graphics g);

    /**
     * These callbacks do nothing unless a screen overrides them, so each screen handles only the
     * keys it needs.
     */
    public void keyPressed(int keyCode) {
    }

    public void keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void hideNotify() {
    }
}
