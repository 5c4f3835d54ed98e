/**
 * A character state machine on the GameScreen tile map, with states coded as bytes 1 to 16. The
 * move methods, standStill and updateAction read map cells through clampColumn, clampRow and
 * mapTiles, then change state only through setState and shift posX or posY by getSpeed.
 * applyTileEffects reacts to the cells the body overlaps. advanceFrame steps frame over time, and
 * computeFrame turns state plus frame into a sprite index from the subclass getters. The body is
 * treated as a 12-pixel square, while getGridSize is used only for snapping posX.
 */
public abstract class Character {
	public short posX;
	public short posY;
	/**
	 * Current state code; computeFrame returns -1 for any value outside 1 to 16.
	 */
	public byte state;
	/**
	 * Saved by setState before each change; computeFrame adds prevFrame in states 7, 15 and 16 so
	 * the held pose continues the previous state's frame.
	 */
	private byte prevState;
	public int frame;
	private int prevFrame;
	/**
	 * Step used by pingPongFrame, +1 or -1, flipped at either end of the state's frame range.
	 */
	public int direction;
	public boolean facingLeft;
	public int tick;
	/**
	 * -1 means unlinked; while either link is set, isFalling returns false and applyTile skips its
	 * type-1 handling.
	 */
	public byte platformLink;
	public byte waveLink;
	/**
	 * posY captured when setState enters state 10, used on landing to size the air cost.
	 */
	private short fallStartY;
	/**
	 * Starts at 16; drainAir subtracts from it and reports death at zero or below.
	 */
	public int air;
	public int frameLimit;

	public abstract int getRunLeftFrame();

	public abstract int getRunRightFrame();

	public abstract int getStandLeftFrame();

	public abstract int getStandRightFrame();

	public abstract int getClimbFrame();

	public abstract int getStepOffLeftFrame();

	public abstract int getStepOffRightFrame();

	public abstract int getFallFrame();

	public abstract int getDieFrame();

	public abstract int getSpikeFrame();

	public abstract int getRopeLeftFrame();

	public abstract int getRopeRightFrame();

	public Character() {
		// Starting in state 4 with prevState 0 makes the first computeFrame use
		// getStandRightFrame.
		this.state = 4;
		this.prevState = 0;
		this.frame = 0;
		this.prevFrame = 0;
		this.direction = 1;
		this.tick = 0;
		this.platformLink = -1;
		this.waveLink = -1;
		this.air = 16;
		this.frameLimit = 3;
	}

	/**
	 * Maps state to a base frame from the subclass getters and adds the frame offset, e.g. state 1
	 * with frame 2 returns getRunLeftFrame() + 2; unknown states return -1 without touching frame.
	 */
	public int computeFrame() {
		int computed = 0;
		switch (this.state) {
		case 1: {
			computed = this.getRunLeftFrame();
			break;
		}
		case 2: {
			computed = this.getRunRightFrame();
			break;
		}
		case 3: {
			computed = this.getStandLeftFrame();
			break;
		}
		case 4: {
			computed = this.getStandRightFrame();
			break;
		}
		case 5:
		case 6: {
			computed = this.getClimbFrame();
			break;
		}
		case 7: {
			// The climb pose keeps the frame the previous state stopped on.
			computed = this.getClimbFrame() + this.prevFrame;
			break;
		}
		case 8: {
			computed = this.getStepOffLeftFrame();
			break;
		}
		case 9: {
			computed = this.getStepOffRightFrame();
			break;
		}
		case 10: {
			computed = this.getFallFrame();
			break;
		}
		case 11: {
			computed = this.getDieFrame();
			break;
		}
		case 12: {
			computed = this.getSpikeFrame();
			break;
		}
		case 13: {
			computed = this.getRopeLeftFrame();
			break;
		}
		case 14: {
			computed = this.getRopeRightFrame();
			break;
		}
		case 15: {
			computed = this.getRopeLeftFrame();
			// Only a change from state 13 carries its frame offset; entering 15 from any other
			// state shows the base frame.
			if (this.prevState == 13) {
				computed += this.prevFrame;
				break;
			}
			break;
		}
		case 16: {
			computed = this.getRopeRightFrame();
			if (this.prevState == 14) {
				computed += this.prevFrame;
				break;
			}
			break;
		}
		default: {
			computed = -1;
			return computed;
		}
		}
		// Resets a frame that is out of range for the current state, e.g. frame 2 in single-frame
		// state 3 becomes 0 before the add.
		if (this.frame > this.getStateFrames(this.state) - 1) {
			this.frame = 0;
		}
		return computed + this.frame;
	}

