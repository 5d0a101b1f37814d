/*
 * Checks the start sequence and the main menu from what is painted. Menu rows are found 19 pixels
 * apart by their label colours, and the selected row by the red of its highlight rectangle. The
 * sound setting is read directly from the "JRF" record store through the emulator's record store
 * manager. Handset.start clears the stores first, while restart keeps them, which lets a test
 * check that a setting survives to the next start.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The start and the main menu's jobs: navigation, the sound setting, the text screens and quit. */
public class MainMenuTest {
    /**
     * MENU_BACKGROUND is the value sampled at (2, 2). HIGHLIGHT is the red of the selection
     * rectangle, and PlayTest uses the same red for slot frames.
     */
    static final int MENU_BACKGROUND = 0x304070, HIGHLIGHT = 0xFF1010;
    private Handset h;

    @After
    public void stop() {
        h.stop();
    }

    /** Starts the game and waits for the main menu, skipping the intro with a key. */
    static Handset menu() {
        return menu(Handset.start());
    }

    static Handset menu(Handset h) {
        // The intro is recognised by the value 1 at pixel (2, 2); RIGHT then skips it.
        h.waitFor("intro", 10, s -> s.pixel(2, 2) == 1);
        h.press(Handset.RIGHT);
        h.waitFor("main menu", 10, s -> rows(s, 80) == 5);
        return h;
    }

    /** The row of the menu whose highlight rectangle is drawn. */
    static int highlighted(Handset s, int rectX, int listY) {
        // Probes one pixel per row, at x rectX and y listY+19i+4, for each row that fits above
        // 220. With listY 80 that is y 84, 103 and so on up to i = 7 at y 217. It returns -1 when
        // no probe is red.
        for (int i = 0; listY + 19 * i + 4 < Handset.HEIGHT; i++)
            if (s.pixel(rectX, listY + 19 * i + 4) == HIGHLIGHT) return i;
        return -1;
    }

    /** The number of menu rows with a label, 19 pixels apart from listY. */
    static int rows(Handset s, int listY) {
        int n = 0;
        // Counts rows from the top only while each 15-pixel band holds one of the two label
        // colours, so the first row without a label ends the count. The count also stops before a
        // band would pass the bottom: with listY 80 at most seven rows, since n = 7 would need y
        // 228.
        while (listY + 19 * n + 15 < Handset.HEIGHT && (s.shows(0, listY + 19 * n, 176, 15, 0xBBBBBB)
                || s.shows(0, listY + 19 * n, 176, 15, 0xFFBBBB))) n++;
        return n;
    }

    /** Enters the sound submenu from the main menu and returns its label's look. */
    static int soundLabel(Handset h) {
        // Assumes the highlight is on row 0, so one DOWN lands on row 1, the sound entry.
        h.press(Handset.DOWN);
        h.press(Handset.SELECT);
        h.waitFor("sound submenu", 5, s -> rows(s, 80) == 2);
        return h.area(0, 80, 176, 18);
    }

    static byte[] store(Handset h) throws Exception {
        // Opens the store without creating it. The result is null while the store holds no record,
        // and otherwise record 1.
        RecordStore store = h.emulator.getRecordStoreManager().openRecordStore("JRF", false);
        return store.getNumRecords() == 0 ? null : store.getRecord(1);
    }

    @Test
    public void startShowsSplashIntroThenMenu() {
        h = Handset.start();
        h.ticks(1);
        // The splash is the first frame the Handset captured, sampled at its centre.
        assertEquals("splash", 0x202040, h.splash[110 * Handset.WIDTH + 88] & 0xFFFFFF);
        // The line counts as sliding in while red shows at x 100 and beyond but not yet at x 10 to
        // 19.
        h.waitFor("intro line sliding in", 10, s -> s.pixel(2, 2) == 1 && s.shows(100, 44, 76, 12, 0xFF1010)
                && !s.shows(10, 44, 10, 12, 0xFF1010));
        h.waitFor("intro lines in place", 10, s -> s.shows(10, 44, 10, 12, 0xFF1010) && s.shows(10, 159, 10, 12, 0xFF1010));
        h.waitFor("main menu", 10, s -> s.pixel(2, 2) == MENU_BACKGROUND && rows(s, 80) == 5);
        assertEquals(0, highlighted(h, 5, 80));
    }

