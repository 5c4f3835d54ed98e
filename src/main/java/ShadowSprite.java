public final class ShadowSprite extends Animation {
    /**
     * Ticks left to show: both frames three times over.
     */
    public int remaining = 3 * 2 * 4;

    ShadowSprite(GameScreen gs) {
    }

    public final byte getFrameCount() {
        return (byte) 2;
    }

    public final byte getTickLimit() {
        return (byte) 3;
    }

    public final int getSheetX() {
        // Frame 0 gives 84 and frame 1 gives 96.
        return 84 + (frame * 12);
    }

    public final int getSheetY() {
        return 12;
    }

    /**
     * Advances the animation and counts remaining down to 0.
     */
    public final void step() {
        update();
        if (remaining > 0) {
            --remaining;
        }
    }
}
