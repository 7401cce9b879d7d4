package galvatix.transition;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import persistence.ComplexItem;

import galvatix.GraphicsSettings;
import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.text.Textfield;
import galvatix.undo.Action;
import galvatix.undo.UndoRedoManager;
import galvatix.validate.TextfieldChecker;

/**
 * This Textfield manages transitions and legends;
 */
public abstract class ExternalTextfield extends Textfield implements LinePoint {

    /**
     * Mouse positon, when dragging started.
     */
    private Point pressPoint = null;

    /**
     * When dragging started, this contains the old position. If the location
     * changed in mouseReleased, this location is the old position.
     */
    private Point oldPosition = null;

    /**
     * Temp storage for the corners for connector lines.
     */
    private final Point[] POINTS = {new Point(), new Point(), new Point(),
        new Point()};

    /**
     * Number of the points on the corners.
     */
    private static final int POINT_COUNT = 4;

    /**
     * Number of the points on the corners/2.
     */
    private static final int HALF_POINT_COUNT = POINT_COUNT / 2;

    /**
     * Attributes for center alignment
     */
    private static final SimpleAttributeSet CENTER_ALIGNMENT
            = new SimpleAttributeSet();

    static {
        // The shared attribute set is configured once and reapplied after every syntax check.
        StyleConstants.setAlignment(CENTER_ALIGNMENT, StyleConstants.ALIGN_CENTER);
    }

    /**
     * Border diameter.
     */
    final int CORNER_DIAMETER;

    /**
     * Connection line (internal).
     */
    final ConnectionLine CONNECTION_LINE;

    /**
     * Mouse over
     */
    public boolean mouseOver = false;