    @Test
    public void arrowsWrapAndSubmenusEnterAndGoBack() {
        h = menu();
        h.press(Handset.DOWN);
        assertEquals(1, highlighted(h, 5, 80));
        h.press(Handset.UP);
        // From row 1, the first UP reaches row 0 and the second wraps to row 4.
        h.press(Handset.UP);
        assertEquals("up from the first wraps to the last", 4, highlighted(h, 5, 80));
        h.press(Handset.DOWN);
        assertEquals("down from the last wraps to the first", 0, highlighted(h, 5, 80));
        // After the wrap to row 0, this DOWN selects row 1, which opens the sound submenu.
        h.press(Handset.DOWN);
        h.press(Handset.SELECT);
        h.waitFor("sound submenu", 5, s -> rows(s, 80) == 2);
        assertEquals(0, highlighted(h, 5, 80));
        // The submenu's second row leads back, and the main menu still highlights the row it was
        // entered from.
        h.press(Handset.DOWN);
        h.press(Handset.SELECT);
        h.waitFor("main menu again", 5, s -> rows(s, 80) == 5);
        assertEquals(1, highlighted(h, 5, 80));
    }

    @Test
    public void soundSettingTogglesIsStoredAndReadBackAtTheNextStart() throws Exception {
        h = menu();
        assertNull("a fresh store", store(h));
        int on = soundLabel(h);
        h.press(Handset.SELECT);
        h.waitFor("the other label", 5, s -> s.area(0, 80, 176, 18) != on);
        int off = h.area(0, 80, 176, 18);
        // Each toggle writes the setting at once, with 0 for sound off.
        assertEquals("sound off stored", 0, store(h)[0]);

        // restart keeps the stores, so the label must match the off fingerprint taken before.
        h = menu(h.restart());
        assertEquals("the stored setting is read back", off, soundLabel(h));
        h.press(Handset.SELECT);
        h.waitFor("the sound-on label", 5, s -> s.area(0, 80, 176, 18) == on);
        assertEquals("sound on stored", 1, store(h)[0]);
    }

    @Test
    public void aStoredRecordLargerThanTheBufferMeansSoundOn() throws Exception {
        h = menu();
        int on = soundLabel(h);
        h.stop();
        // The game is stopped before the record is added. The record is 1000 bytes with a first
        // byte of 0, the value stored for sound off, yet after the restart the label must read as
        // on.
        h.emulator.getRecordStoreManager().openRecordStore("JRF", true).addRecord(new byte[1000], 0, 1000);
        h = menu(h.restart());
        assertEquals("the byte 0 beyond the buffer is not read", on, soundLabel(h));
    }

    @Test
    public void textScreensShowScrollAndReturn() {
        h = menu();
        h.press(Handset.DOWN);
        // The DOWN before the loop reaches row 1, and each DOWN in the loop goes one row further,
        // to 2 and then 3, since the menu returns with the row it left highlighted.
        for (int row = 2; row <= 3; row++) {
            h.press(Handset.DOWN);
            h.press(Handset.SELECT);
            // A text screen is recognised by the blue of its scroll bar at x 111 to 115.
            h.waitFor("text screen " + row, 5, s -> s.shows(111, 72, 5, 105, 0x0000FF));
            int top = h.area(3, 72, 110, 105);
            h.hold(Handset.DOWN, 4);
            h.waitFor("scrolled down", 5, s -> s.area(3, 72, 110, 105) != top);
            // UP is held twice as long as DOWN, so the text ends back at its top.
            h.hold(Handset.UP, 8);
            h.waitFor("scrolled back up", 5, s -> s.area(3, 72, 110, 105) == top);
            h.press(Handset.SOFT_LEFT);
            final int r = row;
            h.waitFor("menu again", 5, s -> rows(s, 80) == 5 && highlighted(s, 5, 80) == r);
        }
    }

    @Test
    public void quitStoresTheSoundByteAndEndsTheMidlet() throws Exception {
        h = menu();
        // UP from row 0 wraps to row 4, the quit entry.
        h.press(Handset.UP);
        h.press(Handset.SELECT);
        h.waitFor("quit submenu", 5, s -> rows(s, 80) == 2);
        // The quit submenu's second row goes back to the menu; its first row quits.
        h.press(Handset.DOWN);
        h.press(Handset.SELECT);
        h.waitFor("main menu again", 5, s -> rows(s, 80) == 5 && highlighted(s, 5, 80) == 4);
        h.press(Handset.SELECT);
        h.waitFor("quit submenu", 5, s -> rows(s, 80) == 2);
        h.press(Handset.SELECT);
        h.waitFor("the game gone", 5, s -> s.pixel(2, 2) != MENU_BACKGROUND);
        assertNotSame(h.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        // The stored byte is 1, the sound-on value, since this run never turned sound off.
        assertEquals(1, store(h)[0]);
    }
}
