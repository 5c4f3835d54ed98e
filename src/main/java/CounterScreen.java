/*
 * Level-choice screen. It keeps a 0-based selection from 0 up to the value getMaxLevel returned
 * when the screen was built, and paints it as a 1-based number beside a prompt. Key presses return
 * to the menu, start play at the selection, or step the selection with wraparound and ask the game
 * canvas to repaint.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CounterScreen extends BaseCanvas {
    private Image numbersImage;
    private BitmapFont font = new BitmapFont();
    private int selectedLevel;
    /**
     * Read once during field initialisation, before the constructor copies it into selectedLevel,
     * so later changes to the game's maximum are not seen here.
     */
    private int maxLevel = FatMan.instance.getMaxLevel();

    public CounterScreen() {
        selectedLevel = maxLevel;
        try {
            // A load failure is swallowed, which leaves numbersImage null.
            numbersImage = Image.createImage("/res/numbers.png");
        } catch (IOException e) {
        }
    }

    public final void paint(Graphics g) {
        try {
            // determine the screen size
            int w = getWidth();
            int h = getHeight();

            // set the background color
            g.setColor(16706);
            g.fillRect(0, 0, w, h);

            // draw the header
            GameCanvas.drawHeader(g, w);

            // draw the main label at the top of the screen
            int margin = 3;
            font.drawText(g, 2, w >> 1, margin,
                    Graphics.HCENTER | Graphics.TOP);

            // draw the prompt and the selected number
            font.drawText(g, 9, w >> 1, h >> 1,
                    Graphics.RIGHT | Graphics.VCENTER);
            // The + 1 turns the 0-based index into the shown number, so selection 0 appears as 1.
            GameScreen.drawDigits(g, numbersImage, selectedLevel + 1, (w >> 1) + 5, (h >> 1) - 4);

            // draw the command bar labels at the bottom of the screen
            if (!((Object) this instanceof CommandListener)) {
                GameCanvas.drawFooter(g, h, w);
                font.drawText(g, 11, margin, h, Graphics.LEFT | Graphics.BOTTOM);
                font.drawText(g, 7, w - margin, h, Graphics.RIGHT | Graphics.BOTTOM);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Raw codes -7 and -6 are checked before any mapping to game actions. Every other key ends in
     * a repaint, even one with no matching action.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                FatMan.showMenu();
                return;
            case -6:
                // The level starts, then the score and lives reset; this screen is not repainted.
                FatMan.instance.startAtLevel(selectedLevel);
                FatMan.getGameScreen().reset();
                return;
            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                    case Canvas.RIGHT:
                        // Both directions wrap: with maxLevel 3, UP or RIGHT from 3 gives 0, and
                        // LEFT or DOWN from 0 gives 3.
                        if (selectedLevel < maxLevel) {
                            ++selectedLevel;
                        } else {
                            selectedLevel = 0;
                        }
                        break;
                    case Canvas.LEFT:
                    case Canvas.DOWN:
                        if (selectedLevel > 0) {
                            --selectedLevel;
                        } else {
                            selectedLevel = maxLevel;
                        }
                        break;
                }

                FatMan.instance.canvas.repaint();
                return;
        }
    }
}
