/*
 * Tests the menu and the screens it opens by pressing keys on the one running MIDlet. Before each
 * test Host.menu returns to the menu with no game waiting and item 1 selected. From the presses
 * the item order is Continue (0, only while a game waits), New game, Select level, High scores,
 * Options, Help and Exit (6): up and down wrap, left goes to the first item and right to Exit.
 * Tests that change options or stored progress set them back or write the values they need.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The menu and the screens it opens, driven by keys on the real MIDlet.
 */
public class MenuTest {
    /**
     * Shared by all tests; Host.start reuses a running MIDlet.
     */
    private static FatMan fatMan;

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        fatMan = Host.start("memory");
    }

    @Before
    public void backToMenu() {
        // Earlier tests leave other screens or a stopped game, so each test starts from this
        // reset.
        Host.menu();
    }

    private static BaseCanvas shown() {
        return fatMan.canvas.current;
    }

    @Test
    public void startShowsTheLogoThenTheMenuWithoutContinue() {
        assertTrue(Host.logoSeen);
        assertTrue(shown() instanceof MenuScreen);
        assertEquals(1, FatMan.getFirstMenuItem());
        // The level file holds two level blocks.
        assertEquals(2, fatMan.levelCount);
    }

    @Test
    public void upAndDownWrapLeftGoesFirstRightGoesToExit() {
        // New game, up wraps to Exit, down wraps back to New game, down to Select level.
        Host.press(Host.key(Canvas.UP), Host.key(Canvas.DOWN), Host.key(Canvas.DOWN), Host.key(Canvas.FIRE));
        assertTrue(shown() instanceof CounterScreen);
        // The right soft key leaves the level selection for the menu.
        Host.press(Host.RIGHT_SOFT);
        // Right to Exit, left back to New game, then four down to Help, chosen with the left soft key.
        Host.press(Host.key(Canvas.RIGHT), Host.key(Canvas.LEFT));
        Host.press(Host.key(Canvas.DOWN), Host.key(Canvas.DOWN), Host.key(Canvas.DOWN), Host.key(Canvas.DOWN));
        Host.press(Host.LEFT_SOFT);
        assertTrue(shown() instanceof GameCanvas);
        // Help is item 5, reached four steps down from New game.
        assertEquals(5, fatMan.menuIndex);
    }

    @Test
    public void highScoresOpenEmptyAndGoBack() {
        Host.press(Host.key(Canvas.DOWN), Host.key(Canvas.DOWN), Host.key(Canvas.FIRE));
        assertTrue(shown() instanceof ScoreScreen);
        // Holds only while nothing run earlier in the same MIDlet has saved a score.
        assertEquals(0, fatMan.highScores.length);
        Host.press(Host.RIGHT_SOFT);
        assertTrue(shown() instanceof MenuScreen);
    }

    @Test
    public void helpScrollsAndGoesBack() {
        // Right jumps to Exit and up moves to Help, the item above it.
        Host.press(Host.key(Canvas.RIGHT), Host.key(Canvas.UP), Host.key(Canvas.FIRE));
        BitmapFont lines = (BitmapFont) Host.field(shown(), "helpText");
        // The help view starts at scroll position 18 and cannot go above it; each down adds one
        // and each up takes one off.
        assertEquals(18, lines.scrollPos);
        Host.press(Host.key(Canvas.UP));
        assertEquals("the first help line stays on top", 18, lines.scrollPos);
        Host.press(Host.key(Canvas.DOWN), Host.key(Canvas.DOWN));
        assertEquals(20, lines.scrollPos);
        Host.press(Host.key(Canvas.UP));
        assertEquals(19, lines.scrollPos);
        Host.press(Host.RIGHT_SOFT);
        assertTrue(shown() instanceof MenuScreen);
    }

    @Test
    public void optionsFlipAndSaveSoundAndDifficulty() {
        boolean sound = SoundPlayer.isEnabled();
        boolean hard = fatMan.hardMode;
        openOptions();
        // FIRE on the first row flips the sound and stores it at once.
        Host.press(Host.key(Canvas.FIRE));
        assertEquals(!sound, SoundPlayer.isEnabled());
        assertEquals(!sound, InputHandler.loadSoundOption());
        // On the second row the left soft key flips the difficulty and stores it.
        Host.press(Host.key(Canvas.DOWN), Host.LEFT_SOFT);
        assertEquals(!hard, fatMan.hardMode);
        assertEquals(!hard, InputHandler.loadHardModeOption());
        // Back on the first row, FIRE flips the sound again.
        Host.press(Host.key(Canvas.UP), Host.key(Canvas.FIRE), Host.RIGHT_SOFT);
        assertEquals(sound, SoundPlayer.isEnabled());
        assertTrue(shown() instanceof MenuScreen);
        openOptions();
        // Reopened, the second row flips the difficulty back, so the test leaves it as found.
        Host.press(Host.key(Canvas.DOWN), Host.key(Canvas.FIRE));
        assertEquals(hard, fatMan.hardMode);
    }

    @Test
    public void difficultyIsLockedWhileAGameWaitsToBeContinued() throws InterruptedException {
        Host.play(0);
        // The right soft key leaves play with the game stopped, so Continue becomes item 0.
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, FatMan.getFirstMenuItem());
        boolean sound = SoundPlayer.isEnabled();
        boolean hard = fatMan.hardMode;
        // Continue is first now: Options is four down.
        Host.press(Host.key(Canvas.DOWN), Host.key(Canvas.DOWN), Host.key(Canvas.DOWN), Host.key(Canvas.DOWN));
        Host.press(Host.key(Canvas.FIRE));
        assertTrue(shown() instanceof MenuScreen2);
        // With a game waiting, down leaves the cursor on the sound row, so FIRE flips the sound
        // and not the difficulty.
        Host.press(Host.key(Canvas.DOWN), Host.key(Canvas.FIRE));
        assertEquals(hard, fatMan.hardMode);
        assertEquals("FIRE stays on the sound row", !sound, SoundPlayer.isEnabled());
        // Flips the sound back to its value before the test.
        Host.press(Host.key(Canvas.FIRE));
    }

    @Test
    public void selectLevelOffersOnlyReachedLevelsAndStartsThere() throws InterruptedException {
        // Only level index 0 counts as reached.
        InputHandler.writeByte((byte) 0, fatMan.hardMode);
        Host.press(Host.key(Canvas.DOWN), Host.key(Canvas.FIRE));
        assertTrue(shown() instanceof CounterScreen);
        assertEquals(0, Host.field(shown(), "selectedLevel"));
        // Only level 1 is reached: up wraps to it.
        Host.press(Host.key(Canvas.UP));
        assertEquals(0, Host.field(shown(), "selectedLevel"));
        Host.press(Host.RIGHT_SOFT);
        assertTrue(shown() instanceof MenuScreen);

        InputHandler.writeByte((byte) 1, fatMan.hardMode);
        // A score of 70 left over shows that starting at a level resets it.
        Host.game().score = 70;
        // The menu comes back with Select level still selected.
        Host.press(Host.key(Canvas.FIRE));
        assertEquals("the highest reached level is offered first", 1, Host.field(shown(), "selectedLevel"));
        Host.press(Host.key(Canvas.DOWN), Host.key(Canvas.LEFT));
        // With two levels, down and left wrap between indexes 0 and 1.
        assertEquals("down then left wrap back to level 2", 1, Host.field(shown(), "selectedLevel"));
        Host.press(Host.LEFT_SOFT);
        GameScreen game = Host.game();
        assertTrue(shown() == game);
        assertEquals(1, game.level);
        assertEquals(0, game.score);
        assertEquals(3, game.player.lives);
        Host.waitFor("play", 5000, () -> GameScreen.state == 1);
        // Leaving play here stops the game so later tests do not start with a running level.
        game.keyPressed(Host.RIGHT_SOFT);
    }

    private static void openOptions() {
        Host.press(Host.key(Canvas.LEFT), Host.key(Canvas.DOWN), Host.key(Canvas.DOWN), Host.key(Canvas.DOWN));
        Host.press(Host.key(Canvas.FIRE));
        assertTrue(shown() instanceof MenuScreen2);
    }
}
