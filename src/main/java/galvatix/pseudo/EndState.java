/*
 * EndState is the final pseudo-state: it only accepts incoming transition lines, draws itself as a
 * small cross, and reports an error when an incoming transition comes from outside its region. Its
 * line bookkeeping uses the inherited IT list, and trying to use it as a source throws. Results
 * are recorded in the model area's error manager, and checkAllTransitions rechecks both ends of
 * every incoming line.
 */
package galvatix.pseudo;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import galvatix.GraphicsSettings;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.popup.DeleteIcon;
import galvatix.state.State;
import galvatix.transition.Line;
import galvatix.transition.Transition;

public class EndState extends StartState {
	
	private static final String END_STATE = "endState";
	public static final String ERROR_MESSAGE = "invalidSourceForFinalState";
	
	private EndState(int x, int y, ModelArea modelarea) {
		super(x, y, modelarea);
	}
	
	public void addDest(Line line) {
		// Duplicates are ignored.
		if (!IT.contains(line))
			IT.add(line);
	}
	
	public void removeDest(Line line) {
		IT.remove(line);
	}
	
	public void addSrc(Line line) {
		// A final state cannot start a transition, so any attempt fails instead of being stored.
		throw new IllegalAccessError("Error: an " + getClass().getSimpleName() + " is no valid source for a transition.");
	}
	
	/**
	 * There is nothing to remove, because addSrc never stores a line.
	 */
	public void removeSrc(Line line) { }
	
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
		if (!isClicked && !mouseOver)
			g2d.setStroke(State.MEDIUM);
		else
			g2d.setStroke(State.FAT);
		// The two diagonals of a 14-pixel square form the cross; the stroke is thicker when the
		// state is hovered or selected.
		g2d.drawLine(0, 0, 14, 14);
		g2d.drawLine(0, 14, 14, 0);
	}
	
	public static EndState CreateEndState(int x, int y, ModelArea modelarea) {
		final EndState state = new EndState(x, y, modelarea);
		// The menu holds a single remove item, and each deletion runs inside one undo step.
		state.menu = new JPopupMenu("END STATE");
		JMenuItem remove = new JMenuItem(State.REMOVE, DeleteIcon.ICON);
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				state.getModelArea().UNDO_MANAGER.initiateStep();
				state.delete();
				state.getModelArea().UNDO_MANAGER.finishStep();
			}
		});
		state.menu.add(remove);
		return state;
	}
	
	public void checkAllTransitions() {
		Iterator<Line> it = IT.iterator();
		while (it.hasNext()) {
			Line li = it.next();
			checkIncomingTransition(li.transition);
			// Each incoming line is validated at both ends: here as incoming, and at its source as
			// outgoing.
			li.transition.getSrc().checkOutgoingTransition(li.transition);
		}
	}
	
	public String getName() {
		// No space between type and id, for example "endState3", unlike Decision's name.
		return getTypeName() + getId();
	}
	
	public boolean checkOutgoingTransition(Transition trans) {
		return false;
	}
	
	public boolean checkIncomingTransition(Transition incoming) {
		// With no physical parent, any source is accepted and the error is cleared.
		if (getPhysicalParent() != null) {
			ModelComponent parent = null;
			ModelComponent prev = incoming.getSrc();
			parent = prev.getLogicParent();
			// Climbs from the source until reaching this state's physical parent, leaving prev as
			// the ancestor directly inside it. Example: source S inside composite C inside parent
			// P ends with prev = C.
			while (parent != this.getPhysicalParent() && parent != null) {
				prev = parent;
				parent = parent.getLogicParent();
			}
			// An error is recorded if the source lies outside the parent altogether, or in a
			// different region of it.
			if (parent == null || this.getRegionNumber() != prev.getRegionNumber()) {
				modelarea.ERROR_MANAGER.addError(this, ERROR_MESSAGE);
				return false;
			}
			else
				modelarea.ERROR_MANAGER.removeError(this, ERROR_MESSAGE);
		}
		else
			modelarea.ERROR_MANAGER.removeError(this, ERROR_MESSAGE);
		return true;
	}
	
	public boolean isPseudo() {
		return true;
	}
	
	public String getTypeName() {
		return END_STATE;
	}

	@Override
	protected PseudoState getCopyState(ParentComponent parent) {
		return parent.newEndState();
	}

}
