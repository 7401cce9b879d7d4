/*
 * Edits the text of a state's internal transition: input is filtered as a transition string and
 * checked by a parser-backed syntax checker, and mouse events go on to the owning state. A left
 * click marks the field, and only a single right click on a marked field opens its own popup,
 * whose remove entry deletes the field inside an undo step. Deletion records an undo/redo pair
 * only while an undo step is open. The checker's getLastError and getStyle report on the most
 * recent checkSyntax call.
 */
package galvatix.state;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;

import galvatix.Language;
import galvatix.ModelArea;
import galvatix.Utilities;
import galvatix.parser.CompilerNode;
import galvatix.parser.TransitionParser;
import galvatix.parser.TransitionTextfieldFormatter;
import galvatix.popup.DeleteIcon;
import galvatix.properties.PropertyComponent;
import galvatix.text.RoundCornerTextfield;
import galvatix.text.Textfield;
import galvatix.transition.ExternalTextfield;
import galvatix.undo.Action;

/**
 * Dieses Textfield stellt ein InnerTransition Textfeld dar
 */
@SuppressWarnings("serial")
public class InnerTransitionTextfield extends RoundCornerTextfield implements PropertyComponent {

	/**
	 * Built once in the constructor and holding only the remove entry.
	 */
	private final JPopupMenu POPUP;

	/**
	 * the parent state of this event
	 */
	private final State PARENT;

	/**
	 * Defines if this component was lastly clicked with left mouse button (and it is therefor marked)
	 */
	private boolean isMarked = false;

	/**
	 * konstruktor
	 *
	 * @param text initialtext
	 * @param parentState übergeordneter Zustand
	 */
	public InnerTransitionTextfield(String text, final State parentState) {
		super(text, parentState.getModelArea(), parentState.getTransitionChecker());

		TEXTFIELD.setUI(new InnerTransitionTextfieldUI());
		PARENT = parentState;
		// clicks are passed on to the parent state, except the popup on a marked field
		addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					// The mark is set before forwarding, so the next single right click opens this
					// field's popup instead of going to the state.
					isMarked = true;
					parentState.dispatchEvent(e);
				} else if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1 && isMarked) {
					// The event is consumed and not dispatched to the parent state.
					popup(e);
					e.consume();
				} else {
					parentState.dispatchEvent(e);
				}
			}

			public void mousePressed(MouseEvent e) {
				parentState.dispatchEvent(e);
			}

			public void mouseReleased(MouseEvent e) {
				parentState.dispatchEvent(e);
			}
			});

		// POPUP
		POPUP = new JPopupMenu("internal transition".toUpperCase()); // $NON-NLS-1$
		JMenuItem item = new JMenuItem(State.REMOVE, DeleteIcon.ICON);
		item.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Opening the step first makes delete() record an undo/redo pair for the removal.
				MODELAREA.UNDO_MANAGER.initiateStep();
				delete();
				MODELAREA.UNDO_MANAGER.finishStep();
			}
			});

		POPUP.add(item);
		syntaxChecker = new InnerTransitionChecker();
	}

	private void popup(MouseEvent me) {
		POPUP.show(this, me.getX(), me.getY());
	}

	private void deleteThis() {
		super.delete();
		PARENT.deleteInnerTransition(this);
	}

	public void delete() {
		// Outside an open step the field is removed with no undo record.
		if (MODELAREA.UNDO_MANAGER.stepActive()) {
			Action redo = new Action() {

				public ModelArea execute() {
					deleteThis();
					return MODELAREA;
				}
				};

			Action undo = new Action() {

				public ModelArea execute() {
					// Undo puts the field back into the parent and returns it to its non-editable,
					// disabled, default-background look.
					PARENT.add(InnerTransitionTextfield.this);
					setEditable(false);
					setEnabled(false);
					setDefaultBackground();
					return MODELAREA;
				}
				};

			MODELAREA.UNDO_MANAGER.addStep(undo, redo);
		}

		deleteThis();
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// Any call, including the one made by undo, clears the mark, so a right click needs a
		// fresh left click first.
		isMarked = false;
	}

	protected String filterText(String text) {
		return ExternalTextfield.filterTransitionString(text);
	}

	protected String getStandardToolTipText() {
		return Language.getText("internalTransition"); //$NON-NLS-1$
	}

	public void print(Graphics g) {
		// The field is painted opaque on white only while printing; afterwards it is transparent
		// again, though the white background stays set.
		TEXTFIELD.setOpaque(true);
		TEXTFIELD.setBackground(Color.WHITE);
		super.print(g);
		TEXTFIELD.setOpaque(false);
	}

	public String getTypeName() {
		return getStandardToolTipText();
	}

	@galvatix.properties.Readable(name = "text")
	public String getText() {
		return super.getText();
	}

	private static class InnerTransitionChecker implements Textfield.SyntaxChecker {

		public InnerTransitionChecker() {
			// do nothing
		}

		private DefaultStyledDocument doc = null;
		private TransitionParser tp = null;

		public synchronized boolean checkSyntax(String text) {
			// A fresh document and parser on every call make getLastError and getStyle describe
			// this text alone.
			doc = new DefaultStyledDocument();
			tp = new TransitionParser(new TransitionTextfieldFormatter(doc));
			boolean result;
			// Texts whose trigger is the word entry, do or exit are parsed only with TA. All others
			// try TA, then TCA.
			if (text.matches("(entry|do|exit)\\b.*")) { //$NON-NLS-1$
				result = tp.TA(text, CompilerNode.PARSE_ONLY);
			} else {
				result = tp.TA(text, CompilerNode.PARSE_ONLY) || tp.TCA(text, CompilerNode.PARSE_ONLY);
			}
			if (!result) {
				try {
					// On failure the document's content is replaced by the raw text, without
					// attributes.
					doc.replace(0, doc.getLength(), text, null);
				} catch (BadLocationException e) {
					Utilities.getLogger().log(Level.WARNING, "error while adding styled text", e); //$NON-NLS-1$
				}
			}
			return result;
		}

		public synchronized String getLastError() {
			return tp.getLastError();
		}

		public synchronized Document getStyle() {
			return doc;
		}
	}
}
