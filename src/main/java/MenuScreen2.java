import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen2 extends BaseCanvas {
    private BitmapFont menu = new BitmapFont();
    /**
     * True selects the first row, the checkbox; false selects the second row, the mode value.
     */
    private boolean soundSelected = true;

    public final void paint(Graphics g) {
        // Any exception is swallowed, so a failing paint leaves a partly drawn screen.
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
            int charHeight = menu.lineHeight;
            menu.drawText(g, 4, w >> 1, 3, Graphics.HCENTER | Graphics.TOP);

            // draw a highlighted box behind the menu item
            int topPos = 28;
            // The second row sits one text line plus 5 px below the first row at 28.
            int secondPos = topPos + charHeight + 5;
            MenuScreen.drawSelectionBox(g, w, soundSelected ? topPos : secondPos, charHeight, w - 4);

            // draw the first option label
            menu.drawText(g, 12, 5, topPos, Graphics.LEFT | Graphics.TOP);

            // draw a frame for the first option's check box
            g.setColor(0xFFFFFF);
            g.setClip(w - charHeight - 10, 23, charHeight + 10, charHeight + 10);
            g.drawRect(w - charHeight - 5, topPos, charHeight, charHeight);
            g.drawRect(w - charHeight - 4, topPos + 1, charHeight - 2, charHeight - 2);

            if (SoundPlayer.isEnabled()) {
                g.setColor(16719920);
                // Six stacked pairs of lines form a thick tick mark, drawn only while sound is
                // enabled.
                for (int i = 0; i <= 5; ++i) {
                    g.drawLine(w - charHeight - 8, 26,
                            w - (charHeight >> 1) - 5, topPos + charHeight + 3 - i);
                    g.drawLine(w - 6, 24,
                            w - (charHeight >> 1) - 5, topPos + charHeight + 3 - i);
                }
            }

            // draw the second option label and its value
            menu.drawText(g, 15, 5, secondPos, Graphics.LEFT | Graphics.TOP);
            menu.drawText(g, FatMan.instance.hardMode ? 17 : 16, w - 5, secondPos,
                    Graphics.RIGHT | Graphics.TOP);

            // draw the command bar labels at the bottom of the screen
            if (!((Object) this instanceof CommandListener)) {
                GameCanvas.drawFooter(g, h, w);
                menu.drawText(g, 13, 3, h, Graphics.LEFT | Graphics.BOTTOM);
                menu.drawText(g, 7, w - 3, h, Graphics.RIGHT | Graphics.BOTTOM);
            }
        } catch (Exception e) {
        }
    }

    public final void keyPressed(int keyCode) {
        // Soft keys -6 and -7 map straight to FIRE without getGameAction. -7 is handled as back
        // before the FIRE branch.
        int action = keyCode == -6 ? Canvas.FIRE : keyCode == -7 ? Canvas.FIRE : getGameAction(keyCode);

        if (keyCode == -7) {
            FatMan.showMenu();
        } else if (keyCode == -6 || action == Canvas.FIRE) {
            if (soundSelected) {
                InputHandler.saveSoundOption();
                Assets.getThemeMusic().play();
            } else {
                InputHandler.saveHardModeOption();
                FatMan.instance.loadHighScores();
            }
        } else if (action == Canvas.UP && !soundSelected) {
            soundSelected = true;
        } else if (action == Canvas.DOWN && soundSelected && FatMan.instance.phase == 3) {
            soundSelected = false;
        }
        // The screen repaints after every key, even an unhandled one.
        FatMan.instance.canvas.repaint();
    }
}
