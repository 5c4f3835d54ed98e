public final class ShadowSprite extends Animation {
    ShadowSprite(GameScreen gs) {
    }

    public final byte getFrameCount() {
        return (byte) 2;
    }

    public final byte getTickLimit() {
        return (byte) 3;
    }

    public final int getWidth() {
        // Frame 0 gives 84 and frame 1 gives 96.
        return 84 + (frame * 12);
    }

    public final int getHeight() {
        return 12;
    }
}
