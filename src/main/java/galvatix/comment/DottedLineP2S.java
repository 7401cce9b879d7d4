/*
 * Dotted form of the line that ends at a state, used by links. Splitting and createLine both yield
 * dotted lines, so a link that is split or copied stays dotted.
 */
package galvatix.comment;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.transition.Line;
import galvatix.transition.LineP2P;
import galvatix.transition.LineP2S;
import galvatix.transition.Transition;
import galvatix.transition.Vertex;

/**
 * Dotted Line being drawn from points to states.
 */
public class DottedLineP2S extends LineP2S {

    public DottedLineP2S(Transition transition, LinePoint src, LinePoint dest, ModelArea area) {
        super(transition, src, dest, area);
    }

    @Override
    protected LineP2P getInsertedLineP2P(Vertex vertex) {
        // Unlike the point-to-point case, the inserted piece covers the start, running from this
        // line's source to the new vertex.
        return new DottedLineP2P(transition, src, vertex, MODELAREA);
    }

    @Override
    public void paint(Graphics g) {
        paintDottedLine(this, g);
    }

    @Override
    protected boolean moveSrc(MouseEvent e) {
        return false;
    }

    @Override
    protected Line createLine(Transition transition, LinePoint src, LinePoint dest, ModelArea area) {
        return new DottedLineP2S(transition, src, dest, area);
    }

}
