package app.data;

/**
 * One entry of a main-menu page, as MenuBuilder builds it. The page is named by menu and the
 * entry sits at position 1 to 9 in it. action runs on a press, longAction on a long press of
 * position 9. color tints the button (0 keeps the default tint) and iconRes names its drawable
 * (0 for none).
 */
public class MenuItem {
    public int position;
    public String menu;
    public String label;
    public String action;
    public String longAction;
    public int color;
    public int iconRes;

    public MenuItem(int position, String menu, String label, String action, String longAction, int color, int iconRes) {
        this.position = position;
        this.menu = menu;
        this.label = label;
        this.action = action;
        this.longAction = longAction;
        this.color = color;
        this.iconRes = iconRes;
    }
}
