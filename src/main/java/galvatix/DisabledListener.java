package galvatix;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import galvatix.text.TextComponent;

/**
 * <p>
 * This class is used to control various states of {@link ModelComponent}s and {@link TextComponent}s. E.g. it stores the last edited {@link TextComponent}.
 * </p>
 */
public class DisabledListener extends MouseAdapter {

	//--------------------------- members & constants ---------------------------
	/**
	 * The last {@link galvatix.text.TextComponent} edited by the user.
	 */
	private TextComponent				lastEdited		= null;

	/**
	 * The last {@link ModelComponent} that is highlighted.
	 */
	private ModelComponent				lastHighlighted	= null;

	/**
	 * The last {@link ModelComponent}s that are clicked.
	 */
	public final List<ModelComponent>	LAST_CLICKED	= new ArrayList<>();

	/**
	 * @see KeyEvent#VK_CONTROL
	 */
	private static boolean				ctrlPressed		= false;

	public ModelComponent getLastHighlighted()
	{
		return this.lastHighlighted;
	}

	public boolean isComponentCurrentlyDragged()
	{
		return this.lastHighlighted != null && this.lastHighlighted.isDragged;
	}

	DisabledListener() {
		//register a key listener
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {

			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Static, so shared across instances. It holds the Ctrl state of the last key
				// event seen anywhere in the application.
				ctrlPressed = e.isControlDown();

				//handle key-event
				if ((e.getKeyCode() == KeyEvent.VK_DELETE) && (e.getID() == KeyEvent.KEY_PRESSED)) {
					//check whether the user wants to delete ModelComponents
					if (!LAST_CLICKED.isEmpty() && isNotCurrentlyEdited()) {
						// All selected components are taken to belong to the first one's model
						// area. One undo step covers the whole deletion.
						ModelArea ma = LAST_CLICKED.get(0).getModelArea();
						ma.UNDO_MANAGER.initiateStep();
						//delete each component from the array
						for (ModelComponent m : LAST_CLICKED.toArray(new ModelComponent[] {})) { //NOTE: An array is needed to prevent concurrentModificationExceptions.
							m.delete();
						}
						//clean up array
						ma.UNDO_MANAGER.finishStep();
						// Cleared after deleting, so a repeated Delete does nothing until
						// something new is selected.
						LAST_CLICKED.clear();
					}
				}

				// False lets the key event continue through normal dispatch.
				return false;
			}
		});
	}

	/**
	 * <p>
	 * Returns <code>true</code>, if there is currently no other {@link galvatix.text.TextComponent} being edited.
	 * </p>
	 * 
	 * @return <code>true</code> if <code>lastEdited</code> is not currently being edited
	 */
	private boolean isNotCurrentlyEdited() {
		// With nothing stored, or a stored field no longer editable, no edit is in progress.
		return lastEdited == null || !lastEdited.isEditable();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		//check whether a Textfield was clicked
		if (e.getSource() != lastEdited) {
			// Clicking anything other than the edited text component ends its editing.
			deleteLastEdited();
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		//check whether next ModelComponent was highlighted
		if ((e.getSource() != lastHighlighted) && ((lastHighlighted != null) && !(lastHighlighted.isDragged))) {
			// Un-highlights the previous component when the mouse enters another, unless it is
			// being dragged. lastHighlighted itself is not reset here.
			lastHighlighted.mouseOver = false;
			lastHighlighted.repaint();
		}
	}

	/**
	 * <p>
	 * Should be called when a given {@link ModelComponent} was clicked. This updates respectively the array <code>lastClicked</code>.
	 * </p>
	 * 
	 * @param mc
	 *            The {@link ModelComponent} clicked.
	 */
	public void componentWasClicked(ModelComponent mc) {
		//check wether to delete clicked items
		if (mc == null) {
			//unmark old items
			for (ModelComponent m : LAST_CLICKED) {
				m.isClicked = false;
				m.unmark();
				m.repaint();
			}
			LAST_CLICKED.clear();
			return;
		}

		//update click-markings
		if (ctrlPressed) {
			// With Ctrl held, a click toggles membership. Without Ctrl, clicking an already
			// selected component leaves the selection unchanged.
			if (LAST_CLICKED.contains(mc)) {
				//deselection
				mc.unmark();
				// Also drops the highlight if this component held it.
				componentUnclicked(mc);
			} else {
				//adding
				add(mc);
			}
		} else if (!LAST_CLICKED.contains(mc)) {
			//clear old marking
			for (ModelComponent m : LAST_CLICKED) {
				m.isClicked = false;
				m.unmark();
				m.repaint();
			}
			LAST_CLICKED.clear();

			//normal marking
			mc.repaint();
			// Marking happens inside add, after the old selection was cleared.
			add(mc);
		}
	}

	/**
	 * <p>
	 * Should be called when a {@link ModelComponent} was unclicked. This updates the arrays <code>lastHighlighted</code> and <code>lastClicked</code>.
	 * </p>
	 * 
	 * @param mc
	 *            The {@link ModelComponent} that was unclicked.
	 */
	public void componentUnclicked(ModelComponent mc) {
		mc.isClicked = false;
		LAST_CLICKED.remove(mc);
		if (lastHighlighted == mc) {
			lastHighlighted.mouseOver = false;
			lastHighlighted = null;
		}
	}

	/**
	 * <p>
	 * Adds a {@link galvatix.ModelComponent} to the array of selected components, deselects all its physical parents and marks it.
	 * </p>
	 * 
	 * @param mc
	 *            The {@link galvatix.ModelComponent} to add to the array <code>lastClicked</code>.
	 */
	private void add(ModelComponent mc) {
		// Ancestors leave the selection, so a component and its container are never selected
		// together. They get isClicked false but are neither unmarked nor repainted here.
		LAST_CLICKED.add(mc);
		//deselect every physical parent
		ModelComponent ancestor = mc;
		while (ancestor.getPhysicalParent() != null) {
			ancestor = ancestor.getPhysicalParent();
			LAST_CLICKED.remove(ancestor);
			ancestor.isClicked = false;
		}
		mc.isClicked = true;
		mc.mark();
	}

	/**
	 * <p>
	 * Disables the {@link galvatix.text.TextComponent} that was last edited.
	 * </p>
	 */
	private void disableLastEdited() {
		if (lastEdited == null) {
			return;
		}
		//create transaction
		if (!lastEdited.getModelArea().UNDO_MANAGER.stepActive()) {
			// A step is opened only when none is active; inside an outer step the change joins it.
			lastEdited.getModelArea().UNDO_MANAGER.initiateStep();
			//disable textComponent
			disableTextComponent(lastEdited);
			//finish transaction
			lastEdited.getModelArea().UNDO_MANAGER.finishStep();
		} else {
			disableTextComponent(lastEdited);
		}
	}

	/**
	 * <p>
	 * Returns the {@link galvatix.text.TextComponent} edited last. It might be repeatedly required to <i>disable</i> it and to check, whether it is still currently <i>edited</i>.
	 * </p>
	 * 
	 * @return The last edited {@link galvatix.text.TextComponent}.
	 */
	public TextComponent getLastEdited()
	{
		return lastEdited;
	}

	/**
	 * <p>
	 * Sets to store no {@link galvatix.text.TextComponent} at all.
	 * </p>
	 */
	public void deleteLastEdited() {
		disableLastEdited();
		// Disabling must come first, since it needs the stored reference.
		lastEdited = null;
	}

	/**
	 * <p>
	 * Sets the last edited {@link galvatix.text.TextComponent} to the new specified {@link TextComponent}.
	 * </p>
	 * 
	 * @param last
	 *            The new last edited {@link galvatix.text.TextComponent}.
	 */
	public void setLastEdited(TextComponent last) {
		//update references
		if (last != lastEdited) {
			// Setting the same component again keeps it enabled; only a switch disables the old
			// one.
			disableLastEdited();
			lastEdited = last;
		}
	}

	/**
	 * <p>
	 * Disables and <b>not</b> edits the given {@link TextComponent}.
	 * </p>
	 * 
	 * @param tc
	 *            The {@link TextComponent} which should get disabled.
	 */
	private static void disableTextComponent(TextComponent tc) {
		tc.setEditable(false);
		tc.setEnabled(false);
		tc.setDefaultBackground();
	}

	/**
	 * <p>
	 * Sets to highlight the given {@link galvatix.ModelComponent}.
	 * </p>
	 * 
	 * @param mc
	 *            The {@link galvatix.ModelComponent} that should get highlighted.
	 */
	public void setLastHighlighted(ModelComponent mc) {
		lastHighlighted = mc;
	}

}