	/**
	 * Handles one step of left input and returns whether posX or posY changed. Ground states walk
	 * left or, when blocked and force is set, turn to state 3; states 13 to 16 keep moving along a
	 * type-4 row, step onto a type-1 floor or fall; every other state ignores the input and runs
	 * updateAction.
	 */
	public boolean moveLeft(final boolean force) {
		this.facingLeft = true;
		boolean moved = false;
		switch (this.state) {
		case 1:
		case 2:
		case 3:
		case 4: {
			// Falling is checked first so a walker with no floor drops instead of stepping
			// sideways.
			if (this.isFalling()) {
				this.setState((byte) 10);
				break;
			}
			if (this.canMoveHorizontally(-this.getSpeed())) {
				this.setState((byte) 1);
				this.posX -= this.getSpeed();
				moved = true;
				break;
			}
			if (force) {
				this.setState((byte) 3);
				break;
			}
			break;
		}
		case 13:
		case 14:
		case 15:
		case 16: {
			// With insideBody the probe sits one pixel higher when vertically aligned, so the
			// type-4 cell is looked for in the body's own bottom row.
			if (this.isTileOfType((short) 4, true)) {
				if (this.canMoveHorizontally(-this.getSpeed())) {
					this.setState((byte) 13);
					this.posX -= this.getSpeed();
					moved = true;
					break;
				}
				if (force) {
					this.setState((byte) 15);
					break;
				}
				break;
			} else if (this.isTileOfType((short) 1, false)) {
				if (this.canMoveHorizontally(-this.getSpeed())) {
					this.setState((byte) 1);
					this.posX -= this.getSpeed();
					moved = true;
					break;
				}
				this.setState((byte) 3);
				break;
			} else {
				this.setState((byte) 10);
				break;
			}
		}
		default: {
			final short prevX = this.posX;
			final short prevY = this.posY;
			this.updateAction();
			moved = (prevX != this.posX || prevY != this.posY);
			break;
		}
		}
		return moved;
	}

	/**
	 * Mirror of moveLeft using positive speed and states 2, 4, 14 and 16.
	 */
	public boolean moveRight(final boolean force) {
		this.facingLeft = false;
		boolean moved = false;
		switch (this.state) {
		case 1:
		case 2:
		case 3:
		case 4: {
			if (this.isFalling()) {
				this.setState((byte) 10);
				break;
			}
			if (this.canMoveHorizontally(this.getSpeed())) {
				this.setState((byte) 2);
				this.posX += this.getSpeed();
				moved = true;
				break;
			}
			if (force) {
				this.setState((byte) 4);
				break;
			}
			break;
		}
		case 13:
		case 14:
		case 15:
		case 16: {
			if (this.isTileOfType((short) 4, true)) {
				if (this.canMoveHorizontally(this.getSpeed())) {
					this.setState((byte) 14);
					this.posX += this.getSpeed();
					moved = true;
					break;
				}
				if (force) {
					this.setState((byte) 16);
					break;
				}
				break;
			} else if (this.isTileOfType((short) 1, false)) {
				if (this.canMoveHorizontally(this.getSpeed())) {
					this.setState((byte) 2);
					this.posX += this.getSpeed();
					moved = true;
					break;
				}
				this.setState((byte) 4);
				break;
			} else {
				this.setState((byte) 10);
				break;
			}
		}
		default: {
			final short prevX = this.posX;
			final short prevY = this.posY;
			this.updateAction();
			moved = (prevX != this.posX || prevY != this.posY);
			break;
		}
		}
		return moved;
	}

