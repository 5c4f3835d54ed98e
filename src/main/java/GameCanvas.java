/*
 * Shows a scrolling BitmapFont list on a filled screen between a header bar and a footer bar.
 * keyPressed either opens the menu through FatMan.showMenu or scrolls the list, then asks
 * FatMan.instance.canvas to repaint. paint draws the background, header, list and a title item,
 * and then, unless the canvas is a CommandListener, the footer with up and down markers and a
 * corner label.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends BaseCanvas {
	private BitmapFont helpText;

	public GameCanvas() {
		this.helpText = new BitmapFont();
		this.helpText.setLayout(18, this.helpText.itemCount - 1, 1, 16706);
	}

	public final void keyPressed(final int keyCode) {
		switch (keyCode) {
		// Raw key code -7 is checked before game actions are mapped and opens the menu.
		case -7: {
			FatMan.showMenu();
			break;
		}
		default: {
			switch (this.getGameAction(keyCode)) {
			case Canvas.UP: {
				this.helpText.scrollUp();
				break;
			}
			case Canvas.DOWN: {
				this.helpText.scrollDown();
				break;
			}
			}
			break;
		}
		}
		// A repaint is requested after every key, including keys that change nothing.
		FatMan.instance.canvas.repaint();
	}

	public final void keyRepeated(final int keyCode) {
		this.keyPressed(keyCode);
	}

	public final void paint(final Graphics g) {
		// Any exception during drawing is swallowed, leaving the frame partly drawn.
		try {
			final int w = this.getWidth();
			final int cx = w >> 1;
			final int h = this.getHeight();
			g.setColor(16706);
			g.fillRect(0, 0, w, h);
			drawHeader(g, w);
			// The list starts at y 20 and is h - 30 pixels tall, leaving room for the 18-pixel
			// header and the 12-pixel footer.
			this.helpText.drawList(g, 1, 20, w, h - 18 - 12);
			this.helpText.drawText(g, 5, cx, 3, Graphics.TOP | Graphics.HCENTER);
			if (!((Object) this instanceof CommandListener)) {
				drawFooter(g, h, w);
				g.setColor(15592941);
				// The clip confines the markers to a 10 by 11 box centred just above the bottom
				// edge.
				g.setClip(cx - 5, h - 12, 10, 11);
				// The upper marker appears only when the list can scroll back, and the lower one
				// only when more items follow.
				if (this.helpText.hasPrevious()) {
					g.drawLine(cx - 5, h - 8, cx + 4, h - 8);
					g.drawLine(cx - 5, h - 8, cx - 1, h - 12);
					g.drawLine(cx - 5 + 1, h - 8, cx - 1, h - 12 + 1);
					g.drawLine(cx + 4, h - 8, cx, h - 12);
					g.drawLine(cx + 4 - 1, h - 8, cx, h - 12 + 1);
				}
				if (this.helpText.hasNext()) {
					g.drawLine(cx - 5, h - 6, cx + 4, h - 6);
					g.drawLine(cx - 5, h - 6, cx - 1, h - 2);
					g.drawLine(cx - 5 + 1, h - 6, cx - 1, h - 2 - 1);
					g.drawLine(cx + 4, h - 6, cx, h - 2);
					g.drawLine(cx + 4 - 1, h - 6, cx, h - 2 - 1);
				}
				this.helpText.drawText(g, 7, w - 3, h, Graphics.BOTTOM | Graphics.RIGHT);
			}
		} catch (Exception ex) {
		}
	}

	public static final void drawHeader(final Graphics g, final int w) {
		g.setClip(0, 0, w, 18);
		g.setColor(14174);
		g.fillRect(0, 0, w, 18);
		g.setColor(24483);
		g.drawLine(0, 17, w, 17);
	}

	public static final void drawFooter(final Graphics g, final int h, final int w) {
		g.setClip(0, h - 13, w, 13);
		g.setColor(14174);
		g.fillRect(0, h - 13, w, 13);
		g.setColor(24483);
		g.drawLine(0, h - 13, w, h - 13);
	}
}
