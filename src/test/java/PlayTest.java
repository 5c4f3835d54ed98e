/*
 * Plays the real game by key presses while the loop runs, on the layouts of the two levels in the
 * level file, so the cell positions used here follow that file. Most tests load level index 1
 * through Host.play, place the runner and enemies with Host.put and wait with time limits for what
 * the loop does. take puts the runner on a pickup cell and waits for the cell to become null. Key
 * codes 48, 49 and 51 are the MIDP number keys 0, 1 and 3.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The play jobs, driven by keys on the real MIDlet while its game loop runs.
 */
public class PlayTest {
    private static FatMan fatMan;

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        fatMan = Host.start("memory");
    }

    private static int key(int gameAction) {
        return Host.key(gameAction);
    }

    private static short[] cell(int col, int row) {
        return Host.game().mapTiles[col][row];
    }

    private static Door door(int col, int row) {
        // Only for brick cells, whose element 1 indexes tileTypes.
        return Host.game().tileTypes[cell(col, row)[1]];
    }

    /**
     * Puts the runner on a pickup and waits until it is taken.
     */
    private static void take(int col, int row) throws InterruptedException {
        Host.put(Host.game().player, col, row, false);
        // The cell turns null once the loop has applied the pickup.
        Host.waitFor("the pickup at " + col + "," + row, 2000, () -> cell(col, row) == null);
    }

    @Test
    public void newGameStartsLevelOneWithThreeLivesAfterTheCamera() throws InterruptedException {
        Host.menu();
        // A leftover score of 40 shows that New game resets it to 0.
        Host.game().score = 40;
        Host.press(key(Canvas.FIRE));
        GameScreen game = Host.game();
        assertSame(game, fatMan.canvas.current);
        assertEquals(7, GameScreen.state);
        // New game shows the camera glide first, state 7, with the loop already ticking.
        assertEquals(1, fatMan.phase);
        assertEquals(0, game.level);
        assertEquals(0, game.score);
        assertEquals(3, game.player.lives);
        // The runner starts on the level's 'P' cell, column 0, row 1.
        assertTrue(Host.at(game.player, 0, 1));
        Host.waitFor("play", 5000, () -> GameScreen.state == 1);
    }

    @Test
    public void runnerRunsClimbsHangsOnTheRopeAndDrops() throws InterruptedException {
        // Runs right to the ladder at column 10, climbs to row 7 without leaving that column,
        // follows the rope to column 15, drops with down into the fall state 10 and lands
        // standing, state 4, on row 4.
        GameScreen game = Host.play(1);
        game.walkers = new Enemy[0];
        Player2 p = game.player;
        Host.put(p, 9, 1, false);
        Host.hold(key(Canvas.RIGHT), "running to the ladder", () -> p.posX >= GameScreen.tileToPixel(10));
        Host.hold(key(Canvas.UP), "climbing", () -> p.posY <= game.rowToPixel(7));
        assertEquals("the climb keeps to the ladder", GameScreen.tileToPixel(10), p.posX);
        Host.hold(key(Canvas.RIGHT), "hanging on the rope", () -> p.posX >= GameScreen.tileToPixel(15));
        assertTrue(p.isOnLadder());
        Host.hold(key(Canvas.DOWN), "dropping", () -> p.state == 10);
        Host.waitFor("landing", 2000, () -> p.posY == game.rowToPixel(4) && p.state == 4);
    }

    @Test
    public void digTrapsAnEnemyTheRunnerWalksOverItAndItClimbsOut() throws InterruptedException {
        GameScreen game = Host.play(1);
        Enemy enemy = game.walkers[0];
        game.walkers = new Enemy[]{enemy};
        Player2 p = game.player;
        Host.put(p, 9, 1, false);
        Host.put(enemy, 15, 1, true);
        // Facing right at column 9, FIRE digs the brick at column 10, row 0, one row below the
        // next tile.
        Host.press(key(Canvas.FIRE));
        Host.waitFor("the hole", 2000, () -> door(10, 0).isOpening());
        Host.waitFor("the enemy in the hole", 8000, () -> enemy.state == 31);
        assertTrue(Host.at(enemy, 10, 0));
        Host.hold(key(Canvas.RIGHT), "walking over the enemy", () -> p.posX >= GameScreen.tileToPixel(11));
        // The trapped enemy fills the hole, so the runner walks across at row 1.
        assertEquals("the runner stays up, over the enemy", game.rowToPixel(1), p.posY);
        assertEquals(31, enemy.state);
        Host.waitFor("the enemy climbing out", 10000, () -> enemy.posY <= game.rowToPixel(1));
    }

    @Test
    public void spinPushOpensTheBrickAheadAndTheDashArrowKillsAnEnemy() throws InterruptedException {
        GameScreen game = Host.play(1);
        Enemy enemy = game.walkers[2];
        game.walkers = new Enemy[]{enemy};
        Player2 p = game.player;
        // Column 9, row 10 holds the spin pickup, so standing there gives one spin charge.
        Host.put(p, 9, 10, true);
        Host.waitFor("the spin", 2000, () -> p.spinCharges == 1);
        // Key 1 uses the spin charge to open the brick ahead and scores 15.
        Host.press(49);
        Host.waitFor("the push", 2000, () -> door(8, 10).isOpening());
        assertEquals(0, p.spinCharges);
        assertEquals(15, game.score);
        Host.hold(key(Canvas.LEFT), "going through the brick", () -> p.posX <= GameScreen.tileToPixel(7));

        p.dashCharges = 1;
        Host.put(p, 8, 7, true);
        Host.put(enemy, 3, 7, false);
        // Key 3 uses the dash charge to fire an arrow left; the hit kills the enemy and takes the
        // score from 15 to 20.
        Host.press(51);
        Host.waitFor("the arrow", 1000, () -> game.hazard != null);
        assertEquals(0, p.dashCharges);
        Host.waitFor("the hit", 2000, () -> enemy.state == 11);
        assertNull(game.hazard);
        assertEquals(20, game.score);
    }

    @Test
    public void everyPickupScoresAndChangesWhatTheHudShows() throws InterruptedException {
        GameScreen game = Host.play(1);
        Player2 p = game.player;
        take(14, 10);
        // The first pickup kills every enemy and scores 10.
        assertEquals("kill-all", 10, game.score);
        for (Enemy enemy : game.walkers) {
            assertEquals(11, enemy.state);
        }
        game.walkers = new Enemy[0];
        take(5, 1);
        assertEquals(20, game.score);
        // Gold lowers goldLeft; the level starts with six pieces.
        assertEquals(5, game.goldLeft);
        take(4, 7);
        assertEquals(40, game.score);
        take(16, 1);
        assertEquals(90, game.score);
        assertEquals(3, game.goldLeft);
        p.air = 10;
        take(14, 1);
        assertEquals("energy", 190, game.score);
        // Energy scores 100 and raises air from 10 to 14.
        assertEquals(14, p.air);
        take(9, 10);
        assertEquals(200, game.score);
        // The spin pickup scores 10 and the dash pickup 20.
        assertEquals(1, p.spinCharges);
        take(1, 4);
        assertEquals(220, game.score);
        assertEquals(1, p.dashCharges);
        take(18, 10);
        // The life pickup takes lives from 3 to 4.
        assertEquals(4, p.lives);
        // The bonus brick pays when dug and entered.
        Host.put(p, 2, 7, false);
        Host.press(key(Canvas.FIRE));
        Host.waitFor("the hole", 2000, () -> door(3, 6).isOpening());
        // Entering the dug bonus brick pays 100, taking the score from 220 to 320.
        Host.hold(key(Canvas.RIGHT), "the bonus", () -> game.score == 320);
        assertEquals(2, cell(3, 6).length);
        // The teleport with key 0, and back: each of a pair leads to the other.
        Host.put(p, 20, 10, false);
        Host.waitFor("the key 0 hint", 2000, () -> p.markerX == GameScreen.tileToPixel(20));
        // Holding key 0 on the marked teleport goes to column 1, row 1; the same key there leads
        // back.
        Host.hold(48, "the teleport", () -> Host.at(p, 1, 1));
        Host.waitFor("the arrival", 2000, () -> p.state == 3 || p.state == 4);
        Host.hold(48, "the way back", () -> Host.at(p, 20, 10));
        Host.waitFor("the arrival back", 2000, () -> p.state == 3 || p.state == 4);
        Host.hold(key(Canvas.RIGHT), "running on", () -> p.posX > GameScreen.tileToPixel(20));
    }

    @Test
    public void exitShowsWithTheGoldTakenEndsTheLevelAndTheLastLevelSavesTheScore() throws InterruptedException {
        // Level index 0 has three gold pieces; the exit marker stays at -1 until the last is
        // taken.
        GameScreen game = Host.play(0);
        Player2 p = game.player;
        take(4, 1);
        take(11, 1);
        assertEquals(-1, p.markerX);
        take(5, 4);
        assertEquals(0, game.goldLeft);
        Host.put(p, 2, 4, true);
        // With no gold left the marker appears at the hero's spot once the runner reaches it.
        Host.hold(key(Canvas.LEFT), "the exit", () -> p.markerX == game.hero.x);
        // Key 0 at the exit ends the level with state 5; phase 2 follows, and FIRE then loads the
        // next level.
        Host.hold(48, "the level's end", () -> GameScreen.state == 5);
        Host.waitFor("the hand-over", 3000, () -> fatMan.phase == 2);
        Host.press(key(Canvas.FIRE));
        assertEquals(1, game.level);
        Host.waitFor("play", 5000, () -> GameScreen.state == 1);

        game.walkers = new Enemy[0];
        int[][] gold = {{6, 10}, {4, 7}, {12, 4}, {21, 4}, {5, 1}, {16, 1}};
        for (int[] at : gold) {
            take(at[0], at[1]);
        }
        int score = game.score;
        Host.put(p, 0, 10, true);
        // Key 0 at the exit of the last level ends the game with state 4; FIRE saves the score.
        Host.hold(48, "the game's end", () -> GameScreen.state == 4);
        Host.press(key(Canvas.FIRE));
        assertTrue(fatMan.canvas.current instanceof ScoreScreen);
        assertEquals(3, fatMan.phase);
        // Expects the score to top the list, saved with the label of level index 1.
        assertEquals(score, fatMan.highScores[0].tag);
        assertEquals("Level 2", fatMan.highScores[0].value);
    }

    @Test
    public void deathShowsTheGhostRetriesWithALifeLessAndTheLastLifeEndsTheGame() throws InterruptedException {
        GameScreen game = Host.play(1);
        Player2 p = game.player;
        Enemy enemy = game.walkers[0];
        game.walkers = new Enemy[]{enemy};
        Host.put(p, 12, 1, true);
        Host.put(enemy, 11, 1, false);
        // The enemy walks into the runner from the left, state 11, taking lives from 3 to 2 with
        // the game in state 2.
        Host.waitFor("the enemy's hit", 2000, () -> p.state == 11);
        assertEquals(2, p.lives);
        assertEquals(2, GameScreen.state);
        // State 3 shows the ghost; FIRE retries the same level from the 'P' cell with the lives
        // left.
        Host.waitFor("the ghost", 5000, () -> GameScreen.state == 3);
        Host.press(key(Canvas.FIRE));
        Host.waitFor("the retry", 5000, () -> GameScreen.state == 1);
        assertEquals(1, game.level);
        assertEquals(2, p.lives);
        assertTrue(Host.at(p, 0, 1));

        game.walkers = new Enemy[0];
        p.lives = 1;
        game.score = 55;
        Host.put(p, 15, 4, false);
        // With one life, running into the spikes gives state 12 and game over, state 4.
        Host.hold(key(Canvas.RIGHT), "the spikes", () -> p.state == 12);
        Host.waitFor("game over", 5000, () -> GameScreen.state == 4);
        Host.press(key(Canvas.FIRE));
        assertTrue(fatMan.canvas.current instanceof ScoreScreen);
        // Expects 55 to be the lowest saved score; the phase returns to 3, so Continue is gone.
        assertEquals(55, fatMan.highScores[fatMan.highScores.length - 1].tag);
        assertEquals(1, FatMan.getFirstMenuItem());
    }

    @Test
    public void pauseStopsPlayLetsTheArrowsPanAndResumes() throws InterruptedException {
        GameScreen game = Host.play(1);
        game.walkers = new Enemy[0];
        Player2 p = game.player;
        // The left soft key pauses with state 6; the arrows then move the view, offsetX, not the
        // runner.
        Host.press(Host.LEFT_SOFT);
        assertEquals(6, GameScreen.state);
        short offset = (Short) Host.field(game, "offsetX");
        Host.hold(key(Canvas.RIGHT), "the view moving", () -> (Short) Host.field(game, "offsetX") < offset);
        assertTrue(Host.at(p, 0, 1));
        Host.press(Host.LEFT_SOFT);
        assertEquals(1, GameScreen.state);
        // hideNotify, as when focus is lost, pauses the same way.
        fatMan.canvas.hideNotify();
        assertEquals("losing focus pauses", 6, GameScreen.state);
    }

    @Test
    public void leavingShowsContinueWhichResumesTheSameLevelState() throws InterruptedException {
        GameScreen game = Host.play(1);
        game.walkers = new Enemy[0];
        Player2 p = game.player;
        take(5, 1);
        // Leaving with the right soft key selects Continue, item 0, so FIRE resumes.
        Host.press(Host.RIGHT_SOFT);
        assertTrue(fatMan.canvas.current instanceof MenuScreen);
        assertEquals(0, FatMan.getFirstMenuItem());
        assertEquals(0, fatMan.menuIndex);
        Host.press(key(Canvas.FIRE));
        assertSame(game, fatMan.canvas.current);
        Host.waitFor("play", 5000, () -> GameScreen.state == 1);
        // The resumed level keeps its score, gold count, runner position and taken cell.
        assertEquals(10, game.score);
        assertEquals(5, game.goldLeft);
        assertTrue(Host.at(p, 5, 1));
        assertNull(cell(5, 1));
    }
}
