/*
 * Drives the player-controlled runner. Each call to update reads the key stored from the previous
 * update and turns it into a move, dig, spin or dash. It then applies the tiles under the runner
 * and steps the animation. computeFrame, getStateFrames, advanceFrame and updateAction ask
 * Character first and only handle states 20 to 26 when it declines, so a new state must be added
 * to all of them and to getStateSpan. Tile pickups, exits and teleports act on shared GameScreen
 * fields such as score, goldLeft, mapTiles and hazard, and setState plays the matching screen
 * sound.
 */
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runner with extra states 20 to 26 layered on Character: 20 bounces, 21/22 dig the brick
 * below-ahead, 23/24 push a door with a spin, 25/26 throw with a dash. Any other state falls
 * back to Character.
 */
public final class Player2 extends Character {

    /**
     * The x of the key 0 hint over an exit or a teleport, or -1 for none. It is cleared at the
     * start of every applyTileEffects pass, so it only holds a value set during the current pass.
     */
    public short markerX;

    /**
     * Door index found by canDigInto. It is only meaningful after a true result and is opened
     * when dig state 21 or 22 finishes.
     */
    private short dugDoor;

    /**
     * Spin charges left. tryAddSpin caps them at 3, type-256 tiles add them, and trySpin spends
     * them.
     */
    public byte spinCharges;

    /**
     * Dash charges left. tryAddDash caps them at 3, type-512 tiles add them, and tryDash spends
     * them.
     */
    public byte dashCharges;

    /**
     * The runner's lives; losing the last one ends the game.
     */
    public byte lives;

    /**
     * lives is not set here, so it starts at the byte default of 0 unless a caller sets it.
     */
    public Player2() {
        markerX = -1;
        spinCharges = 0;
        dashCharges = 0;
    }

    public final int getRunLeftFrame() {
        return 0;
    }

    public final int getRunRightFrame() {
        return 3;
    }

    public final int getStandLeftFrame() {
        return 6;
    }

    public final int getStandRightFrame() {
        return 7;
    }

    public final int getClimbFrame() {
        return 8;
    }

    /**
     * Both step-off directions share frame 44.
     */
    public final int getStepOffLeftFrame() {
        return 44;
    }

    public final int getStepOffRightFrame() {
        return 44;
    }

    public final int getFallFrame() {
        return 46;
    }

    public final int getDieFrame() {
        return 22;
    }

    public final int getSpikeFrame() {
        return 25;
    }

    public final int getRopeLeftFrame() {
        return 32;
    }

    public final int getRopeRightFrame() {
        return 35;
    }

    /**
     * Character's frame wins when it is 0 or more. A negative result means a runner state, whose
     * base index is picked here and offset by the current frame. For example, state 21 on frame 2
     * gives 16 + 2 = 18.
     */
    public final int computeFrame() {
        int frame;
        if((frame = super.computeFrame()) >= 0) {
            return frame;
        } else {
            switch(state) {
                case 20:
                    frame = 28;
                    break;
                case 21:
                    frame = 16;
                    break;
                case 22:
                    frame = 19;
                    break;
                case 23:
                    frame = 38;
                    break;
                case 24:
                    frame = 41;
                    break;
                case 25:
                    frame = 10;
                    break;
                case 26:
                    frame = 13;
                    break;
                default:
                    FatMan.logError(new StringBuffer().append("Unknown Runner state: ").
                            append(state).toString());
                    break;
            }
        }

        // Resets a frame counter that has run past this state's frame count, so the index stays
        // within the state's strip. For state 20 with 4 frames, frame 4 becomes 0.
        if (super.frame > getStateFrames(state) - 1) {
            super.frame = 0;
        }

        return frame + super.frame;
    }

    public final byte getStateFrames(byte statusId) {
        byte frames;
        // A count above 1 from Character wins. Otherwise state 10 gets 2 frames, state 20 gets 4,
        // states 21 to 26 get 3, and every other state gets 1.
        if ((frames = super.getStateFrames(statusId)) > 1) {
            return frames;
        }
        switch (statusId) {
            case 10:
                frames = 2;
                break;
            case 20:
                frames = 4;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                frames = 3;
                break;
            default:
                frames = 1;
                break;
        }
        return frames;
    }

