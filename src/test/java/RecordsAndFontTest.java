/*
 * Tests the record encoding used for saved text, what progress, high scores and options read back
 * when stored and after their records are deleted, and which bitmap font items draw pixels. All
 * tests share one started MIDlet and its record stores, opened once before the class runs. Record
 * deletion goes straight through RecordStore, so each failure case checks the fallback value its
 * load returns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The saved records, their encoding and their failure values, and the bitmap font's items.
 */
public class RecordsAndFontTest {

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        Host.start("memory");
    }

    @Test
    public void taggedStringIsABigEndianTagThenUtf16Chars() {
        // Tag 1 becomes the four big-endian bytes 0,0,0,1, then "A" is the single UTF-16 char
        // 0x0041, written as 0,0x41.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0, 0x41}, new TaggedString("A", 1).toBytes());
        TaggedString read = new TaggedString();
        // A negative tag and a char above one byte must both survive the round trip.
        read.fromBytes(new TaggedString("Level \u20ac", -300).toBytes());
        assertEquals(-300, read.tag);
        assertEquals("Level \u20ac", read.value);
        // Tag bytes 0,0,1,0 read as 256; 0,0x42 gives "B", and the lone 0x43 is too short for
        // another char.
        read.fromBytes(new byte[]{0, 0, 1, 0, 0, 0x42, 0x43});
        assertEquals(256, read.tag);
        assertEquals("an odd trailing byte is dropped", "B", read.value);
    }

    @Test
    public void progressIsKeptPerDifficultyAndReadsOneOnFailure() throws Exception {
        // The stored value is one below the level, so a fresh store's 0 stands for level 1.
        assertEquals("a new store starts at level 1", 0, InputHandler.readByte(true));
        InputHandler.writeByte((byte) 3, true);
        assertEquals(3, InputHandler.readByte(true));
        // The false flag keeps its own progress, so writing under true leaves it at 0.
        assertEquals(0, InputHandler.readByte(false));
        // With record 1 of the Hard store gone, the read fails and falls back to 1.
        deleteRecord("FatMan.RecordStore.Hard", 1);
        assertEquals(1, InputHandler.readByte(true));
    }

    @Test
    public void highScoresRoundTripAndLoadEmptyOnFailure() throws Exception {
        assertEquals(0, InputHandler.loadScores(false).length);
        // Scores come back in the order saved, not sorted.
        InputHandler.saveScores(new TaggedString[]{new TaggedString("Level 2", 90), new TaggedString("Level 1", 40)}, false);
        TaggedString[] read = InputHandler.loadScores(false);
        assertEquals(2, read.length);
        assertEquals("Level 2", read[0].value);
        assertEquals(40, read[1].tag);
        // Removing record 2 makes the load fail, and it yields an empty array rather than partial
        // scores.
        deleteRecord("FatMan.RecordStore.Easy", 2);
        assertEquals(0, InputHandler.loadScores(false).length);
    }

    @Test
    public void optionsFallBackToSoundOnAndHardOnFailure() throws Exception {
        SoundPlayer.setEnabled(true);
        InputHandler.saveSoundOption();
        // Even with sound enabled when saved, both options read back false here.
        assertFalse(InputHandler.loadSoundOption());
        assertFalse(InputHandler.loadHardModeOption());
        deleteRecord("FatMan.RecordStore.Options", 1);
        deleteRecord("FatMan.RecordStore.Options", 2);
        // Once records 1 and 2 are deleted, both loads fall back to true.
        assertTrue(InputHandler.loadSoundOption());
        assertTrue(InputHandler.loadHardModeOption());
    }

    @Test
    public void fontDrawsEveryNamedItemAndNothingForEmptyOnes() {
        BitmapFont font = new BitmapFont();
        // The height limit keeps a line inside the 12-pixel strip that draws renders into.
        assertTrue(font.lineHeight > 0 && font.lineHeight <= 10);
        // The loop runs one past each end, so -1 and itemCount test the out-of-range cases too.
        for (int i = -1; i <= font.itemCount; i++) {
            boolean empty = i < 0 || i == 8 || i == 10 || i == 14 || i == font.itemCount;
            assertEquals("item " + i, !empty, draws(font, i));
        }
        // The help lines from item 18 on fill more than one screen.
        font.setLayout(18, font.itemCount - 1, 1, 0);
        // The list area is 190 pixels tall, starting 20 pixels down.
        font.drawList(Image.createImage(176, 220).getGraphics(), 1, 20, 176, 220 - 18 - 12);
        assertTrue(font.hasNext());
        assertFalse(font.hasPrevious());
    }

    /**
     * Clears a strip to black, draws one item and reports whether any pixel's RGB is not black;
     * the alpha byte is masked off.
     */
    private static boolean draws(BitmapFont font, int item) {
        Image image = Image.createImage(176, 12);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 12);
        font.drawText(g, item, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixels = new int[176 * 12];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 12);
        for (int pixel : pixels) {
            if ((pixel & 0xffffff) != 0) {
                return true;
            }
        }
        return false;
    }

    private static void deleteRecord(String store, int id) throws Exception {
        // Passing false opens the store without creating it, so a missing store throws.
        RecordStore records = RecordStore.openRecordStore(store, false);
        records.deleteRecord(id);
        records.closeRecordStore();
    }
}
