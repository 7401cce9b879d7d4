package galvatix.popup;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

import galvatix.Language;
import galvatix.ModelComponent;
import galvatix.copy.CopyHandler;

/**
 * Popup menu for all model components.
 */
public class ModelComponentPopup extends MinimumPopupMenu {

    /**
     * Looked up once when the class loads, so later language changes do not alter this label.
     */
    public static final String COPY = Language.getText("copy");

    /**
     * Construct a new popup menu.
     *
     * @param name  Name of the menu.
     * @param modelComponent  Model component the popup menu refers to.
     */
    public ModelComponentPopup(final String name,
            final ModelComponent modelComponent) {
        super(name, modelComponent);
        // Checked only when the menu is built; the copy item comes after the superclass items.
        if (CopyHandler.copyingIsActivated()) {
            final JMenuItem copy = new JMenuItem(COPY, CopyIcon.ICON);
            copy.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    CopyHandler.INSTANCE.copy(modelComponent);
                }
            });
            this.add(copy);
        }
    }

    /**
     * Icon used by the "copy" popup menu item.
     */
    public static class CopyIcon extends ParentComponentPopup.CopyPasteIcon {
        public static final Icon ICON = new CopyIcon();

        private CopyIcon() {}

        @Override
        protected void paintUpperLeft(final int x, final int y,
                final int size, final int roundness, final int yLoc,
                final Graphics2D g2) {
            // With roundness 3 and yLoc 1 this is a 12 by 9 page from y+1 to y+10, with a rule at
            // y+3.
            g2.drawRoundRect(x, y + yLoc, size, roundness * 3, roundness,
                    roundness);
            g2.drawLine(x, y + roundness + yLoc - 1, x + size,
                    y + roundness + yLoc - 1);
        }
    }
}