	/**
	 * First picks upState, the state to take if no ladder is reachable, then asks
	 * distanceToLadder; when a type-2 cell is found, posX snaps onto its column, posY rises by
	 * getSpeed and the state becomes 5. Without a ladder only force applies upState; states
	 * outside the switch run updateAction instead.
	 */
	public boolean moveUp(final boolean force) {
		int upState = -1;
		boolean moved = false;
		switch (this.state) {
		case 1:
		case 3: {
			upState = 3;
			this.facingLeft = true;
			break;
		}
		case 2:
		case 4: {
			upState = 4;
			this.facingLeft = false;
			break;
		}
		case 5:
		case 7: {
			// While climbing, a type-2 cell still inside the body keeps state 7; otherwise the
			// fallback is standing in the facing direction.
			upState = ((this.isTileOfType((short) 2, true) ? 7 : (this.facingLeft ? 3 : 4)));
			break;
		}
		case 6: {
			upState = 7;
			break;
		}
		case 13:
		case 15: {
			upState = 15;
			this.facingLeft = true;
			break;
		}
		case 14:
		case 16: {
			upState = 16;
			this.facingLeft = false;
			break;
		}
		default: {
			final short prevX = this.posX;
			final short prevY = this.posY;
			this.updateAction();
			moved = (prevX != this.posX || prevY != this.posY);
			return moved;
		}
		}
		if (upState > 0) {
			final int dist = this.distanceToLadder(-this.getSpeed());
			// 12 is the no-ladder result of distanceToLadder; any other value is the horizontal
			// shift onto the ladder column.
			if (dist != 12) {
				this.setState((byte) 5);
				this.posX += dist;
				this.posY -= this.getSpeed();
				moved = true;
			} else if (force) {
				this.setState((byte) upState);
			}
		}
		return moved;
	}

	/**
	 * Like moveUp but downward into state 6; ground and rope-frame states first check isFalling
	 * and drop into state 10 with one speed step.
	 */
	public boolean moveDown(final boolean force) {
		int downState = -1;
		boolean moved = false;
		switch (this.state) {
		case 1:
		case 3: {
			this.facingLeft = true;
			if (this.isFalling()) {
				this.setState((byte) 10);
				this.posY += this.getSpeed();
				moved = true;
				break;
			}
			downState = 3;
			break;
		}
		case 2:
		case 4: {
			this.facingLeft = false;
			if (this.isFalling()) {
				this.setState((byte) 10);
				this.posY += this.getSpeed();
				moved = true;
				break;
			}
			downState = 4;
			break;
		}
		case 5: {
			downState = 7;
			break;
		}
		case 6:
		case 7: {
			// A type-1 cell under the body ends the descent, so the fallback becomes standing in
			// the facing direction.
			if (this.isTileOfType((short) 1, false)) {
				downState = (this.facingLeft ? 3 : 4);
				break;
			}
			if (this.isFalling()) {
				this.setState((byte) 10);
				// Snaps posX down to a multiple of getGridSize before falling, e.g. posX 29 with
				// grid 12 becomes 24.
				this.posX -= this.posX % this.getGridSize();
				this.posY += this.getSpeed();
				moved = true;
				break;
			}
			downState = 7;
			break;
		}
		case 13:
		case 15: {
			if (this.isFalling()) {
				this.setState((byte) 10);
				this.facingLeft = true;
				this.posX -= this.posX % this.getGridSize();
				this.posY += this.getSpeed();
				moved = true;
				break;
			}
			downState = 3;
			break;
		}
		case 14:
		case 16: {
			if (this.isFalling()) {
				this.setState((byte) 10);
				this.facingLeft = false;
				this.posX += this.posX % this.getGridSize();
				this.posY += this.getSpeed();
				moved = true;
				break;
			}
			downState = 4;
			break;
		}
		default: {
			final short prevX = this.posX;
			final short prevY = this.posY;
			this.updateAction();
			moved = (prevX != this.posX || prevY != this.posY);
			return moved;
		}
		}
		if (downState > 0) {
			final int dist = this.distanceToLadder(this.getSpeed());
			if (dist != 12) {
				this.setState((byte) 6);
				this.posX += dist;
				this.posY += this.getSpeed();
				moved = true;
			} else if (force) {
				this.setState((byte) downState);
			}
		}
		return moved;
	}

