/*
 * Dotted line whose two split hooks each return a dotted piece, so a link keeps its dotted look
 * when it gains a vertex. Painting, moveSrc and createLine follow the other dotted line types.
 */
package galvatix.comment;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.transition.Line;
import galvatix.transition.LineP2S;
import galvatix.transition.LineS2P;
import galvatix.transition.LineS2S;
import galvatix.transition.Transition;
import galvatix.transition.Vertex;

public class DottedLineS2S extends LineS2S {
    public DottedLineS2S(Transition transition, LinePoint src, LinePoint dest, ModelArea area) {
        super(transition, src, dest, area);
    }

    @Override
    protected LineS2P getInsertedLinesS2P(Vertex vertex) {
        // First piece: from this line's source to the inserted vertex.
        return new DottedLineS2P(transition, src, vertex, MODELAREA);
    }

    @Override
    protected LineP2S getInsertedLineP2S(Vertex vertex) {
        // Second piece: from the inserted vertex to this line's end.
        return new DottedLineP2S(transition, vertex, dest, MODELAREA);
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
        return new DottedLineS2S(transition, src, dest, area);
    }

}
