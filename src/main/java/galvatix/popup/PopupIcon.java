package galvatix.popup;

import javax.swing.Icon;

/**
 * Abstract base class for all icons shown in popup menus.
 */
public abstract class PopupIcon
    implements Icon {

    /** Size of the icon drawn in the popup menu. */
    protected static final int SIZE = 16;

    /**
     * Get width of the icon.
     *
     * @return  Icon size.
     */
    @Override
    public int getIconWidth() {
        // Icons are square: width and height are both SIZE, 16 pixels, for every subclass.
        return SIZE;
    }

    /**
     * Get height of the icon.
     *
     * @return  Icon size.
     */
    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
