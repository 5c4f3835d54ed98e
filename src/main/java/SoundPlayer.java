/*
 * Wraps one prefetched media player per sound and tracks the started one in the shared current
 * reference, under a global on/off flag. play stops the current sound before starting its own. It
 * stays silent instead while the current sound is still running with a positive repeat count.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

	private static boolean enabled = true;
	private Player player = null;
	private int repeatCount;
	private static SoundPlayer current = null;

	public static final boolean isEnabled() {
		return enabled;
	}

	public static final void setEnabled(boolean enable) {
		// Stopping first means that disabling also silences a sound already playing.
		stopCurrent();
		enabled = enable;
	}

	public static final void toggleEnabled() {
		stopCurrent();
		enabled = !enabled;
	}


	public SoundPlayer() {}

	public SoundPlayer(String fileName, int i) {
		InputStream inputStream = getClass().getResourceAsStream(fileName);
		try {
			String type = "audio/midi";
			if (fileName.endsWith(".amr"))
				type = "audio/amr";
			this.player = Manager.createPlayer(inputStream, type);
			// play only starts a PREFETCHED player, so a failed load leaves this sound silent.
			this.player.prefetch();
		} catch (Exception e) {
		}
		// The count is only compared with zero in play.
		this.repeatCount = i;
	}

	public static final void stopCurrent() {
		if (current != null) {
			current.stopPlayer();
			current = null;
		}
	}

	private void stopPlayer() {
		if (this.player != null)
			try {
				// Stop is only called on a running player.
				if (this.player.getState() == Player.STARTED)
					this.player.stop();
			} catch (Exception exception) {
			}
	}

	public final void play() {
		if (!enabled)
			return;
		if (this.player == null)
			return;
		if (this.player.getState() != Player.PREFETCHED)
			return;
		if (current != null && current.player != null && 
			current.player.getState() == Player.STARTED && current.repeatCount > 0)
			return;
		stopCurrent();
		try {
			this.player.start();
			current = this;
		} catch (Exception exception) {
		}
	}

}
