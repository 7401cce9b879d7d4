/*
 * A Transition whose overrides do nothing: it has no Swing component, skips copying, point, line
 * and label bookkeeping, and ignores deletion and movement.
 */
package galvatix.transition;

import javax.swing.JComponent;

import galvatix.ModelArea;
import galvatix.ModelComponent;

class TempTransition extends Transition {

    @Override
    public JComponent getComponent() {
        // No component for a temporary transition
        return null;
    }

    @Override
    public void copyTo(ModelComponent src, ModelComponent dest, ModelComponent newSrc, ModelComponent newDest, ModelArea MODELAREA) {
        // Ignore
    }

    /**
     * Vertices inserted on a line of this transition are not recorded.
     */
    @Override
    public void addPoint(Vertex vertex) {
        // Ignore
    }

    @Override
    public void delete() {
        // Ignore
    }

    @Override
    public void moveWithParent(int xDiff, int yDiff) {
        // Ignore
    }

    @Override
    public void lineMoved() {
        // Ignore        
    }

    /**
     * Hands back the incoming index unchanged, claiming no z-order positions.
     */
    @Override
    public int reorder(int index, long rid) {
        return index;
    }

    @Override
    public void deletePoint(Vertex vertex) {
        // Ignore
    }

    @Override
    void deleteLine(Line line) {
        // Ignore
    }

    @Override
    protected void addLine(Line line) {
        // ignore
    }

    @Override
    protected void labelMoved() {
        // ignore
    }
}
