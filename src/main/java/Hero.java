/**
 * An Animation of three frames with a tick limit of 2, whose sheet cell sits at y 12 and moves 12
 * pixels right per frame starting at x 36, so frame 2 gives x 60.
 */
public final class Hero extends Animation
{
    public Hero(short x, short y) {
        super(x, y);
    }

    public final byte getFrameCount()
    {
        return 3;
    }

    public final byte getTickLimit()
    {
        return 2;
    }

    public final int getSheetX()
    {
        return (3 + frame) * 12;
    }

    public final int getSheetY()
    {
        return 12;
    }
}
