/*
 * Checks single game rules on level index 1 by calling the door, platform, wave, runner and enemy
 * methods directly and counting ticks. Each test loads the level through Host.play, then sets
 * state 6 so the running loop only pans the view, empties the enemy array and keeps the runner in
 * a field. Tests that need an enemy install their own. The two tests that change the difficulty
 * restore it in a finally block, as the MIDlet is shared.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the play jobs rest on, stepped tick by tick on level 2 while the game loop is paused.
 */
public class GameRulesTest {
    /**
     * One MIDlet for the whole class, started by Host.start.
     */
    private static FatMan fatMan;
    private GameScreen game;
    private Player2 runner;

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        fatMan = Host.start("memory");
    }

    @Before
    public void pausedLevelTwo() throws InterruptedException {
        // Host.play returns only once the camera glide has ended and state is 1.
        game = Host.play(1);
        // While paused the loop only pans the view, so the test alone moves the game on.
        GameScreen.state = 6;
        game.walkers = new Enemy[0];
        game.inputAction = -250;
        game.lastInput = -250;
        runner = game.player;
    }

    /**
     * Only for brick cells: element 1 is their index in tileTypes; other cells throw.
     */
    private Door door(int col, int row) {
        return game.tileTypes[game.mapTiles[col][row][1]];
    }

    private static void tick(Door door, int times) {
        for (int i = 0; i < times; i++) {
            door.updateDoor();
        }
    }

    /**
     * Timeline of one hole: open, frame 156 for 180 ticks, 144 on tick 181, 120 after 22 more with
     * the runner unharmed, then closed at 96 after 11 more, 214 ticks in all. Closing on the
     * runner sets state 11 and takes lives from 3 to 2.
     */
    @Test
    public void aDugBrickStaysOpenThenClosesInThreeStepsAndKillsWhoIsInside() {
        Door brick = door(10, 0);
        Host.put(runner, 10, 0, false);
        brick.open();
        assertTrue(brick.isPassable());
        assertEquals(156, brick.getSheetX());
        tick(brick, 180);
        assertEquals(156, brick.getSheetX());
        tick(brick, 1);
        assertEquals(144, brick.getSheetX());
        tick(brick, 22);
        assertEquals(120, brick.getSheetX());
        runner.applyTileEffects();
        assertEquals("an opening brick does not harm", 4, runner.state);
        tick(brick, 11);
        assertFalse(brick.isOpening());
        assertEquals(96, brick.getSheetX());
        runner.applyTileEffects();
        assertEquals(11, runner.state);
        assertEquals(2, runner.lives);

        brick.open();
        // A hole held by something inside stays opening but lets nothing else fall in.
        brick.triggered = true;
        assertTrue("a held hole is still open", brick.isOpening());
        assertFalse("but nothing else falls in", brick.isPassable());
        Door solid = door(0, 0);
        // The brick at column 0, row 0 is of a kind that never opens.
        solid.open();
        assertFalse("solid bricks never open", solid.isOpening());
    }

    @Test
    public void aPlatformCarriesWhoStandsOnItAndLetsGoWhenLeft() {
        Platform platform = game.platforms[1];
        runner.posX = platform.getCurrentX();
        // The runner stands one tile, 12 pixels, above the platform's current spot.
        runner.posY = (short) (platform.getCurrentY() - 12);
        int startX = runner.posX;
        int startPlatformX = platform.getCurrentX();
        while (platform.getCurrentX() - startPlatformX < 5) {
            platform.moveElements();
        }
        assertEquals(platform.groupId, runner.platformLink);
        assertEquals(platform.getCurrentX() - startPlatformX, runner.posX - startX);
        // Stepping 40 pixels off the platform makes the next move drop the link and snap the
        // runner to the grid.
        runner.posX += 40;
        platform.moveElements();
        assertEquals(-1, runner.platformLink);
        assertEquals("let go on the grid", 0, runner.posX % runner.getGridSize());
    }

    @Test
    public void aRisingColumnLiftsWhoStandsInItToItsTop() {
        WaveTimer column = game.spikes[0];
        // Column 18, row 1 lies inside the first wave column, which picks the runner up within 12
        // ticks.
        Host.put(runner, 18, 1, false);
        int ticks = 0;
        while (runner.waveLink != column.waveId) {
            column.tickWaves();
            assertTrue("picked up within a period", ++ticks <= 12);
        }
        int y = runner.posY;
        column.tickWaves();
        assertEquals("one pixel a tick", y - 1, runner.posY);
        while (runner.waveLink == column.waveId) {
            column.tickWaves();
            assertTrue(++ticks < 100);
        }
        // The rise ends at anchorY - range, which on this map is row 4.
        assertEquals(column.anchorY - column.range, runner.posY);
        assertEquals(game.rowToPixel(4), runner.posY);
    }

    @Test
    public void aLongFallCostsAirAndWithoutAirItKills() {
        // Half over the brick at column 20, the runner does not fall into the shaft at 21.
        runner.posX = (short) (GameScreen.tileToPixel(20) + 6);
        runner.posY = (short) game.rowToPixel(10);
        assertFalse(runner.isFalling());
        // Over column 21 alone the runner is in the shaft and falls.
        Host.put(runner, 21, 10, false);
        assertTrue(runner.isFalling());
        fall();
        assertTrue(Host.at(runner, 21, 1));
        // Row 10 to row 1 is 9 rows of 12, 108 pixels, taking air from the full 16 to 15.
        assertEquals("108 pixels cost one", 15, runner.air);
        Host.put(runner, 21, 10, false);
        // With one unit left the same fall uses it and kills, and the game goes to state 2.
        runner.air = 1;
        fall();
        assertEquals(11, runner.state);
        assertEquals(2, runner.lives);
        assertEquals(2, GameScreen.state);
    }

    private void fall() {
        // At least two updates so the fall starts, then on while state is 10, capped at 100.
        for (int i = 0; i < 100 && (i < 2 || runner.state == 10); i++) {
            runner.update();
        }
    }

    @Test
    public void aTrappedEnemyWaitsShorterInHardModeThenClimbsOut() {
        boolean hard = fatMan.hardMode;
        try {
            fatMan.hardMode = false;
            int easyWait = trappedTicks();
            fatMan.hardMode = true;
            int hardWait = trappedTicks();
            assertTrue(easyWait + " easy, " + hardWait + " hard", hardWait < easyWait);
        } finally {
            fatMan.hardMode = hard;
        }
    }

    /**
     * Ticks an enemy spends in a hole before it rises out; it ends up on the floor above.
     */
    private int trappedTicks() {
        // The enemy starts above the opened brick at column 12 with the runner far off at column
        // 0, row 10. It counts the ticks spent in state 31 while the brick ticks too, then gives
        // 30 more thinks to climb out. The final 300 brick ticks outlast the 214-tick hole cycle,
        // so the next call starts on a closed brick.
        Door brick = door(12, 0);
        brick.open();
        Enemy enemy = new Enemy((short) GameScreen.tileToPixel(12), (short) game.rowToPixel(1), (byte) 1);
        game.walkers = new Enemy[]{enemy};
        Host.put(runner, 0, 10, false);
        int ticks = 0;
        for (int i = 0; enemy.state != 31; i++) {
            enemy.think();
            assertTrue("falls in", i < 100);
        }
        while (enemy.state == 31) {
            enemy.think();
            brick.updateDoor();
            ticks++;
        }
        for (int i = 0; i < 30; i++) {
            enemy.think();
        }
        assertEquals("climbed out", game.rowToPixel(1), enemy.posY);
        tick(brick, 300);
        return ticks;
    }

    @Test
    public void anEnemyLandingOffTheGridInAnOpenHoleWalksThroughTheWayItFaces() {
        door(12, 0).open();
        door(13, 0).open();
        // Three pixels past column 12, off the grid, above two open holes side by side.
        int x = GameScreen.tileToPixel(12) + 3;
        Enemy enemy = new Enemy((short) x, (short) game.rowToPixel(0), (byte) 1);
        enemy.setState((byte) 10);
        enemy.facingLeft = false;
        enemy.applyTileEffects();
        assertEquals("walks right through the hole", 33, enemy.state);
        enemy.think();
        assertEquals(x + 1, enemy.posX);
    }

    @Test
    public void hardModeEnemiesRunFaster() {
        boolean hard = fatMan.hardMode;
        try {
            assertTrue(runDistance(true) > runDistance(false));
        } finally {
            fatMan.hardMode = hard;
        }
    }

    private int runDistance(boolean hard) {
        fatMan.hardMode = hard;
        // Same start each call; the runner waits at column 9 so the enemy runs right for all 20
        // thinks.
        Enemy enemy = new Enemy((short) GameScreen.tileToPixel(1), (short) game.rowToPixel(1), (byte) 1);
        Host.put(enemy, 1, 1, false);
        game.walkers = new Enemy[]{enemy};
        Host.put(runner, 9, 1, false);
        for (int i = 0; i < 20; i++) {
            enemy.think();
        }
        return enemy.posX - GameScreen.tileToPixel(1);
    }

    @Test
    public void anArrowStopsAtAClosedBrickAndFliesThroughAnOpenOne() {
        // Flying left from column 10, row 10; advance clears game.hazard when the arrow ends,
        // which ends each loop.
        Arrow arrow = new Arrow((short) GameScreen.tileToPixel(10), (short) game.rowToPixel(10), true);
        game.hazard = arrow;
        while (game.hazard != null) {
            arrow.advance();
        }
        assertEquals("stopped at the brick in column 8", 8, game.clampColumn(arrow.x));
        door(8, 10).open();
        arrow = new Arrow((short) GameScreen.tileToPixel(10), (short) game.rowToPixel(10), true);
        game.hazard = arrow;
        while (game.hazard != null) {
            arrow.advance();
        }
        assertTrue("flew to the left edge", arrow.x <= 12);
        assertNull(game.hazard);
    }
}
