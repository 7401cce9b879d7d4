package galvatix.resizer;

import java.awt.Component;

/** 
 * Resize passing component only at the bottom.
 */
class BottomResizer implements Resizer {
	/** Resize the component at the bottom.
	 * @param width ignored
	 * @param height new height
	 * @param component Component to resize.
	 */
	@Override
	public void resize(int width, int height, Component component) {
		// The height is set without a minimum check; position and width stay.
		component.setBounds(
			component.getX(), component.getY(),
			component.getWidth(), height
		);
	}
}
