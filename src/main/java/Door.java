/**
 * A door tile sprite. Only type 0 opens: open sets a four-step countdown, and updateDoor runs it
 * down, redrawing the map tile at each step, while the sheet column follows the countdown. The
 * triggered flag, which a waiting enemy sets, makes the door impassable and is cleared once the
 * door has shut.
 */
public final class Door extends Sprite {
    private int openTimer = 0;
    private int animTick = 0;
    public byte doorFrame;
    public byte doorType;
    public boolean triggered = false;

    public Door() {
    }

    public Door(short x, short y, byte doorType) {
        super(x, y);
        this.doorType = doorType;
    }

    public final int getSheetX() {
        if (doorType == 0) {
            // Cells are 12 px wide. While a type-0 door is opening, its column follows openTimer:
            // openTimer 4 gives (8 + 5) × 12 = 156.
            return (8 + (isOpening() ? openTimer + 1 : doorFrame)) * 12;
        } else {
            return (14 + doorFrame) * 12;
        }
    }

    public final int getSheetY() {
        return 0;
    }

    public final boolean isOpening() {
        return openTimer != 0;
    }

    public final void open() {
        if (doorType == 0) {
            openTimer = 4;
            FatMan.getGameScreen().drawMapTile(x, y, true);
        }
    }

    public final void updateDoor() {
        if (openTimer != 0) {
            int closeDelay;
            if (openTimer == 4) {
                closeDelay = 180;
            } else {
                closeDelay = 10;
            }
            // animTick climbs to closeDelay and wraps to 0, and only the wrap steps openTimer
            // down. Starting from animTick 0, the step from 4 to 3 takes 181 calls and each later
            // step takes 11, so the door shuts after 214 calls.
            animTick = (animTick < closeDelay) ? (animTick + 1) : 0;
            if (animTick == 0) {
                --openTimer;
                FatMan.getGameScreen().drawMapTile(x, y, openTimer != 0);
            }
        } else if (triggered) {
            triggered = false;
        }
    }

    public final boolean isPassable() {
        return openTimer != 0 && !triggered;
    }
}
