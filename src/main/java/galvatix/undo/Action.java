package galvatix.undo;

import galvatix.ModelArea;

/** Action for the undo/redo process. */
public interface Action {

    /** Execute the action and change the given element.
     *
     * @return the changed ModelArea. */
    ModelArea execute();
}
