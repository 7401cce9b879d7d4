/*
 * ForkState is a join-like pseudo-node whose outgoing transitions must fan out into distinct
 * regions of one orthogonal state. getOrthogonalState finds that state, following chains of forks
 * through their own targets. checkOutgoingTransition turns the result into an error entry and then
 * rechecks the forks that lead into this one. The checking and searching flags stop these mutual
 * calls from looping when forks form a cycle. Incoming transitions are always accepted, and the
 * TIN and TOUT lists are inherited.
 */
package galvatix.pseudo;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.HashSet;
import java.util.Iterator;

import galvatix.GraphicsSettings;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.popup.PopupIcon;
import galvatix.state.State;
import galvatix.text.Textfield;
import galvatix.transition.Line;
import galvatix.transition.Transition;

public class ForkState extends JoinState {

	private static final String ERROR = "outgoingRegionError";
	private static final String FORK = "fork";

	protected ForkState(int x, int y, ModelArea modelarea) {
		super(x, y, modelarea);
	}
	
	public static ForkState CreateForkState(int x, int y, ModelArea modelarea) {
		final ForkState state = new ForkState(x, y, modelarea);
		// Uses the join popup, which adds a rotate item; manipulatePopup is overridden empty here.
		state.menu = new JoinPopup(FORK.toUpperCase(), state);
		state.add(state.menu);
		return state;
	}
	
	@Override
	void manipulatePopup() { }
	
	public void addSrc(Line line) {
		// A line already stored as incoming or outgoing is ignored.
		if (!TOUT.contains(line) && !TIN.contains(line)) {
			TOUT.add(line);
		}
	}

	public void addOutgoingTransition() {
		modelarea.setupNewTransition(this);
	}

	public Textfield.SyntaxChecker getSyntaxChecker(ModelComponent source) {
		return EMPTY;
	}

	public boolean transitionAllowed(ModelComponent source) {
		// Uses basicTransitionCheck rather than an inherited transitionAllowed, and refuses
		// self-loops and sources whose class is exactly Decision.
		return basicTransitionCheck(source) && source != this && source.getClass() != Decision.class;
	}

	public boolean checkIncomingTransition(Transition trans) {
		return true;
	}
	
	public void removeDest(Line line) {
		TIN.remove(line);
	}
	
	public void removeSrc(Line line) {
		TOUT.remove(line);
		// Rechecked after the removal, so the region error reflects the remaining targets.
		checkOutgoingTransition(line.transition);
	}
	
	public boolean checkOutgoingTransition(Transition trans) {
		// With no outgoing lines there is nothing to fan out, so the region error is cleared and
		// the inherited check decides.
		if (TOUT.isEmpty()) {
			modelarea.ERROR_MANAGER.removeError(this, ERROR);
			return super.checkOutgoingTransition(trans);
		}
		ModelComponent orthogonalState = getOrthogonalState();
		if (orthogonalState == null)
			modelarea.ERROR_MANAGER.addError(this, ERROR);
		else
			modelarea.ERROR_MANAGER.removeError(this, ERROR);
		// preceding forks depend on this fork's targets, so recheck them, unless a cycle of forks
		// came back to this one
		if (checking)
			return orthogonalState != null;
		// Rechecking incoming forks may call back into this fork; while this flag is set, that
		// call returns early.
		checking = true;
		Iterator<Line> it = TIN.iterator();
		while (it.hasNext()) {
			Line li = it.next();
			if (li.transition.getSrc().getClass() == ForkState.class) {
				ForkState fork = (ForkState) li.transition.getSrc();
				fork.checkOutgoingTransition(li.transition);
			}
		}
		checking = false;
		return orthogonalState != null;
	}
	
	public ModelComponent getOrthogonalState() {
		// A single target is its own answer and needs no region check.
		if (TOUT.size() == 1)
			return TOUT.get(0).transition.getDest();
		// a cycle of forks came back to this one, so there is no orthogonal state
		if (searching)
			return null;
		ModelComponent result = null;
		// Region numbers used so far; a failed add means two targets share a region. Example: A in
		// region 0 and B in region 1 of orthogonal state O both resolve to O, so O is returned; if
		// B were also in region 0, null is returned.
		HashSet<Integer> numbers = new HashSet<Integer>();
		Iterator<Line> it = TOUT.iterator();
		while (it.hasNext()) {
			Line li = it.next();
			ModelComponent dest = li.transition.getDest();
			// A target fork counts as the state that its own targets resolve to.
			if (dest.getClass() == ForkState.class) {
				ForkState fork = (ForkState) dest;
				if (result == null) {
					searching = true;
					ModelComponent forkResult = fork.getOrthogonalState();
					searching = false;
					result = getNextOrthogonalParentState(forkResult);
					// Only the first target is tested with isTechnicalParent; later targets must
					// only resolve to the same state in an unused region.
					if (State.isTechnicalParent(forkResult, result))
						numbers.add(getRegionNumber(forkResult, result));
					else
						return null;
				}
				else {
					searching = true;
					ModelComponent forkResult = fork.getOrthogonalState();
					searching = false;
					ModelComponent nextOrthogonal = getNextOrthogonalParentState(forkResult);
					// every target must lie in a different region of the same orthogonal state
					if (result != nextOrthogonal || !numbers.add(getRegionNumber(forkResult, nextOrthogonal)))
						return null;
				}
			}
			else {
				if (result == null) {
					result = getNextOrthogonalParentState(dest);
					if (State.isTechnicalParent(dest, result))
						numbers.add(getRegionNumber(dest, result));
					else
						return null;
				}
				else {
					ModelComponent nextOrthogonal = getNextOrthogonalParentState(dest);
					if (nextOrthogonal != result || !numbers.add(getRegionNumber(dest, nextOrthogonal)))
						return null;
				}
			}
		}
		return result;
	}
	
	public String getTypeName() {
		return FORK;
	}

	@Override
	protected PseudoState getCopyState(ParentComponent parent) {
		return parent.newFork();
	}
	
	/**
	 * Popup icon showing a filled bar with two downward arrows beneath it, drawn in the default
	 * icon colour.
	 */
	public static class ForkIcon extends PopupIcon {
		
		public static final ForkIcon ICON = new ForkIcon();
		
		private ForkIcon() { }

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
			g2d.fillRect(x, y, SIZE, 4);
			g2d.drawLine(x + 4, y + 4, x + 4, y + SIZE);
			g2d.drawLine(x + 1, y + 12, x + 4, y + SIZE);
			g2d.drawLine(x + 4, y + SIZE, x + 8 - 1, y + 12);
			g2d.drawLine(x + 8 + 1, y + 12, x + 12, y + SIZE);
			g2d.drawLine(x + 12, y + SIZE, x + SIZE - 1, y + 12);
			g2d.drawLine(x + 12, y + 4, x + 12, y + SIZE);
		}
		
	}

}
