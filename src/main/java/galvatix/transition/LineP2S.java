/*
 * Lays out and edits a transition segment that runs from a point-only end to a state. closestLine
 * finds the source point and the destination edge that lie nearest each other, and computePoint
 * turns them into START and END, using a straight horizontal or vertical run when that edge spans
 * the start point. insertVertex splits the segment with a new vertex, applies the change at once
 * and records it as one undoable step.
 */
package galvatix.transition;

import java.awt.Point;
import java.awt.geom.Line2D;

import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.undo.Action;

/**
 * LineP2S 
 * 
 * Represents an "endlink" line whose source is a Point
 * and whose destination is a State.
 *
 */
public class LineP2S extends Line {

    public LineP2S(Transition transition, LinePoint src, LinePoint dest, ModelArea MODELAREA) {
        super(transition, src, dest, MODELAREA);
    }

    LineP2S(ModelComponent src, ModelComponent dest, ModelArea MODELAREA) {
        super(src, dest, MODELAREA);

    }

    @Override
    boolean checkLine() {
        // Valid only when src consists solely of points and dest does not; the non-short-circuit &
        // evaluates both calls.
        return src.onlyPoints() & !dest.onlyPoints();
    }

    /**
     * Tests every source point against every edge of dest and returns {source point, edge end A,
     * edge end B} for the smallest point-to-segment distance.
     */
    static Point[] closestLine(LinePoint src, LinePoint dest) {
        Point affectedSrcPoint = null;
        Point closestEdgeA = null;
        Point closestEdgeB = null;

        double closestD = Double.MAX_VALUE;
        Point[] srcPoints = src.getPoints();
        Point[] destPoints = dest.getPoints();

        // A single-point destination has no edges, so the point-to-point search is used instead.
        if (destPoints.length == 1) {
            return LineP2P.closestPoints(src, dest);
        }

        for (int s = 0; s < srcPoints.length; s++) {
            Point p = srcPoints[s];
            for (int i = 0, k = 1; i < destPoints.length; i++, k++) {
                Point destA = destPoints[i];
                // k % length wraps the last index back to 0, so the final edge closes the outline
                // from the last point back to the first.
                Point destB = destPoints[k % destPoints.length];

                double d = Line2D.ptSegDist(destA.x, destA.y, destB.x, destB.y, p.x, p.y);

                if (d < closestD) {
                    closestD = d;
                    closestEdgeA = destA;
                    closestEdgeB = destB;
                    affectedSrcPoint = p;
                } else //2 lines at same distance.
                if (d == closestD) {
                    // On a tie the stored edge collapses to one end: B becomes A when the new edge
                    // ends on that same Point object, otherwise A becomes B, so computePoint sees
                    // no straddle and aims END at that single point.
                    if (destB == closestEdgeA) {
                        closestEdgeB = closestEdgeA;
                    } else {
                        closestEdgeA = closestEdgeB;
                    }
                }
            }
        }

        return new Point[]{affectedSrcPoint, closestEdgeA, closestEdgeB};
    }

    @Override
    protected void computePoint(LinePoint p) {
        int above = 0;
        int below = 0;
        int left = 0;
        int right = 0;

        Point[] cross = closestLine(src, dest);
        copyPoint(cross[0], START);

        // cross[0] is START itself, so only the two edge ends are checked to record on which sides
        // of START they lie.
        for (int i = 1; i < cross.length; i++) {
            if (START.x < cross[i].x) {
                left = 1;
            } else if (START.x > cross[i].x) {
                right = 1;
            }

            if (START.y < cross[i].y) {
                below = 1;
            } else if (START.y > cross[i].y) {
                above = 1;
            }
        }

        // Edge ends on both sides vertically mean the edge spans START's height: START (10,50)
        // with edge (100,0)-(100,100) sets both flags and gives END (100,50), a horizontal line.
        if ((above & below) != 0) { //vertical line with horizontal approach.
            END.x = cross[1].x;
            END.y = START.y;
        } else if ((right & left) != 0) { //horizontal line with vertical approach.
            END.x = START.x;
            END.y = cross[1].y;
        } else { //normal approach to perpendicular line.
            copyPoint(cross[1], END);
        }
    }

    /**
     * Create a new LineP2P from the src to the given vertex
     */
    protected LineP2P getInsertedLineP2P(Vertex vertex) {
        return new LineP2P(transition, src, vertex, MODELAREA);
    }

    @Override
    Vertex insertVertex(final int x, final int y) {

        final Vertex vertex = new Vertex(x, y, MODELAREA.DISABLED_LISTENER);

        //Create a new line 
        final Line insertedLine = getInsertedLineP2P(vertex);
        // The id is assigned once here rather than in redo, so every redo keeps the same id.
        insertedLine.setId(ModelArea.getId());

        final LineP2S self = this;
        Action undo = new Action() {
            @Override
            public ModelArea execute() {
                vertex.delete();
                getParent().remove(vertex);
                MODELAREA.reorder(0, 0L);
                return MODELAREA;
            }
        };

        Action redo = new Action() {
            @Override
            public ModelArea execute() {
                insertedLine.init();

                // This line now starts at the vertex, while the inserted line covers the old
                // source up to the vertex.
                src.removeSrc(self);
                src = vertex;
                src.addSrc(self);

                int nextIndex;
                // The three components go back in at the z-order slot this line held.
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

        redo.execute();

        MODELAREA.UNDO_MANAGER.addStep(undo, redo);
        return vertex;
    }

    @Override
    protected Line createLine(Transition transition, LinePoint src, LinePoint dest, ModelArea MODELAREA) {
        return new LineP2S(transition, src, dest, MODELAREA);
    }
}
