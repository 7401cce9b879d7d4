package galvatix.undo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import galvatix.ModelArea;

/**
 * Class to perform multiple Actions to a graph and take
 * the given ModelArea and execute the actions.
 */
class SuperAction implements Action {

    /**
     * Actions run in list order.
     */
    final List<Action> ACTIONS = new ArrayList<>();

    @Override
    public ModelArea execute() {
        final HashSet<ModelArea> SET = new HashSet<>();
        ModelArea area = null;
        for (Action a : ACTIONS) {
            area = a.execute();
            SET.add(area);
        }
        // Each distinct area is reordered once, only after every action has run.
        for (ModelArea area_it : SET) {
            area_it.reorder(0, ModelArea.reorderId());
        }
        // The last action's area, or null if ACTIONS is empty.
        return area;
    }
}
