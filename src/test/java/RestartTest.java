/*
 * Checks that saved options, the highest level reached and high scores come back after a full
 * restart. A first game starts on file-backed stores under a new temporary home, and key presses
 * set the options. It then plays a level and saves a score, exits, and starts a second game to
 * read everything back.
 */
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Sound, difficulty, levels reached and high scores survive a restart, kept in MicroEmulator's
 * file record stores under a fresh home folder.
 */
public class RestartTest {

    @Test
    public void savedDataSurvivesARestart() throws Exception {
        File home = Files.createTempDirectory("fatman-home").toFile();
        // The home folder must be set before the start, so the stores are written to the new
        // folder.
        System.setProperty("user.home", home.getPath());
        FatMan first = Host.start("file");
        assertTrue(SoundPlayer.isEnabled());
        assertFalse(first.hardMode);
        // Options: sound off, difficulty Hard.
        Host.press(Host.key(Canvas.LEFT), Host.key(Canvas.DOWN), Host.key(Canvas.DOWN), Host.key(Canvas.DOWN));
        Host.press(Host.key(Canvas.FIRE), Host.key(Canvas.FIRE), Host.key(Canvas.DOWN), Host.key(Canvas.FIRE));
        assertTrue(first.hardMode);
        // Level 2 reached, then a score saved.
        Host.play(1);
        // The score is set directly so the saved high score has a known value.
        Host.game().score = 1234;
        Host.game().keyPressed(Host.RIGHT_SOFT);
        FatMan.endGame();
        first.saveScore(Host.game().score);

        FatMan.exitGame();
        // Sound is switched back on in memory, so the false read after the restart can only come
        // from the saved option.
        SoundPlayer.setEnabled(true);
        FatMan second = Host.start("file");

        assertNotSame(first, second);
        assertFalse(SoundPlayer.isEnabled());
        assertTrue(second.hardMode);
        // Reaching level 2 stores 1, as levels are kept one below their number.
        assertEquals(1, second.getMaxLevel());
        assertEquals(1, second.highScores.length);
        assertEquals(1234, second.highScores[0].tag);
        assertEquals("Level 2", second.highScores[0].value);
    }
}
