/*
 * Plays from a new game to scene 25 and checks the pause menu, judging everything by pixel probes.
 * These probes read the scene background at (174, 112), the chapter page, the page tabs, the text
 * box, the frame in the inventory strip or option bar, and the hand cursor's colour. The static
 * helpers chain newGame, scene2, scene24 and scene25, each continuing from the previous one, and
 * EndingTest reuses them. Items are moved by framing a strip slot, taking the item into the
 * cursor, and then selecting over a hotspot.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** New game and play through scenes 0 to 25, and the pause menu. */
public class PlayTest {
    /**
     * Scene colours as PlayTest.background reads them, item colours as drawn in the strip, and the
     * hand cursor's colour.
     */
    static final int SCENE1 = 0x609060, SCENE2 = 0x907050, SCENE24 = 0x508090, SCENE25 = 0x806090;
    static final int ITEM3 = 0x20A020, ITEM13 = 0xA020A0, ITEM5 = 0x20A0A0, HAND = 0xF0E000;
    private Handset h;

    @After
    public void stop() {
        h.stop();
    }

    static int background(Handset s) {
        return s.pixel(174, 112);
    }

    static boolean chapter(Handset s) {
        // A chapter page has the value 1 at (2, 2) and white in its title band.
        return s.pixel(2, 2) == 1 && s.shows(20, 94, 136, 32, 0xFFFFFE);
    }

    /** The page tab drawn white, or -1 when the page has no tabs. */
    static int tab(Handset s) {
        // Probes y 118 at x 12, 55, 98 and 141, one position per tab.
        for (int i = 0; i < 4; i++)
            if (s.pixel(12 + 43 * i, 118) == 0xFFFFFE) return i;
        return -1;
    }

    static boolean text(Handset s) {
        // The text box counts as open when any pixel of the 164x60 area at (6, 135) has the value
        // 1.
        return s.shows(6, 135, 164, 60, 1);
    }

    /** The slot of the inventory strip or the option bar whose frame is drawn, or -1. */
    static int frame(Handset s, int spacing) {
        // The strip (spacing 50) is probed at x 11, 61, 111 and 161, and the option bar (spacing
        // 44) at x 1, 45, 89 and 133, all on y 160.
        for (int i = 0; i < 4; i++)
            if (s.pixel(spacing * i + (spacing == 50 ? 11 : 1), 160) == 0xFF1010) return i;
        return -1;
    }

    static boolean hand(Handset s) {
        return s.shows(0, 0, 176, 116, HAND);
    }

    static Handset newGame() {
        Handset h = MainMenuTest.menu();
        // SELECT on the menu's first row starts a new game, which opens with a chapter page and
        // then scene 0 on its first tab.
        h.press(Handset.SELECT);
        h.waitFor("chapter page", 5, PlayTest::chapter);
        h.waitFor("scene 0", 10, s -> tab(s) == 0);
        return h;
    }

    static void go(Handset h, String what, int background) {
        // Presses SELECT, then allows up to 10 seconds for the scene with the given background.
        h.press(Handset.SELECT);
        h.waitFor(what, 10, s -> background(s) == background);
    }

    /** Plays from scene 0 to the strip of scene 2, with the item picked up in scene 1. */
    static Handset scene2() {
        Handset h = newGame();
        // The digit 2 picks the second option of scene 0; newGamePagesAndOptions shows that 1
        // picks the other branch and 3 does nothing.
        h.press('2');
        h.waitFor("scene 1", 10, s -> background(s) == SCENE1 && s.shows(75, 45, 24, 24, 0x80FF80));
        h.press(Handset.SELECT);
        // The pick-up counts as done when its text shows and its image has left the scene.
        h.waitFor("the pick-up's text", 5, s -> text(s) && !s.shows(75, 45, 24, 24, ITEM3));
        go(h, "scene 2", SCENE2);
        // After the pick-up, item 3 sits in the strip's second slot, at x 60 to 99, with the frame
        // on slot 0.
        h.waitFor("the strip", 5, s -> frame(s, 50) == 0 && s.shows(60, 150, 40, 40, ITEM3));
        return h;
    }

    /**
     * Uses the picked item on the hotspot that goes on to scene 24. Its row stands second in the
     * hotspot's table, which has more rows than the corner hotspot's.
     */
    static Handset scene24() {
        Handset h = scene2();
        // Frames item 3, takes it into the cursor with SELECT, then moves the cursor down onto the
        // hotspot.
        h.press(Handset.RIGHT);
        h.waitFor("item 3 framed", 5, s -> frame(s, 50) == 1);
        h.press(Handset.SELECT);
        h.hold(Handset.DOWN, 6);
        h.waitFor("the hand over the hotspot", 5, PlayTest::hand);
        h.press(Handset.SELECT);
        h.waitFor("its text", 5, PlayTest::text);
        go(h, "scene 24", SCENE24);
        return h;
    }

