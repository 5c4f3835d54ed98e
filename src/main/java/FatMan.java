/*
 * Starts the game and owns its shared state: startApp reads the stored options and scores, shows
 * the logo, reads the level file once to count its levels, builds the single GameScreen and starts
 * a background loop before switching to the menu. The loop ticks the game screen only while phase
 * is 1 and picks the tick by GameScreen.state. Static helpers reach everything through instance,
 * so the screens and tests can call them without a reference. loadLevel turns one block of
 * levels.txt into map cells and object arrays, resets the runner, then calls continueGame, which
 * sets state 7 and phase 1 in that order.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the screens, keeps the options and high scores, reads the levels and runs the
 * game loop 20 times a second.
 */
public final class FatMan extends MIDlet implements Runnable {
    /**
     * Set on the first startApp; every static helper reads through it, so none may run before
     * startApp.
     */
    public static FatMan instance;
    /**
     * The one canvas the display shows; screens change by setScreen on it, not by
     * Display.setCurrent.
     */
    public ScreenSwitcher canvas;
    public boolean hardMode;
    /**
     * 3 = no game in progress, 1 = a level is played, 2 = the game is stopped.
     */
    public byte phase = 3;
    /**
     * Item highlighted when showMenu next builds a MenuScreen.
     */
    public int menuIndex;
    /**
     * Count of "level" lines found by the last readLevel; getMaxLevel caps the selectable index at
     * levelCount - 1.
     */
    public int levelCount;
    /**
     * The best scores of the current difficulty, highest first: value is the text, tag the score.
     */
    public TaggedString[] highScores;
    private GameScreen gameScreen;
    /**
     * Written by destroyApp on another thread while run reads it, so volatile keeps the loop from
     * missing the stop.
     */
    private volatile boolean running;

    protected final void startApp() {
        // A second startApp, as after pauseApp, returns here, so screens are not rebuilt and no
        // second loop thread starts.
        if (instance == this) {
            return;
        }
        instance = this;
        SoundPlayer.setEnabled(InputHandler.loadSoundOption());
        hardMode = InputHandler.loadHardModeOption();
        canvas = new ScreenSwitcher();
        canvas.setScreen(new ImageScreen("logo.png"));
        Display.getDisplay(this).setCurrent(canvas);
        // Scores are read for the difficulty just loaded, since each difficulty keeps its own
        // list.
        highScores = InputHandler.loadScores(hardMode);
        // Reading the file sets levelCount.
        readLevel(0);
        gameScreen = new GameScreen();
        Assets.getThemeMusic().play();
        running = true;
        // The loop starts with phase 3, so until a game starts it only sleeps each pass.
        new Thread(this).start();
        // The logo stays a moment before the menu replaces it.
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
        // Item 1 because no game is stopped yet and getFirstMenuItem would not offer Continue.
        menuIndex = 1;
        showMenu();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        running = false;
        SoundPlayer.stopCurrent();
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // In phases 2 and 3 the thread keeps running but only sleeps.
            if (phase == 1) {
                // State 7 is set by continueGame for the camera glide and state 6 is the paused
                // pan; every other state gets the full update.
                switch (GameScreen.state) {
                    case 7:
                        gameScreen.glideCamera();
                        break;
                    case 6:
                        gameScreen.panCamera();
                        break;
                    default:
                        gameScreen.update();
                        break;
                }
            }
            // The pass sleeps what is left of 50 ms: if the tick took 12 ms it waits 38; if it
            // took 60, wait is -10 and it sleeps 1 ms.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    public static final GameScreen getGameScreen() {
        return instance.gameScreen;
    }

    public static final int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static final void log(String message) {
        System.out.println(message);
    }

    public static final void logError(String message) {
        System.err.println(message);
    }

    public static final void showMenu() {
        instance.canvas.setScreen(new MenuScreen(instance.menuIndex));
    }

    public static final void selectMenuItem(int index) {
        instance.menuIndex = index;
    }

    /**
     * Continue (item 0) is offered only while a stopped game waits.
     */
    public static final int getFirstMenuItem() {
        return instance.phase == 2 ? 0 : 1;
    }

    public final void startGame() {
        getGameScreen().reset();
        loadLevel(0);
    }

    /**
     * Used both after loadLevel and by the Continue item; state is set before phase so the first
     * tick the loop runs sees state 7.
     */
    public static final void continueGame() {
        GameScreen gs = getGameScreen();
        gs.loadImages();
        GameScreen.state = 7;
        instance.phase = 1;
        instance.canvas.setScreen(gs);
    }

    /**
     * Only the phase changes; the game screen keeps its level state, so the menu just drops
     * Continue.
     */
    public static final void endGame() {
        instance.phase = 3;
    }

