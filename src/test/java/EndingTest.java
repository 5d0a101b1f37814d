/*
 * Drives the game through its last scenes with the Handset and PlayTest helpers, judging each step
 * only by sampled screen pixels. The scene helpers build on each other: scene32 starts from
 * PlayTest.scene25, scene43 continues from scene32, and scene44 from scene43. The to32, to43 and
 * to44 steps can also be run one after another on a single Handset. Each test stores its Handset
 * in the field so that the @After method can end that MIDlet. A few checks read fields of the
 * current Displayable through Handset.field, which uses reflection.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Scenes 32 to 49: chapters and the checkpoint, game over and continue, the ending. */
public class EndingTest {
    /**
     * The colours PlayTest.background reads at pixel (174, 112) to tell which scene is shown.
     */
    static final int SCENE32 = 0x707030, SCENE37 = 0x307070, SCENE39 = 0x703070, SCENE43 = 0x505050,
            SCENE44 = 0x909060, SCENE49 = 0x403020;
    private Handset h;

    @After
    public void stop() {
        h.stop();
    }

    /**
     * Fingerprints the 136x32 band at (20, 94), the same band PlayTest.chapter searches for white,
     * so that two chapter pages with different titles give different values.
     */
    static int title(Handset s) {
        return s.area(20, 94, 136, 32);
    }

    /** From scene 25, plays through the chapter page of scene 32 into the scene; returns the page's title. */
    static int to32(Handset h) {
        // Each RIGHT is confirmed by waiting until the option bar's frame (spacing 44) reaches
        // slot i, so the frame ends on slot 3. The SELECT after the loop opens the strip there,
        // and RIGHT then moves to item 5 in slot 1.
        for (int i = 1; i <= 3; i++) {
            final int icon = i;
            h.press(Handset.RIGHT);
            h.waitFor("icon " + i, 5, s -> PlayTest.frame(s, 44) == icon);
        }
        h.press(Handset.SELECT);
        h.press(Handset.RIGHT);
        h.waitFor("item 5 framed", 5, s -> PlayTest.frame(s, 50) == 1);
        h.press(Handset.SELECT);
        h.waitFor("its text", 5, PlayTest::text);
        h.press(Handset.SELECT);
        h.waitFor("chapter page", 5, PlayTest::chapter);
        // The title is read while the chapter page is still up, before the wait below lets it give
        // way to the scene.
        int title = title(h);
        h.waitFor("scene 32", 10, s -> PlayTest.background(s) == SCENE32 && PlayTest.tab(s) == 0);
        return title;
    }

    /** From scene 32, plays through 37 and 39 and the chapter page of 43 into the scene; returns the page's title. */
    static int to43(Handset h) {
        h.press(Handset.RIGHT);
        PlayTest.go(h, "scene 37", SCENE37);
        PlayTest.go(h, "scene 39", SCENE39);
        h.press(Handset.SELECT);
        h.waitFor("chapter page", 5, PlayTest::chapter);
        int title = title(h);
        h.waitFor("scene 43", 10, s -> PlayTest.background(s) == SCENE43);
        return title;
    }

    /**
     * Allows 60 seconds because the ending images play before scene 44 appears.
     */
    static void to44(Handset h) {
        h.press(Handset.SELECT);
        h.waitFor("the ending images, then scene 44", 60, s -> PlayTest.background(s) == SCENE44);
    }

    static Handset scene32() {
        Handset h = PlayTest.scene25();
        to32(h);
        return h;
    }

    static Handset scene43() {
        Handset h = scene32();
        to43(h);
        return h;
    }

    static Handset scene44() {
        Handset h = scene43();
        to44(h);
        return h;
    }

    /** At 44, item 13 on the big hotspot goes on to the chapter page of 49; returns the page's title. */
    static int chapter49(Handset h) {
        // Holds UP for three ticks at a time, at most five times, and stops as soon as the hand
        // shows. If the cursor already rests on the hotspot, no key is sent.
        for (int i = 0; i < 5 && !PlayTest.hand(h); i++) h.hold(Handset.UP, 3);
        h.press(Handset.SELECT);
        h.waitFor("its text", 5, PlayTest::text);
        h.press(Handset.SELECT);
        h.waitFor("chapter page", 5, PlayTest::chapter);
        return title(h);
    }

    /**
     * The dot is the red pixel at x 12. For dot 1 it must be at y 127 and absent at y 63; for dot
     * 0 it must be at y 63 and absent at y 127. Dot 0 is therefore the upper row.
     */
    static boolean gameOver(Handset s, int dot) {
        return s.pixel(2, 2) == 0xFFFFFE && s.pixel(12, 63 + 64 * dot) == 0xFF1010
                && s.pixel(12, 127 - 64 * dot) != 0xFF1010;
    }

    @Test
    public void chapterPagesAt32_43And49() {
        h = PlayTest.scene25();
        int two = to32(h);
        int three = to43(h);
        to44(h);
        int four = chapter49(h);
        // The three fingerprints are compared pairwise, so any two equal titles fail.
        assertTrue("each chapter its number and title", two != three && three != four && two != four);
        h.waitFor("scene 49", 10, s -> PlayTest.background(s) == SCENE49);
    }

