package galvatix;

import java.awt.Color;
import java.awt.RenderingHints;

/**
 * Class representing general graphics settings, that are currently just holding the padding and distance for text components as well as some default colour settings.
 */
public abstract class GraphicsSettings {

	/**
	 * PADDING and DISTANCE apply to text components, as the class description says.
	 */
	public static final int		PADDING								= 10;
	public static final int		DISTANCE							= 10;
	public static final String	TEXT_COLOR							= "text_color";
	public static final String	BACKGROUND_COLOR					= "background";
	public static final String	ANTIALIASING						= "antialiasing";

	/**
	 * background colour used to indicate dragging nodes.
	 */
	public static final Color	DEFAULT_DRAGGING_BACKGROUND			= Color.BLUE;
	public static final Color	DEFAULT_STATE_COLOR					= new Color(222, 238, 244);
	public static final Color	GRAY_NORMAL							= new Color(240, 240, 240);
	public static final Color	GRAY_FOCUSED						= new Color(202, 202, 202);
	public static final Color	DEFAULT_ICON_FOREGROUND				= Color.DARK_GRAY;
	public static final Color	DEFAULT_TEXT_COLOR					= Color.BLACK;

	public static boolean isAntialiasing() {
		// Identity comparison: any hint other than VALUE_ANTIALIAS_ON, including the default hint,
		// reads as off.
		return antialiasing == RenderingHints.VALUE_ANTIALIAS_ON;
	}

	/**
	 * Public mutable settings; they start at the DEFAULT_ constants.
	 */
	public static Object		antialiasing						= RenderingHints.VALUE_ANTIALIAS_ON;
	public static Color			stateColor							= DEFAULT_STATE_COLOR;
	public static Color			textColor							= DEFAULT_TEXT_COLOR;

}
