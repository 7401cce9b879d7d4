package galvatix.undo;

import java.util.LinkedList;
import java.util.ListIterator;

import galvatix.Utilities;
import galvatix.listener.ChangedListener;
import galvatix.listener.SelectListener;

/**
 * Handles all undos and redos for the galvatix.gui.
 */
public class UndoRedoManager {

    /** Index to get the Action for redo. */
    private static final int RE = 0;
    /** Index to get the Action for undo. */
    private static final int UN = 1;

    /**
     * Entries are {redo, undo} pairs; those before the cursor are done, those after it undone.
     */
    private final LinkedList<Action[]> UNDO = new LinkedList<>();
    private ListIterator<Action[]> it;
    private SuperAction superRedo, superUndo;
    /**
     * -1 appends; otherwise actions are inserted at that fixed index.
     */
    private int posRedo = -1, posUndo = -1;
    private ChangedListener<Object> cli   = ChangedListener.DEFAULT;
    private SelectListener sli = SelectListener.DEFAULT;

    public UndoRedoManager() {
        it = UNDO.listIterator();
        this.cancelStep();
    }

    public void setChangedListener(final ChangedListener<Object> CLI) {
        this.cli = CLI;
        if (this.cli == null) {
            this.cli = ChangedListener.DEFAULT;
        }
    }

    public void setSelectListener(final SelectListener SLI) {
        this.sli = SLI;
        if (this.sli == null) {
            this.sli = SelectListener.DEFAULT;
        }
    }

    /** Add a step to the currently operating SuperAction.
     *
     * @param undo {@link Action} to be performed as undo.
     * @param redo {@link Action} to be performed as redo. */
    public void addStep(final Action undo, final Action redo) {
        // Null actions are skipped; outside a step nothing is recorded.
        if (!this.stepActive()) {
            Utilities.getLogger().warning("step not initiated");
            return;
        }
        if (redo != null) {
            if (this.posRedo == -1) {
                this.superRedo.ACTIONS.add(redo);
            } else {
                this.superRedo.ACTIONS.add(this.posRedo, redo);
            }
        }
        if (undo != null) {
            if (this.posUndo == -1) {
                this.superUndo.ACTIONS.add(undo);
            } else {
                this.superUndo.ACTIONS.add(this.posUndo, undo);
            }
        }
    }

    public final void cancelStep() {
        this.superUndo = null;
        this.superRedo = null;
    }

    /** Deletes all undo and redo actions. */
    public void clear() {
        this.UNDO.clear();
        // The old iterator would fail after the list changed beneath it.
        this.it = this.UNDO.listIterator();
    }

    /* order */
    public void setReversedUndoOrder() {
        if (this.stepActive()) {
            // Later undo actions insert here, so they run reversed: with two queued, adding A then
            // B gives [x, y, B, A].
            this.posUndo = this.superUndo.ACTIONS.size();
        }
    }

    public void setReversedRedoOrder() {
        if (this.stepActive()) {
            this.posRedo = this.superRedo.ACTIONS.size();
        }
    }

    public void setNormalOrder() {
        this.posUndo = -1;
        this.posRedo = -1;
    }
    /* end order */

    public Action nextRedoStep() {
        if (this.it.hasNext()) {
            return this.it.next()[RE];
        }
        return null;
    }

    public Action nextUndoStep() {
        if (this.it.hasPrevious()) {
            return this.it.previous()[UN];
        }
        return null;
    }

    public boolean hasNextRedo() {
        return this.it.hasNext();
    }

    public boolean hasNextUndo() {
        return this.it.hasPrevious();
    }

    /** Initiate a step. Throws an RuntimeException if there is a step
     * already initiated. */
    public void initiateStep() {
        if (this.stepActive()) {
            throw new RuntimeException(this.getClass().getSimpleName()
                + ": step already intiated.");
        }
        // Drops a reversed order left from an earlier step.
        this.setNormalOrder();
        this.superRedo = new SuperAction();
        this.superUndo = new SuperAction();
    }

    /** Finish the step and reset the undo/redo pointer. */
    public void finishStep() {
        if (!this.stepActive()) {
            return;
        }
        // Empty steps leave history and listener untouched.
        if (!this.superRedo.ACTIONS.isEmpty() || !this.superUndo.ACTIONS.isEmpty()) {
            // A new step discards all undone steps after the cursor.
            while (this.it.hasNext()) {
                this.it.next();
                this.it.remove();
            }
            final Action[] combi = {this.superRedo, this.superUndo};
            // The cursor ends after the new entry: it is the next undo, and no redo remains.
            this.it.add(combi);
            this.cli.somethingWasChanged(null);
        }
        this.cancelStep();
    }

    public final boolean stepActive() {
        // Both SuperActions are always set and cleared together.
        return this.superRedo != null;
    }
}
