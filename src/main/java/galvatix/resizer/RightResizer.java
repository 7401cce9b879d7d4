package galvatix.resizer;

import java.awt.Component;

/** 
 * Resize only at the right according to the minimum size.
 */
class RightResizer implements Resizer {
	/** Resize the component to the right
	 * @param width new width: ignored if <code>(width &lt; <em>minWidth</em>)</code>
	 * @param height ignored
	 * @param component Component to resize.
	 */
	@Override
	public void resize(int width, int height, Component component) {
		// A width below the minimum drops the whole request instead of clamping it; the height
		// never changes.
		if (width >= component.getMinimumSize().width) {
			component.setBounds(
				component.getX(), component.getY(),
				width, component.getHeight()
			);
		}
	}
}
