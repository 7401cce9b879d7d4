/*
 * Vertex is a small draggable square that serves as a bend point inside a transition, ending one
 * line (lIn) and starting the next (lOut). Dragging it moves the component and recomputes both
 * lines. Releasing the left button records an undo step that holds the old and new positions.
 * Deleting it from its popup menu merges the two neighbouring lines in one of three ways, and each
 * way is registered with the undo manager as a reverse/redo pair. It also persists its id, its
 * position and the ids of both lines, and can copy itself into another transition.
 */
package galvatix.transition;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import persistence.ComplexItem;

import galvatix.DisabledListener;
import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.ModelArtefact;
import galvatix.comment.Comment;
import galvatix.comment.DottedLineS2S;
import galvatix.popup.DeleteIcon;
import galvatix.state.State;
import galvatix.undo.Action;

public class Vertex extends JComponent implements LinePoint, ModelArtefact {

    /**
     * Keys that persist() uses to store the id of the line starting here (SRC_FOR) and the line
     * ending here (DEST_FOR).
     */
    public static final String SRC_FOR = "src_for";
    public static final String DEST_FOR = "dest_for";

    /**
     * lIn ends at this vertex and lOut starts here; the mouse, compute, delete and persist code
     * dereference both without null checks, so both must be set before the vertex is used.
     */
    protected Line lIn, lOut;
    /**
     * With SIZE 7, an offset of 3 lands on the middle pixel (0..6), which is why center and
     * border() use 3.
     */
    static final byte SIZE = 7;
    /**
     * Single-element array handed out by getPoints(); it always holds the same center object,
     * which is updated in place.
     */
    private Point[] points = new Point[1];
    /**
     * Set by the enter and exit handlers and read in paint() to choose the larger hover square.
     */
    private volatile boolean mouseIn = false;
    /**
     * pressPoint is the press location in this component's coordinates and serves as the drag
     * anchor.
     */
    private Point pressPoint, center;
    private JPopupMenu menu;
    /**
     * The line that survives a delete; each delete action sets it when it executes.
     */
    private Line keptLine;
    /**
     * rid stores the last reorder round seen, so reorder() handles each round only once.
     */
    private long id, rid;
    /**
     * Position at the last left-button press, which the undo action restores after a drag.
     */
    private int ox, oy;


    @Override
    public void addDest(Line l) {
        // Rejects a line that is already this vertex's outgoing line.
        checkLines(l, lOut);
        lIn = l;
    }


    /**
     * Throws only when l1 is non-null and is the same object as l2, so two nulls pass.
     */
    private static void checkLines(Line l1, Line l2){
        if(l1 != null && l1 == l2){
            throw new IllegalArgumentException("Error: vertex is source and destination for one line.");
        }
    }


    @Override
    public void addSrc(Line l) {
        checkLines(lIn, l);
        lOut = l;
    }


    @Override
    public void removeDest(Line l) {
        // Clears the slot only when it holds exactly the given line, so removing any other line
        // does nothing.
        if (l == lIn) lIn = null;
    }


    @Override
    public void removeSrc(Line l) {
        if (l == lOut) lOut = null;
    }


    public Vertex(int x, int y, DisabledListener disabledListener) {
        // For example, x=10 and y=20 give center (13,23).
        center = new Point(x + 3, y + 3);
        points[0] = center;
        setBounds(x, y, SIZE, SIZE);

        menu = new JPopupMenu("VERTEX");
        JMenuItem item = new JMenuItem(State.REMOVE, DeleteIcon.ICON);
        menu.add(item);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                ModelArea modelArea = getModelArea();
                // Wraps the whole delete in one undo step; delete() adds its own steps inside it.
                modelArea.UNDO_MANAGER.initiateStep();
                delete();
                modelArea.UNDO_MANAGER.finishStep();
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent ev) {
                disabledListener.componentWasClicked(null);
                mouseWasPressed(ev);
            }


            @Override
            public void mouseReleased(MouseEvent ev) {
                mouseWasReleased(ev);
                // After any release, the transition that owns lIn is told that lIn was clicked.
                lIn.transition.childClicked(lIn);
            }


