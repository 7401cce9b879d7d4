/*
 * Lays out and edits a transition segment from a state to a point-only end. computePoint takes the
 * nearest points between the two ends, then re-aims START for a straight run when src's nearby
 * edge spans END. insertVertex moves this line's end onto a new vertex and adds a point-to-point
 * line from that vertex to the old destination, as one undoable step.
 */
package galvatix.transition;

import java.awt.Point;

import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.TempPoint;
import galvatix.undo.Action;

/**
 * LineS2P
 * 
 * Creates an "endlink" line whose source is a State and whose destination is a point.
 */
public class LineS2P extends Line {

    public LineS2P(Transition transition, LinePoint src, LinePoint dest, ModelArea MODELAREA) {
        super(transition, src, dest, MODELAREA);
    }

    protected LineS2P(ModelComponent src, ModelComponent dest, ModelArea MODELAREA) {
        super(src, dest, MODELAREA);
    }

    public LineS2P(LinePoint src, TempPoint dest) {
        super(src, dest);
    }

    @Override
    boolean checkLine() {
        // Valid only when src is not point-only and dest is; both sides are always evaluated.
        return !src.onlyPoints() & dest.onlyPoints();
    }


    @Override
    protected void computePoint(LinePoint p) {
        int above = 0;
        int below = 0;
        int left = 0;
        int right = 0;

        //get the start by finding the closest point connecting src/dest
        Point[] cross = LineP2P.closestPoints(src, dest);
        // END takes cross[1] and START takes cross[0] from the point-to-point search; START may be
        // replaced below.
        copyPoint(cross[1], END);
        copyPoint(cross[0], START);
        //now, preserve side-connections to State.
        cross = closestLine(END, src);

        for (Point p2 : cross) {
            if (END.x < p2.x) {
                left = 1;
            } else if (END.x > p2.x) {
                right = 1;
            }

            if (END.y < p2.y) {
                above = 1;
            } else if (END.y > p2.y) {
                below = 1;
            }
        }

        // If src's points straddle END vertically, START moves to (cross[0].x, END.y), a
        // horizontal run; with no straddle either way, the closest-point START stays as it was.
        if ((above & below) != 0) { //vertical line with horizontal approach.
            START.x = cross[0].x;
            START.y = END.y;
        } else if ((right & left) != 0) { //horizontal line with vertical approach.
            START.x = END.x;
            START.y = cross[1].y;
        }
    }

    /**
     * Create a new LineP2P from the vertex to the dest.
     */
    protected LineP2P getInsertedLineP2P(Vertex vertex) {
        return new LineP2P(transition, vertex, dest, MODELAREA);
    }

    @Override
    Vertex insertVertex(final int x, final int y) {
        final Vertex vertex = new Vertex(x, y, MODELAREA.DISABLED_LISTENER);
        //Create a new line and set the ID
        final Line insertedLine = getInsertedLineP2P(vertex);

        final LineS2P self = this;
        // Given once outside redo, so repeated redos keep the same id.
        insertedLine.setId(ModelArea.getId());

        Action undo = new Action() {
            @Override
            public ModelArea execute() {
                vertex.delete();
                MODELAREA.reorder(0, 0L);
                return MODELAREA;
            }
        };

        Action redo = new Action() {
            @Override
            public ModelArea execute() {

                insertedLine.init();

                // This line now ends at the vertex, and the inserted line carries on to the old
                // destination.
                dest.removeDest(self);
                dest = vertex;
                dest.addDest(self);

                int nextIndex;
                // The three components are re-added at the z-order slot this line held.
                nextIndex = MODELAREA.MAIN_LAYER.getComponentZOrder(self);
                MODELAREA.remove(self);

                MODELAREA.add(insertedLine, nextIndex);
                MODELAREA.add(self, nextIndex);
                MODELAREA.add(vertex, nextIndex);

                insertedLine.compute(vertex);

                compute(vertex);

                transition.addPoint(vertex);
                MODELAREA.reorder(0, 0L);
                return MODELAREA;
            }
        };

        //do the redo at the beginning.
        redo.execute();

        // Registered only after redo has already applied the change.
        MODELAREA.UNDO_MANAGER.addStep(undo, redo);
        return vertex;
    }

    @Override
    protected Line createLine(Transition transition, LinePoint src, LinePoint dest, ModelArea MODELAREA) {
        return new LineS2P(transition, src, dest, MODELAREA);
    }
}
