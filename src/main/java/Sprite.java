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
     * No shown subclass derives these values from x or y.
     */
    public abstract int getDrawY();
    public abstract int getDrawX();
}
