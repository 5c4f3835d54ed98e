/**
 * A map enemy that chases the player on each think call. It picks an axis by monster type and
 * tries moves, then applies tile effects, checks whether it caught the player or was hit by the
 * arrow, and steps its animation. States 30 to 36 are its own: 30 plays at spawn and respawn, 31
 * waits at a door it has marked triggered, 32 and 33 cross a door, 34 and 35 rise and step off,
 * and 36 follows a catch. Dying states 11 and 12 end with a jump back to the spawn point.
 */
public final class Enemy extends Character {
    private byte monsterType;
    /**
     * Start of this type's 32-frame block in the sheet: type 1 uses 0, type 2 uses 32 and type 3
     * uses 64. Every frame getter adds it.
     */
    private byte frameOffset;
    /**
     * Fixed at construction from the difficulty: the count at which waiting in state 31 gives way
     * to a rise through state 34 or 35.
     */
    private int waitLimit = FatMan.instance.hardMode ? 100 : 150;
    private int waitTicks = 0;
    /**
     * Spawn point, restored when a dying state finishes.
     */
    private short homeX;
    private short homeY;
    /**
     * Recomputed by every think call; it is 2 only in hard mode.
     */
    public int speed = 1;
    /**
     * Direction of the last successful move: 1 left, 2 right, 3 up, 4 down. It is 0 until the
     * first move, which retryLastMove treats as nothing to repeat.
     */
    private byte lastMoveDir;

    public Enemy(short x, short y, byte monsterType) {
        posX = x;
        posY = y;
        homeX = x;
        homeY = y;
        this.monsterType = monsterType;
        // Assigned directly rather than through setState, so no door-release or waitTicks side
        // effects run, and the enemy starts in its spawn animation.
        super.state = 30;
        frameOffset = (byte)(monsterType - 1 << 5);
    }

    public final int getRunLeftFrame() { return 0 + frameOffset; }
    public final int getRunRightFrame() { return 3 + frameOffset; }
    public final int getStandLeftFrame() { return 1 + frameOffset; }
    public final int getStandRightFrame() { return 4 + frameOffset; }
    public final int getClimbFrame() { return 6 + frameOffset; }
    public final int getStepOffLeftFrame() { return 8 + frameOffset; }
    public final int getStepOffRightFrame() { return 8 + frameOffset; }
    public final int getFallFrame() { return 10 + frameOffset; }
    public final int getDieFrame() { return 11 + frameOffset; }
    public final int getSpikeFrame() { return 11 + frameOffset; }
    public final int getRopeLeftFrame() { return 16 + frameOffset; }
    public final int getRopeRightFrame() { return 19 + frameOffset; }

    /**
     * The superclass answers first; a negative result means it has no frame for this state, so the
     * enemy's own states pick a base inside the type block. frame is reset to 0 once it runs past
     * the state's frame count. For a type-2 enemy in state 34 the frames are 58 to 60 (26 + 32,
     * plus 0 to 2).
     */
    public final int computeFrame() {
        int base = super.computeFrame();
        if (base >= 0) {
            return base;
        }
        switch (state) {
            case 30:
                base = 22 + frameOffset;
                break;

            case 31:
            case 32:
            case 33:
                base = 10 + frameOffset;
                break;

            case 34:
                base = 26 + frameOffset;
                break;

            case 35:
                base = 29 + frameOffset;
                break;

            case 36:
                base = 14 + frameOffset;
                break;

            default:
                FatMan.logError("Unknown Enemy state: " + state);
                break;
        }

        if (frame > getStateFrames(state) - 1) {
            frame = 0;
        }
        return base + frame;
    }

    public final byte getStateSpan(byte state) {
        switch (state) {
            case 30: return 10;
            default: return super.getStateSpan(state);
        }
    }

