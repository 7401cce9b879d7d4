/*
 * Keeps a list of model components chosen for copying and pastes copies of them into a parent,
 * along with the transitions running between them. copy fills the list only when the static
 * activated flag is set and a target area is known, and it drops any component whose physical
 * ancestor is already listed. paste copies each listed component, optionally placed around the
 * cursor using offsets from their common center, then copies the transitions whose two ends were
 * both copied. It then clears the list. The registered actions are enabled or disabled to match
 * whether anything is left to paste. The target must be set before copy() or paste() is called.
 */
package galvatix.copy;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.Utilities;
import galvatix.state.State;
import galvatix.transition.Line;
import galvatix.transition.Transition;

/**
 * Handles copying and pasting state and vertices.
 */
public class CopyHandler {

    /**
     * Used by copy() for its last clicked component and by pasteTransitions as the area for new
     * transitions; null until setTargetModelArea is called.
     */
    private ModelArea target = null;

    /**
     * Static, so it gates copying for every instance and not only for INSTANCE.
     */
    private static boolean activated = false;

    /**
     * copy never stores a component together with any of its physical ancestors.
     */
    private final List<ModelComponent> COMPONENTS_TO_COPY = new LinkedList<ModelComponent>();

    /**
     * Written by calculateCenterPoint and read by calculateOffset within the same paste.
     */
    private Point centerPoint = null;

    /**
     * Actions whose enabled flag tracks whether anything is ready to paste, capped at two.
     */
    private final Collection<Action> LISTENING_ACTIONS = new ArrayList<Action>(2);

    public final static CopyHandler INSTANCE = new CopyHandler();

    public final Action COPY_ACTION = new CopyAction();

    public final Action PASTE_ACTION = new PasteAction();

    /**
     * Singleton class with {@link #INSTANCE}.
     */
    CopyHandler() {
        // PASTE_ACTION already exists here because instance field initializers run before the
        // constructor body. Registering it leaves room for only one more action.
        addListeningAction(PASTE_ACTION);
    }

    public final void addListeningAction(Action action) {
        if (LISTENING_ACTIONS.size() >= 2) {
            throw new IllegalStateException("Not more than two listeners possible.");
        }
        LISTENING_ACTIONS.add(action);
    }

    public void copy() {
        // Requires a target, because it reads the last clicked component of the target area.
        copy(target.DISABLED_LISTENER.LAST_CLICKED);
    }

    public static boolean copyingIsActivated() {
        return activated;
    }

    private boolean copyingIsApplicable() {
        return activated && target != null;
    }

    public synchronized void copy(ModelComponent src) {
        if (src == null) {
            throw new NullPointerException("Component to copy must not be null.");
        }
        copy(Collections.singleton(src));
    }

    public final synchronized void copy(Collection<ModelComponent> src) {
        if (src == null) {
            throw new NullPointerException("List of components is null.");
        }

        LinkedList<ModelComponent> components = new LinkedList<ModelComponent>();

        components.addAll(src);
        // Sorting by nesting depth puts ancestors first, so containsParent below already sees a
        // parent before its children. For example, with state A at depth 0 and state B inside A at
        // depth 1, A is kept and B is dropped.
        components.sort(new Comparator<ModelComponent>() {
            @Override
            public int compare(ModelComponent o1, ModelComponent o2) {
                return getParentDepth(o1) - getParentDepth(o2);
            }

        });

        // When copying is off or no target is set, the earlier list is kept untouched, and the
        // actions are notified below based on that list.
        if (copyingIsApplicable()) {
            discardCopies();
            for (ModelComponent component : components) {
                if (!containsParent(component)) {
                    COMPONENTS_TO_COPY.add(component);
                }
            }
        }
        boolean somethingToPaste = !getComponentsToCopy().isEmpty();
        if (somethingToPaste) {
            Utilities.getLogger().info("copy " + getComponentsToCopy());
        }
        notifyListeningActions(somethingToPaste);
    }

    private void notifyListeningActions(boolean enabled) {
        for (Action action : LISTENING_ACTIONS) {
            action.setEnabled(enabled);
        }
    }

    /**
     * Counts physical parents up to the top, so a top-level component has depth 0.
     */
    private static int getParentDepth(ModelComponent component) {
        int depth = 0;
        State state = component.getPhysicalParent();
        while (state != null) {
            depth++;
            state = state.getPhysicalParent();
        }
        return depth;
    }

    private boolean containsParent(ModelComponent child) {
        boolean contains = false;
        State currentState = child.getPhysicalParent();
        // Checks every ancestor, not just the direct parent, and stops at the first one already
        // listed.
        while (currentState != null && !contains) {
            contains = COMPONENTS_TO_COPY.contains(currentState);
            currentState = currentState.getPhysicalParent();
        }
        return contains;
    }

    public static void activate() {
        activated = true;
    }

    public static void deactivate() {
        activated = false;
    }

