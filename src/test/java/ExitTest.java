import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * Exit ends the MIDlet; the host does not end the JVM, so the test sees the host take over.
 */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws InterruptedException {
        FatMan fatMan = Host.start("memory");
        assertEquals(fatMan, org.microemu.MIDletBridge.getCurrentMIDlet());
        // From New game, RIGHT moves to Exit, and FIRE chooses it.
        Host.press(Host.key(Canvas.RIGHT), Host.key(Canvas.FIRE));
        assertNotEquals(fatMan, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
