/*
 * A transition label that toggles between its full text and a narrow ".." stub, by a left click on
 * its right edge strip while not editing or by a double click while collapsed. Each toggle goes
 * through collapseAction, which records one undo step whose undo and redo both run collapse,
 * because toggling twice restores the previous state. collapse hides or shows the inner text
 * field, resizes and recenters the component, sets a tooltip and recomputes the connection line.
 * setNewSize does nothing while collapsed so the stub width is kept, and the collapsed flag is
 * added to the persisted item.
 */
package galvatix.transition;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import persistence.ComplexItem;

import galvatix.GraphicsSettings;
import galvatix.Language;
import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.parser.TransitionParser;
import galvatix.text.Textfield;
import galvatix.undo.Action;
import galvatix.undo.UndoRedoManager;
import galvatix.validate.TextfieldChecker;

/**
 * A transition text field that can be collapsed by clicking
 * its right edge.
 */
public class TransitionTextfield extends ExternalTextfield {

	/**
	 * Stub width in pixels; collapse uses half of it (7) to keep the stub centered.
	 */
	private static final int COLLAPSED_WIDTH = 14;
	/**
	 * Width of the clickable strip at the right edge: with a width of 100, x from 96 to 99 counts.
	 */
	private static final int COLLAPSE_HOVER = 4;
	
	protected boolean collapsed = false;
	private JLabel collapsedText = null;
	
	public static final String COLLAPSED = "collapsed";
	
	/**
	 * Create new TransitionTextfield.
	 * 
	 * @param initialText  The text to set to.
	 * @param connect  The point this text field is connected to.
	 * @param textfieldChecker  The TextfieldChecker to parse the text.
	 * @param area  The ModelArea this text field belongs to.
	 * @param checker  The SyntaxChecker of the text.
	 */
	public TransitionTextfield(String initialText, LinePoint connect, TextfieldChecker textfieldChecker, ModelArea area, Textfield.SyntaxChecker checker) {
		super(initialText, connect, textfieldChecker, area, checker);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(SwingUtilities.isLeftMouseButton(e)) {
					switch(e.getClickCount()) {
					case 1:
						// Only a field that is not being edited reacts, so clicks while typing
						// keep their normal effect; consuming the event keeps it from being
						// handled as an ordinary click.
						if(!TEXTFIELD.isEditable() && isInCollapseArea(e.getX(), e.getY())) {
							collapseAction();
							e.consume();
						}
						break;
					case 2:
						// A double click only expands; it never collapses an expanded field.
						if(collapsed) {
							collapseAction();
						}
					}
				}
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				if(isInCollapseArea(e.getX(), e.getY())) {
					setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
				} else {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});
	}

	private boolean isInCollapseArea(int x, int y) {
		// The y bounds leave out the top and bottom border rows, matching the strip painted in
		// paint.
		return x >= getWidth() - COLLAPSE_HOVER &&
			   x <= getWidth() - 1              &&
			   y >= 1                           &&
			   y <= getHeight() - 2;
	}
	
	@SuppressWarnings("serial")
	private void collapseAction() {
		Action collapse = new Action() {

			@Override
			public ModelArea execute() {
				collapse();
				return getModelArea();
			}
			
		};
		
		UndoRedoManager manager = getModelArea().UNDO_MANAGER;
		manager.initiateStep();
		// The same action serves as undo and redo because collapse is a toggle.
		manager.addStep(collapse, collapse);
		manager.finishStep();
		
		collapse.execute();
		getModelArea().getChangedListener().somethingWasChanged(this);
	}
	
	public void collapse() {
		collapsed = !collapsed;
		TEXTFIELD.setVisible(!collapsed);
		if(collapsed) {
			// collapsed
			// set collapsed characters
			collapsedText = new JLabel("..");
			add(collapsedText);
			// switch location
			int xold = getWidth() / 2;
			// set size
			setSize(COLLAPSED_WIDTH, getHeight());
			collapsedText.setSize(collapsedText.getMinimumSize());
			collapsedText.setLocation((COLLAPSED_WIDTH - collapsedText.getWidth()) / 2, TEXTFIELD.getY());
			setLocation(getX() + xold - COLLAPSED_WIDTH / 2, getY());
			// set tooltip
			setToolTipText(getFormattedText());
		} else {
			remove(collapsedText);
			collapsedText = null;
			// set size
			setNewSize();
			if(hasError()) {
				setToolTipText(syntaxChecker.getLastError());
			} else {
				setToolTipText(getStandardToolTipText());
			}
		}
		// Size and location changed, so the line to the connection point must be recalculated.
		CONNECTION_LINE.compute(this);
	}
	
	private String getFormattedText() {
		TransitionTooltipFormatter formatter = new TransitionTooltipFormatter();
		TransitionParser parser = new TransitionParser(formatter);
		// Parsing feeds the trigger, actions and conditions to the formatter's add methods.
		parser.TRANSITION(TEXTFIELD.getText());
		return formatter.getFormattedText();
	}
	
	@Override
	protected String getStandardToolTipText() {
		return Language.getText("transition");
	}

	@Override
	protected void setNewSize() {
		if(!collapsed) {
			super.setNewSize();
		}
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if(mouseOver && !TEXTFIELD.isEditable()) {
			g.setColor(GraphicsSettings.DEFAULT_DRAGGING_BACKGROUND);
			g.fillRoundRect(getWidth() - COLLAPSE_HOVER, 1, COLLAPSE_HOVER - 1, getHeight() - 2, CORNER_DIAMETER, CORNER_DIAMETER);
			// Covers the left rounded corners so only the outer edge of the strip looks round.
			g.fillRect(getWidth() - COLLAPSE_HOVER, 1, CORNER_DIAMETER / 2, getHeight() - 2);
		}
	}
	
	@Override
	public ComplexItem persist() {
		ComplexItem ci = super.persist();
		ci.addItem(COLLAPSED, collapsed);
		return ci;
	}

}
