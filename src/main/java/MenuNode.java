import java.util.Vector;

/**
 * Tree node for the menu; a node whose action is 1 must have children to be entered.
 */
public final class MenuNode {
    /**
     * The action of this MenuNode: -1 goes back to the parent, 1 enters the
     * children, any other value is returned to the caller.
     */
    int action;
    /**
     * The MenuNode that contains this one. This will be null for the root.
     */
    MenuNode    parent   = null;
    /**
     * The text for this MenuNode.
     */
    String label;
    /**
     * The MenuNodes in this MenuNode.
     */
    Vector  children = new Vector(1, 1);

    public MenuNode()
    {
    }

    /**
     * Adds a child to this menu with the given action and label.
     *
     * @param action The engine-action for the MenuNode.
     * @param label  The string label.
     */
    public final void addChild(int action, String label)
    {
        MenuNode menu = new MenuNode();
        menu.action = action;
        menu.label  = label;
        // Parent link lets handleKey move among siblings and go back.
        menu.parent = this;
        // Children keep insertion order, which is their display and navigation order.
        this.children.addElement(menu);
    }
}
