/**
 * Counts update calls in tick and, each time tick wraps past getTickLimit back to zero, steps
 * frame cyclically through getFrameCount frames; with limit 2, frame advances every third update.
 */
public abstract class Animation extends Sprite {
	public byte frame;
	public int tick;

	public abstract byte getFrameCount();

	public abstract byte getTickLimit();

	public Animation() {
		this.frame = 0;
		this.tick = 0;
	}

	public Animation(final short posX, final short posY) {
		super(posX, posY);
		this.frame = 0;
		this.tick = 0;
	}

	private void advanceTick() {
		this.tick = ((this.tick >= this.getTickLimit()) ? 0 : (this.tick + 1));
		if (this.tick == 0) {
			this.frame = ((this.frame >= this.getFrameCount() - 1) ? (byte) 0 : (byte) (this.frame + 1));
		}
	}

	public final void update() {
		this.advanceTick();
	}
}