	/**
	 * Turns moving states into resting ones (1 to 3, 2 to 4, 5 and 6 to 7, 13 to 15, 14 to 16);
	 * unsupported resting ground states start falling, and states outside the switch go to
	 * updateAction.
	 */
	public final void standStill() {
		switch (this.state) {
		case 1: {
			this.setState((byte) 3);
			break;
		}
		case 2: {
			this.setState((byte) 4);
			break;
		}
		case 3: {
			if (this.isFalling()) {
				this.setState((byte) 10);
				this.facingLeft = true;
				break;
			}
			break;
		}
		case 4: {
			if (this.isFalling()) {
				this.setState((byte) 10);
				this.facingLeft = false;
				break;
			}
			break;
		}
		case 5:
		case 6: {
			this.setState((byte) 7);
			break;
		}
		case 7: {
			if (this.isTileOfType((short) 1, false)) {
				this.setState((byte) (this.facingLeft ? 3 : 4));
				break;
			}
			break;
		}
		case 13: {
			this.setState((byte) 15);
			break;
		}
		case 14: {
			this.setState((byte) 16);
			break;
		}
		case 15:
		case 16: {
			break;
		}
		default: {
			this.updateAction();
			break;
		}
		}
	}

	/**
	 * Advances the states that move without input and returns false for any other state. States 8
	 * and 9 slide one speed step per call until a floor, a platformLink, a wall or a grid-aligned
	 * type-2 cell stops them; state 10 keeps falling until isFalling is false, then lands.
	 */
	public boolean updateAction() {
		switch (this.state) {
		case 8: {
			if (this.isFalling()) {
				this.setState((byte) 10);
				this.facingLeft = true;
				this.posY += this.getSpeed();
				break;
			}
			// Sliding continues only while no type-1 cell lies below and no platformLink is set.
			if (!this.isTileOfType((short) 1, false) && this.platformLink == -1) {
				if (this.isTileOfType((short) 2, false) && this.getOffsetX() == 0) {
					this.setState((byte) 7);
				} else if (this.canMoveHorizontally(-this.getSpeed())) {
					this.posX -= this.getSpeed();
				} else {
					this.setState((byte) 3);
				}
				break;
			}
			this.setState((byte) 3);
			break;
		}
		case 9: {
			if (this.isFalling()) {
				this.setState((byte) 10);
				this.facingLeft = false;
				this.posY += this.getSpeed();
				break;
			}
			if (!this.isTileOfType((short) 1, false) && this.platformLink == -1) {
				if (this.isTileOfType((short) 2, false) && this.getOffsetX() == 0) {
					this.setState((byte) 7);
				} else if (this.canMoveHorizontally(this.getSpeed())) {
					this.posX += this.getSpeed();
				} else {
					this.setState((byte) 4);
				}
				break;
			}
			this.setState((byte) 4);
			break;
		}
		case 10: {
			if (this.isFalling()) {
				this.posY += this.getSpeed();
				break;
			}
			final GameScreen game = FatMan.getGameScreen();
			game.landingSound.play();
			// Air cost is the fall height divided by 60 with integer division, e.g. falling from y
			// 24 to y 144 costs 2; running out ends in state 11.
			if (this.drainAir((this.posY - this.fallStartY) / 60)) {
				this.setState((byte) 11);
			} else {
				// Shifts posX by its remainder modulo getGridSize, to the left when facing left
				// and to the right otherwise.
				this.posX += (short) (((this.facingLeft ? -1 : 1) * (this.posX % this.getGridSize())));
				this.setState((byte) (this.facingLeft ? 3 : 4));
			}
			break;
		}
		default: {
			return false;
		}
		}
		return true;
	}

