/*
 * Forwards painting and key events to whichever BaseCanvas is set as current, and repaints
 * whenever it changes. hideNotify is forwarded but showNotify is not. current must be set before
 * the first paint or key event, because each forwarding method dereferences it.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenSwitcher extends BaseCanvas
{
    public BaseCanvas current;

    public final void setScreen(BaseCanvas screen)
    {
        this.current = screen;
        this.repaint();
    }

    public final void paint(Graphics g)
    {
        this.current.paint(g);
    }

    public final void keyPressed(int keyCode)
    {
        this.current.keyPressed(keyCode);
    }

    public final void keyRepeated(int keyCode)
    {
        this.current.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        this.current.keyReleased(keyCode);
    }

    public final void showNotify()
    {
        // do nothing
    }

    public final void hideNotify()
    {
        this.current.hideNotify();
    }
}