    public synchronized void paste(ParentComponent parent, boolean lastKnownLocationOfMouseCursor) {
        Point offset = null;
        Hashtable<ModelComponent, ModelComponent> componentCopies = new Hashtable<ModelComponent, ModelComponent>();
        // Offsets are computed only when pasting at the cursor; otherwise every copyTo call
        // receives a null offset.
        if (lastKnownLocationOfMouseCursor && !COMPONENTS_TO_COPY.isEmpty()) {
            calculateCenterPoint();
        }
        for (ModelComponent component : COMPONENTS_TO_COPY) {
            if (lastKnownLocationOfMouseCursor) {
                offset = calculateOffset(component);
            }
            // Each copyTo returns a map from originals to their copies. Merging these maps lets
            // transitions find the copies of both their ends.
            componentCopies.putAll(component.copyTo(parent, offset));
        }

        // Transitions are copied after all components, because the copies of both ends must
        // already exist.
        pasteTransitions(componentCopies);
        Utilities.getLogger().info("paste " + getComponentsToCopy());
        // Pasting is one-shot: the list is cleared and the actions are disabled, so another copy
        // is needed before the next paste.
        discardCopies();
        notifyListeningActions(false);
    }

    public final void paste() {
        paste(target, false);
    }

    private void pasteTransitions(Hashtable<ModelComponent, ModelComponent> componentCopies) {
        for (Transition transition : determineTransitionsToCopy(componentCopies.keySet())) {
            ModelComponent destCopy = componentCopies.get(transition.getDest());
            ModelComponent srcCopy = componentCopies.get(transition.getSrc());
            // Passes the target area, not the parent given to paste, as the area for the new
            // transition.
            transition.copyTo(transition.getSrc(), transition.getDest(), srcCopy, destCopy, target);

        }
    }

    public final List<ModelComponent> getComponentsToCopy() {
        return COMPONENTS_TO_COPY;
    }

    /**
     * Determines the {@link Transition}s to be copied.
     * 
     * @param components
     *            all components to be copied
     * @return the transition to be copied
     */
    private static List<Transition> determineTransitionsToCopy(Set<ModelComponent> components) {
        List<Transition> transitionsToCopy = new LinkedList<Transition>();
        for (ModelComponent src : components) {
            // The lines come from getOt of each copied component. A line's transition is kept only
            // when its destination is also among the copied components.
            for (Line l : src.getOt()) {
                if (destinationIsCopied(components, l.transition)) {
                    transitionsToCopy.add(l.transition);
                }
            }
        }
        return transitionsToCopy;
    }

    /**
     * Checks if the destination of the transition is also copied.
     * 
     * @param components
     *            all components to be copied
     * @param transition
     *            the transition to check
     * @return <code>true</code> if the destination is also copied
     */
    private static boolean destinationIsCopied(Set<ModelComponent> components, Transition transition) {
        return components.contains(transition.getDest());
    }

    /**
     * Pastes the copied states into the given {@link ParentComponent}.
     * 
     * @param parent
     *            the new parent of the copies
     */
    public final void paste(ParentComponent parent) {
        paste(parent, true);
    }

    /**
     * Calculates the center Point.
     */
    private void calculateCenterPoint() {
        // Takes the bounding box of the component locations. For example, (10, 40) and (50, 20)
        // give x from 10 to 50 and y from 20 to 40, so the center is (30, 30).
        int minY = Integer.MAX_VALUE;
        int maxY = 0;
        int minX = Integer.MAX_VALUE;
        int maxX = 0;

        Point p = null;
        for (ModelComponent selected : COMPONENTS_TO_COPY) {
            p = selected.getLocation();
            if (p.x < minX) {
                minX = p.x;
            }
            if (p.x > maxX) {
                maxX = p.x;
            }
            if (p.y < minY) {
                minY = p.y;
            }
            if (p.y > maxY) {
                maxY = p.y;
            }
        }

        // paste calls this only for a non-empty list, so p holds the last location here and is
        // reused as the center.
        p.x = (minX + maxX) / 2;
        p.y = (minY + maxY) / 2;
        centerPoint = p;
    }

    /**
     * Calculates the offset of the given {@link ModelComponent} relative to the center point.
     * 
     * @param component
     *            the component
     * @return the offset
     */
    private Point calculateOffset(ModelComponent component) {
        // With the center at (30, 30), a component at (10, 40) gets an offset of (-20, 10).
        return new Point(component.getLocation().x - centerPoint.x, component.getLocation().y - centerPoint.y);
    }

    private void discardCopies() {
        COMPONENTS_TO_COPY.clear();
    }

    public final void setTargetModelArea(ModelArea target) throws NullPointerException {
        if (target == null) {
            throw new NullPointerException("Given target is null.");
        }
        this.target = target;
    }

    private class CopyAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            copy();
        }

    }

    private class PasteAction extends AbstractAction {

        private PasteAction() {
            // Stays disabled until a copy puts something in the list.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The event source must be a ModelArea, and it becomes the paste target.
            ModelArea area = (ModelArea) e.getSource();
            CopyHandler.this.setTargetModelArea(area);

            // The paste is bracketed by initiateStep and finishStep of the target's undo manager,
            // with reversed redo order set first, so its changes are recorded within that step.
            CopyHandler.this.target.UNDO_MANAGER.initiateStep();
            CopyHandler.this.target.UNDO_MANAGER.setReversedRedoOrder();

            CopyHandler.this.paste();

            CopyHandler.this.target.UNDO_MANAGER.finishStep();
        }

    }

}