    /** Moves the cursor onto the small hotspot in the top left corner and uses the item there. */
    static void useInTheCorner(Handset h) {
        // Twenty ticks up and twenty left push the cursor into the top-left corner.
        h.hold(Handset.UP, 20);
        h.hold(Handset.LEFT, 20);
        h.waitFor("the hand over the corner hotspot", 5, PlayTest::hand);
        h.press(Handset.SELECT);
        h.waitFor("the pair's text", 5, PlayTest::text);
        // The last SELECT closes the text.
        h.press(Handset.SELECT);
    }

    static Handset scene25() {
        Handset h = scene24();
        go(h, "scene 25", SCENE25);
        // Scene 25 is ready once the option bar shows its frame on slot 0.
        h.waitFor("the option bar", 5, s -> frame(s, 44) == 0);
        return h;
    }

    @Test
    public void newGamePagesAndOptions() {
        h = newGame();
        h.press(Handset.RIGHT);
        h.waitFor("second page", 5, s -> tab(s) == 1);
        h.press(Handset.LEFT);
        h.waitFor("first page", 5, s -> tab(s) == 0);
        h.press('3');
        // Waits three frames and then asserts, since a wait cannot prove that nothing happened.
        h.ticks(3);
        assertEquals("a digit past the options does nothing", 0, tab(h));
        h.press('1');
        // Branch 1 shows a one-page text, with no tab drawn, over the same background as scene 0.
        h.waitFor("branch 1: one page", 5, s -> tab(s) == -1 && text(s) && background(s) == 0x304070);
        go(h, "scene 1", SCENE1);
    }

    @Test
    public void leftOnAOnePageTextAfterAnImmediatePickUp() {
        h = newGame();
        h.press('2');
        h.waitFor("scene 1, the cursor on the pick-up", 10, s -> background(s) == SCENE1 && hand(s));
        h.press(Handset.SELECT);
        h.waitFor("branch 0's text", 5, PlayTest::text);
        // LEFT on a text with only one page must not stop the game; go's SELECT then still reaches
        // scene 2.
        h.press(Handset.LEFT);
        go(h, "the game still plays: scene 2", SCENE2);
    }

    @Test
    public void objectsHoverTalkAndPickUp() {
        h = newGame();
        h.press('2');
        h.waitFor("scene 1, the cursor on the pick-up", 10, s -> background(s) == SCENE1
                && s.shows(75, 45, 24, 24, 0x80FF80) && hand(s));
        // Moves right in steps of four ticks, at most ten times, until the talk target's hover
        // colour shows at (117, 45).
        for (int i = 0; i < 10 && !h.shows(117, 45, 24, 24, 0x8080FF); i++) h.hold(Handset.RIGHT, 4);
        assertTrue("the talk target's hover image", h.shows(117, 45, 24, 24, 0x8080FF));
        assertTrue("its name", h.shows(0, 186, 176, 14, 0xFF1010));
        // Once the cursor leaves the pick-up, its hover colour must be gone.
        assertFalse("the pick-up without hover", h.shows(75, 45, 24, 24, 0x80FF80));
        h.press(Handset.SELECT);
        h.waitFor("the talk text", 5, PlayTest::text);
        for (int i = 0; i < 10 && !h.shows(75, 45, 24, 24, 0x80FF80); i++) h.hold(Handset.LEFT, 4);
        h.press(Handset.SELECT);
        h.waitFor("picked up: branch 0's text", 5, s -> text(s) && !s.shows(75, 45, 24, 24, ITEM3));
        go(h, "scene 2", SCENE2);
        h.waitFor("the item in the strip", 5, s -> s.shows(60, 150, 40, 40, ITEM3));
    }

    @Test
    public void inventoryOnHotspots() {
        h = scene2();
        h.press(Handset.RIGHT);
        h.waitFor("the frame slides to item 3", 5, s -> frame(s, 50) == 1);
        h.press(Handset.SELECT);
        // The cursor may appear either as the hand, if it starts over a hotspot, or in red.
        h.waitFor("the cursor", 5, s -> frame(s, 50) == -1 && (hand(s) || s.shows(0, 0, 176, 116, 0xFF1010)));
        useInTheCorner(h);
        h.waitFor("the strip again", 5, s -> frame(s, 50) == 1 && !text(s));
        h.press(Handset.LEFT);
        h.waitFor("item 13 framed", 5, s -> frame(s, 50) == 0);
        h.press(Handset.SELECT);
        h.waitFor("the cursor, no hand for item 13", 5, s -> frame(s, 50) == -1 && !hand(s)
                && s.shows(0, 0, 176, 116, 0xFF1010));
        // SELECT with item 13 over no usable hotspot opens nothing; the five ticks give it time
        // to.
        h.press(Handset.SELECT);
        h.ticks(5);
        assertFalse("item 13 is refused", text(h) || hand(h));
    }