    /**
     * Returns true only when the enemy actually moved or left state 31. A true result records
     * direction 1 for retryLastMove.
     */
    public final boolean moveLeft(boolean force) {
        boolean result = false;
        switch (state) {
            case 5:
            case 6:
            case 7:
                // In states 5 to 7 a free step is taken at once, except on a type-2 tile checked
                // with the true flag. There the step needs mask 3 at pixel row posY + 12, or mask
                // 4 at posY + 11, in the target column, and it uses state 8. A step that cannot be
                // made gives state 3 on a type-1 tile, or state 7 only when forced.
                if (canMoveHorizontally(-speed)) {
                    if (isTileOfType((short) 1, false)) {
                        setState((byte) 1);
                        posX -= speed;
                        result = true;
                    } else if (isTileOfType((short) 2, true)) {
                        if (isTileBlocked(3, -speed, false) || isTileBlocked(4, -speed, true)) {
                            setState((byte) 8);
                            posX -= speed;
                            result = true;
                        }
                    } else {
                        setState((byte) 1);
                        posX -= speed;
                        result = true;
                    }
                } else if (isTileOfType((short) 1, false)) {
                    setState((byte) 3);
                } else if (force) {
                    setState((byte) 7);
                }
                break;

            // Each call while waiting counts toward waitLimit, on top of updateAction's own count.
            // Reaching the limit starts the rise through state 34 and counts as a move.
            case 31:
                waitTicks++;
                if (waitTicks >= waitLimit) {
                    setState((byte) 34);
                    result = true;
                }
                break;

            default:
                result = super.moveLeft(force);
                break;
        }

        if (result) {
            lastMoveDir = 1;
        }
        return result;
    }

    /**
     * Mirror of moveLeft with +speed: states 2, 9, 4 and 35 replace 1, 8, 3 and 34, and a success
     * records direction 2.
     */
    public final boolean moveRight(boolean force) {
        boolean result = false;
        switch (state) {
            case 5:
            case 6:
            case 7:
                if (canMoveHorizontally(speed)) {
                    if (isTileOfType((short) 1, false)) {
                        setState((byte) 2);
                        posX += speed;
                        result = true;
                    } else if (isTileOfType((short) 2, true)) {
                        if (isTileBlocked(3, speed, false) || isTileBlocked(4, speed, true)) {
                            setState((byte) 9);
                            posX += speed;
                            result = true;
                        }
                    } else {
                        setState((byte) 2);
                        posX += speed;
                        result = true;
                    }
                } else if (isTileOfType((short) 1, false)) {
                    setState((byte) 4);
                } else if (force) {
                    setState((byte) 7);
                }
                break;

            case 31:
                waitTicks++;
                if (waitTicks >= waitLimit) {
                    setState((byte) 35);
                    result = true;
                }
                break;

            default:
                result = super.moveRight(force);
                break;
        }
        if (result) {
            lastMoveDir = 2;
        }
        return result;
    }

    /**
     * Up and down add no rules of their own; they only record directions 3 and 4 when the
     * superclass move succeeds.
     */
    public final boolean moveUp(boolean force) {
        boolean result;
        if (result = super.moveUp(force)) {
            lastMoveDir = 3;
        }
        return result;
    }

    public final boolean moveDown(boolean force) {
        boolean result;
        if (result = super.moveDown(force)) {
            lastMoveDir = 4;
        }
        return result;
    }

    /**
     * Repeats the last successful direction unforced, so the chase can keep its course when the
     * preferred axis is blocked.
     */
    private boolean retryLastMove() {
        switch (lastMoveDir) {
            case 1: return moveLeft(false);
            case 2: return moveRight(false);
            case 3: return moveUp(false);
            case 4: return moveDown(false);
            default: return false;
        }
    }

