public abstract class Sprite {
    public short x;
    public short y;

    public Sprite() {
    }

    public Sprite(short x, short y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Where the picture sits in the tile sheet; no subclass derives it from x or y.
     */
    public abstract int getSheetX();
    public abstract int getSheetY();
}
