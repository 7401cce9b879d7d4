package galvatix.transition;

import java.awt.Point;
import java.awt.geom.Point2D;

import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.undo.Action;

/*
* Line from one state to another.
*/
public class LineS2S extends Line {
    protected LineS2S(ModelComponent src, ModelComponent dest, ModelArea MODELAREA) {
        super(src, dest, MODELAREA);

    }

    public LineS2S(Transition transition, LinePoint src, LinePoint dest, ModelArea MODELAREA) {
        super(transition, src, dest, MODELAREA);

    }

    @Override
    boolean checkLine() {
        // Both ends must be states.
        return !src.onlyPoints() & !dest.onlyPoints();
    }

    protected LineS2P getInsertedLinesS2P(Vertex vertex) {
        return new LineS2P(transition, src, vertex, MODELAREA);
    }

    protected LineP2S getInsertedLineP2S(Vertex vertex) {
        return new LineP2S(transition, vertex, dest, MODELAREA);
    }

    /**
     * Replaces this line with a state-to-vertex line and a vertex-to-state line. Redo runs once
     * here, and both actions are registered as one undo step.
     */
    @Override
    final Vertex insertVertex(final int x, final int y) {

        final Vertex vertex = new Vertex(x, y, MODELAREA.DISABLED_LISTENER);
        final LineS2P srcLine = getInsertedLinesS2P(vertex);
        final LineP2S destLine = getInsertedLineP2S(vertex);

        final LineS2S self = this;
        
        Action undo = new Action() {
            @Override
            public ModelArea execute() {
                //re-add this line to the transition
                transition.addLine(self);
                
                srcLine.delete();
                destLine.delete();

                MODELAREA.remove(vertex);
                transition.deletePoint(vertex);
                
                src.addSrc(self);
                dest.addDest(self);
                MODELAREA.add(self);
                transition.labelMoved();
                MODELAREA.reorder(0, 0L);
                return MODELAREA;
            }
        };
        
        Action redo = new Action() {
            @Override
            public ModelArea execute() {

                int nextIndex;
                // Read before self.delete() so the two halves and the vertex take this line's
                // slot.
                nextIndex = MODELAREA.MAIN_LAYER.getComponentZOrder(self);
                
                srcLine.init();
                destLine.init();
                
                self.delete();
                MODELAREA.add(srcLine, nextIndex);
                // Ids are drawn inside redo, so each replay gives the halves fresh ids.
                srcLine.setId(ModelArea.getId());
                MODELAREA.add(destLine, nextIndex);
                destLine.setId(ModelArea.getId());
                MODELAREA.add(vertex, nextIndex);

                srcLine.compute(vertex);
                destLine.compute(vertex);
                
                transition.addPoint(vertex);
                transition.labelMoved();
                MODELAREA.reorder(0, 0L);
                return MODELAREA;
            }
        };

        redo.execute();

        MODELAREA.UNDO_MANAGER.addStep(undo, redo);
        return vertex;
    }

    /**
     * Finds the point of the given Line Point closest to the specified Point.
     *
     * @param p the point to measure from
     * @param dest the Line Point whose points are searched
     * @return the closest point of dest
     */
    protected static Point closestPoint(Point p, LinePoint dest) {

        // An empty point array throws here. On ties the lowest index wins, because the comparison
        // is strict.
        Point[] destPoints = dest.getPoints();
        int closestPointIndex = 0;
        Point closestPoint = destPoints[0];
        double closestPointD = Point2D.distance(p.x, p.y, closestPoint.x, closestPoint.y);

        for (int d = 0; d < destPoints.length; d++) {
            Point destPoint = destPoints[d];
            double distance = Point2D.distance(p.x, p.y, destPoint.x, destPoint.y);
            if (distance < closestPointD) {
                closestPointD = distance;
                closestPointIndex = d;
            }
        }

        return destPoints[closestPointIndex];

    }

    //adjusts END for a side connection to dest; returns false for a normal approach
    private boolean fromSrc() {
        int above = 0;
        int below = 0;
        int left = 0;
        int right = 0;

        Point[] cross = closestLine(START, dest);

        // A flag is set when an edge end lies on that side of START. Both flags of one axis mean
        // the edge spans START on that axis.
        for (Point p : cross) {

            if (START.x < p.x) {
                left = 1;
            } else if (START.x > p.x) {
                right = 1;
            }

            if (START.y < p.y) {
                above = 1;
            } else if (START.y > p.y) {
                below = 1;
            }
        }
        if ((above & below & right & left) != 0) { // start inside dest.
            // Returning true leaves END untouched, and computePoint then skips snapping it.
            return true;
        } else if ((above & below) != 0) { //vertical line with horizontal approach.
            END.x = cross[0].x;
            END.y = START.y;
            return true;
        } else if ((right & left) != 0) { //horizontal line with vertical approach.
            END.x = START.x;
            END.y = cross[1].y;
            return true;
        } else {
            //normal approach to perpendicular line.
            return false;
        }
    }

    //adjusts START for a side connection to src; returns false otherwise
    private boolean fromDest() {
        int above = 0;
        int below = 0;
        int left = 0;
        int right = 0;

        Point[] cross = closestLine(END, src);

        for (Point p : cross) {

            if (END.x < p.x) {
                left = 1;
            } else if (END.x > p.x) {
                right = 1;
            }

            if (END.y < p.y) {
                above = 1;
            } else if (END.y > p.y) {
                below = 1;
            }
        }

        // Unlike fromSrc, this case returns false, so computePoint snaps START to src's nearest
        // point.
        if ((above & below & right & left) != 0) {
            return false;
        } else if ((above & below) != 0) { //vertical line with horizontal approach.
            START.x = cross[0].x;
            START.y = END.y;
            return true;
        } else if ((right & left) != 0) { //horizontal line with vertical approach.
            START.x = END.x;
            START.y = cross[1].y;
            return true;
        } else {
            //this is normal for a perpendicular approach
            return false;
        }
    }

    @Override
    protected void computePoint(LinePoint p) {

        // The end that did not move anchors first. A moved dest gets END placed from START, and
        // START is then refined from the new END. Otherwise the order is reversed.
        if (p == dest) {
            if (!fromSrc()) { //it's not being placed inside the other one.
                Point closest = closestPoint(START, dest);
                copyPoint(closest, END);
            }

            if (!fromDest()) {
                Point closest = closestPoint(END, src);
                copyPoint(closest, START);
            }
        } else {
            if (!fromDest()) { //we aren't placing the point in src.
                Point closest = closestPoint(END, src);
                copyPoint(closest, START);
            }

            if (!fromSrc()) { //we didnt place it in the other's spot.
                Point closest = closestPoint(START, dest);
                copyPoint(closest, END);
            }
        }
    }

    @Override
    public Line copyTo(Transition transition, LinePoint src, LinePoint dest, ModelArea MODELAREA, Point offset) {

        Line line = super.copyTo(transition, src, dest, MODELAREA, offset);
        // Copy any seperate START position as this isn't specified in copyTo
        line.START.x = START.x + offset.x;
        line.START.y = START.y + offset.y;
        line.compute(line.dest);
        return line;

    }

    @Override
    protected Line createLine(Transition transition, LinePoint src, LinePoint dest, ModelArea MODELAREA) {
        return new LineS2S(transition, src, dest, MODELAREA);
    }
}
