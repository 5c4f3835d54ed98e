/*
 * Draws the high-score table from FatMan.instance.highScores below a header and the title item,
 * one numbered row per entry, and returns to the menu on key -7.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScoreScreen extends BaseCanvas {

	private BitmapFont font = new BitmapFont();

	public ScoreScreen() {
	}

	public final void paint(Graphics g) {
		try {
			int width = getWidth();
			int height = getHeight();
			g.setFont(Font.getFont(0, Font.STYLE_BOLD, 8));
			// Rows use the taller of the bitmap font and the small bold system font.
			int _lineHeight = Math.max(this.font.lineHeight, g.getFont().getHeight());

			g.setColor(0x004142);
			g.fillRect(0, 0, width, height);

			GameCanvas.drawHeader(g, width);
			// Item 3 centred at the top.
			this.font.drawText(g, 3, width >> 1, 3, Graphics.TOP | Graphics.HCENTER);

			int top = 28;
			g.setColor(0xffffff);
			TaggedString[] scores = FatMan.instance.highScores;
			// Rows start at y 28 and step by the row height plus 2, each clipped to its own band.
			for (int i = 0; i < scores.length; i++, top += _lineHeight + 2) {
				TaggedString ts = scores[i];
				g.setClip(0, top, width, _lineHeight);
				g.drawString((i + 1) + ". " + ts.value, 5, top, Graphics.TOP | Graphics.LEFT);
				// Scores align to the right edge.
				g.drawString(String.valueOf(ts.tag), width - 5, top, Graphics.TOP | Graphics.RIGHT);
			}

			if (!(((Object) this) instanceof CommandListener)) {
				GameCanvas.drawFooter(g, height, width);
				// Item 7 is anchored to the bottom-right corner.
				this.font.drawText(g, 7, width - 3, height, Graphics.BOTTOM | Graphics.RIGHT);
			}
		} catch (Exception e) {}
	}

	public final void keyPressed(int keyCode) {
		if (keyCode == -7)
			FatMan.showMenu();
	}

}
