package galvatix.popup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import galvatix.Language;
import galvatix.ModelComponent;
import galvatix.state.State;
import galvatix.undo.UndoRedoManager;

/**
 * Popup menu always shown when right clicking a model component
 * (transition/atomic state/etc.)
 */
@SuppressWarnings("serial")
public class MinimumPopupMenu extends JPopupMenu {

    /**
     * Taken once from the component's model area at construction and shared by both menu items.
     */
    private final UndoRedoManager UNDO_MANAGER;

    /**
     * Construct a new popup menu.
     *
     * @param name  Name of the popup menu.
     * @param modelComponent  Model component the popup menu refers to.
     */
    public MinimumPopupMenu(final String name,
            final ModelComponent modelComponent) {
        super(name);
        this.UNDO_MANAGER
            = modelComponent.getModelArea().UNDO_MANAGER;
        // Items appear in add order, transition first and then remove; subclasses append after
        // both.
        this.add(this.transitionTo(modelComponent));
        JMenuItem remove = new JMenuItem(State.REMOVE, DeleteIcon.ICON);
        remove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Bracketing the deletion in one step lets it be undone as a single action.
                MinimumPopupMenu.this.UNDO_MANAGER.initiateStep();
                modelComponent.delete();
                MinimumPopupMenu.this.UNDO_MANAGER.finishStep();
            }
        });
        this.add(remove);
    }

    /**
     * Create the menu item that adds an outgoing transition to the model
     * component.
     *
     * @param modelComponent  Source of the new outgoing transition
     * @return  Menu item to be used to create the transition.
     */
    protected JMenuItem transitionTo(final ModelComponent modelComponent) {
        // Protected, so subclasses may override it; the item's action forms one undo step, as
        // removal does.
        JMenuItem transition = new JMenuItem(
                Language.getText("transitionTo"),
                TransitionIcon.ICON);
        transition.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                MinimumPopupMenu.this.UNDO_MANAGER.initiateStep();
                modelComponent.addOutgoingTransition();
                MinimumPopupMenu.this.UNDO_MANAGER.finishStep();
            }
        });
        return transition;
    }
}
