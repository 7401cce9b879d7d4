package galvatix.resizer;

import java.awt.Component;

/** Different resizing methods for components.
 * <p>The resizer define, which direction will be resized and if there is a restriction 
 * on the minimum size. Therefore the resize method <code>public void resize(int width, int height, Component component)</code>
 * uses different implementations of the interface Resizer.</p>
 */
public interface Resizer {
	
	/**
	 * Shared stateless instances. DEFAULT_NULL keeps any size unchanged.
	 */
	public static final Resizer DEFAULT_NULL = new NullResizer();
	public static final Resizer DEFAULT_BOTTOM = new BottomResizer();
	public static final Resizer DEFAULT_RIGHT = new RightResizer();
	public static final Resizer DEFAULT_RIGHT_BOTTOM = new RightBottomResizer();
	
	/** Resize one component in different directions.
	 * @param width new width
	 * @param height new height
	 * @param component Component to resize.
	 */
	public void resize(int width, int height, Component component);
	
	/**
	 * Every resize request is ignored.
	 */
	static class NullResizer implements Resizer {
		/** Implements only an empty method.
		 */
		@Override
		public void resize(int width, int height, Component component) {}
	}
}