    public final void setState(byte newState) {

        // Sounds and points fire only on an actual change, so setting the current state again
        // stays silent.
        if(newState != state) {

            GameScreen screen = FatMan.getGameScreen();
            switch (newState) {

                case 11:
                    screen.deathSound.play();
                    break;

                case 23:
                case 24:
                    screen.brickSound.play();
                    // Spin states 23 and 24 earn 5 points on entry.
                    screen.score += 5;
                    break;

                case 21:
                case 22:
                    screen.brickSound.play();
                    break;

                case 25:
                case 26:
                    screen.arrowSound.play();
                    break;

                default:
                    break;
            }
        }

        // Character's setState runs even when the state is unchanged.
        super.setState(newState);
    }

    /**
     * These spans are compared with tick in updateAction and applyTile to detect the last tick of
     * a state's last frame.
     */
    public final byte getStateSpan(byte statusId) {
        switch (statusId) {
            case 20:
            case 25:
            case 26:
                return 5;
            case 21:
            case 22:
                return 2;
            case 23:
            case 24:
                return 3;
            default:
                return super.getStateSpan(statusId);
        }
    }

    /**
     * Returns true only when this class stepped the frame. State 20 swings back and forth, while
     * the dig, spin and dash states run forward.
     */
    public final boolean advanceFrame() {
        if(super.advanceFrame()) {
            return false;
        } else {
            switch (state) {

                case 20:
                    pingPongFrame();
                    return true;
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                    nextFrame();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * States 5 to 7 handle the move here, and every other state goes to Character. A free path
     * moves getSpeed pixels and picks state 8 when isTileOfType(2, true) holds, or state 1
     * otherwise.
     */
    public final boolean moveLeft(boolean force) {
        switch(state) {
            case 5:
            case 6:
            case 7:
                if(canMoveHorizontally(-getSpeed())) {
                    if(isTileOfType((short)2, true)) {
                        setState((byte)8);
                    } else {
                        setState((byte)1);
                    }
                    posX -= getSpeed();
                    return true;
                } else if(isTileOfType((short)1, false)) {
                    setState((byte)3);
                } else {
                    int slideOffset;
                    // A computeSlideOffset result of 12 means no vertical nudge lets the move
                    // through.
                    if(isTileOfType((short)2, true) &&
                            (slideOffset = computeSlideOffset(-getSpeed())) != 12) {
                        setState((byte)8);
                        posX -= getSpeed();
                        posY += slideOffset;
                        return true;
                    }
                    // Only a forced move drops into state 7 when everything fails. The result is
                    // false either way.
                    if (force) setState((byte) 7);
                }
                return false;
            default:

                return super.moveLeft(force);
        }
    }

    /**
     * Mirror of moveLeft for the right side, using states 9, 2 and 4 and a positive step.
     */
    public final boolean moveRight(boolean force) {
        switch(state) {
            case 5:
            case 6:
            case 7:
                if(canMoveHorizontally(getSpeed())) {
                    if(isTileOfType((short)2, true)) {
                        setState((byte)9);
                    } else {
                        setState((byte)2);
                    }
                    posX += getSpeed();
                    return true;
                } else if(isTileOfType((short)1, false)) {
                    setState((byte)4);
                } else {
                    int slideOffset;
                    if(isTileOfType((short)2, true) &&
                            (slideOffset = computeSlideOffset(getSpeed())) != 12) {
                        setState((byte)9);
                        posX += getSpeed();
                        posY += slideOffset;
                        return true;
                    }
                    if (force) {
                        setState((byte)7);
                    }
                }
                return false;
            default:
                return super.moveRight(force);
        }
    }

    /**
     * Fired by FIRE. Only states 1 to 4 can dig, and only toward the side they face.
     * States 5 to 7 and 13 to 16 ignore the key.
     */
    private void tryDig() {
        // States 1 and 3 dig left, and 2 and 4 dig right. A failed probe leaves the state
        // unchanged.
        switch (state) {
            case 1:
            case 3:
                if (canDigInto(-1)) {
                    setState((byte)21);
                }
                return;
            case 2:
            case 4:
                if (canDigInto(1)) {
                    setState((byte)22);
                }
                return;
            case 5:
            case 6:
            case 7:
            case 13:
            case 14:
            case 15:
            case 16:
                return;
            default:
                // Any other state hands the press to updateAction instead.
                updateAction();
        }
    }

    public final void applyTileEffects() {
        markerX = -1;
        super.applyTileEffects();
    }

    private void trySpin() {
        if (spinCharges <= 0) {
            return;
        }
        switch (state) {
            case 1:
            case 3:
                // tryPush runs first and opens the door itself, so a charge is spent only when a
                // door was found. The check at the top means tryUseSpin then succeeds.
                if (tryPush(-1) && tryUseSpin()) {
                    setState((byte)23);
                }
                return;
            case 2:
            case 4:
                if (tryPush(1) && tryUseSpin()) {
                    setState((byte)24);
                }
                return;
            case 5:
            case 6:
            case 7:
            case 13:
            case 14:
            case 15:
            case 16:
                return;
            default:
                updateAction();
        }
    }

    /**
     * The charge is spent before the arrow is thrown. Only facing states 1 to 4 can dash.
     */
    private void tryDash() {
        if (dashCharges <= 0) {
            return;
        }
        switch (state) {
            case 1:
            case 3:
                // The charge check above means tryUseDash succeeds here, so the arrow is always
                // thrown once a facing state is reached.
                if (tryUseDash()) {
                    throwArrow(-1);
                    setState((byte)25);
                }
                break;
            case 2:
            case 4:
                if (tryUseDash()) {
                    throwArrow(1);
                    setState((byte)26);
                }
                break;
            default:
                break;
        }
    }

    public final boolean updateAction() {

        // Character handles its own states first. The runner states are only checked when it
        // returns false.
        if(super.updateAction()) {
            return true;
        } else {
            // true once both the last frame and its last tick have been reached
            boolean frameOnEnd = frame >= getStateFrames(state) - 1 &&
                    tick >= getStateSpan(state) - 1;

            switch(state) {

                case 20:

                    // A finished bounce moves FatMan.instance.phase to 2 only when
                    // GameScreen.state is 5, which applyTile sets on an exit to a level that is
                    // not the last.
                    if (frameOnEnd && GameScreen.state == 5) {
                        FatMan.instance.phase = 2;
                    }
                    break;

                case 21:
                    if (frameOnEnd) {
                        // dugDoor was set by the canDigInto call that started this dig.
                        FatMan.getGameScreen().tileTypes
                                [dugDoor].open();
                        // The runner lands in state 10 if there is nothing underneath, otherwise
                        // it faces the dig direction in state 3 or 4.
                        setState(isFalling() ? (byte)10 : (byte)3);
                        // Set after setState, so the runner faces the dug side whichever state it
                        // lands in.
                        facingLeft = true;
                    }
                    break;

                case 22:
                    if (frameOnEnd) {
                        FatMan.getGameScreen().tileTypes
                                [dugDoor].open();
                        setState(isFalling() ? (byte)10 : (byte)4);
                        facingLeft = false;
                    }
                    break;

                case 23:
                case 25:
                    if(frameOnEnd) {
                        setState((byte) 3);
                    }
                    // Spin and dash report true on every tick, holding the state until its last
                    // frame ends.
                    return true;
                case 24:
                case 26:
                    if(frameOnEnd) {
                        setState((byte) 4);
                    }
                    return true;
                default:
                    FatMan.logError(
                            new StringBuffer().
                            append("Uncontrollable runner unknown state: ").
                                    append(state).toString());
                    // An unknown state is logged and reported as not handled.
                    return false;
            }
            // States 20, 21 and 22 also report true while they run.
            return true;
        }
    }

    /**
     * tile[0] is the tile kind; index 1 and beyond are per-kind data.
     */
    public final void applyTile(short[] tile, int mapX,
                             int mapY, byte offX,
                             byte offY) {
        // Character's tile handling runs first, then the runner's own tile kinds below.
        super.applyTile(tile, mapX,
                mapY, offX, offY);

        GameScreen screen;

        switch (tile[0]) {

            case 1:
                screen = FatMan.getGameScreen();
                // A three-element type-1 tile pays out once its door is passable. The cell is then
                // rewritten with two elements, so the same tile never pays 100 points twice.
                if (tile.length == 3 && screen.tileTypes[tile[1]].isPassable()) {
                    screen.pickupSound.play();
                    screen.mapTiles[mapX][mapY] = new short[]{tile[0], tile[1]};
                    screen.drawMapTile(mapX, mapY, true);
                    screen.score += 100;
                }
                break;

            case 8:

                screen = FatMan.getGameScreen();
                // The exit only responds once screen.goldLeft reaches 0. Each type-16 pickup below
                // lowers it by one.
                if (screen.goldLeft == 0) {

                    // Key 0 on an exit starts the bounce and sets GameScreen.state to 5 when more
                    // levels follow, or 4 on the last one. With levelCount 10, level 8 gives 5 and
                    // level 9 gives 4. Without the key, markerX holds the hint position taken from
                    // screen.hero.x.
                    if (screen.inputAction ==
                            GameCanvas.KEY_NUM0) {
                        screen.exitSound.play();
                        this.setState((byte)20);
                        markerX = -1;
                        GameScreen.state = (screen.level <
                                FatMan.instance.levelCount - 1 ?
                                (byte)5 : (byte)4);

                    } else {
                        markerX = screen.hero.x;
                    }
                }
                break;

            case 16:
                (screen = FatMan.getGameScreen()).pickupSound.play();

                int pts = 0;
                // tile[1] sets the value: 1 gives 10 points, 2 gives 20 and 3 gives 50. Any other
                // value gives 0, but goldLeft still drops by one.
                switch (tile[1]) {
                    case 1:
                        pts = 10;
                        break;
                    case 2:
                        pts = 20;
                        break;
                    case 3:
                        pts = 50;
                        break;
                }
                screen.score += pts;
                // Clearing the cell stops the pickup from firing again on the next pass.
                screen.mapTiles[mapX][mapY] = null;
                screen.redrawCell(mapX, mapY);
                screen.goldLeft--;
                break;

            case 64:
                screen = FatMan.getGameScreen();
                screen.pickupSound.play();
                screen.score += 100;
                screen.mapTiles[mapX][mapY] = null;
                screen.redrawCell(mapX, mapY);
                // Adds 4 air, and addEnergy clamps the total to 16, so 14 becomes 16.
                addEnergy(4);
                break;

            case 128:
                screen = FatMan.getGameScreen();
                // A teleport works in two halves of the bounce. On the last tick of the last frame
                // with direction 1, the runner jumps to column tile[2] and row tile[3], and
                // direction becomes -1. Once the frame is back at 0 it lands in state 3 or 4,
                // keeping the side it faced.
                if (state == 20) {
                    if (direction == 1 &&
                            frame >= getStateFrames(state) - 1 &&
                            tick >= getStateSpan(state) - 1) {
                        posX = (short)GameScreen.tileToPixel(tile[2]);
                        posY = (short)screen.rowToPixel(tile[3]);
                        direction = (byte)-1;
                    } else if (direction == -1 && frame <= 0) {
                            setState(facingLeft ? (byte)3 : (byte)4);
                    }
                } else {
                    // Key 0 starts the bounce with direction 1. Without the key, markerX shows the
                    // hint above this tile's column.
                    if (screen.inputAction == GameCanvas.KEY_NUM0) {
                        setState((byte)20);
                        direction = (byte)1;
                    } else {
                        markerX = (short) GameScreen.tileToPixel(mapX);
                    }
                }
                break;

            case 256:
                // With 3 charges already held, the pickup stays on the map and nothing is scored.
                if (!tryAddSpin()) break;
                (screen = FatMan.getGameScreen()).pickupSound.play();
                screen.score += 10;
                screen.mapTiles[mapX][mapY] = null;
                screen.redrawCell(mapX, mapY);
                break;

            case 512:
                // With 3 charges already held, the pickup stays on the map and nothing is scored.
                if (!tryAddDash()) break;
                (screen = FatMan.getGameScreen()).pickupSound.play();
                screen.score += 20;
                screen.mapTiles[mapX][mapY] = null;
                screen.redrawCell(mapX, mapY);
                break;

            case 1024:
                (screen = FatMan.getGameScreen()).pickupSound.play();
                // This raises the runner's own lives, not screen.goldLeft, and refills air to the
                // 16 cap.
                lives++;
                air = 16;
                screen.mapTiles[mapX][mapY] = null;
                screen.redrawCell(mapX, mapY);
                break;

            case 2048:
                (screen = FatMan.getGameScreen()).
                        mapTiles[mapX][mapY] = null;
                screen.redrawCell(mapX, mapY);
                screen.pickupSound.play();
                screen.score += 10;
                Enemy[] enemies = screen.walkers;
                // Puts every walker into state 11 through its own setState.
                for (int i = enemies.length - 1; i >= 0; i--) {
                    enemies[i].setState((byte)11);
                }
                break;

            default:
                break;
        }
    }

    private boolean canDigInto(int offset) {
        // The probe row is 12 pixels below the runner's posY.
        short probeY = (short)(posY + 12);
        GameScreen screen = FatMan.getGameScreen();

        // Rejects a probe row at or past panelHeight + 12, before any map lookup.
        if (probeY >= screen.panelHeight + 12) {
            return false;
        }

        // Probes 6 pixels outside the runner's 12-pixel width on the chosen side. With posX 48,
        // the left probe is x 42 and the right probe is x 66.
        short probeX = (short)((offset < 0 ? posX - 6 :
                posX + 12 + 6));

        // Rejects a probe column left of 12 or at or past panelWidth + 12.
        if (probeX < 12 || probeX >= screen.panelWidth + 12) {
            return false;
        }

        int col = screen.clampColumn(probeX);
        int row = screen.clampRow(probeY);

        short[] brick = screen.mapTiles[col][row];
        short[] cell = screen.mapTiles[col][row + 1];

        // A dig needs a type-1 tile under the probe. The cell beneath that must not be a closed
        // type-1 door.
        if (brick == null || brick[0] != 1 ||
                (cell != null && cell[0] == 1 &&
                        !screen.tileTypes[cell[1]].isPassable())) {
            return false;
        }

        Door door;
        // Only a door of type 0 that is not already opening can be dug.
        if ((door = screen.tileTypes[brick[1]]).
                doorType != 0 || door.isOpening()) {
            return false;
        }

        // This is set only on success, so a failed probe leaves the previous door in place.
        dugDoor = brick[1];
        return true;
    }


    private boolean tryPush(int direction) {

        // Probes at half the runner's height: 4 pixels left of posX, or 3 pixels past its 12-pixel
        // right edge.
        int probeY = posY + 6;
        int probeX = direction < 0 ? posX - 4 : posX + 12 + 3;

        GameScreen screen;

        int col = (screen = FatMan.getGameScreen()).clampColumn(probeX);
        int row = screen.clampRow(probeY);

        short[] cell;
        Door door;

        if ((cell = screen.mapTiles[col][row]) != null &&
                cell[0] == 1 && (door = screen.tileTypes[cell[1]]).
                doorType == 0 && !door.isOpening()) {
            // The door opens here on success, before the caller spends a spin charge.
            door.open();
            return true;
        }
        return false;
    }

    /**
     * Replaces whatever arrow the screen currently holds with a new one.
     */
    private void throwArrow(int direction) {
        GameScreen screen = FatMan.getGameScreen();
        screen.hazard = new Arrow(posX, posY, direction < 0);
    }


    /**
     * Returns the vertical step that lets a horizontal move of offsetX slide past a single blocked
     * corner, or 12 for none. With speed 2, offsetY 1 and only the bottom blocked gives -1. offsetY
     * 11 and only the top blocked gives +1. offsetY 5 gives 12.
     */
    private int computeSlideOffset(int offsetX) {
        GameScreen screen = FatMan.getGameScreen();

        // No slide is possible at the panel edges: posX 12 or less when going left, or posX
        // panelWidth or more when going right.
        if(offsetX < 0 && posX <= 12 || offsetX > 0 &&
                posX >= screen.panelWidth) {
            return 12;
        }

        // The column the leading edge enters after the move: posX + offsetX going left, or posX +
        // 11 + offsetX going right.
        int leadingEdgeX = screen.clampColumn(posX +
                (offsetX < 0 ? offsetX : 12 + offsetX - 1) );

        boolean topFree = isFree(screen.
                mapTiles[leadingEdgeX][screen.clampRow(posY)]);

        boolean bottomFree = isFree(screen.mapTiles[leadingEdgeX]
                [screen.clampRow(posY + 12 - 1)]);

        int offsetY = getOffsetY();

        // A free top with a blocked bottom lifts the runner by offsetY. A blocked top with a free
        // bottom pushes it down to the next row. Either happens only when the step fits within
        // getSpeed.
        if(topFree && !bottomFree &&
                offsetY <= getSpeed()) {
            return -offsetY;
        } else if (!topFree && bottomFree &&
                12 - offsetY <= getSpeed()) {
            return 12 - offsetY;
        }
        return 12;
    }

    /**
     * Adds reserve to air and clamps the total to 16.
     */
    private void addEnergy(int reserve) {
        air += reserve;
        if(air > 16) {
            air = 16;
        }
    }

    /**
     * When Character reports air exhausted, a life is lost through onDeath.
     */
    public final boolean drainAir(int factor) {
        if(super.drainAir(factor)) {
            onDeath();
            return true;
        }
        return false;
    }

    /**
     * Each death costs one life, refills air to 16 and sets GameScreen.state to 2.
     */
    public final void onDeath() {
        lives--;
        air = 16;
        GameScreen.state = 2;
    }

    public final int getSpeed() {
        return 2;
    }

    /**
     * Platform.moveElements snaps the runner to multiples of this value when it leaves a platform.
     */
    public final int getGridSize() {
        return 2;
    }

    /**
     * Returns false at 3 charges, so applyTile leaves the pickup on the map.
     */
    public final boolean tryAddSpin() {
        if (spinCharges < 3) {
            spinCharges++;
            return true;
        }
        return false;
    }

    public final boolean tryUseSpin() {
        if (spinCharges > 0) {
            spinCharges--;
            return true;
        }
        return false;
    }

    public final boolean tryAddDash() {
        if (dashCharges < 3) {
            dashCharges++;
            return true;
        }
        return false;
    }

    public final boolean tryUseDash() {
        if (dashCharges > 0) {
            dashCharges--;
            return true;
        }
        return false;
    }

    public final void update() {
        // In states 11 and 12 the runner skips input and tile effects but still animates.
        if(state != 11 && state != 12) {

            GameScreen screen = FatMan.getGameScreen();

            // Acts on lastInput, the key stored at the end of the previous update, so a key press
            // takes effect one update later. Exits and teleports in applyTile read inputAction
            // directly instead.
            switch (screen.lastInput) {
                case GameCanvas.UP:
                    moveUp(true);
                    break;
                case GameCanvas.LEFT:
                    moveLeft(true);
                    break;
                case GameCanvas.RIGHT:
                    moveRight(true);
                    break;
                case GameCanvas.DOWN:
                    moveDown(true);
                    break;
                case GameCanvas.FIRE:
                    tryDig();
                    break;
                case GameCanvas.KEY_NUM1:
                    trySpin();
                    break;
                case GameCanvas.KEY_NUM3:
                    tryDash();
                    break;
                default:
                    // With no matching key, the runner stands still.
                    standStill();
                    break;
            }
            applyTileEffects();
            screen.lastInput = screen.inputAction;
        }
        // Runs in every state, including 11 and 12, so death animations keep playing.
        advanceFrame();
    }

}