    /**
     * Merges the new score into the list, highest first, keeping at most five. Example: scores
     * {90, 50}, new 70: best gets length 3; i=0 takes 90 (70 is not above it), i=1 takes 70, i=2
     * takes 50. A score equal to an older one goes after it, since the test is strict; with five
     * entries and a score below all, the entry is never placed and drops out.
     */
    public final void saveScore(int score) {
        int count = highScores.length;
        // The label shows the level index plus one, so index 1 is saved as "Level 2".
        TaggedString entry = new TaggedString("Level " + (getGameScreen().level + 1), score);
        TaggedString[] best = new TaggedString[count < 5 ? count + 1 : 5];
        for (int i = 0, j = 0; i < best.length; i++) {
            // j == count puts the entry last once every older score has been copied ahead of it.
            if (entry != null && (j == count || score > highScores[j].tag)) {
                best[i] = entry;
                entry = null;
            } else {
                best[i] = highScores[j++];
            }
        }
        highScores = best;
        InputHandler.saveScores(highScores, hardMode);
        canvas.setScreen(new ScoreScreen());
    }

    /**
     * The highest level index that may be selected: the one reached, within the levels there are.
     */
    public final int getMaxLevel() {
        // The stored byte is the highest level index written by loadLevel for this difficulty.
        int reached = InputHandler.readByte(hardMode);
        return reached < levelCount - 1 ? reached : levelCount - 1;
    }

    public final void startAtLevel(int level) {
        loadLevel(level);
    }

    /**
     * Reads the high scores of the difficulty just chosen.
     */
    public final void loadHighScores() {
        highScores = InputHandler.loadScores(hardMode);
    }