    @Test
    public void gameOverAndContinueFromTheCheckpoint() {
        h = scene32();
        // Reads the inventory count before the game over, so the continue can be checked against
        // it.
        Object inventory = h.field("entryCount");
        h.press(Handset.SELECT);
        h.waitFor("game over, the dot on continue", 5, s -> gameOver(s, 1));
        h.press(Handset.UP);
        h.waitFor("the dot moves up", 5, s -> gameOver(s, 0));
        h.press(Handset.DOWN);
        h.waitFor("the dot moves down", 5, s -> gameOver(s, 1));
        h.press(Handset.SELECT);
        h.waitFor("the chapter page again", 5, PlayTest::chapter);
        h.waitFor("scene 32 again", 10, s -> PlayTest.background(s) == SCENE32 && PlayTest.tab(s) == 0);
        assertEquals("the inventory as it was", inventory, h.field("entryCount"));
        to43(h);
        // Compared with a byte because field returns a boxed Byte, and an Integer 43 would not be
        // equal to it.
        assertEquals("after a continue, the next checkpoint is taken", (byte) 43, h.field("savedSceneId"));
    }

    @Test
    public void gameOverToTheMainMenuAndANewGame() {
        h = scene32();
        h.press(Handset.SELECT);
        h.waitFor("game over", 5, s -> gameOver(s, 1));
        h.press(Handset.DOWN);
        h.press(Handset.SELECT);
        h.waitFor("main menu", 5, s -> MainMenuTest.rows(s, 80) == 5 && s.pixel(2, 2) == MainMenuTest.MENU_BACKGROUND);
        h.press(Handset.SELECT);
        h.waitFor("chapter page", 5, PlayTest::chapter);
        h.waitFor("scene 0 again", 10, s -> PlayTest.tab(s) == 0 && PlayTest.background(s) == 0x304070);
        // A new game starts with an entryCount of 1, whatever the inventory was before.
        assertEquals("a new game's inventory", (byte) 1, h.field("entryCount"));
    }

    @Test
    public void overlaySlidesAcrossThen39() {
        h = scene32();
        h.press(Handset.RIGHT);
        PlayTest.go(h, "scene 37", SCENE37);
        h.press(Handset.SELECT);
        // The overlay colour must show first in the left 60 columns and afterwards in the columns
        // from x 120. The two waits run in order, so this proves it moves from left to right.
        h.waitFor("the overlay on the left", 5, s -> s.shows(0, 0, 60, 116, 0xE08020));
        h.waitFor("the overlay on the right", 5, s -> s.shows(120, 0, 56, 116, 0xE08020));
        h.waitFor("scene 39 without a key", 5, s -> PlayTest.background(s) == SCENE39);
    }

    @Test
    public void endingImagesPlayThen44() {
        h = scene43();
        // Starts the trace at the screen centre before SELECT, so that each colour change the
        // ending images make is recorded.
        h.trace(88, 58);
        h.press(Handset.SELECT);
        // Each image i is expected as red 10i+20, green 0x60 and blue 0xF0-10i. For example, i = 0
        // gives 0x1460F0 and i = 21 gives 0xE6601E.
        h.waitFor("scene 44", 60, s -> PlayTest.background(s) == SCENE44);
        // step 11 lasts 570 ms, three of its four 190 ms frames, so image 18 never shows
        for (int i = 0; i < 22; i++)
            if (i != 18) assertTrue("image " + i, h.trace.contains(0x006000 | (10 * i + 20) << 16 | (0xF0 - 10 * i)));
    }

    @Test
    public void hotspotCursorAt44() {
        h = scene44();
        // The cursor must appear as soon as scene 44 shows, with no text box open.
        h.waitFor("the cursor at once", 5, s -> s.shows(0, 0, 176, 116, 0xFF1010) && !PlayTest.text(s));
        PlayTest.useInTheCorner(h);
        h.waitFor("the cursor again", 5, s -> !PlayTest.text(s) && PlayTest.hand(s));
        // These holds move the cursor away from the corner, toward the big hotspot; chapter49 then
        // nudges it UP until the hand shows.
        h.hold(Handset.RIGHT, 20);
        h.hold(Handset.DOWN, 12);
        chapter49(h);
        h.waitFor("scene 49", 10, s -> PlayTest.background(s) == SCENE49);
    }

    @Test
    public void creditsScrollRollAndEndInTheMenu() {
        h = scene44();
        chapter49(h);
        h.waitFor("scene 49", 10, s -> PlayTest.background(s) == SCENE49 && PlayTest.text(s));
        h.press(Handset.SELECT);
        // On the credits background, pixel (10, 110) carries the same value as scene 49's
        // background.
        h.waitFor("the credits background", 5, s -> s.pixel(10, 110) == SCENE49 && !PlayTest.text(s));
        h.press(Handset.SELECT);
        h.waitFor("select skips to the story text", 5, s -> s.pixel(10, 110) == 1 && s.shows(0, 0, 176, 200, 0xFFFFFE));
        // Fingerprints the text so that the next wait can tell it has scrolled.
        int text = h.area(0, 0, 176, 200);
        h.waitFor("the text rolls up", 5, s -> s.area(0, 0, 176, 200) != text);
        // Allows 30 seconds for the credits to roll to their end.
        h.waitFor("the main menu at the end", 30, s -> MainMenuTest.rows(s, 80) == 5
                && s.pixel(2, 2) == MainMenuTest.MENU_BACKGROUND);
    }
}
