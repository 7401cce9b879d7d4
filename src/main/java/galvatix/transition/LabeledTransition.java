/*
 * Keeps a transition's trigger textfield tied to its chain of lines and vertices. The trigger is
 * built once, when the first line is added, and placed just below the first point of the middle
 * line. Whenever the label moves or is resized, labelMoved reattaches its connection line to
 * whichever line is closest. Moves, hover state, z-order, deletion, re-adding, persistence and
 * copying of the transition are all passed on to the label. Source changes and endpoint changes
 * refresh the label's checkers.
 */
package galvatix.transition;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;

import persistence.ComplexItem;

import galvatix.Language;
import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.errors.ErrorListener;
import galvatix.properties.PropertyComponent;
import galvatix.state.State;
import galvatix.text.Textfield;
import galvatix.undo.Action;

/**
 * This class represents a labeled transition.
 */
public class LabeledTransition extends Transition implements PropertyComponent {

    /**
     * The trigger for the transition.
     */
    private TransitionTextfield label;

    /**
     * Recalculates the label position, when resized.
     */
    private final ComponentListener COMPONENT_LISTENER
            = new ComponentAdapter() {
                @Override
                public void componentMoved(ComponentEvent e) {
                    labelMoved();
                }

                @Override
                public void componentResized(ComponentEvent e) {
                    labelMoved();
                }
            };

    /**
     * Creates a new labeled transition.
     */
    public LabeledTransition(ModelComponent src, ModelComponent dest) {
        super(src, dest);
    }

    /**
     * Will be called when this object should be resized due to invisibility of
     * state which was moved.
     *
     * @param component movedState
     * @param x x moved x
     * @param y y moved y
     */
    @Override
    public void moveAfterResize(State component, int x, int y) {
        // Each vertex is tested with a 3 px offset from its location. Example: a state at
        // (100,100) of size 50x40 and a vertex at (200,110) give yValue 113, which is inside
        // 100..140, and xValue 203, which is beyond 150. That vertex shifts by x only. Vertices
        // below the state and within its width shift by y only. All other vertices stay where they
        // are.
        for (Vertex point : POINTS) {
            int yValue = point.getY() + 3;
            int xValue = point.getX() + 3;
            if (yValue > component.getY() && yValue
                    < component.getY() + component.getHeight()) {
                if (xValue > component.getX() + component.getWidth()) {
                    point.moveWithParent(x, 0);
                    point.compute();
                }
            } else if (yValue > component.getY() + component.getHeight()
                    && xValue > component.getX() && xValue
                    < component.getX() + component.getWidth()) {
                point.moveWithParent(0, y);
                point.compute();
            }

        }
    }

    /**
     * The connection line is recomputed against the label after the move, so it ends at the
     * label's new border.
     */
    @Override
    public void setLabelLocation(int x, int y) {
        label.moveAlone(x, y);
        label.CONNECTION_LINE.compute(label);
    }

    /**
     * The checkers are taken from the current source for the current destination before super
     * runs. The label is disabled, and its visibility is set again afterwards, because the new
     * pair may have an EMPTY syntax checker.
     */
    @Override
    protected final void endpointChanged() {
        label.setSyntaxChecker(getSrc().getSyntaxChecker(getDest()));
        label.setTextfieldChecker(getSrc().getTransitionChecker());
        label.setEnabled(false);
        super.endpointChanged();
        setVisibility();
    }

