import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet headless in this JVM, as MicroEmulator does, and drives it with key codes
 * as a player does.
 */
final class Host {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * True when the logo screen was seen before the menu while the MIDlet started.
     */
    static boolean logoSeen;

    private Host() {
    }

    /**
     * Starts FatMan once per JVM and waits for its menu.
     */
    static FatMan start(final String rms) throws InterruptedException {
        // The MIDlet is started once and reused by every test class. It starts again only after a
        // test, such as the exit test, has ended it.
        if (FatMan.instance == null || !FatMan.instance.equals(org.microemu.MIDletBridge.getCurrentMIDlet())) {
            final FatMan old = FatMan.instance;
            Thread host = new Thread(() -> org.microemu.app.Headless.main(
                    new String[]{"--usesystemclassloader", "--rms", rms, "FatMan"}));
            host.start();
            logoSeen = false;
            waitFor("the menu", 8000, () -> {
                // Comparing with the old instance keeps an exited MIDlet's menu from counting as
                // the new start.
                BaseCanvas shown = FatMan.instance != old && FatMan.instance.canvas != null
                        ? FatMan.instance.canvas.current : null;
                // The logo shows only about 1.5 s, so it is noted while waiting rather than
                // checked later.
                logoSeen |= shown instanceof ImageScreen;
                return shown instanceof MenuScreen;
            });
            host.join();
        }
        return FatMan.instance;
    }

    static int key(int gameAction) {
        // Codes come from the canvas itself, so tests do not depend on the emulator's key numbers.
        return FatMan.instance.canvas.getKeyCode(gameAction);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            FatMan.instance.canvas.keyPressed(keyCode);
            FatMan.instance.canvas.keyReleased(keyCode);
        }
    }

    /**
     * Holds a key down until the condition holds, as the game reads held keys on every tick.
     */
    static void hold(int keyCode, String what, BooleanSupplier done) throws InterruptedException {
        FatMan.instance.canvas.keyPressed(keyCode);
        try {
            waitFor(what, 5000, done);
        } finally {
            // The key is released even on a timeout, so no later test finds it still held.
            FatMan.instance.canvas.keyReleased(keyCode);
        }
    }

    static void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // This polls every 10 ms and fails once the deadline has passed.
            Thread.sleep(10);
        }
    }

    static GameScreen game() {
        return FatMan.getGameScreen();
    }

    /**
     * Back to the menu with no game in progress and New game selected, as after a start.
     */
    static void menu() {
        FatMan.endGame();
        FatMan.selectMenuItem(1);
        FatMan.showMenu();
    }

    /**
     * Loads level n as the level selection does, and waits until the camera has reached the runner.
     */
    static GameScreen play(int n) throws InterruptedException {
        game().reset();
        FatMan.instance.loadLevel(n);
        // State 1 is play, reached when the camera glide ends.
        waitFor("play", 5000, () -> GameScreen.state == 1);
        return game();
    }

    /**
     * Puts a character on a map cell, standing.
     */
    static void put(Character c, int col, int row, boolean facingLeft) {
        c.posX = (short) GameScreen.tileToPixel(col);
        c.posY = (short) game().rowToPixel(row);
        // State 3 stands facing left and state 4 stands facing right.
        c.setState((byte) (facingLeft ? 3 : 4));
    }

    static boolean at(Character c, int col, int row) {
        return c.posX == GameScreen.tileToPixel(col) && c.posY == game().rowToPixel(row);
    }

    /**
     * A private field of a screen, for what a player sees but the code keeps private.
     */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
