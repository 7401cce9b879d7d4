package galvatix.state;

import java.awt.Cursor;
import java.awt.Graphics;

import galvatix.Language;
import galvatix.ModelArea;
import galvatix.text.RoundCornerTextfield;
import galvatix.validate.NameChecker;

/**
 * The label of a state used to change the name of the state.
 */
class NameLabel extends RoundCornerTextfield {

	/**
	 * Creates a new name label.
	 * 
	 * @param name
	 *            The name of the state required to initialise this label.
	 * @param area
	 *            The model area where the label is used.
	 * @param changeNameListener
	 *            The name change checker for states.
	 */
	NameLabel(final String name, final ModelArea area, final NameChecker changeNameListener) {
		// The superclass fills TEXTFIELD, so the checker below, which reads its font, must be
		// created after this call.
		super(name, area, changeNameListener);
		setDefaultBackground();

		setCursor(Cursor.getDefaultCursor());
		syntaxChecker = new NameLabelChecker(TEXTFIELD);
	}

	@Override
	public void print(final Graphics g) {
		// Opaque only while printing, so printed output gets the background; reset after so the
		// on-screen label stays transparent.
		TEXTFIELD.setOpaque(true);
		super.print(g);
		TEXTFIELD.setOpaque(false);
	}

	@Override
	protected String getStandardToolTipText() {
		return Language.getText("state", getText());
	}
}
