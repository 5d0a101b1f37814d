import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    /**
     * Contains a reference to the game screen.
     */
    private GameScreen      screen;
    private int             offset     = 0;
    /**
     * Currently selected MenuNode.
     */
    MenuNode       selected   = null;
    /**
     * The root MenuNode of the system.
     */
    MenuNode       root       = new MenuNode();
    /**
     * X position of the menu labels.
     */
    int                    textX      = 0;
    /**
     * Height of the highlight rectangle.
     */
    int                    rectHeight = 0;
    /**
     * Width of the highlight rectangle.
     */
    int                    rectWidth  = 0;
    /**
     * X position of the highlight rectangle.
     */
    int                    rectX      = 0;
    /**
     * Y offset of the highlight rectangle relative to its entry.
     */
    int                    highlightOffset = 0;
    /**
     * Y position of the first menu entry.
     */
    int                    listY      = 0;

    public MenuPanel(GameScreen _screen)
    {
        this.screen = _screen;
    }

    /**
     * Updates the menu system and returns the action of the selected menu item.
     *
     * @param key The menu command: 0 moves down, 1 moves up, 2 selects.
     * @return The action of the selected item.
     */
    public final int handleKey(int key)
    {
        // Keys are ignored until a node is selected; handleKey never sets the first selection.
        if (this.selected == null) return 0;
        if (key == 1) {
            // Up and down stay among the siblings of the selection, so selected must have a
            // parent.
            MenuNode parent = this.selected.parent;
            int         index   =
                this.selected.parent.children.indexOf(this.selected) - 1;
            // Moving up from the first entry wraps to the last; with three entries, index 0 goes
            // to 2.
            if (index == -1) index = parent.children.size() - 1;
            this.selected = (MenuNode)parent.children.elementAt(index);
        }
        if (key == 0) {
            MenuNode parent = this.selected.parent;
            int         index   =
                this.selected.parent.children.indexOf(this.selected) + 1;
            // Moving down from the last entry wraps to the first.
            if (index == parent.children.size()) index = 0;
            this.selected = (MenuNode)parent.children.elementAt(index);
        }
        if (key == 2) {
        switch (this.selected.action) {
            case -1:
                // Back steps to the parent; backing out to the root, which has no parent, exits
                // the whole program.
                this.selected = this.selected.parent;
                if (this.selected.parent == null) System.exit(0);
                return 0;
            case 1:
                // Entering takes the first child, which throws if the node has no children.
                this.selected = (MenuNode)this.selected.children.elementAt(0);
                return 0;
            default:
                // Any other action is handed to the caller and the selection stays put.
                return this.selected.action;
            }
        }
        return 0;
    }

    /**
     * Draws the menu system on the screen.
     *
     * @param g       The graphics context to draw on.
     * @param anchor Passed on to the string drawing of each entry.
     */
    public final void paint(Graphics g, int anchor)
    {
        // Clip reset to a fixed 176x220 area.
        g.setClip(0, 0, 176, 220);
        g.setColor(0xfffffe);

        int iListY = this.listY;
        // Draws the siblings of the selection, 19 pixels apart, starting at listY.
        for (Enumeration enu = this.selected.parent.children.elements();
            enu.hasMoreElements();
            iListY += 19) {
            MenuNode menu;
            if ((menu = (MenuNode)enu.nextElement()) == this.selected) {
                // The selected entry gets a red highlight rectangle and red text; the others are
                // drawn in the plain colours.
                g.setColor(0xFF1010);
                g.drawRect(this.rectX,
                           iListY + this.highlightOffset,
                           this.rectWidth,
                           this.rectHeight);
                this.screen.drawShadowedString(g,
                                    menu.label,
                                    this.textX,
                                    iListY,
                                    anchor,
                                    0xFF1010,
                                    0xFFBBBB);
            }
            else {
                g.setColor(0xfffffe);
                this.screen.drawShadowedString(g,
                                    menu.label,
                                    this.textX,
                                    iListY,
                                    anchor,
                                    1,
                                    0xBBBBBB);
            }
        }
    }
}