    /**
     * Standard constructor.
     * @param text the text of the field
     * @param src the source of the trigger, the new legend...
     * @param checker the checker for the transition syntax
     * @param modelArea the model area this textfield belongs to
     * @param syntaxChecker the syntax checker for the field
     */
    protected ExternalTextfield(String text, LinePoint src,
            TextfieldChecker checker,
            ModelArea modelArea,
            Textfield.SyntaxChecker syntaxChecker) {
        super(text, modelArea, checker);

        this.syntaxChecker = syntaxChecker;

        // The connection line must exist before setNewSize and moveAlone, which both recompute it.
        CONNECTION_LINE = new ConnectionLine(this, src);
        setOpaque(false);

        addSrc(CONNECTION_LINE);

        // The frame is resized on every key release, once the key's text is in, so it follows the
        // text width while typing.
        TEXTFIELD.addKeyListener(new ResizeListener());

        // Move listener.
        OVERLAY.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {
                mouseHasEntered();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Press position in field coordinates plus the location before dragging; the
                // latter becomes the undo target.
                pressPoint = e.getPoint();
                oldPosition = getLocation();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mouseOver = false;
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A release that moved the field records an undo step, from the press-time
                // location to the current one.
                if (!getLocation().equals(oldPosition)) {
                    createMoveUndoStep();
                }
                pressPoint = null;
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                // Drags count only after a press on the overlay has set pressPoint; it is cleared
                // again on release.
                if (pressPoint != null) {
                    mouseWasDragged(e);
                }
            }
        });

        addComponentListener(MODELAREA.COMPONENT_MOVED);

        addToModelArea();
        setNewSize();
        // Computed only after setNewSize, so the real height is known, e.g. height 30 gives
        // diameter 10; before this line the field is still 0.
        CORNER_DIAMETER = getHeight() / 3;
    }

    @Override
    protected void setNewSize() {
        // Width is the text's preferred width plus 20 and height the minimum plus 4. x shifts by
        // half the width change to keep the centre, e.g. growing from 100 to 120 moves x left by
        // 10.
        int oldWidth = getWidth();
        setSize(
                new Rectangle(TEXTFIELD.getPreferredSize()).width + 20,
                getMinimumSize().height + 4);
        setLocation(getX() + (oldWidth - getWidth()) / 2, getY());
        CONNECTION_LINE.compute(this);

    }

    /**
     * Will be called when the field was dragged by the user on the drawing
     * field.
     *
     * @param e Mouse event.
     */
    private void mouseWasDragged(MouseEvent e) {
        // New location is the current one plus the mouse offset from the press point.
        moveAlone(getX() + e.getX() - pressPoint.x, e.getY() + getY() - pressPoint.y);
    }

    /**
     * Creates an undo step for the move.
     */
    private void createMoveUndoStep() {
        Action moveToNew = new Action() {

            // Captured when the step is built, i.e. the position after dragging.
            private Point loc = new Point(getX(), getY());

            @Override
            public ModelArea execute() {
                moveAlone(loc.x, loc.y);
                return getModelArea();
            }
        };
        Action moveToOld = new Action() {

            private Point loc = oldPosition;

            @Override
            public ModelArea execute() {
                moveAlone(loc.x, loc.y);
                return getModelArea();
            }
        };
        UndoRedoManager manager = getModelArea().UNDO_MANAGER;
        // One initiate/add/finish bracket makes the move a single undo step.
        manager.initiateStep();
        manager.addStep(moveToOld, moveToNew);
        manager.finishStep();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // The text sits 2 px below the top; the overlay covers the whole field so it receives the
        // mouse events.
        TEXTFIELD.setBounds(0, 2, width, height - 2);
        OVERLAY.setBounds(0, 0, width, height);
    }

    /**
     * Moves only this component, not the parent as well.
     *
     * @param x new x position
     * @param y new y position
     */
    public void moveAlone(int x, int y) {
        // Coordinates are clamped to 0 so the field never leaves the model area to the left or
        // top.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        setLocation(x, y);
        CONNECTION_LINE.compute(this);
    }

    private void mouseHasEntered() {
        // Brings the field to the front, its connection line just behind it.
        reorder(0);
        mouseOver = true;
        repaint();
    }

    /**
     * Moves this textfield when it's parent moved
     * @param xMove movement of x-values of vertex
     * @param yMove movement of y-values of vertex
     */
    public void moveWithParent(int xMove, int yMove) {
        // The parent's movement is added to the current position, then clamped to 0 as in
        // moveAlone.
        xMove += getX();
        yMove += getY();
        if (xMove < 0) {
            xMove = 0;
        }
        if (yMove < 0) {
            yMove = 0;
        }
        setLocation(xMove, yMove);
        CONNECTION_LINE.compute(this);
    }

    /**
     * Set the new dest and computes the new connection line.
     * @param dest new target for the connection line.
     */
    public void setDestination(LinePoint dest) {
        CONNECTION_LINE.setDestination(dest);
    }

    @Override
    protected String filterText(String text) {
        return filterTransitionString(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setNewSize();
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                GraphicsSettings.antialiasing);
        if (mouseOver || TEXTFIELD.isEditable()) {
            g2.setColor(GraphicsSettings.GRAY_FOCUSED);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1,
                    CORNER_DIAMETER, CORNER_DIAMETER);
        } else {
            g2.setColor(getBackground());
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1,
                    CORNER_DIAMETER, CORNER_DIAMETER);
        }
        g2.setColor(Color.gray);
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1,
                CORNER_DIAMETER, CORNER_DIAMETER);
        super.paint(g2);

    }

    @Override
    public boolean checkSyntax() {
        boolean check = super.checkSyntax();
        DefaultStyledDocument doc = (DefaultStyledDocument) TEXTFIELD.getDocument();
        // Centre alignment is merged, not replaced, into the paragraph at offset 0 after each
        // check.
        doc.setParagraphAttributes(0, 0,
                CENTER_ALIGNMENT, false);
        return check;
    }

    /**
     * Example before cutEndStart: "a[x]/b" becomes "a [x] / b". Spaces around a comma are removed
     * only when present on both sides.
     */
    public static String filterTransitionString(String text) {
        return cutEndStart(text.replaceAll("\\[", " [").
                replaceAll("\\]", "] ").replaceAll("/", " / ").
                replaceAll("\\ ,\\ ", ",").replaceAll("\\ {2,}", " "));
    }

    @Override
    public void delete() {
        // Undo entries are added only inside an active step; otherwise the field is just removed.
        if (MODELAREA.UNDO_MANAGER.stepActive()) {
            Action restore = new Action() {

                @Override
                public ModelArea execute() {
                    addToModelArea();
                    // On restore the field is checked again, if a checker is set.
                    if (getTextfieldChecker() != null) {
                        getTextfieldChecker().checkTextfield(ExternalTextfield.this);
                    }
                    return MODELAREA;
                }
            };
            Action removeAgain = new Action() {
                @Override
                public ModelArea execute() {
                    deleteThis();
                    return MODELAREA;
                }
            };
            MODELAREA.UNDO_MANAGER.addStep(restore, removeAgain);
        }
        deleteThis();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        CONNECTION_LINE.setVisible(visible);
        // Hiding a field also clears its text.
        if (!visible) {
            setText("");
        }
    }

    /**
     * Adds this textfield and the internal connection line to the model area,
     * no undo step is created.
     */
    public final void addToModelArea() {
        // The field is added before its line.
        MODELAREA.MAIN_LAYER.add(this);
        MODELAREA.MAIN_LAYER.add(CONNECTION_LINE);
        CONNECTION_LINE.repaint();
    }

    /**
     * Deletes this component, but no undo step is created.
     */
    private void deleteThis() {
        super.delete();
        CONNECTION_LINE.delete();
    }

    /**
     * Adds the connecting line to this textfield.
     *
     * @param line Connection line.
     */
    @Override
    public final void addSrc(Line line) {
        // Ignores lines; the own connection line is held in CONNECTION_LINE.
        return;
    }

    /**
     * Adds a line to this textfield, which should be connected with this
     * textfield.
     *
     * @param line Connection line.
     */
    @Override
    public void addDest(Line line) {
        // A field can only be the source of a line, never its destination.
        throw new RuntimeException(
                "Textfield not allowed as destination, only as source for line.");
    }

    @Override
    public int border() {
        return CORNER_DIAMETER;
    }

    /**
     * Returns the (for this object only four) points around the corners.
     *
     * @return Points around the corners.
     */
    @Override
    public Point[] getPoints() {
        // Corners are inset by CORNER_DIAMETER. E.g. x 100, y 50, width 90, height 30, diameter 10
        // give (110,60), (180,60), (180,70), (110,70). The same array is overwritten on every
        // call.
        POINTS[0].x = getX() + CORNER_DIAMETER;
        POINTS[0].y = getY() + CORNER_DIAMETER;

        POINTS[1].x = getX() + getWidth() - CORNER_DIAMETER;
        POINTS[1].y = getY() + CORNER_DIAMETER;

        POINTS[2].x = getX() + getWidth() - CORNER_DIAMETER;
        POINTS[2].y = getY() + getHeight() - CORNER_DIAMETER;

        POINTS[3].x = getX() + CORNER_DIAMETER;
        POINTS[3].y = getY() + getHeight() - CORNER_DIAMETER;

        return POINTS;
    }

    /**
     * If true, this connector can only be connected with points.
     *
     * @return If true, the connector can only be connected with points.
     */
    @Override
    public boolean onlyPoints() {
        return false;
    }

    /**
     * Removes a line from this destination.
     *
     * @param line line to be removed.
     */
    @Override
    public void removeDest(Line line) {
    }

    /**
     * Removes a line from this source.
     *
     * @param line line to be removed.
     */
    @Override
    public void removeSrc(Line line) {
    }

    @Override
    public ComplexItem persist() {
        ComplexItem ci = super.persist();
        // Position is stored as "x,y".
        ci.addItem("pos", getX() + "," + getY());
        return ci;
    }

    public int reorder(int index) {
        // Field at index, its line at index + 1; returns the next free index.
        getParent().setComponentZOrder(this, index);
        getParent().setComponentZOrder(CONNECTION_LINE, index + 1);
        return index + 2;
    }

    @Override
    public long getId() {
        // Always -1; setId ignores its argument.
        return -1;
    }

    @Override
    public void setId(long id) {
    }

    /**
     * Adjusts frame size when text size changes.
     */
    private class ResizeListener extends KeyAdapter {
        
        @Override
        public void keyReleased(KeyEvent e) {
            setNewSize();
        }
    }
}