	/**
	 * Steps frame once every getStateSpan + 1 calls, e.g. every third call with span 2;
	 * single-frame states return at once. Looping states bounce with pingPongFrame, while state 11
	 * runs once and stops on its last frame through nextFrame.
	 */
	public boolean advanceFrame() {
		if (this.getStateFrames(this.state) <= 1) {
			return true;
		}
		this.tick = ((this.tick >= this.getStateSpan(this.state)) ? 0 : (byte) (this.tick + 1));
		if (this.tick == 0) {
			switch (this.state) {
			case 5:
			case 6:
			case 1:
			case 2:
			case 3:
			case 4:
			case 7:
			case 8:
			case 9:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16: {
				this.pingPongFrame();
				return true;
			}
			case 10:
			case 11: {
				this.nextFrame();
				return true;
			}
			}
			return false;
		}
		return true;
	}

	/**
	 * Bounces within 0 to frames-1: with 3 frames the sequence is 0, 1, 2, 1, 0, 1.
	 */
	public final void pingPongFrame() {
		if (this.direction > 0 && this.frame >= this.getStateFrames(this.state) - 1) {
			this.direction = -1;
		} else if (this.direction < 0 && this.frame <= 0) {
			this.direction = 1;
		}
		this.frame += this.direction;
	}

	public final void nextFrame() {
		if (this.frame < this.getStateFrames(this.state) - 1) {
			this.frame++;
		}
	}

	/**
	 * Ticks between frame steps: 2 by default and 5 for states 11 and 12, so those step every
	 * sixth advanceFrame call.
	 */
	public byte getStateSpan(final byte state) {
		switch (state) {
		default: {
			return 2;
		}
		case 11:
		case 12: {
			return 5;
		}
		}
	}

	/**
	 * Frame count per state; computeFrame and the frame steppers keep frame below this value.
	 */
	public byte getStateFrames(final byte state) {
		switch (state) {
		default: {
			return 1;
		}
		case 1:
		case 2:
		case 11:
		case 12:
		case 13:
		case 14: {
			return 3;
		}
		case 5:
		case 6:
		case 8:
		case 9: {
			return 2;
		}
		}
	}

	/**
	 * Does nothing when the state is unchanged, so repeated calls keep the current animation
	 * running. Otherwise it saves state and frame for computeFrame, restarts frame and tick, and
	 * records fallStartY on entering state 10.
	 */
	public void setState(final byte state) {
		if (state != this.state) {
			switch (state) {
			case 10: {
				this.fallStartY = this.posY;
				break;
			}
			}
			this.prevState = this.state;
			this.prevFrame = this.frame;
			this.frame = 0;
			this.tick = 0;
			this.state = state;
		}
	}

	/**
	 * Probes the column the body's leading edge would enter, at the body's top and bottom pixel
	 * rows; e.g. moving right by 2 from posX 24 checks the column of x 24 + 12 + 2 - 1 = 37.
	 */
	public final boolean canMoveHorizontally(final int dx) {
		final GameScreen game = FatMan.getGameScreen();
		// Movement stops at the map edges: leftward when posX is 12 or less, rightward once posX
		// reaches panelWidth.
		if ((dx < 0 && this.posX <= 12) || (dx > 0 && this.posX >= game.panelWidth)) {
			return false;
		}
		final int checkTileX = game.clampColumn(this.posX + ((dx < 0) ? dx : (12 + dx - 1)));
		final int tileTop = game.clampRow(this.posY);
		short[] tile = game.mapTiles[checkTileX][tileTop];
		// Returns false when the top probe cell is not free, and the same for the bottom cell
		// (posY+11).
		if (!isFree(tile)) {
			return false;
		}
		final int tileBot = game.clampRow(this.posY + 12 - 1);
		tile = game.mapTiles[checkTileX][tileBot];
		if (!isFree(tile)) {
			return false;
		}
		return true;
	}

