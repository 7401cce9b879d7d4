/*
 * Dotted line type for links, with a second constructor that takes a TempPoint end. Like the other
 * dotted types, it paints dotted, answers false to moveSrc and recreates itself as the same type.
 */
package galvatix.comment;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.TempPoint;
import galvatix.transition.Line;
import galvatix.transition.LineP2P;
import galvatix.transition.LineS2P;
import galvatix.transition.Transition;
import galvatix.transition.Vertex;

public class DottedLineS2P extends LineS2P {
    public DottedLineS2P(Transition transition, LinePoint src, LinePoint dest, ModelArea area) {
        super(transition, src, dest, area);
    }

    public DottedLineS2P(LinePoint src, TempPoint dest) {
        super(src, dest);
    }

    @Override
    protected LineP2P getInsertedLineP2P(Vertex vertex) {
        // The split-off piece runs from the inserted vertex to this line's end.
        return new DottedLineP2P(transition, vertex, dest, MODELAREA);
    }

    @Override
    public void paint(Graphics g) {
        paintDottedLine(this, g);
    }

    @Override
    protected boolean moveSrc(MouseEvent e) {
        // Rejects every mouse event, whatever its position.
        return false;
    }

    @Override
    protected Line createLine(Transition transition, LinePoint src, LinePoint dest, ModelArea area) {
        return new DottedLineS2P(transition, src, dest, area);
    }

}