    public static final void exitGame() {
        // destroyApp stops the loop and the sound before notifyDestroyed hands control back to the
        // platform.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Puts level n of /res/levels.txt into the game screen and starts it with the camera glide.
     */
    public final void loadLevel(int n) {
        Vector lines = readLevel(n);
        GameScreen gs = gameScreen;
        Player2 player = gs.player;
        int rows = 0;
        // Grid lines hold no space; the first line with a space starts the object lines, so rows
        // counts the grid.
        while (rows < lines.size() && ((String) lines.elementAt(rows)).indexOf(' ') < 0) {
            rows++;
        }
        // The width comes from the first line; every grid line must be at least this long or
        // charAt throws.
        int cols = ((String) lines.elementAt(0)).length();
        gs.rows = (byte) rows;
        gs.cols = (byte) cols;
        // Tiles are 12 pixels: 20 columns give a 240-pixel panel.
        gs.panelWidth = (short) (cols * 12);
        gs.panelHeight = (short) (rows * 12);
        // Indexed [col][row]; a null cell is empty.
        gs.mapTiles = new short[cols][rows][];
        gs.goldLeft = 0;
        Vector doors = new Vector();
        Vector enemies = new Vector();
        // The first grid line is the top row; map row 0 is the last one.
        for (int row = 0; row < rows; row++) {
            String line = (String) lines.elementAt(rows - 1 - row);
            short y = (short) gs.rowToPixel(row);
            for (int col = 0; col < cols; col++) {
                short x = (short) GameScreen.tileToPixel(col);
                // The index the next Door will get in tileTypes; brick cells keep it in element 1
                // so tileTypes[cell[1]] finds their door.
                short door = (short) doors.size();
                short[] cell = null;
                char c = line.charAt(col);
                // Element 0 of a cell is a single-bit flag; later elements carry its data. 'P',
                // 'a' to 'c' and any unlisted character leave the cell null.
                switch (c) {
                    case '#':
                    case '=':
                        cell = new short[]{1, door};
                        doors.addElement(new Door((short) col, (short) row, (byte) (c == '#' ? 0 : 1)));
                        break;
                    case 'B':
                        // The third element marks the bonus brick; the tests expect the cell to
                        // keep two elements once the bonus is paid.
                        cell = new short[]{1, door, 0};
                        doors.addElement(new Door((short) col, (short) row, (byte) 0));
                        break;
                    case 'H':
                        cell = new short[]{2};
                        break;
                    case '-':
                        cell = new short[]{4};
                        break;
                    case 'E':
                        cell = new short[]{8};
                        gs.hero = new Hero(x, y);
                        break;
                    case '1':
                    case '2':
                    case '3':
                        // Gold cells carry value 1 to 3 from the digit, and each one adds to
                        // goldLeft.
                        cell = new short[]{16, (short) (c - '0')};
                        gs.goldLeft++;
                        break;
                    case '^':
                        cell = new short[]{32, 1};
                        break;
                    case '+':
                        cell = new short[]{64};
                        break;
                    case 's':
                        cell = new short[]{256};
                        break;
                    case 'd':
                        cell = new short[]{512};
                        break;
                    case 'L':
                        cell = new short[]{1024};
                        break;
                    case 'K':
                        cell = new short[]{2048};
                        break;
                    case 'P':
                        player.posX = x;
                        player.posY = y;
                        break;
                    case 'a':
                    case 'b':
                    case 'c':
                        // Enemy kind 1 to 3 from 'a' to 'c'.
                        enemies.addElement(new Enemy(x, y, (byte) (c - 'a' + 1)));
                        break;
                }
                gs.mapTiles[col][row] = cell;
            }
        }
        Vector platforms = new Vector();
        Vector waves = new Vector();
        // Object lines read "teleport col row a b", "platform col row count span axis" or "wave
        // col row range"; other lines are skipped. A teleport uses its tile indexes as they stand
        // and overwrites whatever the grid put in that cell.
        for (int i = rows; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int[] v = numbers(line);
            if (line.startsWith("teleport")) {
                gs.mapTiles[v[0]][v[1]] = new short[]{128, 1, (short) v[2], (short) v[3]};
            } else if (line.startsWith("platform")) {
                Platform platform = new Platform();
                platform.baseX = (short) GameScreen.tileToPixel(v[0]);
                platform.baseY = (short) gs.rowToPixel(v[1]);
                platform.elementCount = (byte) v[2];
                platform.span = (short) v[3];
                platform.axis = (byte) v[4];
                // groupId and waveId equal the index in the final arrays; the runner's
                // platformLink and waveLink are compared against them.
                platform.groupId = (byte) platforms.size();
                platforms.addElement(platform);
            } else if (line.startsWith("wave")) {
                WaveTimer wave = new WaveTimer();
                wave.anchorX = (short) GameScreen.tileToPixel(v[0]);
                wave.anchorY = (short) gs.rowToPixel(v[1]);
                wave.range = (short) v[2];
                wave.waveId = (byte) waves.size();
                waves.addElement(wave);
            }
        }
        gs.tileTypes = new Door[doors.size()];
        doors.copyInto(gs.tileTypes);
        gs.walkers = new Enemy[enemies.size()];
        enemies.copyInto(gs.walkers);
        gs.platforms = new Platform[platforms.size()];
        platforms.copyInto(gs.platforms);
        gs.spikes = new WaveTimer[waves.size()];
        waves.copyInto(gs.spikes);
        // Cleared so an arrow from the previous level does not carry over.
        gs.hazard = null;
        gs.level = (byte) n;
        // Runner reset: state 4, full air of 16, no platform or wave link and no marker; lives and
        // score are left as they are.
        player.setState((byte) 4);
        player.air = 16;
        player.platformLink = -1;
        player.waveLink = -1;
        player.markerX = -1;
        // Progress only rises, so replaying an earlier level keeps later levels selectable.
        if (n > InputHandler.readByte(hardMode)) {
            InputHandler.writeByte((byte) n, hardMode);
        }
        continueGame();
    }

    /**
     * The non-empty lines of level n's block in /res/levels.txt; levelCount becomes the number of
     * blocks in the file.
     */
    private Vector readLevel(int n) {
        // Reads byte by byte and casts each byte to a char, so only single-byte text reads as
        // written.
        Vector lines = new Vector();
        int count = 0;
        try {
            InputStream in = getClass().getResourceAsStream("/res/levels.txt");
            StringBuffer line = new StringBuffer();
            for (int c = in.read(); ; c = in.read()) {
                // A newline or the end of the stream closes a line; trim drops a trailing '\r'.
                if (c == '\n' || c == -1) {
                    String text = line.toString().trim();
                    line.setLength(0);
                    // Lines after the (n+1)th "level" line, up to the next one, are kept; counting
                    // goes on to the end so levelCount is the total. Example: n=1 keeps the lines
                    // between the second and third "level". Text before the first "level" is never
                    // kept.
                    if (text.equals("level")) {
                        count++;
                    } else if (count == n + 1 && text.length() > 0) {
                        lines.addElement(text);
                    }
                    if (c == -1) {
                        break;
                    }
                } else {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException e) {
            // After a read error the lines gathered so far are returned and levelCount holds what
            // was counted.
            logError("Cannot read levels: " + e);
        }
        levelCount = count;
        return lines;
    }

    /**
     * The numbers after the first word of an object line.
     */
    private static int[] numbers(String line) {
        // Splits on single spaces after the first word and skips the empty words repeated spaces
        // give. Example: "platform 3 5 2 24 0" gives {3, 5, 2, 24, 0}; a line with no space gives
        // an empty array, and a non-numeric word throws NumberFormatException.
        Vector words = new Vector();
        int start = line.indexOf(' ');
        while (start >= 0) {
            int end = line.indexOf(' ', start + 1);
            String word = (end < 0 ? line.substring(start + 1) : line.substring(start + 1, end));
            if (word.length() > 0) {
                words.addElement(word);
            }
            start = end;
        }
        int[] values = new int[words.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt((String) words.elementAt(i));
        }
        return values;
    }
}
