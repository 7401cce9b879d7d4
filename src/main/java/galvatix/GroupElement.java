package galvatix;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * This class is used to visually separate groups of {@link JComponent}s in boxes.
 */
class GroupElement extends JComponent {

	/**
	 * paints a grey rectangle around the group
	 */
	@Override
	public void paint(Graphics g) {
		g.setColor(Color.lightGray);
		g.drawLine(0, 0, getWidth(), 0);
		// Right and bottom edges use width-1 and height-1 because the last pixel inside the
		// component sits at that index.
		g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1);
		g.drawLine(getWidth() - 1, getHeight() - 1, 0, getHeight() - 1);
		g.drawLine(0, getHeight() - 1, 0, 0);
	}

}