    /**
     * Door handling runs after the superclass has applied the tile; only tile type 1 gets extra
     * rules here.
     */
    public final void applyTile(short[] tile, int mapX, int mapY, byte offX, byte offY) {
        super.applyTile(tile, mapX, mapY, offX, offY);
        GameScreen gs;
        Door door;
        switch (tile[0]) {
            case 1:
                door = (gs = FatMan.getGameScreen()).tileTypes[tile[1]];
                // offY 0 means the enemy is aligned with the door's row. isPassable is true only
                // while the door is opening and no enemy has marked it triggered.
                if (offY == 0 && door.isPassable()) {
                    // Off the grid sideways, or already waiting, the enemy walks through in state
                    // 32 or 33. Landing on the grid makes it wait in state 31 and hold the door.
                    if (offX != 0 || state == 31) {
                        // States 32 and 33 are left alone so a crossing is not restarted. States 1
                        // and 3 cross leftward, state 10 follows facingLeft, and every other state
                        // crosses rightward.
                        if (state != 32 && state != 33) {
                            switch (state) {
                                case 1:
                                case 3: setState((byte) 32); break;
                                case 10: setState(facingLeft ? (byte) 32 : (byte) 33); break;
                                default: setState((byte) 33); break;
                            }
                        }
                    } else {
                        // triggered makes isPassable false for other enemies. It stays set until
                        // setState clears it when this enemy leaves state 31 for 11, 34 or 35, or
                        // until updateDoor clears it after the door shuts.
                        setState((byte) 31);
                        door.triggered = true;
                    }
                } else if (door.isOpening() && door.triggered) {
                    if (state == 3) {
                        setState((byte) 34);
                    } else if (state == 4) {
                        setState((byte) 35);
                    }
                }
                break;
        }
    }

    /**
     * Side effects run only on a real change of state. The superclass setState is called last in
     * every case, even when the state is unchanged.
     */
    public final void setState(byte newState) {
        GameScreen gs;
        if (newState != state) {
            switch (newState) {
                case 11:
                    // release the door the enemy was waiting at
                    if (state == 31) {
                        int colIdx = (gs = FatMan.getGameScreen()).clampColumn(super.posX);
                        int rowIdx = gs.clampRow(super.posY);
                        short[] tile = gs.mapTiles[colIdx][rowIdx];
                        if (tile[0] == 1) {
                            Door door = gs.tileTypes[tile[1]];
                            if (door.isOpening() && door.triggered) {
                                door.triggered = false;
                            }
                        }
                    }
                    break;

                case 31:
                    // Each wait starts from zero, so waitLimit is counted from arrival.
                    waitTicks = 0;
                    break;

                case 34:
                case 35:
                    if (state == 31) {
                        int colIdx = (gs = FatMan.getGameScreen()).clampColumn(super.posX);
                        int rowIdx = gs.clampRow(super.posY);
                        short[] tile = gs.mapTiles[colIdx][rowIdx];
                        if (tile[0] == 1) {
                            Door door = gs.tileTypes[tile[1]];
                            if (door.isOpening() && door.triggered) {
                                door.triggered = false;
                            }
                        }
                    }
                    // Entering 34 or 35 lifts the enemy by one speed step at once, before
                    // updateAction continues the rise.
                    posY -= speed;
                    break;
            }
        }
        super.setState(newState);
    }

