package galvatix.pseudo;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import galvatix.GraphicsSettings;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.popup.PopupIcon;
import galvatix.properties.PropertyComponent;
import galvatix.resizer.Resizer;
import galvatix.state.Region;
import galvatix.state.State;
import galvatix.text.Textfield;
import galvatix.transition.Line;
import galvatix.transition.Transition;
import galvatix.undo.Action;

/**
 * A join pseudo state, drawn as a bar that can be placed horizontally or vertically, resized and rotated.
 * It has any number of incoming transitions and at most one outgoing transition.
 */
public class JoinState extends PseudoState
        implements PropertyComponent {
    /**
     * One shared array, overwritten and returned by every getPoints call, so callers that keep
     * corner points must copy them before the next call.
     */
    private final Point[] POINTS = new Point[]{new Point(), new Point(), new Point(), new Point()};
    private boolean resize = false;
    /**
     * Width in pixels of the resize grip at the far end of the bar; with the default width of 40 a
     * press at x > 36 starts a resize.
     */
    private static final int GRIP_SIZE = 4;
    private boolean vertical = false;
    /**
     * Orientation at the last mouse press; the orientation undo step restores this value.
     */
    private boolean verticalAtPress = vertical;
    private Resizer res = Resizer.DEFAULT_NULL;
    private static final int NEW_TRANSITION_ITEM = 0;
    private static final String ERROR = "incomingRegionError";
    private static final String JOIN = "join";

    final ArrayList<Line> TIN;
    final ArrayList<Line> TOUT;
    Point clickPoint;
    /**
     * Set while this bar rechecks the bars after it, or asks the bars before it for their
     * orthogonal state, so a cycle of bars ends when it comes back to this one.
     */
    boolean checking, searching;
    private static final int MIN_SIZE = 15;

    /**
     * Creates a new JoinState object with given position on parent component and outgoing and incoming edges
     *
     * @param x         x position
     * @param y         y position
     * @param modelarea the current panel.
     */
    protected JoinState(int x, int y, ModelArea modelarea) {
        // Default bar is horizontal, 40 wide and 10 high; rotate swaps the two sides.
        setBounds(x, y, 40, 10);
        TOUT = new ArrayList<>();
        setMinimumSize(new Dimension(40, 10));
        TIN = new ArrayList<>();
        this.modelarea = modelarea;
        addMouseListener(this.modelarea.DISABLED_LISTENER);
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (isDragged) {
                    mouseWasDragged(e);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                setCursor(e);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                mouseHasEntered();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mouseOver = false;
                repaint();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Stored before anything else because mouseWasDragged ignores drags until a press
                // has set it.
                clickPoint = e.getPoint();
                verticalAtPress = vertical;
                // Runs on every press so the popup's new-transition item reflects the current
                // outgoing count.
                manipulatePopup();
                if (e.getButton() == MouseEvent.BUTTON1) {
                    mouseLeftWasPressed();
                    // Only a single click on the grip at the far end of the bar starts a resize;
                    // double clicks and clicks elsewhere do not.
                    if (e.getClickCount() == 1) {
                        if (vertical) {
                            if (e.getY() > getHeight() - GRIP_SIZE) {
                                res = Resizer.DEFAULT_BOTTOM;
                                resize = true;
                            }
                        } else {
                            if (e.getX() > getWidth() - GRIP_SIZE) {
                                res = Resizer.DEFAULT_RIGHT;
                                resize = true;
                            }
                        }
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // The resize entry and the orientation entry from makeResizeUndo are both recorded
                // between initiateStep and finishStep.
                JoinState.this.modelarea.UNDO_MANAGER.initiateStep();
                if (resize) {
                    resize = false;
                    makeResizeUndo();
                    isDragged = false;
                } else {
                    mouseWasReleased();
                }
                getParent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                JoinState.this.modelarea.UNDO_MANAGER.finishStep();
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Any size change, including setBounds during rotate or a drag, recomputes the
                // attached geometry.
                compute();
            }
        });
    }

    /**
     * Creates a new JoinState object at given position with outgoing and incoming edges.
     *
     * @param x         the x position
     * @param y         the y position
     * @param modelarea the current panel.
     * @return a join state
     */
    public static JoinState CreateJoinState(int x, int y, ModelArea modelarea) {
        JoinState state = new JoinState(x, y, modelarea);
        // The popup is added as a child; manipulatePopup expects its item 0 to be the
        // new-transition entry.
        state.menu = new JoinPopup("JOIN", state);
        state.add(state.menu);
        return state;
    }

    @Override
    protected void makeResizeUndo() {
        super.makeResizeUndo();

        // The orientation step is recorded only when the size changed, so a press without a drag
        // adds no orientation entry.
        if (getHeight() != hOld || getWidth() != wOld) {
            final boolean IS_VERTICAL = vertical;
            Action redo = new Action() {
                @Override
                public ModelArea execute() {
                    vertical = IS_VERTICAL;
                    return modelarea;
                }
            };
            final boolean WAS_VERTICAL = verticalAtPress;
            Action undo = new Action() {
                @Override
                public ModelArea execute() {
                    vertical = WAS_VERTICAL;
                    return modelarea;
                }
            };
            modelarea.UNDO_MANAGER.addStep(undo, redo);
        }
    }

    /**
     * Changes the orientation (horizontal or vertical) and manipulates the bounds.
     */
    public void rotate() {
        // Stores the old size here, so makeResizeUndo sees a change even though the drag handlers
        // did not run.
        hOld = getHeight();
        wOld = getWidth();
        vertical = !vertical;
        if (vertical) {
            // Swaps width and height and resets the thickness to 10, so a 40 x 10 bar becomes 10 x
            // 40.
            setBounds(getX(), getY(), 10, getWidth());
        } else {
            setBounds(getX(), getY(), getHeight(), 10);
        }
        compute();
        repaint();
        makeResizeUndo();
    }

    @Override
    public boolean transitionAllowed(ModelComponent src) {
        // Refuses self loops and transitions whose source is a Decision.
        return super.transitionAllowed(src) && src != this && src.getClass() != Decision.class;
    }

    void manipulatePopup() {
        // At most one outgoing transition, so creating one is offered only while none exists.
        menu.getComponent(NEW_TRANSITION_ITEM).setEnabled(TOUT.isEmpty());
    }

    @Override
    public void addOutgoingTransition() {
        if (TOUT.isEmpty()) {
            modelarea.setupNewTransition(this);
        }
    }

    private void setCursor(MouseEvent e) {
        if (vertical) {
            if (e.getY() > getHeight() - GRIP_SIZE) {
                setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
            } else {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        } else {
            if (e.getX() > getWidth() - GRIP_SIZE) {
                setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            } else {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Resizing along the bar's axis below MIN_SIZE flips the orientation when the other coordinate
     * is past MIN_SIZE. For a horizontal bar dragged to x = 10, y = 30 it becomes vertical with
     * bounds 10 x 32, where the 2 is GRIP_SIZE / 2.
     */
    private void mouseWasDragged(final MouseEvent e) {
        // A drag with no prior press in this component is ignored.
        if (clickPoint == null) {
            return;
        }
        State.translatePoint(e, this);
        mouseOver = true;

        if (vertical) {
            if (resize) {
                // vertical border and vertical mouse move
                if (e.getY() > MIN_SIZE) {
                    // GRIP_SIZE / 2 keeps the cursor in the middle of the grip rather than on the bar's
                    // edge.
                    res.resize(e.getX() + GRIP_SIZE / 2, e.getY() + GRIP_SIZE / 2, this);
                    // vertical border and horizontal mouse move
                } else if (e.getX() > MIN_SIZE) {
                    vertical = false;
                    res = Resizer.DEFAULT_RIGHT;
                    setBounds(getX(), getY(), e.getX() + GRIP_SIZE / 2, 10);
                    getParent().setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                }
            } else {
                moveAlone(clickPoint, e);
                setNewParent(e);
            }
        } else {
            if (resize) {
                // horizontal border and horizontal mouse move
                if (e.getX() > MIN_SIZE) {
                    res.resize(e.getX() + GRIP_SIZE / 2, e.getY() + GRIP_SIZE / 2, this);
                    // horizontal border and vertical mouse move
                } else if (e.getY() > MIN_SIZE) {
                    vertical = true;
                    res = Resizer.DEFAULT_BOTTOM;
                    setBounds(getX(), getY(), 10, e.getY() + GRIP_SIZE / 2);
                    getParent().setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                    setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                }
            } else {
                moveAlone(clickPoint, e);
                setNewParent(e);
            }
        }
        compute();
    }

    @Override
    public void addDest(Line line) {
        // A line already listed as incoming or outgoing is never added twice.
        if (!TIN.contains(line) && !TOUT.contains(line)) {
            TIN.add(line);
        }
    }

    @Override
    public void addSrc(Line line) {
        // Keeps the rule of at most one outgoing transition, and a line already incoming cannot
        // become outgoing.
        if (TOUT.isEmpty() && !TIN.contains(line)) {
            TOUT.add(line);
        }
    }

    @Override
    public int border() {
        // A hovered bar shows a grip strip 2 * border() = 2 pixels thick at its far end.
        return mouseOver ? 1 : 0;
    }

    @Override
    public Point[] getPoints() {
        // Corners are inset by 1 pixel, in parent coordinates.
        POINTS[0].x = getX() + 1;
        POINTS[0].y = getY() + 1;

        POINTS[1].x = getX() + getWidth() - 1;
        POINTS[1].y = getY() + 1;

        POINTS[2].x = getX() + getWidth() - 1;
        POINTS[2].y = getY() + getHeight() - 1;

        POINTS[3].x = getX() + 1;
        POINTS[3].y = getY() + getHeight() - 1;

        return POINTS;
    }

    @Override
    public boolean onlyPoints() {
        return false;
    }

    @Override
    public void removeDest(Line line) {
        TIN.remove(line);
        // Removing an incoming line can clear or raise the region error, so the remaining sources
        // are checked again.
        checkIncomingTransition(line.transition);
    }

    @Override
    public void removeSrc(Line line) {
        TOUT.remove(line);
    }

    @Override
    public void paint(Graphics graphics) {
        // Fills use the color already set on graphics; only the grip strip gets its own color.
        if (isClicked) {
            graphics.fillRect(0, 0, getWidth(), getHeight());
            if (mouseOver) {
                if (vertical) {
                    graphics.setColor(GraphicsSettings.DEFAULT_DRAGGING_BACKGROUND);
                    graphics.fillRect(0, getHeight() - 2 * border(), getWidth(), 2 * border());
                } else {
                    graphics.setColor(GraphicsSettings.DEFAULT_DRAGGING_BACKGROUND);
                    graphics.fillRect(getWidth() - 2 * border(), 0, 2 * border(), getHeight());
                }
            }
        } else {
            if (mouseOver) {
                if (vertical) {
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.setColor(GraphicsSettings.DEFAULT_DRAGGING_BACKGROUND);
                    graphics.fillRect(0, getHeight() - 2 * border(), getWidth(), 2 * border());
                } else {
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.setColor(GraphicsSettings.DEFAULT_DRAGGING_BACKGROUND);
                    graphics.fillRect(getWidth() - 2 * border(), 0, 2 * border(), getHeight());
                }
            } else {
                // An unhovered, unselected bar is drawn with a 1 pixel margin on every side.
                graphics.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
            }
        }
    }

    @Override
    public List<Line> getIt() {
        return TIN;
    }

    @Override
    public List<Line> getOt() {
        return TOUT;
    }

    @Override
    @galvatix.properties.Readable(name = INTERNAL_NAME)
    public String getName() {
        // For example "join 7"; setId refreshes the tooltip because the id is part of the name.
        return getTypeName() + " " + getId();
    }

    /**
     * Sets the orientation to vertical and repaints, without changing the bounds.
     */
    public final void setVertical() {
        // Changes neither width nor height; the caller has to set vertical bounds itself.
        vertical = true;
        repaint();
    }

    /**
     * Returns the orthogonal state whose regions the incoming transitions come from. With only one incoming transition its source is returned.
     *
     * @return the orthogonal state, the single source, or null, if the sources are not in distinct regions of one orthogonal state.
     */
    public ModelComponent getOrthogonalState() {
        // A single source is returned as it is, without any region check.
        if (TIN.size() == 1) { // just one incoming transition
            return TIN.get(0).transition.getSrc();
        } else if (searching) {
            // a cycle of joins came back to this one, so there is no orthogonal state
            return null;
        } else {
            // Sources must all lie in distinct regions of one orthogonal state. Sources in regions
            // 0 and 1 of S give S; two sources in region 0 give null. An empty incoming list also
            // gives null.
            HashSet<Integer> regions = new HashSet<>();
            ModelComponent orthogonalState = null;
            ModelComponent state;
            for (Line transition : TIN) {
                // all sources need to lie in different regions of the same orthogonal state.
                state = transition.transition.getSrc();

                // a join source stands for the orthogonal state it joins
                if (state.getClass() == JoinState.class) {
                    // A join as source counts as the orthogonal state it joins, so nested joins
                    // can be checked.
                    JoinState join = (JoinState) state;
                    searching = true;
                    state = join.getOrthogonalState();
                    searching = false;
                }

                // find next orthogonal region
                if (orthogonalState == null) {
                    orthogonalState = getNextOrthogonalParentState(state);
                    if (State.isTechnicalParent(state, orthogonalState)) {
                        regions.add(getRegionNumber(state, orthogonalState));
                    } else {
                        return null;
                    }
                } else {// while other has to be the same
                    ModelComponent nextOrthogonal = getNextOrthogonalParentState(state);
                    // Set.add returns false for a region number already seen, which rejects two
                    // sources in one region.
                    if (orthogonalState != nextOrthogonal || !regions.add(getRegionNumber(state, nextOrthogonal))) {
                        return null;
                    }
                }
            }
            return orthogonalState;
        }
    }

    /**
     * Returns the state owning the closest orthogonal region around the given state. If there is no such region, null is returned.
     *
     * @param state a state
     * @return the next orthogonal parent state, or null, if the state is not contained in any orthogonal state.
     */
    static ModelComponent getNextOrthogonalParentState(ModelComponent state) {
        // Climbs physical parents until a region has a head or bottom neighbour, and returns the
        // component holding that region. A null state, or reaching a component with no region,
        // gives null.
        ModelComponent parent = state;
        while (parent != null) {
            Region r = parent.getRegion();
            if (r == null) {
                parent = null;
                break;
            } else {
                if (r.bottomRegion != null || r.headRegion != null) {
                    parent = parent.getPhysicalParent();
                    break;
                } else {
                    parent = parent.getPhysicalParent();
                }
            }
        }
        return parent;
    }

    @Override
    public boolean checkIncomingTransition(Transition transition) {
        // With no incoming lines there is nothing to check against regions, so any stale error is
        // cleared.
        if (TIN.isEmpty()) {
            modelarea.ERROR_MANAGER.removeError(this, ERROR);
            return super.checkIncomingTransition(transition);
        }
        ModelComponent orthogonalState = getOrthogonalState();
        if (orthogonalState == null) {
            modelarea.ERROR_MANAGER.addError(this, ERROR);
        } else {
            modelarea.ERROR_MANAGER.removeError(this, ERROR);
        }

        // A join fed by this one depends on this join's orthogonal state, so it is checked again,
        // unless a cycle of joins came back to this one.
        if (checking) {
            return orthogonalState != null;
        }
        checking = true;
        for (Line line : TOUT) {
            if (line.transition.getDest().getClass() == JoinState.class) {
                ((JoinState) line.transition.getDest()).checkIncomingTransition(line.transition);
            }
        }
        checking = false;
        return orthogonalState != null;
    }

    /**
     * Returns the region number of the ancestor of state which is a direct child of ancestorState.
     *
     * @param state         the state that is inside an orthogonal region.
     * @param ancestorState the parent state of state.
     * @return the region number or -1 if there is no such region.
     */
    public static int getRegionNumber(ModelComponent state, ModelComponent ancestorState) {
        // Walks up logic parents until reaching the child directly under ancestorState. Hitting
        // the root before that returns -1 when ancestorState is not null.
        ModelComponent parent = state, grandParent = state.getLogicParent();
        while (grandParent != ancestorState) {
            parent = grandParent;
            grandParent = grandParent.getLogicParent();
            if (grandParent == null && ancestorState != null) {
                return -1;
            }
        }
        return parent.getRegionNumber();
    }

    /**
     * Returns the EMPTY syntax checker for transitions to another join state, the pseudo state default otherwise.
     *
     * @param dest a transition destination.
     * @return the syntax checker for a transition to dest.
     */
    @Override
    public Textfield.SyntaxChecker getSyntaxChecker(ModelComponent dest) {
        if (dest.getClass() == JoinState.class) {
            // A transition from one join to another carries no label text.
            return EMPTY;
        } else {
            return super.getSyntaxChecker(dest);
        }
    }

    @Override
    public void setId(long id) {
        super.setId(id);
        setToolTipText(getName());
    }

    @Override
    public String getTypeName() {
        return JOIN;
    }

    @Override
    protected PseudoState getCopyState(ParentComponent parent) {
        return parent.newJoin();
    }

    /**
     * A class providing an Icon representing a JOIN state
     */
    public static class JoinIcon extends PopupIcon {
        public static final JoinIcon ICON = new JoinIcon();

        private JoinIcon() {
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D graphics = (Graphics2D) g;
            graphics.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
            // Draws a 16 x 4 bar at the bottom of a 16 x 16 icon, with two downward arrows ending
            // on it at x + 4 and x + 12.
            graphics.fillRect(x, y + 12, SIZE, 4);
            graphics.drawLine(x + 4, y, x + 4, y + 12);

            graphics.drawLine(x + 1, y + 8, x + 4, y + 12);
            graphics.drawLine(x + 4, y + 12, x + 8 - 1, y + 8);

            graphics.drawLine(x + 8 + 1, y + 8, x + 12, y + 12);
            graphics.drawLine(x + 12, y + 12, x + SIZE - 1, y + 8);
            graphics.drawLine(x + 12, y, x + 12, y + 12);
        }
    }
}
