package galvatix.pseudo;

import java.awt.Point;
import java.util.Hashtable;

import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.text.Textfield;
import galvatix.validate.TransitionChecker;

/**
 * Abstract super class of all types of pseudostates
 */
public abstract class PseudoState extends ModelComponent {
    protected static final String INTERNAL_NAME = "internal name";

    @Override
    public boolean isPseudo() {
        return true;
    }

    @Override
    public TransitionChecker getTransitionChecker() {
        // Pseudo states have no transition checker; callers get null.
        return null;
    }

    @Override
    public Textfield.SyntaxChecker getSyntaxChecker(ModelComponent dest) {
        return ACTION;
    }

    @Override
    public void setName(String name) {
        // empty implementation because pseudo states shall not be named.
    }

    /**
     * Copies the pseudo state to another component and returns a Hashtable mapping this state to its copy.
     *
     * @param parent the parent component of the copy
     * @param coord  a coordinate of the copied component
     * @return a Hashtable mapping this state to the copy
     */
    @Override
    public Hashtable<ModelComponent, ModelComponent> copyTo(ParentComponent parent, Point coord) {
        // The copy is created through the parent while the cursor is set from coord, and the
        // cursor is restored right afterwards.
        setCursor(parent, coord);

        PseudoState state = getCopyState(parent);

        restoreCursor(parent, coord);

        // same size as the original
        state.setSize(getWidth(), getHeight());

        // correct position
        if (state.getPhysicalParent() != null) {
            // Runs after setSize so the height correction works from the copied size.
            state.getPhysicalParent().correctHeightPosition(state);
        }

        // Maps only this state to its copy; transitions are not copied here.
        Hashtable<ModelComponent, ModelComponent> copyStates = new Hashtable<>();
        copyStates.put(this, state);
        return copyStates;
    }

    /**
     * Returns a pseudo state that is added to the panel of given parent.
     *
     * @param parent a parent state
     * @return a pseudo state
     */
    protected abstract PseudoState getCopyState(ParentComponent parent);
}