    @Test
    public void animationPlaysAndTheNextSceneFollows() {
        h = scene24();
        h.trace(88, 58);
        // The trace starts before the animation is triggered, so its first colour change is
        // caught.
        h.press(Handset.SELECT);
        // SOFT_LEFT during the animation must not open the pause menu, which is why the wait
        // expects the option bar's frame.
        h.press(Handset.SOFT_LEFT);
        h.waitFor("scene 25 without a key, and no pause during the animation", 5,
                s -> background(s) == SCENE25 && frame(s, 44) == 0);
        // indexOf gives the first occurrence of each colour, or -1 if missing. A missing green or
        // blue fails the order check because red is at least 0.
        int red = h.trace.indexOf(0xE04040), green = h.trace.indexOf(0x40E040), blue = h.trace.indexOf(0x4040E0);
        assertTrue("the frames in their order: " + h.trace, red >= 0 && red < green && green < blue);
    }

    @Test
    public void optionBar() {
        h = scene25();
        // Icons 0 to 2 each show a text and then hide it, while icon 3 opens the strip.
        for (int i = 0; i < 3; i++) {
            if (i > 0) h.press(Handset.RIGHT);
            final int icon = i;
            h.waitFor("icon " + i, 5, s -> frame(s, 44) == icon);
            h.press(Handset.SELECT);
            h.waitFor("its text", 5, s -> text(s) && frame(s, 44) == -1);
            h.press(Handset.SELECT);
            h.waitFor("hidden", 5, s -> !text(s) && frame(s, 44) == icon);
        }
        h.press(Handset.RIGHT);
        h.waitFor("icon 3", 5, s -> frame(s, 44) == 3);
        h.press(Handset.SELECT);
        h.waitFor("the strip", 5, s -> frame(s, 50) == 0 && s.shows(10, 150, 50, 40, ITEM13)
                && s.shows(60, 150, 50, 40, ITEM5));
        h.press(Handset.SELECT);
        h.waitFor("item 13 returns to the bar", 5, s -> frame(s, 44) == 3);
        // SELECT opens the strip again, and RIGHT frames item 5 so that it can be used.
        h.press(Handset.SELECT);
        h.press(Handset.RIGHT);
        h.waitFor("item 5 framed", 5, s -> frame(s, 50) == 1);
        h.press(Handset.SELECT);
        h.waitFor("its text", 5, PlayTest::text);
        h.press(Handset.SELECT);
        h.waitFor("on to the next chapter", 5, PlayTest::chapter);
    }

    @Test
    public void pauseMenu() throws Exception {
        h = newGame();
        h.press(Handset.RIGHT);
        h.waitFor("second page", 5, s -> tab(s) == 1);
        h.press(Handset.SOFT_LEFT);
        // The pause menu's rows start at y 136, and its highlight is probed at x 18.
        h.waitFor("pause menu", 5, s -> MainMenuTest.rows(s, 136) == 3 && MainMenuTest.highlighted(s, 18, 136) == 0);
        h.press(Handset.SELECT);
        // The first row resumes the game on the page it left, page 1.
        h.waitFor("the same place", 5, s -> MainMenuTest.highlighted(s, 18, 136) == -1 && tab(s) == 1);
        h.press(Handset.SOFT_LEFT);
        h.waitFor("pause menu", 5, s -> MainMenuTest.rows(s, 136) == 3);
        // UP from row 0 wraps to row 2, the sound entry, whose label band starts at y 136 + 2×19 =
        // 174.
        h.press(Handset.UP);
        int on = h.area(0, 174, 176, 18);
        h.press(Handset.SELECT);
        h.waitFor("the other sound label", 5, s -> s.area(0, 174, 176, 18) != on);
        assertEquals("sound off stored", 0, MainMenuTest.store(h)[0]);
        // UP from row 2 reaches row 1, which opens the exit submenu; its first row leads to the
        // main menu.
        h.press(Handset.UP);
        h.press(Handset.SELECT);
        h.waitFor("exit submenu", 5, s -> MainMenuTest.rows(s, 136) == 2);
        h.press(Handset.SELECT);
        h.waitFor("main menu", 5, s -> MainMenuTest.rows(s, 80) == 5 && s.pixel(2, 2) == MainMenuTest.MENU_BACKGROUND);
    }
}
