/*
 * Main menu canvas that paints a splash image with the text items from FatMan.getFirstMenuItem()
 * to 6 and highlights the selected item. Keys move the selection, and activation hands control to
 * FatMan or to another screen. The selection is clamped up to the first shown item on every paint
 * and key press, because that first item is read again each time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseCanvas {

	private BitmapFont font;
	private int selected;
	public Image splashImage;
	private int menuTop;

	public MenuScreen(int sel) {
		this.selected = sel;
		try {
			splashImage = Image.createImage("/res/splash.png");
			// Subtraction binds before the shift: a height of 320 with a 240-pixel splash gives
			// 40, then 110 after adding 70.
			menuTop = getHeight() - splashImage.getHeight() >> 1;
			if (menuTop <= 0)
				menuTop = 70;
			else
				menuTop += 70;
			// An exception before this line leaves font null, and paint then stops after the
			// background.
			font = new BitmapFont();
		} catch (Exception e) {
		}
	}

	public final void paint(Graphics g) {
		try {
			g.setColor(0x333333);
			int width = getWidth();
			g.fillRect(0, 0, width, getHeight());
			if (splashImage != null)
				g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			int actualFirst = FatMan.getFirstMenuItem();
			
			if(selected<actualFirst) selected = actualFirst;

			int top = menuTop;
			int lineHeight = font.lineHeight;
			for (int i = actualFirst; i < 7; top += lineHeight + 8) {
				if (i == selected)
					drawSelectionBox(g, width, top, lineHeight, 115);
				font.drawText(g, i, width >> 1, top, Graphics.TOP | Graphics.HCENTER);
				i++;
			}
		} catch (Exception e) {}
	}

	public static final void drawSelectionBox(Graphics g, int width, int y, int fontHeight, int boxWidth) {
		// The clip is one pixel larger on each side than the box, so its outline is kept; a width
		// of 240 and a box of 115 put the box at x 62.
		g.setClip((width - boxWidth >> 1) - 1, y - 2 - 1, boxWidth + 2, fontHeight + 4 + 2);
		g.setColor(0xb95904);
		g.fillRoundRect(width - boxWidth >> 1, y - 2, boxWidth, fontHeight + 4, 10, 5);
		g.setColor(0x550000);
		g.drawRoundRect(width - boxWidth >> 1, y - 2, boxWidth, fontHeight + 4, 10, 5);
	}

	public final void keyPressed(int keyCode) {
		
		int actualFirst = FatMan.getFirstMenuItem();
		
		if(selected<actualFirst) selected = actualFirst;

		switch (keyCode) {
		// Key -7 changes nothing but still repaints; -6 acts like FIRE.
		case -7: 
			break;
		case -6:
			activate();
			return;
		default:
			switch (getGameAction(keyCode)) {
			case 0:
				break;
			// Up and down wrap around.
			case Canvas.UP:
				if (selected > actualFirst)
					selected--;
				else
					selected = 6;
				break;
			case Canvas.DOWN:
				if (selected < 6)
					selected++;
				else
					selected = actualFirst;
				break;
			case Canvas.RIGHT:
				
				
				selected=6;
				//Exit option is always there,so put selector on exit
				
				
				break;
			case Canvas.LEFT:
				selected = actualFirst;
				break;
			case Canvas.FIRE:
				// Activation returns without the repaint below.
				activate();
				return;
			}
		}
		
		FatMan.instance.canvas.repaint();
	}

	private void activate() {
		switch (selected) {
		case 0:
			FatMan.selectMenuItem(selected);
			FatMan.continueGame();
			break;
		case 1:
			FatMan.selectMenuItem(selected);
			FatMan.instance.startGame();
			break;
		case 2:
			FatMan.selectMenuItem(selected);
            FatMan.instance.canvas.setScreen(new CounterScreen());
			break;
		case 3:
			FatMan.selectMenuItem(selected);
			FatMan.instance.canvas.setScreen(new ScoreScreen());
			break;
		case 4:
			FatMan.selectMenuItem(selected);
			FatMan.instance.canvas.setScreen(new MenuScreen2());
			break;
		case 5:
			FatMan.selectMenuItem(selected);
			FatMan.instance.canvas.setScreen(new GameCanvas());
			break;
		case 6:
			// Exit is the only choice that skips FatMan.selectMenuItem.
			FatMan.exitGame();
			break;
		}

	}

}