    /**
     * Creates a label (a textfield as a transition trigger).
     */
    private void createTrigger() {
        // With n lines the middle one is index n/2, so 3 lines give index 1 and 4 lines give index
        // 2.
        Line centralLine = ALL_LINES.get((ALL_LINES.size() / 2));
        Textfield.SyntaxChecker sc
                = getSrc().getSyntaxChecker(getDest());
        // The syntax checker's string form becomes the label's starting text.
        label = new TransitionTextfield(
                sc.toString(),
                centralLine,
                getSrc().getTransitionChecker(),
                getModelArea(),
                sc);
        // Hovering over the label highlights the whole transition, and repaint passes that state
        // back to the label.
        label.OVERLAY.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {
                mouseOver = true;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mouseOver = false;
                repaint();
            }
        });
        // Listening before the first check, so an error found there reaches the error panel.
        label.addPropertyChangeListener("name", new ErrorListener(this));
        label.setEnabled(false);

        // From here on, every move or resize of the label runs labelMoved.
        label.addComponentListener(COMPONENT_LISTENER);

        Point middle = centralLine.getPoints()[0];
        // The label is centred horizontally on the line's first point and set 5 px below it.
        label.setLocation(middle.x - label.getWidth() / 2, middle.y + 5);
        label.CONNECTION_LINE.compute(label);
        setVisibility();
    }

    /**
     * The label is hidden when the source offers no syntax for this destination. Hiding it also
     * clears its text through ExternalTextfield.setVisible.
     */
    private void setVisibility() {
        label.setVisible(getSrc().getSyntaxChecker(getDest())
                != ModelComponent.EMPTY);
    }

    /**
     * This method calculates the connecting line between the middle of the
     * connection line and the transition trigger, if the trigger is set to
     * other component.
     */
    @Override
    protected void labelMoved() {
        // For each line, distance is measured from the line's first point to the nearest border
        // segment of the label. The line with the smallest distance wins. On a tie, the earlier
        // line in ALL_LINES is kept, because only a strictly smaller distance replaces it.
        double d, min = Double.MAX_VALUE;
        Line closest = null;
        for (Line line : new ArrayList<>(ALL_LINES)) {
            Point p = line.getPoints()[0];
            Point[] points = LineP2P.closestLine(p, label);
            d = Line2D.ptSegDist(
                    points[0].x, points[0].y,
                    points[1].x, points[1].y,
                    p.x, p.y);
            if (d < min) {
                min = d;
                closest = line;
            }
        }
        label.setDestination(closest);
    }

    @Override
    public void lineMoved() {
        // label is null until the first line has been added.
        if (label != null) {
            label.CONNECTION_LINE.moveWithParent();
        }
    }

    @Override
    public void setLabelText(String text) {
        label.setText(text);
    }

    @Override
    public TransitionTextfield getTrigger() {
        return label;
    }

    @Override
    protected void addLine(Line line) {
        // isEmpty is read before super.addLine, so the trigger is created only when the transition
        // had no line on entry.
        boolean createTrigger = isEmpty;
        super.addLine(line);
        if (createTrigger) {
            createTrigger();
        }
    }

    /**
     * Deletes label with line.
     */
    @Override
    public void delete() {
        // The label and its connection line are removed before the lines themselves.
        label.delete();
        super.delete();
    }

    /**
     * Adds itself to the user interface.
     *
     * @param area modelArea that holds this transition.
     */
    @Override
    public final void addToModelArea(ModelArea area) {
        label.addToModelArea();
        // delete() took the label from its checker; it is checked again as on a restore.
        if (label.getTextfieldChecker() != null) {
            label.getTextfieldChecker().checkTextfield(label);
        }
        super.addToModelArea(area);
    }

    @Override
    public void repaint() {
        super.repaint();
        if (label != null) {
            // The label shows the hover look while the transition is hovered or dragged.
            label.mouseOver = mouseOver || drag;
            label.repaint();
        }
    }

    @Override
    public int reorder(int index, long rid) {
        int i = super.reorder(index, rid);
        // The label and its connection line take the two z-order slots right after those super
        // used. This only happens when super actually placed something, that is, when the index
        // changed.
        if (i != index && label != null) {
            i = label.reorder(i);
        }
        return i;
    }

    @Override
    public void moveWithParent(int movedX, int movedY) {
        super.moveWithParent(movedX, movedY);
        if (label != null) {
            // The label moves by the same delta as the transition, clamped at 0 inside
            // moveWithParent.
            label.moveWithParent(movedX, movedY);
        }
    }

    @Override
    public ComplexItem persist() {
        ComplexItem ci = super.persist();
        if (label != null) {
            ComplexItem labelItem = label.persist();
            // The label is stored as a nested item named "trigger" inside the transition's item.
            labelItem.name = "trigger";
            ci.addPersistableItem(labelItem);
        }
        return ci;
    }

    @Override
    public boolean setSrc(ModelComponent src) {
        if (super.setSrc(src)) {
            // The checkers are refreshed only when super accepted the new source. The current
            // destination is kept.
            if (label != null) {
                label.setTextfieldChecker(src.getTransitionChecker());
                label.setSyntaxChecker(src.getSyntaxChecker(getDest()));
            }

            return true;
        }
        return false;
    }

    @Override
    public String getTypeName() {
        return "transition";
    }

    @galvatix.properties.Readable(name = "text")
    @Override
    public String getText() {
        return getTrigger().getText();
    }

    @galvatix.properties.Readable(name = "source")
    public String getSourceName() {
        return getSrc().getName();
    }

    @galvatix.properties.Readable(name = "destination")
    public String getDestName() {
        return getDest().getName();
    }

    @Override
    protected void childClicked(Line line) {
        getModelArea().getSelectListener().wasSelected(this);
    }

    @Override
    public String getTooltipText() {
        return Language.getText("transition");
    }

    @Override
    public JComponent getComponent() {
        return label;
    }

    @Override
    public void copyTo(ModelComponent src, ModelComponent dest,
            ModelComponent newSrc, ModelComponent newDest, ModelArea area) {
        // MOVED is the offset of the new source from the old one. For example, a source at (10,20)
        // copied to (60,20) gives (50,0), and every copied vertex is shifted by that offset.
        final Point MOVED = new Point();
        final LabeledTransition NEW_TRANSITION 
                = new LabeledTransition(newSrc, newDest);
        // COPIES maps each old endpoint and vertex to its copy, so every copied line can find its
        // new src and dest.
        final HashMap<LinePoint, LinePoint> COPIES
                = new HashMap<>();
        COPIES.put(src, newSrc);
        COPIES.put(dest, newDest);
        MOVED.x = newSrc.getX() - src.getX();
        MOVED.y = newSrc.getY() - src.getY();

        Action redo = () -> {
            NEW_TRANSITION.getTrigger().addToModelArea();
            return area;
        };
        Action undo = () -> {
            NEW_TRANSITION.getTrigger().delete();
            return area;
        };
        for (Vertex p : POINTS) {
            COPIES.put(p, p.copyTo(MOVED, NEW_TRANSITION, area));
        }
        for(Line l:ALL_LINES){
            l.copyTo(NEW_TRANSITION, 
                    COPIES.get(l.src), COPIES.get(l.dest), area, MOVED);
        }
        NEW_TRANSITION.setLabelText(getText());
        // Undoing the copy deletes the new trigger, and redoing it adds the trigger back to the
        // model area.
        area.UNDO_MANAGER.addStep(undo, redo);
    }
}
