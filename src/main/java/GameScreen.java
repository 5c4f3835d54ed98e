/*
 * Runs the in-game screen of a tile-map game on a MIDP Canvas: it loads the level's images and
 * sounds, advances the actors each frame, and draws the map, actors, HUD and a per-state overlay.
 * Map cells are rendered into an off-screen level buffer used as a wrapping ring of 12-pixel
 * tiles. Scrolling by one tile redraws only the row or column that comes into view, and paint
 * copies the buffer to the screen four times to undo the wrap. The static state byte steers
 * update, paint and key handling through play, death cutscene, level-end screens, game over, pause
 * and the ready glide. loadImages needs panelWidth, panelHeight and level set first, and
 * releaseImages moves FatMan's phase to 2 before dropping resources so that paint and update stop
 * touching them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    // Rows of the 16x16 gauge icon: {y, leftX, rightX}
    private static final byte[][] gaugeRows = {
        {0, 3, 5}, {0, 10, 12}, {1, 2, 6}, {1, 9, 14}, {2, 1, 15}, {3, 0, 15},
        {4, 0, 15}, {5, 0, 15}, {6, 1, 15}, {7, 1, 14}, {8, 2, 14}, {9, 3, 13},
        {10, 4, 12}, {11, 4, 11}, {12, 4, 9}, {13, 5, 8}, {14, 5, 7}, {15, 5, 6}};
    /**
     * Screen state shared by all code through the class: 1 play, 2 death cutscene, 3 and 5 the
     * level-end prompts, 4 game over, 6 paused, 7 the ready glide run by glideCamera.
     */
    public static byte state;
    public int score = 0;
    public Player2 player = new Player2();
    private Image tilesImage;
    private Image runnerImage;
    private Image levelBuffer;
    private Image digitsImage;
    private Image enemiesImage;
    private Image bgImage;
    private Image gameOverImage;
    private Image pausedImage;
    private Image pr0Image;
    private Image pr2Image;
    private Image readyImage;
    public SoundPlayer pickupSound;
    public SoundPlayer brickSound;
    public SoundPlayer exitSound;
    public SoundPlayer landingSound;
    public SoundPlayer respawnSound;
    public SoundPlayer deathSound;
    public SoundPlayer arrowSound;
    public byte rows;
    public byte cols;
    public short[][][] mapTiles;
    public Door[] tileTypes;
    public Platform[] platforms;
    public WaveTimer[] spikes;
    public Arrow hazard;
    public Enemy[] walkers;
    public Hero hero;
    public short panelWidth;
    public short panelHeight;
    private short screenWidth;
    private short screenHeight;
    private short offsetX;
    private short offsetY;
    private int bgHeight;
    private ShadowSprite cutsceneState;
    /**
     * Counts update frames after the cutscene has no steps left; it also lifts the cutscene sprite
     * in paint, one pixel per frame.
     */
    private byte waitFrames;
    public byte level;
    public byte goldLeft;
    /**
     * Current held input, either a Canvas game action or a raw KEY_NUM0/1/3 code; -250 means
     * nothing is held.
     */
    public int inputAction;
    /**
     * Copy of inputAction taken after every key press, so unlike inputAction it is not cleared on
     * key release.
     */
    public int lastInput;
    private Graphics levelGraphics;
    /**
     * Buffer size in tiles, one more than needed to cover the screen plus a partial tile, so the
     * ring always has a spare slot to refill while scrolling.
     */
    private int viewCols;
    private int viewRows;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * World column held in ring column ringX and world row held in ring row ringY, i.e. the
     * leftmost column and bottom row in the buffer.
     */
    private int viewTileX;
    private int viewTileY;
    /**
     * Ring slot indices where viewTileX and viewTileY are stored; ring rows are counted up from
     * the bottom of the buffer.
     */
    private int ringX;
    private int ringY;
    /**
     * Fixed start point of the camera glide; glideCamera takes its line direction from this point,
     * not from the moving offset.
     */
    private short homeX;
    private short homeY;
    /**
     * Bresenham error accumulator while gliding; after the glide arrives, the same field counts
     * down the frames until play starts.
     */
    private short errorTerm;
    /**
     * True once glideCamera has reached the target; paint shows the ready image only then.
     */
    private boolean ready;

    /**
     * Example: a 176x208 screen gives viewCols 175/12+2 = 16 and viewRows 207/12+2 = 19, so the
     * buffer is 192x228 pixels, at least one tile wider and taller than the screen.
     */
    public GameScreen() {
        this.screenWidth = (short)this.getWidth();
        this.screenHeight = (short)this.getHeight();
        this.viewCols = (this.screenWidth - 1) / 12 + 2;
        this.viewRows = (this.screenHeight - 1) / 12 + 2;
        this.bufferWidth = this.viewCols * 12;
        this.bufferHeight = this.viewRows * 12;
    }

    /**
     * Must run after level, panelWidth and panelHeight are set, because the background name and
     * the home offset depend on them.
     */
    public final void loadImages() {
        try {
            this.tilesImage = Image.createImage("/res/tiles1.png");
            this.runnerImage = Image.createImage("/res/runner.png");
            this.digitsImage = Image.createImage("/res/numbers.png");
            this.levelBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.enemiesImage = Image.createImage("/res/enemies.png");
            this.gameOverImage = Image.createImage("/res/game_over.png");
            this.pausedImage = Image.createImage("/res/paused.png");
            this.pr0Image = Image.createImage("/res/pr_0.png");
            this.pr2Image = Image.createImage("/res/pr_2_con.png");
            this.readyImage = Image.createImage("/res/ready.png");
        } catch (IOException ex) {
        }

        // levelBuffer is created without a file, but if an earlier image load throws, the later
        // fields stay unset; the exception is swallowed here.
        this.levelGraphics = this.levelBuffer.getGraphics();
        // Seeding the view far away makes the first scrollView see a jump of more than one tile
        // and rebuild the whole buffer.
        this.viewTileX = -100;
        this.viewTileY = -100;
        this.waitFrames = 0;

        try {
            // The background cycles through five files, chosen by level % 5; bgHeight is kept for
            // aligning it to the bottom of the map.
            this.bgImage = Image.createImage(new StringBuffer().append("/res/bg").append(this.level % 5)
                    .append(".").append("jpg").toString());
            this.bgHeight = this.bgImage.getHeight();
        } catch (IOException ex) {
        }

        // Sound players come from Assets; this class only holds and releases them.
        this.pickupSound = Assets.getGoodSound();
        this.brickSound = Assets.getBlowSound();
        this.exitSound = Assets.getBonusMusic();
        this.landingSound = Assets.getBoomSound();
        this.respawnSound = Assets.getBadSound();
        this.deathSound = Assets.getDeadSound();
        this.arrowSound = Assets.getGunSound();
        // This is the view offset that centres the panel on screen, with a 12-pixel margin for the
        // border ring. glideCamera measures its Bresenham direction from this point.
        this.homeX = (short)((this.screenWidth >> 1) - (this.panelWidth >> 1) - 12);
        this.homeY = (short)((this.screenHeight >> 1) - (this.panelHeight >> 1) - 12);
        this.offsetX = this.homeX;
        this.offsetY = this.homeY;
        this.errorTerm = 0;
        this.ready = false;
    }

    /**
     * Drops every image, sound and the cutscene so a menu or new level can load its own; the map
     * arrays and actors are left in place.
     */
    private void releaseImages() {
        // Setting phase to 2 first makes paint return at once and makes update stop right after
        // the player step, before the fields below become null. The 200 ms pause sits between the
        // phase change and the clearing.
        FatMan.instance.phase = 2;

        try {
            Thread.sleep(200L);
        } catch (InterruptedException ex) {
        }

        this.tilesImage = null;
        this.runnerImage = null;
        this.digitsImage = null;
        this.levelBuffer = null;
        this.enemiesImage = null;
        this.levelGraphics = null;
        this.bgImage = null;
        this.gameOverImage = null;
        this.pausedImage = null;
        this.pr0Image = null;
        this.pr2Image = null;
        this.readyImage = null;
        this.pickupSound = null;
        this.brickSound = null;
        this.exitSound = null;
        this.landingSound = null;
        this.respawnSound = null;
        this.deathSound = null;
        this.arrowSound = null;
        this.cutsceneState = null;
    }

    /**
     * Any exception is swallowed, so a failed draw only skips the rest of that frame. Draw order
     * sets layering: buffer, hero, platforms, spikes, HUD, player, walkers, hazard, then the state
     * overlay on top.
     */
    public final void paint(Graphics graphics) {
        try {
            // Paint only while FatMan's phase is 1; releaseImages sets 2, after which the images
            // are null.
            if (FatMan.instance.phase != 1) {
                return;
            }

            // Copies the tile buffer first, so every later draw lands on top of the map.
            this.scrollView(graphics);
            // The hero is drawn only when goldLeft is 0. In that case update() also advances it
            // and the HUD shows its icon.
            if (this.goldLeft == 0 && this.isOnScreen(this.hero.x, this.hero.y)) {
                this.drawPlaceable(graphics, this.hero, (short)(this.hero.x + this.offsetX),
                        (short)(this.hero.y + this.offsetY));
            }

            this.drawPlatforms(graphics);
            this.drawSpikes(graphics);
            this.drawHud(graphics);
            if (this.isOnScreen(this.player.posX, this.player.posY)) {
                this.drawAnimated(graphics, this.player, true);
            }

            // Walkers are drawn from the last index down, so lower-index walkers end up on top
            // where they overlap.
            for (int i = this.walkers.length - 1; i >= 0; --i) {
                Enemy enemy = this.walkers[i];
                if (this.isOnScreen(enemy.posX, enemy.posY)) {
                    this.drawAnimated(graphics, enemy, false);
                }
            }

            if (this.hazard != null && this.isOnScreen(this.hazard.x, this.hazard.y)) {
                this.drawPlaceable(graphics, this.hazard, (short)(this.hazard.x + this.offsetX),
                        (short)(this.hazard.y + this.offsetY));
            }

            // The death cutscene is drawn one tile right of and above the player and rises by
            // waitFrames pixels once its steps are done; states 3 and 5 share one prompt image.
            switch (GameScreen.state) {
                case 1:
                    if (this.player.markerX != -1) {
                        this.drawMarker(graphics);
                    }
                    break;
                case 2:
                    this.drawPlaceable(graphics, this.cutscene(),
                            (short)(this.player.posX + this.offsetX + 12),
                            (short)(this.player.posY + this.offsetY - 12 - this.waitFrames));
                    break;
                case 3:
                case 5:
                    this.drawCentered(graphics, this.pr2Image);
                    break;
                case 4:
                    this.drawCentered(graphics, this.gameOverImage);
                    break;
                case 6:
                    this.drawCentered(graphics, this.pausedImage);
                    break;
                case 7:
                    if (this.ready) {
                        this.drawCentered(graphics, this.readyImage);
                    }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Key codes -7 and -8 return to the menu from play or pause only, and -6 toggles between play
     * and pause. Number keys 0, 1 and 3 are kept as raw key codes before getGameAction runs, so
     * they never turn into game actions.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -8:
            case -7:
                if (GameScreen.state != 1 && GameScreen.state != 6) {
                    break;
                }

                this.releaseImages();
                FatMan.instance.menuIndex = 0;
                FatMan.showMenu();
                break;
            case -6:
                if (GameScreen.state == 1) {
                    GameScreen.state = 6;
                } else if (GameScreen.state == 6) {
                    GameScreen.state = 1;
                }
                break;
            case Canvas.KEY_NUM0:
                this.inputAction = Canvas.KEY_NUM0;
                break;
            case Canvas.KEY_NUM1:
                this.inputAction = Canvas.KEY_NUM1;
                break;
            case Canvas.KEY_NUM3:
                this.inputAction = Canvas.KEY_NUM3;
                break;
            default: {
                // Other keys are mapped to game actions; any action other than the four directions
                // and fire is ignored and leaves inputAction as it was.
                int gameAction = this.getGameAction(keyCode);
                switch (gameAction) {
                    case Canvas.UP:
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                        this.inputAction = gameAction;
                        break;
                    // Fire confirms the end screens: state 3 reloads the same
                    // level, state 5 loads the next level, and state 4 resets and saves the score.
                    // State 7 ignores it, and in play it is passed through as an action.
                    case Canvas.FIRE:
                        switch (GameScreen.state) {
                            case 3:
                                this.releaseImages();
                                FatMan.instance.loadLevel(this.level);
                                break;
                            case 4:
                                this.releaseImages();
                                FatMan.endGame();
                                FatMan.instance.saveScore(this.score);
                                break;
                            case 5:
                                this.releaseImages();
                                FatMan.instance.loadLevel(this.level + 1);
                                break;
                            case 7:
                                break;
                            default:
                                this.inputAction = gameAction;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
        }

        // Runs for every key, including the menu and pause keys, so lastInput always mirrors
        // inputAction after a press.
        this.lastInput = this.inputAction;
    }

    /**
     * A release clears inputAction only when it matches the held input as a game action or as a
     * raw code, so letting go of an earlier key does not cancel a newer one.
     */
    public final void keyReleased(int keyCode) {
        if (this.inputAction == this.getGameAction(keyCode) || this.inputAction == keyCode) {
            this.inputAction = -250;
        }
    }

    /**
     * Called when the canvas leaves the screen; a running game is paused and any held input is
     * cleared so the player does not keep moving on return.
     */
    public final void hideNotify() {
        if (GameScreen.state == 1) {
            GameScreen.state = 6;
            this.lastInput = -250;
            this.inputAction = -250;
        }
    }

    /**
     * Draws one 12x12 frame of a character from the runner sheet for the player or the enemies
     * sheet otherwise, at world position plus camera offset.
     */
    private void drawAnimated(Graphics graphics, Character ch, boolean isPlayer) {
        int screenX = this.offsetX + ch.posX;
        int screenY = this.offsetY + ch.posY;
        // Characters off a ladder are drawn 2 pixels lower than their stored position.
        if (!ch.isOnLadder()) {
            screenY += 2;
        }

        graphics.setClip(screenX, screenY, 12, 12);
        // Frame index: low 4 bits select the column, the rest the row of the sheet
        int frame = ch.computeFrame();
        int frameRow = frame >> 4;
        // Example: frame 35 gives row 2 and column 3, so the sheet is shifted left 36 and up 24
        // pixels and the clip shows that one cell. Anchor 20 is TOP|LEFT.
        graphics.drawImage(isPlayer ? this.runnerImage : this.enemiesImage, screenX
                - (frame - (frameRow << 4)) * 12, screenY - frameRow * 12, 20);
    }

    /**
     * Draws a 12x12 cell from the tiles sheet at the sprite's sheet coordinates, clipped to the
     * target cell.
     */
    private void drawPlaceable(Graphics graphics, Sprite sprite, short screenX, short screenY) {
        graphics.setClip(screenX, screenY, 12, 12);
        graphics.drawImage(this.tilesImage, screenX - sprite.getSheetX(),
                screenY - sprite.getSheetY(), 20);
    }

    /**
     * Renders one map cell into the given graphics at a buffer position. Cells beyond the one-tile
     * border are filled with a solid colour, border cells use fixed frame tiles, and interior
     * cells draw according to their map entry.
     */
    private void drawCell(Graphics graphics, short col, short row, int screenX, int screenY) {
        // -12 marks "not a border cell"; any border case replaces it with a sheet x of 0 or more.
        int tile = -12;
        // Columns and rows from -1 to cols or rows are drawn as map or border; -1 and cols or rows
        // are the frame around the map.
        if (col < -1 || row < -1 || col > this.cols || row > this.rows) {
            graphics.setColor(11424808);
            graphics.setClip(screenX, screenY, 12, 12);
            graphics.fillRect(screenX, screenY, 12, 12);
        } else {
            int srcY;
            int srcX;
            // Border cells around the map use fixed frame tiles
            if (col == -1) {
                if (row == -1) {
                    tile = 36;
                } else if (row == this.rows) {
                    tile = 0;
                } else {
                    tile = 72;
                }
            } else if (col == this.cols) {
                if (row == -1) {
                    tile = 60;
                } else if (row == this.rows) {
                    tile = 24;
                } else {
                    tile = 84;
                }
            } else if (row == -1) {
                tile = 48;
            } else if (row == this.rows) {
                tile = 12;
            }

            if (tile >= 0) {
                graphics.setClip(screenX, screenY, 12, 12);
                graphics.drawImage(this.tilesImage, screenX - tile, screenY, 20);
            } else {
                // Interior cells: a null entry draws nothing, so the background painted earlier
                // shows through.
                short[] mapCell = this.mapTiles[col][row];
                graphics.setClip(screenX, screenY, 12, 12);
                if (mapCell != null) {
                    // mapCell[0] is a single-bit kind flag; kind 8 and unknown kinds draw nothing,
                    // the rest pick a 12x12 sheet cell.
                    switch (mapCell[0]) {
                        case 1:
                            Door door = this.tileTypes[mapCell[1]];
                            // While a door opens, the tile it covers (mapCell[2], when present) is
                            // drawn first from the third sheet row, then the door frame on top.
                            if (door.isOpening()) {
                                graphics.setClip(screenX, screenY, 12, 12);
                                if (mapCell.length == 3) {
                                    graphics.drawImage(this.tilesImage, screenX - 144
                                            - mapCell[2] * 12, screenY - 24, 20);
                                }
                            }

                            srcX = door.getSheetX();
                            srcY = 0;
                            break;
                        case 8:
                            return;
                        case 2:
                            srcX = 72;
                            srcY = 12;
                            break;
                        case 4:
                            srcX = 132;
                            srcY = 12;
                            break;
                        // Kinds 16 and 128 index their sheet row by mapCell[1] starting at 1;
                        // example mapCell {16, 3} picks x 24, y 12.
                        case 16:
                            srcX = (mapCell[1] - 1) * 12 + 0;
                            srcY = 12;
                            break;
                        // Kind 32 counts from sheet column 9; mapCell {32, 2} picks x 132, y 12.
                        case 32:
                            srcX = mapCell[1] * 12 + 108;
                            srcY = 12;
                            break;
                        case 64:
                            srcX = 48;
                            srcY = 24;
                            break;
                        case 128:
                            srcX = (mapCell[1] - 1) * 12 + 0;
                            srcY = 24;
                            break;
                        case 256:
                            srcX = 60;
                            srcY = 24;
                            break;
                        case 512:
                            srcX = 72;
                            srcY = 24;
                            break;
                        case 1024:
                            srcX = 108;
                            srcY = 24;
                            break;
                        case 2048:
                            srcX = 132;
                            srcY = 24;
                            break;
                        default:
                            return;
                    }

                    graphics.drawImage(this.tilesImage, screenX - srcX, screenY - srcY, 20);
                }

            }
        }
    }

    // The level buffer is a ring buffer of tiles; only the newly exposed row/column is redrawn
    private synchronized void scrollView(Graphics graphics) {
        // newTileX is the leftmost visible world column and newTileY the bottom visible row, from
        // the world pixels at the screen's left and bottom edges.
        int newTileX = this.maxColumn(-this.offsetX);
        int newTileY = this.maxRow(-this.offsetY + this.screenHeight);
        // A jump of more than one tile on either axis redraws everything; rebuildView sets
        // viewTileX and viewTileY to the new values, so the one-step branches below then do
        // nothing.
        if (FatMan.abs(newTileX - this.viewTileX) > 1
                || FatMan.abs(newTileY - this.viewTileY) > 1) {
            this.rebuildView();
        }

        int targetX;
        int targetY;
        int col;
        if (newTileX != this.viewTileX) {
            // Scrolling right: the slot at ringX held the column that just left on the left, so it
            // is reused for the new rightmost column and ringX moves on. Scrolling left: ringX
            // steps back and that slot gets the new leftmost column.
            if (newTileX > this.viewTileX) {
                targetX = this.ringX * 12;
                ++this.ringX;
                if (this.ringX > this.viewCols - 1) {
                    this.ringX = 0;
                }

                col = newTileX + this.viewCols - 1;
            } else {
                --this.ringX;
                if (this.ringX < 0) {
                    this.ringX = this.viewCols - 1;
                }

                targetX = this.ringX * 12;
                col = newTileX;
            }

            this.viewTileX = newTileX;
            // The slot column is split at the ring's row seam, so the background is drawn in two
            // clipped pieces, the lower piece one buffer height further down in background
            // coordinates.
            this.levelGraphics.setClip(targetX, 0, 12, this.bufferHeight - this.ringY * 12);
            this.levelGraphics.drawImage(this.bgImage, targetX - col * 12, -this.bgHeight
                    + this.bufferHeight + (this.viewTileY - this.ringY) * 12, 20);
            this.levelGraphics.setClip(targetX, this.bufferHeight - this.ringY * 12, 12,
                    this.ringY * 12);
            this.levelGraphics.drawImage(this.bgImage, targetX - col * 12, -this.bgHeight
                    + (this.bufferHeight << 1) + (this.viewTileY - this.ringY) * 12, 20);
            targetY = 0;
            // Walks all viewRows ring rows starting at ringY, wrapping to 0, and pairs each with
            // world rows from viewTileY upward. This uses the old viewTileY, since the vertical
            // step runs after.
            for (int targetY1 = this.ringY; targetY < this.viewRows; ++targetY1) {
                if (targetY1 == this.viewRows) {
                    targetY1 = 0;
                }

                this.drawCell(this.levelGraphics, (short) col, (short)(targetY + this.viewTileY),
                        targetX, this.bufferHeight - (targetY1 + 1) * 12);
                ++targetY;
            }
        }

        // Vertical counterpart with reused names: targetX holds the buffer y of the slot and col
        // the world row. Moving up reuses the bottom slot for the new top row. Moving down steps
        // ringY back and refills it with the new bottom row.
        if (newTileY != this.viewTileY) {
            if (newTileY > this.viewTileY) {
                targetX = this.bufferHeight - (this.ringY + 1) * 12;
                ++this.ringY;
                if (this.ringY > this.viewRows - 1) {
                    this.ringY = 0;
                }

                col = newTileY + this.viewRows - 1;
            } else {
                --this.ringY;
                if (this.ringY < 0) {
                    this.ringY = this.viewRows - 1;
                }

                targetX = this.bufferHeight - (this.ringY + 1) * 12;
                col = newTileY;
            }

            this.viewTileY = newTileY;
            // The slot row is split at the ring's column seam ringX, so the background goes in as
            // two clipped pieces, the left piece shifted one buffer width.
            this.levelGraphics.setClip(0, targetX, this.ringX * 12, 12);
            this.levelGraphics.drawImage(this.bgImage, (-this.viewTileX + this.ringX) * 12
                    - this.bufferWidth, targetX - this.bgHeight + (col + 1) * 12, 20);
            this.levelGraphics.setClip(this.ringX * 12, targetX, this.bufferWidth - this.ringX * 12, 12);
            this.levelGraphics.drawImage(this.bgImage, (-this.viewTileX + this.ringX) * 12,
                    targetX - this.bgHeight + (col + 1) * 12, 20);
            targetY = 0;
            int ringCol = this.ringX;

            // Fills the row's slots from ringX to the right, wrapping, with world columns from the
            // already updated viewTileX.
            while (targetY < this.viewCols) {
                if (ringCol == this.viewCols) {
                    ringCol = 0;
                }

                this.drawCell(this.levelGraphics, (short)(targetY + this.viewTileX), (short) col,
                        ringCol * 12, targetX);
                ++targetY;
                ++ringCol;
            }
        }

        // Buffer x that must land at screen x 0: the ring origin plus the sub-tile scroll. Example
        // offsetX -30 with ringX 2 gives 6 + 24 = 30.
        targetX = -this.offsetX % 12 + this.ringX * 12;
        // Vertical counterpart, measured from the bottom of the screen because ring rows are
        // counted from the bottom of the buffer.
        targetY = -((this.panelHeight << 1) - this.screenHeight + this.offsetY) % 12
                + this.bufferHeight - this.ringY * 12 - this.screenHeight;
        graphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
        // Drawing the buffer at the four wrap positions makes the ring's seams meet, so the screen
        // sees one continuous map.
        graphics.drawImage(this.levelBuffer, -targetX, -targetY, 20);
        graphics.drawImage(this.levelBuffer, this.bufferWidth - targetX, -targetY, 20);
        graphics.drawImage(this.levelBuffer, -targetX, -this.bufferHeight - targetY, 20);
        graphics.drawImage(this.levelBuffer, this.bufferWidth - targetX, -this.bufferHeight
                - targetY, 20);
    }

    /**
     * Repaints only the background into a view cell's ring slot, wiping whatever tile was drawn
     * there. The cell is expected to lie inside the current view, so at most one wrap is applied.
     * Synchronized with scrollView so the ring cannot move between the index maths and the draw.
     */
    public final synchronized void redrawCell(int col, int row) {
        int drawCol;
        if ((drawCol = this.ringX + (col - this.viewTileX)) >= this.viewCols) {
            drawCol -= this.viewCols;
        }

        int drawRow;
        if ((drawRow = this.ringY + (row - this.viewTileY)) >= this.viewRows) {
            drawRow -= this.viewRows;
        }

        int screenX = drawCol * 12;
        int screenY = this.bufferHeight - (drawRow + 1) * 12;
        this.levelGraphics.setClip(screenX, screenY, 12, 12);
        this.levelGraphics.drawImage(this.bgImage, screenX - col * 12, -this.bgHeight
                + screenY + (row + 1) * 12, 20);
    }

    /**
     * Redraws a door cell in its ring slot if it is on screen. mapCell[1] must index tileTypes.
     * With withBackground, the background and the covered tile from mapCell[2] are restored first,
     * so a door frame with holes does not show the previous frame.
     */
    public final synchronized void drawMapTile(int col, int row, boolean withBackground) {
        // Only on-screen cells are redrawn; cells outside are left to scrollView or rebuildView
        // when they come into view.
        if (!this.isOnScreen((short)tileToPixel(col), (short)this.rowToPixel(row))) {
            return;
        }

        short[] mapCell = this.mapTiles[col][row];
        Door door = this.tileTypes[mapCell[1]];
        int drawCol;
        if ((drawCol = this.ringX + (col - this.viewTileX)) >= this.viewCols) {
            drawCol -= this.viewCols;
        }

        int drawRow;
        if ((drawRow = this.ringY + (row - this.viewTileY)) >= this.viewRows) {
            drawRow -= this.viewRows;
        }

        int screenX = drawCol * 12;
        int screenY = this.bufferHeight - (drawRow + 1) * 12;
        this.levelGraphics.setClip(screenX, screenY, 12, 12);
        if (withBackground) {
            this.levelGraphics.drawImage(this.bgImage, screenX - col * 12, -this.bgHeight
                    + screenY + (row + 1) * 12, 20);
            if (mapCell.length == 3) {
                this.levelGraphics.drawImage(this.tilesImage, screenX - 144 - mapCell[2]
                        * 12, screenY - 24, 20);
            }
        }

        this.levelGraphics.drawImage(this.tilesImage, screenX - door.getSheetX(), screenY
                - 0, 20);
    }

    /**
     * Draws the bottom HUD line: level number and charge icons on the left, score, a slash and
     * gold left in the middle, then the air gauge and lives on the right.
     */
    private void drawHud(Graphics graphics) {
        int baseY = this.screenHeight - 12;
        int x = 3;
        // Shows level + 1 and moves x past its digits using the width drawScore returns.
        x += this.drawScore(graphics, this.level + 1, x, baseY);
        // Up to three spin icons are stacked as a small pyramid, two side by side 4 pixels up and
        // the third centred below. x then advances 13 pixels for one charge or 17 for two or more.
        if (this.player.spinCharges > 0) {
            for (int i = this.player.spinCharges - 1; i >= 0; --i) {
                int screenX = 0;
                int screenY = 0;
                switch (i) {
                    case 0:
                        screenY = baseY - 4;
                        screenX = x;
                        break;
                    case 1:
                        screenY = baseY - 4;
                        screenX = x + 4;
                        break;
                    case 2:
                        screenY = baseY;
                        screenX = x + 2;
                }

                graphics.setClip(screenX, screenY, 12, 12);
                graphics.drawImage(this.tilesImage, screenX - 60, screenY - 24, 20);
            }

            x += 12 + (this.player.spinCharges >= 2 ? 5 : 1);
        }

        // Dash icons use the same pyramid layout at the x left by the spin icons; x is not
        // advanced afterwards.
        if (this.player.dashCharges > 0) {
            for (int i = this.player.dashCharges - 1; i >= 0; --i) {
                int screenX = 0;
                int screenY = 0;
                switch (i) {
                    case 0:
                        screenY = baseY - 4;
                        screenX = x;
                        break;
                    case 1:
                        screenY = baseY - 4;
                        screenX = x + 4;
                        break;
                    case 2:
                        screenY = baseY;
                        screenX = x + 2;
                }

                graphics.setClip(screenX, screenY, 12, 12);
                graphics.drawImage(this.tilesImage, screenX - 72, screenY - 24, 20);
            }
        }

        // The score starts 18 pixels left of the screen centre, and is followed by a 7-pixel slash
        // and then the gold still to collect.
        x = ((this.screenWidth >> 1) - 12 - 6) + this.drawScore(graphics, this.score,
                (this.screenWidth >> 1) - 12 - 6, baseY);
        // The slash is two parallel lines a pixel apart inside the 7x9 digit cell size.
        graphics.setColor(16777215);
        graphics.setClip(x, baseY, 7, 9);
        graphics.drawLine(x, baseY + 7 + 2, x + 7 - 2, baseY);
        graphics.drawLine(x + 1, baseY + 7 + 2, x + 7 - 1, baseY);
        x += 7;
        x += this.drawScore(graphics, this.goldLeft, x, baseY) + 2;
        // With no gold left, the hero's icon follows the count, matching paint, which draws the
        // hero only in that case.
        if (this.goldLeft == 0) {
            graphics.setClip(x, baseY - 2, 12, 12);
            graphics.drawImage(this.tilesImage, x - this.hero.getSheetX(), baseY - 2
                    - this.hero.getSheetY(), 20);
        }

        // The gauge sits 28 pixels from the right edge, and the lives count 18 pixels further,
        // right after the 16-pixel icon.
        x = this.screenWidth - 16 - 12;
        int topY = this.screenHeight - 16;
        graphics.setColor(16711680);
        graphics.setClip(x, topY, 16, 16);

        // Rows below the gauge level are filled, the rest only outlined
        for (byte row = 0; row < gaugeRows.length; ++row) {
            byte[] segment = gaugeRows[row];
            byte lineY = segment[0];
            byte startX = segment[1];
            byte endX = segment[2];
            // Air fills rows from the bottom: with air 4, rows at y 12 to 15 pass 16 - y - 1 < 4
            // and are filled, while y 11 gives 4, which fails, so it and the rows above are
            // outlined.
            if (16 - lineY - 1 < this.player.air) {
                graphics.drawLine(x + startX, topY + lineY, x + endX, topY + lineY);
            } else {
                graphics.drawLine(x + startX, topY + lineY, x + startX, topY + lineY);
                graphics.drawLine(x + endX, topY + lineY, x + endX, topY + lineY);
            }
        }

        x += 18;
        this.drawScore(graphics, this.player.lives, x, baseY);
    }

    /**
     * Draws an image centred on the screen with a clip one pixel larger on each side; anchor 3 is
     * HCENTER|VCENTER.
     */
    private void drawCentered(Graphics graphics, Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        graphics.setClip((this.screenWidth >> 1) - (w >> 1) - 1,
                (this.screenHeight >> 1) - (h >> 1) - 1,
                w + 2, h + 2);
        graphics.drawImage(image, this.screenWidth >> 1, this.screenHeight >> 1, 3);
    }

    /**
     * Draws the marker image centred 6 pixels right of markerX and 6 pixels above the player;
     * anchor 17 is TOP|HCENTER.
     */
    private void drawMarker(Graphics graphics) {
        int w = this.pr0Image.getWidth();
        int h = this.pr0Image.getHeight();
        int sx = this.player.markerX + this.offsetX + 6;
        int sy = this.player.posY + this.offsetY - 6 - h;
        // If the marker would start above the screen, it goes below the player instead, 6 pixels
        // under the player's 12-pixel cell.
        if (sy < 0) {
            sy = this.player.posY + this.offsetY + 12 + 6;
        }

        graphics.setClip(sx - (w >> 1) - 1, sy - 1, w + 2, h + 2);
        graphics.drawImage(this.pr0Image, sx, sy, 17);
    }

    /**
     * Platforms are drawn straight to the screen each frame, not into the ring buffer, because
     * their position changes with moveElements.
     */
    private void drawPlatforms(Graphics graphics) {
        for (int i = this.platforms.length - 1; i >= 0; --i) {
            Platform platform = this.platforms[i];
            int sy = platform.getCurrentY() + this.offsetY;
            // Culls a whole platform when its row is off screen, then each 12-pixel element on its
            // own as x steps right.
            if (sy + 12 > 0 && sy <= this.screenHeight) {
                int sx = platform.getCurrentX() + this.offsetX;

                for (byte tile = 0; tile < platform.elementCount; sx += 12) {
                    if (sx + 12 > 0 && sx <= this.screenWidth) {
                        graphics.setClip(sx, sy, 12, 12);
                        graphics.drawImage(this.tilesImage, sx - 144 - platform.getElementSpan(tile),
                                sy - 12, 20);
                    }

                    ++tile;
                }
            }
        }
    }

    /**
     * Spike columns are drawn straight to the screen; each column's top moves with countdown while
     * the bottom stays one tile below the anchor.
     */
    private void drawSpikes(Graphics graphics) {
        for (int i = this.spikes.length - 1; i >= 0; --i) {
            WaveTimer spike = this.spikes[i];
            int sx = spike.anchorX + this.offsetX;
            if (sx + 12 > 0 && sx <= this.screenWidth) {
                int bottom = spike.anchorY + this.offsetY + 12;

                // Example: range 36 and countdown 12 start at bottom - 24 and draw tiles at bottom
                // - 24, bottom - 12 and bottom; a larger countdown shortens the column.
                for (int sy = bottom - spike.range + spike.countdown; sy <= bottom; sy += 12) {
                    if (sy + 12 > 0 && sy <= this.screenHeight) {
                        graphics.setClip(sx, sy, 12, 12);
                        graphics.drawImage(this.tilesImage, sx - 120, sy - 24, 20);
                    }
                }
            }
        }
    }

    /**
     * Full redraw of the ring buffer for the current offsets, with both ring origins reset to slot
     * 0 so that ring and buffer positions line up.
     */
    private void rebuildView() {
        this.viewTileX = this.maxColumn(-this.offsetX);
        this.viewTileY = this.maxRow(-this.offsetY + this.screenHeight);
        this.ringX = this.ringY = 0;
        this.levelGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
        // One background draw covers the whole buffer, placed so its bottom lines up with the
        // bottom map row in view.
        this.levelGraphics.drawImage(this.bgImage, -this.viewTileX * 12, -this.bgHeight
                + this.bufferHeight + this.viewTileY * 12, 20);
        int maxX = this.bufferWidth - 12;
        int maxY = this.bufferHeight - 12;
        int col = this.viewTileX;

        // Columns go left to right and each column is filled from the bottom slot upward, since
        // world rows grow upward.
        for (int ox = 0; ox <= maxX; ox += 12) {
            int row = this.viewTileY;
            int oy = maxY;

            while (oy >= 0) {
                this.drawCell(this.levelGraphics, (short) col, (short) row, ox, oy);
                ++row;
                oy -= 12;
            }

            ++col;
        }

    }

    /**
     * Left pixel of a column in world space; the +1 leaves room for the border column, so column 0
     * starts at 12.
     */
    public static final int tileToPixel(int col) {
        return (col + 1) * 12;
    }

    /**
     * Pixel y of a row in world space; rows count up from the bottom, so larger rows give smaller
     * y.
     */
    public final int rowToPixel(int row) {
        return this.panelHeight - row * 12;
    }

    /**
     * Column under a world x, clamped to 0..cols-1. Example: x 40 gives 40/12 - 1 = 2.
     */
    public final int clampColumn(int pixelX) {
        int col;
        if ((col = pixelX / 12 - 1) < 0) {
            col = 0;
        } else if (col > this.cols - 1) {
            col = this.cols - 1;
        }

        return col;
    }

    /**
     * Like clampColumn but only capped at cols, so border column -1 and columns further left stay
     * possible for the view origin.
     */
    private int maxColumn(int pixelX) {
        int col;
        if ((col = pixelX / 12 - 1) > this.cols) {
            col = this.cols;
        }

        return col;
    }

    /**
     * Row under a world y, clamped to 0..rows-1. With rows 10, y 30 gives 10 - 2 = 8.
     */
    public final int clampRow(int pixelY) {
        int row;
        if ((row = this.rows - pixelY / 12) < 0) {
            row = 0;
        } else if (row > this.rows - 1) {
            row = this.rows - 1;
        }

        return row;
    }

    /**
     * Row of the last pixel above topY, without clamping; with rows 10 and topY 120, (120-1)/12 =
     * 9 gives row 1.
     */
    private int maxRow(int topY) {
        return this.rows - (topY - 1) / 12;
    }

    /**
     * Runs one frame: cutscene bookkeeping, camera, platforms, spikes, player, hazard, walkers,
     * hero and doors, then a repaint. Exceptions are swallowed so the frame simply ends early.
     */
    public final void update() {
        try {
            long startMillis = System.currentTimeMillis();
            int i;
            // Checked before the cutscene step, so the switch happens on the frame after
            // waitFrames reaches 30; no lives left leads to game over (4), otherwise the retry
            // prompt (3). The cutscene is dropped so the next death makes a fresh one.
            if (GameScreen.state == 2 && this.waitFrames >= 30) {
                GameScreen.state = this.player.lives == 0 ? (byte)4 : (byte)3;
                this.waitFrames = 0;
                this.cutsceneState = null;
            }

            if (GameScreen.state == 2) {
                this.cutscene().step();
                if (this.cutscene().remaining == 0) {
                    ++this.waitFrames;
                }
            }

            // The camera snaps to the player every frame. glideCamera and panCamera move it on
            // their own only while update is not running them.
            this.offsetX = this.targetX();
            this.offsetY = this.targetY();

            // Platforms and spikes move before the player updates, so the player acts on this
            // frame's positions.
            for (i = this.platforms.length - 1; i >= 0; --i) {
                this.platforms[i].moveElements();
            }

            for (i = this.spikes.length - 1; i >= 0; --i) {
                this.spikes[i].tickWaves();
            }

            this.player.update();
            // The player's update can start a level change that sets phase to 2, and after that the
            // rest of the frame must not touch the released state.
            if (FatMan.instance.phase == 2) {
                return;
            }

            if (this.hazard != null) {
                this.hazard.advance();
            }

            // Walkers stand still while state 5 is shown.
            if (GameScreen.state != 5) {
                for (i = this.walkers.length - 1; i >= 0; --i) {
                    this.walkers[i].think();
                }
            }

            if (this.goldLeft == 0) {
                this.hero.update();
            }

            // Every door steps each frame in any state, running from the last index down.
            for (i = this.tileTypes.length - 1; i >= 0; --i) {
                this.tileTypes[i].updateDoor();
            }

            FatMan.instance.canvas.repaint();
            long elapsed;
            // Frames slower than 50 ms are logged with their duration.
            if ((elapsed = System.currentTimeMillis() - startMillis) > 50L) {
                FatMan.log(new StringBuffer().append("Update time: ").append(elapsed)
                        .append("ms").toString());
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Moves the view 6 pixels per call in the held direction, keeping the offset between 0 and
     * screen size minus panel size minus the 24-pixel border. Example: offsetX -3 fails the -5
     * test, so no move left.
     */
    public final void panCamera() {
        try {
            switch (this.inputAction) {
                case Canvas.UP:
                    if (this.offsetY < -5) {
                        this.offsetY += 6;
                    }
                    break;
                case Canvas.LEFT:
                    if (this.offsetX < -5) {
                        this.offsetX += 6;
                    }
                    break;
                case Canvas.RIGHT:
                    if (this.offsetX > this.screenWidth - this.panelWidth - 24 + 6 - 1) {
                        this.offsetX -= 6;
                    }
                    break;
                case Canvas.DOWN:
                    if (this.offsetY > this.screenHeight - this.panelHeight - 24 + 6 - 1) {
                        this.offsetY -= 6;
                    }
            }

            FatMan.instance.canvas.repaint();
        } catch (Exception ex) {
        }

    }

    // Moves the view towards the player's position along a Bresenham line
    public final void glideCamera() {
        try {
            short sx = this.targetX();
            short sy = this.targetY();
            // Speed grows with distance: 40 pixels away gives 40 >> 3 = 5, plus 1, so 6 pixel
            // steps this call.
            int steps = (FatMan.abs(sx - this.offsetX) + FatMan.abs(sy - this.offsetY))
                    >> 3;
            ++steps;
            // After arrival, errorTerm counts down from 20 and play starts on the 21st call, when
            // the post-decrement test meets 0.
            if (this.ready) {
                if (this.errorTerm-- == 0) {
                    GameScreen.state = 1;
                    this.ready = false;
                }
            } else if (FatMan.abs(sx - this.offsetX) > 2
                    || FatMan.abs(sy - this.offsetY) > 2) {
                // Each step moves one pixel on the major axis and, when the error goes negative,
                // one on the minor axis. The slope comes from home to target, so the path is a
                // straight line from home.
                while (steps > 0) {
                    int dx = sx - this.homeX;
                    int dy = sy - this.homeY;
                    int stepX = dx < 0 ? -1 : 1;
                    int stepY = dy < 0 ? -1 : 1;
                    int adx = FatMan.abs(dx);
                    int ady = FatMan.abs(dy);
                    if (adx >= ady) {
                        this.offsetX += stepX;
                        this.errorTerm -= ady;
                        if (this.errorTerm < 0) {
                            this.offsetY += stepY;
                            this.errorTerm += adx;
                        }
                    } else {
                        this.offsetY += stepY;
                        this.errorTerm -= adx;
                        if (this.errorTerm < 0) {
                            this.offsetX += stepX;
                            this.errorTerm += ady;
                        }
                    }

                    --steps;
                }
            } else {
                // Within 2 pixels on both axes, the view snaps to the target and the countdown
                // starts.
                this.ready = true;
                this.errorTerm = 20;
                this.offsetX = sx;
                this.offsetY = sy;
            }

            FatMan.instance.canvas.repaint();
        } catch (Exception ex) {
        }

    }

    /**
     * True if a 12x12 cell at the world position overlaps the screen after the camera offset;
     * right and bottom edges count as inside.
     */
    private boolean isOnScreen(short worldX, short worldY) {
        short sx = (short)(worldX + this.offsetX);
        short sy = (short)(worldY + this.offsetY);
        return sx + 12 > 0 && sx <= this.screenWidth && sy + 12 > 0 && sy <= this.screenHeight;
    }

    /**
     * Camera x offset: centres the map plus border when it is narrower than the screen, otherwise
     * centres the player and clamps between screen width - (panelWidth + 24) and 0. Example: width
     * 176, map 300 wide, player centre 280 gives 88 - 280 = -192, clamped to 176 - 300 = -124.
     */
    private short targetX() {
        int maxWidth;
        if ((maxWidth = this.panelWidth + 24) < this.screenWidth) {
            return (short)(this.screenWidth - maxWidth >> 1);
        } else {
            int playerCenter = this.player.posX + 6;
            short left;
            if ((left = (short)((this.screenWidth >> 1) - playerCenter)) > 0) {
                left = 0;
            }

            short right;
            // The right clamp adds back the gap left at the right edge, giving exactly screenWidth
            // - maxWidth. It cannot apply together with the left clamp, since a map this wide
            // cannot leave gaps on both sides.
            if ((right = (short)((this.screenWidth >> 1) + maxWidth - playerCenter))
                    <= this.screenWidth) {
                left = (short)(left + ((this.screenWidth >> 1) - (maxWidth - playerCenter)));
            }

            return left;
        }
    }

    /**
     * Vertical counterpart of targetX, using posY and panelHeight.
     */
    private short targetY() {
        int maxHeight;
        if ((maxHeight = this.panelHeight + 24) < this.screenHeight) {
            return (short)(this.screenHeight - maxHeight >> 1);
        } else {
            int playerCenter = this.player.posY + 6;
            short top;
            if ((top = (short)((this.screenHeight >> 1) - playerCenter)) > 0) {
                top = 0;
            }

            short bottom;
            if ((bottom = (short)((this.screenHeight >> 1) + maxHeight - playerCenter))
                    <= this.screenHeight) {
                top = (short)(top + ((this.screenHeight >> 1) - (maxHeight - playerCenter)));
            }

            return top;
        }
    }

    /**
     * Draws a number with this screen's digit sheet and returns its width in pixels.
     */
    private int drawScore(Graphics graphics, int value, int x, int y) {
        return drawDigits(graphics, this.digitsImage, value, x, y);
    }

    /**
     * Digit cells are 7x9 pixels, with digit d at x 7*d in the sheet. Example: 305 has width 21
     * and draws 5, 0 and 3 at x+14, x+7 and x.
     */
    public static final int drawDigits(Graphics graphics, Image digitsImage, int value,
            int x, int y) {
        int totalWidth = 7 * digitCount(value);

        // Draws from the rightmost digit to the left, peeling one decimal digit per step.
        for (int px = x + totalWidth - 7; px >= x; px -= 7) {
            graphics.setClip(px, y, 7, 9);
            graphics.drawImage(digitsImage, px - 7 * (value % 10), y, 20);
            value /= 10;
        }

        return totalWidth;
    }

    /**
     * Sets the values a new game starts with: score 0, no charges, three lives.
     */
    public final void reset() {
        this.score = 0;
        this.player.spinCharges = 0;
        this.player.dashCharges = 0;
        this.player.lives = 3;
    }

    /**
     * Number of decimal digits, with 0 counted as one digit so it is still drawn.
     */
    private static int digitCount(int value) {
        if (value == 0) {
            return 1;
        } else {
            int count = 0;

            do {
                value /= 10;
                ++count;
            } while (value != 0);

            return count;
        }
    }

    /**
     * Creates the death cutscene on first use; update and releaseImages clear it, so each death
     * starts a new one.
     */
    private ShadowSprite cutscene() {
        if (this.cutsceneState == null) {
            this.cutsceneState = new ShadowSprite(this);
        }

        return this.cutsceneState;
    }
}