    /**
     * Only states the superclass leaves unhandled reach the switch. The result is false only for
     * an unknown state.
     */
    public final boolean updateAction() {
        if (!super.updateAction()) {
            int offset;
            switch (state) {
                case 11:
                case 12:
                    // Dying ends on the last frame and last tick of the span. The enemy then jumps
                    // to its spawn point, replays state 30 and plays the respawn sound.
                    if (frame >= getStateFrames(state) - 1 && tick >= getStateSpan(state) - 1) {
                        posX = homeX;
                        posY = homeY;
                        setState((byte) 30);
                        FatMan.getGameScreen().respawnSound.play();
                    }
                    return true;

                case 30:
                    if (frame >= getStateFrames(state) - 1 && tick >= getStateSpan(state) - 1) {
                        // After the spawn animation the enemy goes to state 10 when isFalling
                        // reports true, and to state 3 otherwise.
                        setState(isFalling() ? (byte) 10 : (byte) 3);
                    }
                    return true;

                case 31:
                    waitTicks++;
                    return true;

                case 32:
                    // The crossing goes on while the tile checked with the true flag is still type
                    // 1 and the next step is free. Otherwise it ends in state 3, or in state 4 for
                    // the rightward crossing.
                    if (isTileOfType((short) 1, true) && canMoveHorizontally(-speed)) {
                        posX -= speed;
                    } else {
                        setState((byte) 3);
                    }
                    return true;

                case 33:
                    if (isTileOfType((short) 1, true) && canMoveHorizontally(speed)) {
                        posX += speed;
                    } else {
                        setState((byte) 4);
                    }
                    return true;

                case 34:
                    // The rise continues until getOffsetY is below 2. The enemy then snaps onto
                    // the row by subtracting that remainder and steps one speed to the left back
                    // in state 3. With speed 1 and offset 1, both posY and posX drop by 1.
                    posY -= speed;
                    offset = getOffsetY();
                    if (offset < 2) {
                        setState((byte) 3);
                        posX -= speed;
                        posY -= offset;
                    }
                    return true;

                case 35:
                    posY -= speed;
                    offset = getOffsetY();
                    if (offset < 2) {
                        setState((byte) 4);
                        posX += speed;
                        posY -= offset;
                    }
                    return true;

                case 36:
                    // State 36 stays put; nothing in this method moves the enemy out of it.
                    return true;

                default:
                    FatMan.logError("Uncontrollable enemy unknown state: " + state);
                    return false;
            }
        }
        return true;
    }

    /**
     * The superclass count is used only when it is above 1. Otherwise the enemy's own states use 4
     * frames for spawn, 3 for the rises and 2 for state 36.
     */
    public final byte getStateFrames(byte state) {
        byte frames;
        if ((frames = super.getStateFrames(state)) > 1) {
            return frames;
        }
        switch (state) {
            case 30: return 4;
            case 34:
            case 35: return 3;
            case 36: return 2;
            default: return 1;
        }
    }

    /**
     * Returns true only when this method stepped the frame itself. State 36 ping-pongs, so its two
     * frames alternate.
     */
    public final boolean advanceFrame() {
        if (!super.advanceFrame()) {
            switch (state) {
                case 30:
                case 34:
                case 35:
                    super.nextFrame();
                    return true;

                case 36:
                    super.pingPongFrame();
                    return true;
            }
        }
        return false;
    }

    /**
     * Waiting at or crossing a door counts as being on a ladder.
     */
    public final boolean isOnLadder() {
        return super.isOnLadder() || (state == 31 || state == 32 || state == 33);
    }

    public final void onDeath() {
        super.air = 16;
    }

    public final int getSpeed() {
        return speed;
    }

    public final int getGridSize() {
        return 1;
    }

    /**
     * A catch needs both axis gaps under 7 px, and neither side may be dying; the enemy also must
     * not be spawning. An enemy at (40, 24) catches a player at (46, 30), but not one at x 47.
     */
    private void checkPlayerCollision() {
        GameScreen gs;
        Player2 player = (gs = FatMan.getGameScreen()).player;
        if (FatMan.abs(posX - player.posX) < 7 && FatMan.abs(posY - player.posY) < 7 && player.state != 11 && player.state != 12 && state != 30 && state != 11 && state != 12) {
            setState((byte) 36);
            player.setState((byte) 11);
            player.onDeath();
        } 
    }

    /**
     * Called only when an arrow exists. The hit box is under 9 px wide and under 8 px tall. A hit
     * kills the enemy, removes the arrow and adds 5 to the score.
     */
    private void checkArrowCollision() {
        GameScreen gs;
        Arrow arrow = (gs = FatMan.getGameScreen()).hazard;
        if (FatMan.abs(posX - arrow.x) < 9 && FatMan.abs(posY - arrow.y) < 8) {
            setState((byte) 11);
            gs.hazard = null;
            gs.score += 5;
        } 
    }

