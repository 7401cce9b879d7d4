package galvatix.state;

import java.awt.Font;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import galvatix.GraphicsSettings;
import galvatix.Language;
import galvatix.text.Textfield;

/**
 * Updates the layout of the label what contains the state name. The displayed
 * name will match the font, font size, etc. of the state class name.
 */
public class NameLabelChecker implements Textfield.SyntaxChecker {

	/**
	 * The last error that occurred during the check.
	 */
	private String lastError = "";
	/**
	 * The document where the changes are stored.
	 */
	private DefaultStyledDocument doc = null;
	/**
	 * The document's style.
	 */
	private final SimpleAttributeSet SAS = new SimpleAttributeSet();

	/**
	 * Creates a new {@link NameLabelChecker}.
	 * 
	 * @param target
	 *            The state name.
	 */
	public NameLabelChecker(final JTextComponent target) {
		// init style; contains all style attributes of the state name
		final Font font = target.getFont();
		StyleConstants.setAlignment(SAS, StyleConstants.ALIGN_CENTER);
		StyleConstants.setFontFamily(SAS, font.getFamily());
		StyleConstants.setFontSize(SAS, font.getSize());
		StyleConstants.setItalic(SAS, true);
	}

	@Override
	public synchronized boolean checkSyntax(final String input) {
		// A fresh document per check, so getStyle always returns the layout of the last checked
		// input.
		doc = new DefaultStyledDocument();

		// Re-read on every check so a changed text colour applies to the next input.
		StyleConstants.setForeground(SAS, GraphicsSettings.textColor);
		// Centred paragraph style is set while the document is empty and replaces any earlier
		// attributes; the text is inserted after it.
		doc.setParagraphAttributes(0, 0, SAS, true);
		try {
			doc.insertString(0, input, null);
		} catch (final BadLocationException e) {
			// nothing happens, but nothing can happen neither.
		}

		// Cleared first so a passing input leaves no error from the previous check.
		lastError = "";

		// check if input matches regular expression
		if (!input.matches("[_a-zA-Z][_a-zA-Z0-9]*")) {
			// Empty input also fails the pattern (letter or underscore first, then letters,
			// digits, underscores: "_s1" passes, "1s" fails) but gets its own message.
			if (input.isEmpty()) {
				lastError = Language.getText("emptyNameIsNotValid");
			} else {
				lastError = Language.getText("noValidName", input);
			}
			return false;
		}

		return true;
	}

	@Override
	public synchronized String getLastError() {
		return lastError;
	}

	@Override
	public synchronized Document getStyle() {
		return doc;
	}
}