	public static final boolean isFree(final short[] tile) {
		// True for an empty cell, a cell whose type is not 1, or a type-1 cell whose block
		// isPassable().
		return tile == null || tile[0] != 1 || (tile[0] == 1 && FatMan.getGameScreen().tileTypes[tile[1]].isPassable());
	}

	/**
	 * Looks for a type-2 cell in the column under the body's centre (posX + 6), at the row the
	 * bottom edge reaches after moving dy. It returns tileToPixel of that column minus posX, or 12
	 * when there is none or the character is at the top or bottom limit.
	 */
	private int distanceToLadder(final int dy) {
		final GameScreen game = FatMan.getGameScreen();
		if ((dy < 0 && this.posY <= 12) || (dy > 0 && this.posY >= game.panelHeight)) {
			return 12;
		}
		short tileX = (short) game.clampColumn(this.posX + 6);
		final short tileY = (short) game.clampRow(this.posY + 12 + ((dy < 0) ? dy : (dy - 1)));
		final short[] tile = game.mapTiles[tileX][tileY];
		if (tile != null && tile[0] == 2) {
			return GameScreen.tileToPixel(tileX) - this.posX;
		}
		return 12;
	}

	/**
	 * Checks the cell below the body's left edge, or the body's own bottom row when insideBody is
	 * set and posY is aligned, plus the next column when the body straddles two columns.
	 */
	public final boolean isTileOfType(final short type, final boolean insideBody) {
		int pointY = this.posY + 12;
		if (insideBody && this.getOffsetY() == 0) {
			--pointY;
		}
		final GameScreen game = FatMan.getGameScreen();
		final short tileX = (short) game.clampColumn(this.posX);
		final short tileY = (short) game.clampRow(pointY);
		short[] tile = game.mapTiles[tileX][tileY];
		if (tile != null && tile[0] == type) {
			return true;
		}
		if (this.getOffsetX() != 0) {
			tile = game.mapTiles[tileX + 1][tileY];
			if (tile != null && tile[0] == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hands every cell the body overlaps to applyTile, starting with the cell at the body's
	 * corner; offX and offY are the pixel offsets within a 12-pixel cell.
	 */
	public void applyTileEffects() {
		final GameScreen game = FatMan.getGameScreen();
		final int tileX = game.clampColumn(this.posX);
		final int tileY = game.clampRow(this.posY);
		final short[][][] mapTiles = game.mapTiles;
		short[] tile = mapTiles[tileX][tileY];
		final byte offX = (byte) this.getOffsetX();
		final byte offY = (byte) this.getOffsetY();
		if (tile != null) {
			this.applyTile(tile, tileX, tileY, offX, offY);
		}
		// Further neighbouring cells are applied only when the body overlaps them: the right
		// column, the row below (rows count upward), and the diagonal cell.
		if (offX != 0) {
			tile = mapTiles[tileX + 1][tileY];
			if (tile != null) {
				this.applyTile(tile, tileX + 1, tileY, offX, offY);
			}
		}
		if (offY != 0) {
			tile = mapTiles[tileX][tileY - 1];
			if (tile != null) {
				this.applyTile(tile, tileX, tileY - 1, offX, offY);
			}
		}
		if (offX != 0 && offY != 0) {
			tile = mapTiles[tileX + 1][tileY - 1];
			if (tile != null) {
				this.applyTile(tile, tileX + 1, tileY - 1, offX, offY);
			}
		}
	}

	/**
	 * Pixel offset inside a 12-pixel cell, where zero means aligned; posX 30 gives 6.
	 */
	public final int getOffsetX() {
		return (this.posX % 12);
	}

	public final int getOffsetY() {
		return (this.posY % 12);
	}

	/**
	 * Applies one overlapped cell by its type code tile[0]. A type-1 cell that is not an opening
	 * kills the character when it is aligned or overlapping by at least getSpeed; a smaller
	 * overlap is pushed back up by offY. Both cases need platformLink and waveLink at -1.
	 */
	public void applyTile(final short[] tile, final int mapX, final int mapY, final byte offX, final byte offY) {
		switch (tile[0]) {
		case 1: {
			if (!FatMan.getGameScreen().tileTypes[tile[1]].isOpening()
					&& (offY >= this.getSpeed() || offY == 0) && this.platformLink == -1 && this.waveLink == -1) {
				this.setState((byte) 11);
				this.onDeath();
				break;
			}
			if (offY < this.getSpeed() && this.platformLink == -1 && this.waveLink == -1) {
				this.posY -= offY;
				break;
			}
			break;
		}
		case 4: {
			// A type-4 cell catches only a vertically aligned character not already in states 13
			// to 16, choosing 15 or 16 from the current state and shifting posX by its grid
			// remainder.
			if (offY == 0 && this.state != 13 && this.state != 14 && this.state != 15 && this.state != 16) {
				switch (this.state) {
				case 2:
				case 9: {
					this.setState((byte) 16);
					this.posX += (short) ((this.posX % this.getGridSize()));
					break;
				}
				case 5:
				case 6:
				case 7:
				case 10: {
					this.setState((byte) (this.facingLeft ? 15 : 16));
					this.posX += (short) (((this.facingLeft ? -1 : 1) * (this.posX % this.getGridSize())));
					break;
				}
				default: {
					this.setState((byte) 15);
					this.posX -= (short) ((this.posX % this.getGridSize()));
					break;
				}
				}
				break;
			}
			break;
		}
		case 32: {
			// Type 32 acts only when the character is vertically aligned with it.
			if (offY == 0) {
				this.setState((byte) 12);
				this.onDeath();
				break;
			}
			break;
		}
		}
	}

	/**
	 * True when unlinked and above panelHeight, and the cell under the left edge (and also the
	 * next column when straddling) gives no support. No support means an empty cell, a type with a
	 * bit of mask 0xFFC set, or a passable type-1 block. Types 1, 2 and 3 pass the mask test, so a
	 * type-2 cell holds the character while type 4 does not.
	 */
	public final boolean isFalling() {
		final GameScreen game = FatMan.getGameScreen();
		if (this.posY < game.panelHeight && this.platformLink == -1 && this.waveLink == -1) {
			final short tileX = (short) game.clampColumn(this.posX);
			final short tileY = (short) game.clampRow(this.posY + 12);
			short[] tile = game.mapTiles[tileX][tileY];
			if (tile == null || (tile[0] & 0xFFC) != 0 || (tile[0] == 1 && game.tileTypes[tile[1]].isPassable())) {
				if (this.getOffsetX() != 0) {
					tile = game.mapTiles[tileX + 1][tileY];
					return (tile == null || (tile[0] & 0xFFC) != 0 || (tile[0] == 1 && game.tileTypes[tile[1]].isPassable()));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Subtracts depth from air and reports true once air is at zero or below; a zero depth reports
	 * only an already empty supply.
	 */
	public boolean drainAir(final int depth) {
		this.air -= depth;
		if (this.air <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * True exactly for states 13 to 16.
	 */
	public boolean isOnLadder() {
		return this.state == 13 || this.state == 14 || this.state == 15 || this.state == 16;
	}

	/**
	 * Called by applyTile right after the state becomes 11 or 12.
	 */
	public abstract void onDeath();

	public abstract int getSpeed();

	public abstract int getGridSize();
}