    /**
     * Reads the tile at pixel row posY + 12, or posY + 11 with onHead. The column is the leading
     * edge after the move: posX + offset going left, or posX + offset + 11 going right. So posX 24
     * probes pixel 23 for offset -1 and pixel 37 for offset 2. A null tile counts as not blocked.
     */
    private boolean isTileBlocked(int tileFlag, int offset, boolean onHead) {
        int wy = posY + 12;
        if (onHead) {
            --wy;
        }

        GameScreen gs = FatMan.getGameScreen();
        short[] tile = gs.mapTiles[(short) gs.clampColumn(posX + offset + (offset < 0 ? 0 : 11))][(short) gs.clampRow(wy)];
        return tile != null && (tile[0] & tileFlag) != 0;
    }

    public final void think() {
        int offsetX = getOffsetX();
        int offsetY = getOffsetY();

        // In hard mode, speed alternates 1, 2, 1, 2 between calls but stays 1 whenever either
        // offset is 1 or 11. With offsets 4 and 6, speed 1 becomes 2, and the next call gives 1.
        // Normal mode always uses 1.
        speed = FatMan.instance.hardMode ? (speed == 1 && offsetX != 1 && offsetY != 1 && offsetX != 11 && offsetY != 11 ? 2 : 1) : 1;

        GameScreen gs = FatMan.getGameScreen();

        // Only the movement states and door waiting chase the player; any other state, such as
        // spawning or dying, just stands still.
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 13:
            case 14:
            case 15:
            case 16:
            case 31:
                {
                    // chase the player, trying first the axis the monster type prefers
                    int dx = gs.player.posX - posX;
                    int dy = gs.player.posY - posY;
                    boolean xFirst;

                    switch (monsterType) {
                        case 1:
                            // Type 1 leans toward x, type 2 toward y, and type 3 weighs both
                            // evenly. With dx 20 and dy 30, type 1 tests 20 > 15 and moves on x,
                            // type 2 tests 10 > 35 and type 3 tests 20 > 30, so both of those move
                            // on y.
                            xFirst = FatMan.abs(dx) > FatMan.abs(dy >> 1);
                            break;
                        case 2:
                            xFirst = FatMan.abs(dx >> 1) > FatMan.abs(dy) + 5;
                            break;
                        case 3:
                            xFirst = FatMan.abs(dx) > FatMan.abs(dy);
                            break;
                        default:
                            FatMan.logError("Unknows monster type: " + monsterType);
                            // An unknown type returns here, so tile effects, collisions and
                            // animation are all skipped for that call.
                            return;
                    }

                    // If the preferred move and the replay both fail, the other axis is forced. On
                    // equal height the enemy tries up then down unforced before standing
                    // still. A dx of 0 counts as rightward.
                    if (xFirst) {
                        if (dx < 0) {
                            if (!moveLeft(false) && !retryLastMove()) {
                                if (dy < 0) {
                                    moveUp(true);
                                } else if (dy > 0) {
                                    moveDown(true);
                                } else if (!moveUp(false) && !moveDown(false)) {
                                    standStill();
                                }
                            }
                        } else if (!moveRight(false) && !retryLastMove()) {
                            if (dy < 0) {
                                moveUp(true);
                            } else if (dy > 0) {
                                moveDown(true);
                            } else if (!moveUp(false) && !moveDown(false)) {
                                standStill();
                            }
                        }
                    } else if (dy < 0) {
                        if (!moveUp(false) && !retryLastMove()) {
                            if (dx < 0) {
                                moveLeft(true);
                            } else if (dx > 0) {
                                moveRight(true);
                            } else if (!moveLeft(false) && !moveRight(false)) {
                                standStill();
                            }
                        }
                    } else if (!moveDown(false) && !retryLastMove()) {
                        if (dx < 0) {
                            moveLeft(true);
                        } else if (dx > 0) {
                            moveRight(true);
                        } else if (!moveLeft(false) && !moveRight(false)) {
                            standStill();
                        }
                    }
                }
                break;

            default:
                standStill();
                break;
        }

        // These run after movement, so the collision checks use the new position.
        applyTileEffects();
        checkPlayerCollision();
        if (gs.hazard != null) {
            checkArrowCollision();
        }
        advanceFrame();
    }
}
