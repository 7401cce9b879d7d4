package galvatix.parser;

import java.awt.Font;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import galvatix.Utilities;

/**
 * styling transition strings in a document.
 *
 * <br>
 */
public class TransitionTextfieldFormatter implements TransitionFormatter {

	/**
	 * The styled document for this style.
	 */
	private AbstractDocument STYLE;

	/**
	 * the length of the styled string.
	 */
	private int length;

	/**
	 * A simple attribute set for bold text.
	 */
	public static final SimpleAttributeSet BOLD;
	
	// used for logging an error
	public static final String ERROR_ADDING_STYLED_TEXT = "error while adding styled text";
	/**
	 * Key of a document property: a list of pairs of text length, then Font.BOLD or null. Trigger
	 * "ev" then action "/x:=1" gives [2, BOLD, 5, null].
	 */
	public static final String SEGMENTS = "segments";

	static {
		// all static members are set here:
		// BOLD format
		BOLD = new SimpleAttributeSet();
		// One shared attribute set, also used as the marker that convertToFont checks for.
		StyleConstants.setBold(BOLD, true);
	}

	/**
	 * constructor. creates a new TransitionTextfieldFormatter.
	 *
	 * @param style the styled document for this.
	 */
	public TransitionTextfieldFormatter(final AbstractDocument style) {
		STYLE = style;
		length = 0;
		if (STYLE != null) {
			// Each new formatter puts a fresh, empty segment list on the document.
			STYLE.putProperty(SEGMENTS, new ArrayList<Integer>());
		}
	}

	@Override
	public void addTrigger(final String trigger) {
		addText(trigger, BOLD);
	}

	@Override
	public void addAction(final String action) {
		addText(action, null);
	}

	@Override
	public void addCondition(final String condition) {
		addText(condition, null);
	}

	private void addText(final String text, final SimpleAttributeSet style) {
		// adds text to the styled document, by using style. After adding text it also
		// increases length. Without a document there is nothing to style.
		if (STYLE == null) {
			return;
		}
		try {
			@SuppressWarnings("unchecked")
			final ArrayList<Integer> list = (ArrayList<Integer>) STYLE.getProperty(SEGMENTS);
			list.add(text.length());
			list.add(convertToFont(style));
			// Offsets start at 0 and count only text added by this formatter, so each piece
			// follows the previous one.
			STYLE.insertString(length, text, style);
			length += text.length();
		} catch (final BadLocationException e) {
			Utilities.getLogger().log(Level.WARNING, ERROR_ADDING_STYLED_TEXT, e);
		}
	}

	private static Integer convertToFont(final SimpleAttributeSet set) {
		// Only an attribute set equal to BOLD maps to Font.BOLD. Any other set, null included,
		// gives null.
		if (BOLD.equals(set)) {
			return Font.BOLD;
		} else {
			return null;
		}
	}
}
