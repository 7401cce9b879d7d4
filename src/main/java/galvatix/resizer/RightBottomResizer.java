package galvatix.resizer;

import java.awt.Component;
import java.awt.Dimension;

/** 
 * Resize only at the bottom and at the right, according to the minimum size.
 */
class RightBottomResizer implements Resizer {
	/** Resize the component at the bottom and to the right.
	 * @param width new width: replaced by the minimum width if <code>(width &lt; <em>minWidth</em>)</code>
	 * @param height new height: replaced by the minimum height if <code>(height &lt; <em>minHeight</em>)</code>
	 * @param component Component to resize.
	 */
	@Override
	public void resize(int width, int height, Component component) {
		// Each side is clamped to its minimum on its own. For example, minimum 50x30 and a request
		// of 40x60 give 50x60.
		Dimension dim = component.getMinimumSize();
		if (width >= dim.width && height >= dim.height) {
			component.setSize(width, height);
		} else if (width >= dim.width) {
			component.setSize(width, dim.height);
		} else if (height >= dim.height) {
			component.setSize(dim.width, height);
		} else {
			component.setSize(dim.width, dim.height);
		}
	}
}
