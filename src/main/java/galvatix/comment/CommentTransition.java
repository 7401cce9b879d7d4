/*
 * Links two model components with a transition that ignores line and label moves, shows the
 * localized "link" tooltip and uses its trigger as its component. copyTo rebuilds it between new
 * endpoints: old endpoints map to new ones, each vertex is copied shifted by the parent's move,
 * and each line is then recreated between the mapped ends.
 */
package galvatix.comment;

import java.awt.Point;
import java.util.HashMap;

import javax.swing.JComponent;

import galvatix.Language;
import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.transition.Line;
import galvatix.transition.Transition;
import galvatix.transition.Vertex;

public class CommentTransition extends Transition {
    public CommentTransition(ModelComponent parent, ModelComponent child) {
        super(parent, child);
    }

    @Override
    public void lineMoved() {
        // nothing to do
    }

    @Override
    public String getTooltipText() {
        return Language.getText("link");
    }

    @Override
    public JComponent getComponent() {
        return getTrigger();
    }

    @Override
    protected void labelMoved() {
        // nothing to do

    }

    @Override
    public void copyTo(ModelComponent oldParent, ModelComponent oldChild, ModelComponent newParent, ModelComponent newChild,
                       ModelArea area) {
        Point offset = new Point();

        // create drawing
        Transition newTransition = new CommentTransition(newParent, newChild);

        // map old points to new points
        HashMap<Object, Object> oldToNew = new HashMap<Object, Object>();
        oldToNew.put(oldParent, newParent);
        oldToNew.put(oldChild, newChild);

        // Every vertex is shifted by how far the parent moved, e.g. old parent at (10, 20) and new
        // parent at (110, 50) give an offset of (100, 30).
        offset.x = newParent.getX() - oldParent.getX();
        offset.y = newParent.getY() - oldParent.getY();

        // Vertices must be in the map before the lines are copied, because each line looks up the
        // copies of its ends there.
        for (Vertex vertex : POINTS) {
            oldToNew.put(vertex, vertex.copyTo(offset, newTransition, area));
        }

        // create lines
        for (Line line : ALL_LINES) {
            line.copyTo(newTransition, (LinePoint) oldToNew.get(line.src), (LinePoint) oldToNew.get(line.dest), area, offset);
        }
    }

}
