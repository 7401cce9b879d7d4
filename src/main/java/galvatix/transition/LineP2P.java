package galvatix.transition;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;

import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.TempPoint;
import galvatix.undo.Action;

/**
 * This class represents a point to point connection line.
 */
public class LineP2P extends Line {

    /**
     * Creates a point to point line with points.
     * @param transition target transition
     * @param src source
     * @param dest destination
     * @param modelArea model area
     */
    public LineP2P(Transition transition, LinePoint src,
            LinePoint dest, ModelArea modelArea) {
        super(transition, src, dest, modelArea);
    }

    /**
     * Creates a line between two model components.
     * @param startVertex start point.
     * @param endVertex end point.
     * @param area model area
     */
    LineP2P(ModelComponent startVertex,
            ModelComponent endVertex, ModelArea area) {
        super(startVertex, endVertex, area);
    }

    /**
     * Creates an transparent temp line.
     * @param src start point.
     * @param dest end point.
     */
    public LineP2P(LinePoint src, TempPoint dest) {
        super(src, dest);
    }

    /**
     * Gets the two closest points of two areas.
     * @param a1 area 1
     * @param a2 area 2
     * @return two closest points.
     */
    static Point[] closestPoints(LinePoint a1, LinePoint a2) {
        // Compares every pair of corner points, first minimum kept on ties. Returns {point of a1,
        // point of a2}; both are null if either has no points.
        Point p1 = null, closest1 = null, p2 = null, closest2 = null;
        double d, min = Double.MAX_VALUE;
        Point[] points1 = a1.getPoints();
        Point[] points2 = a2.getPoints();

        for (int i = 0; i < points1.length; i++) {
            p1 = points1[i];
            for (int j = 0; j < points2.length; j++) {
                p2 = points2[j];
                d = Point.distance(p1.x, p1.y, p2.x, p2.y);
                if (d < min) {
                    min = d;
                    closest1 = p1;
                    closest2 = p2;
                }
            }
        }
        return new Point[]{closest1, closest2};
    }

    /**
     * Gets the closest point to another point of a transition vertex item or
     * state.
     * @param point TransitionPoint or state
     * @param a the closest line of this target is used.
     * @return point on the border of the area.
     */
    public static Point closestPoint(Point point, LinePoint a) {
        Point[] points = a.getPoints();
        // A one-point target is its own closest point.
        if (points.length == 1) {
            return points[0];
        }
        Point[] border = Line.closestLine(point, a);
        double bd0 = Point2D.distance(
                border[0].x, border[0].y,
                point.x, point.y);
        double bd1 = Point2D.distance(
                border[1].x, border[1].y,
                point.x, point.y);
        // Returns the end of the nearest border segment closer to point; on equal distance
        // border[0].
        return bd0 > bd1 ? border[1] : border[0];
    }

    @Override
    protected void computePoint(LinePoint dest) {
        // The parameter is ignored; both ends come from this line's own endpoints, src to START
        // and dest to END.
        Point[] pts = closestPoints(this.dest, this.src);
        copyPoint(pts[1], START);
        copyPoint(pts[0], END);
    }

    /**
     * Creates a line with the same propoerties as this line.
     *
     * @param newM new point in the middle.
     * @return new line.
     */
    protected LineP2P getInsertedLineP2P(Vertex newM) {
        // The new line runs from the inserted vertex to this line's current destination.
        return new LineP2P(transition, newM, dest, MODELAREA);
    }

    @Override
    Vertex insertVertex(int x, int y) {
        final Vertex newM = new Vertex(x, y, MODELAREA.DISABLED_LISTENER);
        final Line insertedLine = getInsertedLineP2P(newM);
        final LineP2P thisLine = this;
        insertedLine.setId(ModelArea.getId());
        Action undo = new Action() {
            @Override
            public ModelArea execute() {
                newM.delete();
                MODELAREA.reorder(0, 0);
                return MODELAREA;
            }
        };
        Action redo = new Action() {
            @Override
            public ModelArea execute() {
                // Splits this line: it now ends at newM, and the inserted line continues from newM
                // to the old destination.
                insertedLine.init();
                dest.removeDest(thisLine);
                dest = newM;
                dest.addDest(thisLine);
                // The inserted line, this line and newM are placed at this line's former z-order
                // index.
                int index = MODELAREA.MAIN_LAYER.getComponentZOrder(thisLine);
                MODELAREA.remove(thisLine);
                MODELAREA.add(insertedLine, index);
                MODELAREA.add(thisLine, index);
                MODELAREA.add(newM, index);
                insertedLine.compute(newM);
                compute(newM);

                transition.addPoint(newM);
                MODELAREA.reorder(0, 0);
                return MODELAREA;
            }
        };
        // Runs at once, then registers so redo repeats the same split.
        redo.execute();
        MODELAREA.UNDO_MANAGER.addStep(undo, redo);
        return newM;
    }

    @Override
    protected void paintHead(Graphics g) {
        // No arrowhead when the destination is exactly a Vertex; subclasses of Vertex still get
        // one.
        if (dest.getClass() != Vertex.class) {
            super.paintHead(g);
        }
    }

    @Override
    boolean checkLine() {
        // True only when both ends accept points only; & evaluates both calls.
        return src.onlyPoints() & dest.onlyPoints();
    }

    /**
     * Creates a new line.
     *
     * @param transition parent transition
     * @param src src.
     * @param dest dest.
     * @param area modelarea.
     * @return new line.
     */
    @Override
    protected Line createLine(Transition transition, LinePoint src, LinePoint dest,
            ModelArea area) {
        return new LineP2P(transition, src, dest, area);
    }
}
