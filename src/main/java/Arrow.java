/**
 * A projectile that each advance call moves 4 px left or right. It removes itself by clearing the
 * game screen's hazard field when it reaches x 12 or less going left, reaches the panel width
 * going right, or hits a door tile whose door is not opening. Its sheet cell depends only on
 * direction.
 */
public final class Arrow extends Sprite {
    private boolean movingLeft;

    public Arrow() {
    }

    public Arrow(short x, short y, boolean movingLeft) {
        super(x, y);
        this.movingLeft = movingLeft;
    }

    public final int getSheetX() {
        return movingLeft ? 84 : 96;
    }

    public final int getSheetY() {
        return 24;
    }

    public final void advance() {
        x += movingLeft ? -4 : 4;
        GameScreen gs = FatMan.getGameScreen();
        if ((movingLeft && x <= 12) || (!movingLeft && x >= gs.panelWidth)) {
            gs.hazard = null;
            return;
        }
        // Probes the leading edge: x itself going left, or x + 11 going right, because the arrow
        // is 12 px wide. At x 100 moving right it probes pixel 111; the row is taken at y + 6.
        int colPx = movingLeft ? (int) x : (x + 12) - 1;
        short colIdx = (short) gs.clampColumn(colPx);
        short rowIdx = (short) gs.clampRow(y + 6);
        short[] tile = gs.mapTiles[colIdx][rowIdx];
        if (tile == null) {
            return;
        }
        // the arrow stops at a door tile unless the door is open
        if (tile[0] == 1) {
            Door door = gs.tileTypes[tile[1]];
            if (tile[0] != 1 || !door.isOpening()) {
                gs.hazard = null;
            }
        }
    }
}