            @Override
            public void mouseEntered(MouseEvent e) {
                mouseIn = true;
                repaint();
            }


            @Override
            public void mouseExited(MouseEvent e) {
                mouseIn = false;
                repaint();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent me) {
                // Moves relative to the press anchor, then redraws both attached lines.
                move(pressPoint, me);
                compute();
            }
        });
        setId(ModelArea.getId());
        ox = x;
        oy = y;
    }


    private void mouseWasPressed(MouseEvent ev) {
        // Reports the change before the click-count test, so double clicks are reported too but
        // leave pressPoint unchanged.
        lOut.MODELAREA.getChangedListener().somethingWasChanged(this);
        if (ev.getClickCount() > 1) {
            return;
        }
        pressPoint = ev.getPoint();
        if (ev.getButton() == MouseEvent.BUTTON1) {
            // A left press moves the vertex to the overlay and saves the current position as the
            // undo origin.
            lOut.MODELAREA.switchToOverlay(this);
            ox = getX();
            oy = getY();
        } else if (ev.getButton() == MouseEvent.BUTTON3) {
            popup();
        }
    }


    private void mouseWasReleased(MouseEvent ev) {
        if (ev.getButton() == MouseEvent.BUTTON1) {
            lOut.MODELAREA.switchBack();
            compute();
            // Redo captures the position at release and undo captures ox/oy from the press; for
            // example, a press at (20,30) and release at (50,30) give undo (20,30) and redo
            // (50,30). A step is recorded even when nothing moved.
            Action redo = new Action() {
                private int nx = getX(), ny = getY();

                @Override
                public ModelArea execute() {
                    setLocation(nx, ny);
                    compute();
                    return getModelArea();
                }
            };
            Action undo = new Action() {
                private int nx = ox, ny = oy;

                @Override
                public ModelArea execute() {
                    setLocation(nx, ny);
                    compute();
                    return getModelArea();
                }
            };
            lOut.MODELAREA.UNDO_MANAGER.initiateStep();
            lOut.MODELAREA.UNDO_MANAGER.addStep(undo, redo);
            lOut.MODELAREA.UNDO_MANAGER.finishStep();
        }
    }


    /**
     * Must run while lIn is still set, because it reaches the transition through lIn.
     */
    private void deleteHelp() {
        getParent().remove(this);
        lIn.transition.deletePoint(this);
    }


    @Override
    public void delete() {
        // The parent is captured first because deleteHelp() removes this vertex, after which
        // getParent() returns null.
        final Container PARENT = getParent();
        Action action, reverse;
        // Three cases follow: if lOut ends at a plain point, lIn is stretched to that point;
        // otherwise, if lIn starts at a plain point, lOut is stretched back to it; if neither
        // holds, a new line replaces both.
        boolean inOnlyPoints = lIn.src.onlyPoints(), outOnlyPoints = lOut.dest.onlyPoints();
        if (outOnlyPoints) {
            action = new Action() {

                @Override
                public ModelArea execute() {
                    deleteHelp();

                    // lIn takes over lOut's end, and that end registers lIn as an incoming line.
                    lIn.dest = lOut.dest;
                    lIn.dest.addDest(lIn);

                    lOut.delete();

                    lIn.compute(lIn.dest);
                    lIn.transition.labelMoved();
                    lIn.MODELAREA.reorder(0, 0);
                    keptLine = lIn;
                    return lIn.MODELAREA;
                }
            };
            reverse = new Action() {
                // The outgoing line is captured when reverse is built, so undo rebuilds the same
                // object.
                private final Line LO = lOut;


                @Override
                public ModelArea execute() {
                    LO.dest = lIn.dest;
                    LO.src = Vertex.this;
                    addSrc(LO);
                    LO.dest.addDest(LO);

                    // The far end first drops lIn, then lIn is pointed back to this vertex,
                    // restoring the two-segment chain.
                    lIn.dest.removeDest(lIn);
                    lIn.dest = Vertex.this;
                    lIn.dest.addDest(lIn);

                    lIn.transition.addLine(LO);
                    lIn.transition.addPoint(Vertex.this);
                    lIn.MODELAREA.add(Vertex.this);
                    lIn.MODELAREA.add(LO);
                    lIn.compute(lIn.dest);
                    LO.compute(Vertex.this);
                    lIn.transition.labelMoved();
                    lIn.MODELAREA.reorder(0, 0);
                    return lIn.MODELAREA;
                }
            };

            // The action runs immediately; it is then stored as the redo, with reverse as the
            // undo.
            action.execute();
            lIn.MODELAREA.UNDO_MANAGER.addStep(reverse, action);
        } else if (inOnlyPoints) {
            action = new Action() {

                @Override
                public ModelArea execute() {
                    deleteHelp();

                    // Mirror of the first case: lOut takes lIn's start and lIn is deleted.
                    lOut.src = lIn.src;
                    lOut.src.addSrc(lOut);

                    lIn.delete();

                    lOut.compute(lOut.dest);
                    lOut.transition.labelMoved();
                    lOut.MODELAREA.reorder(0, 0);
                    keptLine = lOut;
                    return getModelArea();
                }
            };
            reverse = new Action() {
                private final Line LI = lIn;


                @Override
                public ModelArea execute() {
                    // Reattaches the captured incoming line between the original start and this
                    // vertex, then returns lOut's start to this vertex.
                    LI.dest = Vertex.this;
                    LI.dest.addDest(LI);

                    LI.src = lOut.src;
                    LI.src.addSrc(LI);

                    lOut.src.removeSrc(lOut);
                    lOut.src = Vertex.this;
                    addSrc(lOut);

                    lOut.transition.addLine(LI);
                    lOut.transition.addPoint(Vertex.this);
                    lOut.MODELAREA.add(Vertex.this);
                    lOut.MODELAREA.add(LI);

                    lOut.compute(lIn.dest);
                    LI.compute(Vertex.this);
                    lOut.transition.labelMoved();
                    lIn.MODELAREA.reorder(0, 0);
                    return getModelArea();
                }
            };

            action.execute();
            lOut.MODELAREA.UNDO_MANAGER.addStep(reverse, action);
        } else {

            final Line NEW_LINE;
            // An exact class match is used, so only a source whose class is exactly Comment gets a
            // dotted line.
            if (lIn.src.getClass() == Comment.class) {
                // The new line is built once, outside the action, so every redo reinserts the same
                // object.
                NEW_LINE = new DottedLineS2S(lIn.transition, lIn.src, lOut.dest, lIn.MODELAREA);
            } else
                NEW_LINE = new LineS2S(lIn.transition, lIn.src, lOut.dest, lIn.MODELAREA);

            action = new Action() {

                @Override
                public ModelArea execute() {
                    deleteHelp();

                    Line.copyPoint(lIn.START, NEW_LINE.START); // lIn START to NEW START!
                    Line.copyPoint(lOut.END, NEW_LINE.END); // lOut END to NEW END!

                    lOut.delete();
                    // Read before lIn.delete(), which clears lIn, so NEW_LINE takes lIn's slot.
                    int index = PARENT.getComponentZOrder(lIn);
                    lIn.delete();

                    PARENT.add(NEW_LINE, index);

                    NEW_LINE.init();
                    NEW_LINE.transition.labelMoved();
                    NEW_LINE.MODELAREA.reorder(0, 0);
                    keptLine = NEW_LINE;

                    return NEW_LINE.MODELAREA;
                }
            };
            reverse = new Action() {
                private final Line LI = lIn, LO = lOut;


                @Override
                public ModelArea execute() {
                    // The model area is read before NEW_LINE.delete() runs; the vertex and both
                    // original lines are then reinitialised and added back.
                    ModelArea ma = NEW_LINE.MODELAREA;
                    NEW_LINE.delete();
                    LI.init();
                    LO.init();
                    ma.add(Vertex.this);

                    NEW_LINE.transition.addPoint(Vertex.this);

                    ma.add(LI);
                    ma.add(LO);

                    NEW_LINE.transition.labelMoved();
                    NEW_LINE.transition.repaint();
                    ma.reorder(0, 0);
                    return ma;
                }
            };

            action.execute();
            // Called on the undo manager just before this step is added.
            NEW_LINE.MODELAREA.UNDO_MANAGER.setReversedUndoOrder();
            NEW_LINE.MODELAREA.UNDO_MANAGER.addStep(reverse, action);
            // Only this branch runs this check on the surviving line.
            keptLine.checkEqualSrcDest();
        }
    }


    private void popup() {
        menu.show(this, 0, 0);
    }


    @Override
    public void paint(Graphics g) {
        // Hovering draws a 5x5 square (pixels 1..5); otherwise a 3x3 square (pixels 2..4) is
        // drawn.
        if (mouseIn)
            g.fillRect(1, 1, SIZE - 2, SIZE - 2);
        else
            g.fillRect(2, 2, SIZE - 4, SIZE - 4);
    }


    public void compute() {
        lIn.compute(this);
        lOut.compute(this);
    }


    @Override
    public int border() {
        return 3;
    }


    @Override
    public Point[] getPoints() {
        // For example, a vertex at (40,12) reports center (43,15).
        center.x = getX() + 3;
        center.y = getY() + 3;
        return points;
    }


    @Override
    public boolean onlyPoints() {
        return true;
    }


    public void moveWithParent(int x, int y) {
        // Each coordinate is clamped at 0, and the lines are recomputed only when a clamp
        // happened; for example, x=2 shifted by -5 gives -3, so the vertex is placed at 0 and
        // compute() runs.
        int nx = getX() + x, ny = getY() + y;
        setLocation(nx < 0 ? 0 : nx, ny < 0 ? 0 : ny);
        if (nx < 0 || ny < 0) {
            compute();
        }
    }


    public void move(Point p, MouseEvent e) {
        // The event is in local coordinates, so the move is the cursor's offset from the anchor; a
        // press at (3,3) and a drag to (8,2) move the vertex by (+5,-1).
        setLocation(getX() + e.getX() - p.x, getY() + e.getY() - p.y);
    }


    @Override
    public int reorder(int id, long rid1) {
        // If this round was already handled, the same index is returned; otherwise the vertex is
        // put at z-order id and id+1 is returned. For example, reorder(4, 9) gives 5 the first
        // time and 4 on a repeat.
        if (rid1 == rid) {
            return id;
        }
        rid = rid1;
        getParent().setComponentZOrder(this, id);
        repaint();
        return id + 1;
    }


    @Override
    public long getId() {
        return id;
    }


    @Override
    public void setId(long id) {
        this.id = id;
    }


    @Override
    public ComplexItem persist() {
        ComplexItem complexItem = new ComplexItem();
        // The name is the lowercased simple class name, "vertex" for this class.
        complexItem.name = getClass().getSimpleName().toLowerCase();
        complexItem.addItem("id", getId());
        complexItem.addItem("pos", getX() + "," + getY());
        complexItem.addItem(SRC_FOR, lOut.getId());
        complexItem.addItem(DEST_FOR, lIn.getId());
        return complexItem;
    }


    @Override
    public ModelArea getModelArea() {
        // Uses lIn when present and falls back to lOut.
        if (lIn != null) {
            return lIn.getModelArea();
        }
        return lOut.getModelArea();
    }


    @Override
    public JComponent getComponent() {
        return this;
    }


    public Vertex copyTo(Point upperLeft, final Transition TRANS, final ModelArea MODELAREA) {
        // The copy is offset by upperLeft and given a fresh id. addPoint happens at once and is
        // not undone; adding to the model area goes through an undo step whose undo removes the
        // copy.
        final Vertex RES = new Vertex(getX() + upperLeft.x,
                getY() + upperLeft.y,
                MODELAREA.DISABLED_LISTENER);
        RES.setId(ModelArea.getId());
        TRANS.addPoint(RES);
        final Action TO_ADD = () -> {
            MODELAREA.add(RES);
            return MODELAREA;
        };
        Action toRemove = () -> {
            MODELAREA.remove(RES);
            return MODELAREA;
        };
        MODELAREA.UNDO_MANAGER.addStep(toRemove, TO_ADD);
        TO_ADD.execute();
        return RES;
    }
}
