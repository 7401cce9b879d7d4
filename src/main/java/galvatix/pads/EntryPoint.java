/*
 * A draggable pad drawn as a small circle that sits on the far end of an invisible InLine, which
 * runs from its owning EntryPointComponent to POINT_FOR_INLINE. A drag, or a resize of the owner,
 * recomputes that line; the line's compute sets the pad's bounds, then the pad's transitions are
 * recomputed and NAME_LABEL is shifted by the same delta. A mouse press opens an undo step, and
 * the release closes it with the old and new target points. Outer pads keep incoming transitions
 * and inner pads keep outgoing ones. An outer pad and an inner pad can be paired, so that name
 * changes and deletion carry over to the partner.
 */
package galvatix.pads;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import persistence.ComplexItem;

import galvatix.GraphicsSettings;
import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.TempPoint;
import galvatix.errors.ErrorListener;
import galvatix.popup.MinimumPopupMenu;
import galvatix.state.State;
import galvatix.text.Textfield;
import galvatix.transition.Line;
import galvatix.transition.LineS2P;
import galvatix.undo.Action;
import galvatix.validate.TransitionChecker;

/**
 * The start point of a state node
 */
public class EntryPoint extends ModelComponent implements ComponentListener
{
    /**
     * Pad size in pixels. DIAMETER_H (7) centres the pad on a point and is also returned as its
     * border.
     */
    final static int DIAMETER = 14;
    final static int DIAMETER_H = DIAMETER/2;
    public final static String ENTRY_POINT = "entryPoint";

    /**
     * Single-element array reused by getPoints, so every call returns the same object with
     * refreshed coordinates.
     */
    private final Point[] POINT = new Point[] { new Point() };
    private final EntryPointComponent belongsComponent;
    /**
     * Target end of IN_LINE. A drag moves this point, and the pad's own bounds then follow from
     * the line.
     */
    private final TempPoint POINT_FOR_INLINE;
    /**
     * inLines holds transitions ending here (outer pads only); outLines holds those starting here
     * (inner pads only).
     */
    private ArrayList<Line> outLines, inLines;
    /**
     * Paired pad with the opposite isOuter value; null until setCorrespondingPoint is called.
     */
    private EntryPoint correspondant = null;
    private final boolean IS_OUTER;
    /**
     * Target point at the mouse press, read when the release builds the undo action.
     */
    private int oldX, oldY;

    public final EntryPointNamefield NAME_LABEL;
    private final Line IN_LINE;

    public static final String LABEL_POSITION = "label_pos";
    public static final String BELONGS_TO = "belongs_to";
    public static final String CORRESPONDANT = "corresponds_with";


    /*******************INNER CLASSES**********************/
    private class InLine extends LineS2P
    {
        private final EntryPoint ENTRY_POINT;

        InLine(LinePoint p1, TempPoint p, EntryPoint epoint)
        {
            super(p1, p);
            ENTRY_POINT = epoint;
        }

        /**
         * After the base line computation, the pad is centred on a point 6 pixels in from one
         * corner of the line's bounds, and state picks the corner. For example, with state 1 and
         * the line at (100, 50), the pad gets bounds (99, 49, 14, 14) and is centred on (106, 56).
         */
        public void compute(LinePoint p1)
        {
            super.compute(p1);
            // place the pad on the line end depending on the line's orientation state
            if(state == 1)
            {
                ENTRY_POINT.setBounds(getX() + 6 -
                        DIAMETER_H, getY() + 6 - DIAMETER_H,
                            DIAMETER, DIAMETER);
            } else if(state == 4)
            {
                ENTRY_POINT.setBounds(getX() + getWidth()
                    - 6 - DIAMETER_H, getY() + getHeight()
                        - 6 - DIAMETER_H, DIAMETER, DIAMETER);
            } else if(state == 3)
            {
                ENTRY_POINT.setBounds(getX() + getWidth()
                   - 6 - DIAMETER_H, getY() + 6 - DIAMETER_H,
                        DIAMETER, DIAMETER);
            }else
            {
                ENTRY_POINT.setBounds(getX() + 6 - DIAMETER_H,
                        getY() + getHeight() - 6 - DIAMETER_H, DIAMETER, DIAMETER);
            }
        }

        /**
         * Left empty so the line itself is never drawn; it only positions the pad.
         */
        public void paint(Graphics g)
        {
        }
    }

    /*******************CONSTRUCTORS**********************/
    public EntryPoint(int x, int y, EntryPointComponent sc, ModelArea ma, boolean outer)
    {
        super();
        modelarea = ma;
        IS_OUTER = outer;

        inLines = new ArrayList<Line>();
        outLines = new ArrayList<Line>();
        menu = new MinimumPopupMenu("ENTRYPOINT", this);
        // Outer pads lose the first menu item. Inner pads keep it, and addSrc and removeSrc
        // disable and enable it.
        if(outer) menu.remove(0);
        belongsComponent = sc;
        // The model area's shared listener is registered before the pad's own mouse handler.
        addMouseListener(ma.DISABLED_LISTENER);

        addMouseListener(new MouseListener()
         {

            public void mousePressed(MouseEvent me)
            {
                if(me.getButton() == MouseEvent.BUTTON1) handlePressed();
            }

             public void mouseEntered(MouseEvent me)
             {
                mouseHasEntered();
             }

             public void mouseReleased(MouseEvent me)
             {
                 if(me.getButton() == MouseEvent.BUTTON1) handleRelease();
             }

             public void mouseExited(MouseEvent me)
             {
                mouseOver = false;
                repaint();
             }

             public void mouseClicked(MouseEvent me)
             {
                if(me.getClickCount() == 1 && me.getButton() == MouseEvent.BUTTON3) popup(me.getX(),me.getY());
             }
         });

        addMouseMotionListener(new MouseMotionAdapter()
         {
             public void mouseDragged(MouseEvent me) {mouseWasDragged(me);}
         });

        POINT_FOR_INLINE = new TempPoint();
        POINT_FOR_INLINE.x = x;
        POINT_FOR_INLINE.y = y;
        IN_LINE = new InLine(belongsComponent, POINT_FOR_INLINE, this);
        NAME_LABEL = new EntryPointNamefield("entry", this, ma, sc.getTextfieldChecker());
        // Only outer pads report name errors through an ErrorListener.
        if(outer)NAME_LABEL.addPropertyChangeListener("name", new ErrorListener(this));

        add(menu);
        // Resizes of the owner reach componentResized until thisDelete detaches the listener.
        belongsComponent.addComponentListener(this);
        // Computing the line sets the pad's bounds, so the label placement and anything else using
        // getX or getY must come after this call.
        IN_LINE.compute(this);
        NAME_LABEL.setLocation(getX() - 40, getY() - 10);
        setToolTipText(NAME_LABEL.getStandardToolTipText());
        NAME_LABEL.setEnabled(false); //default disabled
    }

    /**
     * The label is shifted by the same x and y, which EntryPointNamefield.moveWithParent treats as
     * an offset.
     */
    public void moveWithParent(int x, int y) // no actual new parent wished
    {
        super.moveWithParent(x,y);
        NAME_LABEL.moveWithParent(x,y);
    }

    public void moveCommon(int oldX, int oldY) {} //cannot move without parent

    protected void setNewParent() {}

    /**
     * The label is highlighted while the pad is hovered or being dragged.
     */
    public void repaint() //to change the label color
    {
        super.repaint();
        NAME_LABEL.mouseOver = mouseOver || isDragged;
        NAME_LABEL.repaint();
    }

    public void addOutgoingTransition()
    {
        modelarea.setupNewTransition(this);
    }

    /***************************************HANDLER METHODS FOR MOUSE, POSITION AND UNDO***************/
    private void handlePressed()
    {
        // The target point at press time is saved so the release can build an undo action back to
        // it; the undo step opened here is closed in handleRelease.
        oldX = POINT_FOR_INLINE.x;
        oldY = POINT_FOR_INLINE.y;
        isDragged = true;
        modelarea.getChangedListener().somethingWasChanged(this);
        modelarea.DISABLED_LISTENER.componentWasClicked(this);
        modelarea.UNDO_MANAGER.initiateStep();
    }
    public final void addToModelArea()
    {
        modelarea.MAIN_LAYER.add(this);
        modelarea.ALL_COMPONENTS.add(this);
        NAME_LABEL.addToModelArea();
    }

    private void handleRelease()
    {
        isDragged = false;
        // positions captured for undo
        Action moveToOld = new Action()
            {
                // Copies are taken now because oldX and oldY are overwritten by the next press.
                private int ox = oldX;
                private int oy = oldY;

                public ModelArea execute()
                {
                    moveComponent(ox, oy);
                    return modelarea;
                }
            };

        // positions captured for redo
        Action moveToCurrent = new Action()
        {
            // The redo target is the point as it stands at release time.
            private int x = POINT_FOR_INLINE.x;
            private int y = POINT_FOR_INLINE.y;

            public ModelArea execute()
            {
                moveComponent(x, y);
                return modelarea;
            }
        };
        // The first action is the undo and the second the redo, the same order thisDelete uses.
        modelarea.UNDO_MANAGER.addStep(moveToOld, moveToCurrent);
        modelarea.UNDO_MANAGER.finishStep();
    }

    private void mouseWasDragged(MouseEvent me)
    {
        if(isDragged)
        {
            // Once State.translatePoint has adjusted the event for the parent, its coordinates
            // become the new target point.
            State.translatePoint(me, getParent());
            moveComponent(me.getX(), me.getY());
        }
    }

    private void moveComponent(int x, int y)
    {
        // Pad position before the move. The new bounds come from computeLines, so the label is
        // shifted by the actual change; a pad moved from (99, 49) to (120, 49) shifts the label by
        // (21, 0).
        int oldX = getX();
        int oldY = getY();
        POINT_FOR_INLINE.x = x;
        POINT_FOR_INLINE.y = y;
        computeLines();
        NAME_LABEL.moveWithParent(getX() - oldX, getY() - oldY);
        repaint();
    }

    public void move(int x, int y)
    {
        // Keeps the line target in step with a direct move, so the next recompute does not return
        // the pad to an old point.
        POINT_FOR_INLINE.x = x;
        POINT_FOR_INLINE.y = y;
        super.move(x, y);
    }

    /*********************GRAPHICAL RELATED METHODS**************************/
    public void paint(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
        g2.setColor(Color.black);
        // Draws a 13-pixel black disc with a 9-pixel white disc inside. When the pad is neither
        // hovered nor clicked, an 11-pixel white disc thins the black ring from 2 pixels to 1.
        g2.fillOval(0, 0, DIAMETER - 1, DIAMETER - 1);
        g2.setColor(Color.white);
        g2.fillOval(2, 2, DIAMETER - 5, DIAMETER - 5);
        if(!mouseOver && !isClicked) g2.fillOval(1,1, DIAMETER - 3, DIAMETER - 3);
    }

    private void computeLines()
    {
        // IN_LINE goes first because it sets the pad's bounds, which the transitions then read
        // through getPoints.
        IN_LINE.compute(POINT_FOR_INLINE);
        for(Line line : inLines) line.compute(this);
        for(Line line : outLines) line.compute(this);
    }

    /**
     * Only outer pads record incoming transitions; inner pads ignore them.
     */
    public void addDest(Line line)
    {
        if(IS_OUTER && !inLines.contains(line)) inLines.add(line); //check necessary for undo
    }

    /**
     * Only inner pads record outgoing transitions, and the first menu item is disabled once one
     * exists.
     */
    public void addSrc(Line line)
    {
        if(!IS_OUTER && !outLines.contains(line)) //check necessary for undo
        {
            outLines.add(line);
            menu.getComponent(0).setEnabled(false);
        }
    }

    public int border()
    {
        return DIAMETER_H;
    }

    public void delete()
    {   
        // Deleting either pad of a pair also removes the other. It goes through thisDelete, which
        // does not recurse.
        thisDelete();
        if(correspondant != null) correspondant.thisDelete();
    }

    private void thisDelete()
    {
        NAME_LABEL.delete();
        super.delete();
        // When an undo step is open, undoing re-attaches the owner listener, recomputes an outer
        // pad's position and restores the ordering; redoing detaches the listener again.
        if(modelarea.UNDO_MANAGER.stepActive())
        {
            Action removeListener = new Action()
                {
                    public ModelArea execute()
                    {
                        belongsComponent.removeComponentListener(EntryPoint.this);
                        return modelarea;
                    }
                };
            Action restoreListener = new Action()
                {
                    public ModelArea execute()
                    {
                        belongsComponent.addComponentListener(EntryPoint.this);
                        if(IS_OUTER) componentResized(null);
                        reorder(0, ModelArea.reorderId());
                        return modelarea;
                    }
                };
            modelarea.UNDO_MANAGER.addStep(restoreListener, removeListener);
        }
        // The listener is detached in every case, after any undo actions are recorded.
        belongsComponent.removeComponentListener(this);
    }

    public Point[] getPoints()
    {
        // Centre of the pad: a pad at (99, 49) yields (106, 56).
        POINT[0].x = getX() + DIAMETER_H;
        POINT[0].y = getY() + DIAMETER_H;
        return POINT;
    }

    public boolean onlyPoints()
    {
        return true;
    }
    public void removeDest(Line line)
    {
        inLines.remove(line);
    }

    public void removeSrc(Line line)
    {
        // The menu item is re-enabled only if the line was actually in the list.
        if(outLines.remove(line))menu.getComponent(0).setEnabled(true);
    }

    public int reorder(int index, long rID)
    {
        // The label is ordered first, and the index it returns is passed on to the base class.
        index = NAME_LABEL.reorder(index);
        return super.reorder(index, rID);
    }

    /***************************STANDARD GETTERS/SETTERS/CHECKERS*************************************/
    public ComplexItem persist()
    {
        ComplexItem c = new ComplexItem();
        // The record name is the lower-cased class name, so entry and exit pads persist as
        // entrypoint and exitpoint.
        c.name = getClass().getSimpleName().toLowerCase();
        c.addItem("id", getId());
        c.addItem("name", NAME_LABEL.getText());
        // Written only when the pad has a physical parent. Size and positions are stored as "a,b"
        // strings.
        if(getPhysicalParent() != null) c.addItem("parent_id", getPhysicalParent().getId());
        c.addItem("size", getWidth() + "," + getHeight());
        c.addItem("pos", getX() + "," + getY());
        // label_pos, belongs_to and corresponds_with match the LABEL_POSITION, BELONGS_TO and
        // CORRESPONDANT constants.
        c.addItem("label_pos", NAME_LABEL.getX() + "," + NAME_LABEL.getY());
        c.addItem("belongs_to", belongsComponent.getId());
        if(correspondant != null) c.addItem("corresponds_with", correspondant.getId());
        return c;
    }

    /**
     * Both getters return the live lists, not copies.
     */
    public List<Line> getIt()
    {
        return inLines;
    }

    public List<Line> getOt()
    {
        return outLines;
    }
    
    private void popup(int x, int y)
    {
        menu.show(this, x, y);
    }

    /**
     * Also called with a null event from the undo action in thisDelete; the event is never read.
     */
    public void componentResized(ComponentEvent ce)
    {
        int oldX = getX();
        int oldY = getY();
        IN_LINE.compute(POINT_FOR_INLINE);
        for(Line o : getOt()) o.compute(this);
        for(Line i : getIt()) i.compute(this);
        NAME_LABEL.moveWithParent(getX() - oldX, getY() - oldY);
    }

    public void componentMoved(ComponentEvent ce) {}
    public void componentShown(ComponentEvent ce) {}
    public void componentHidden(ComponentEvent ce) {}

    public String getName()
    {
        // For an owner named S1 and label text entry, this gives S1_entry.
        return belongsComponent.getName() + "_" + getSimpleName();
    }

    @galvatix.properties.Readable(name = "name")
    public String getSimpleName()
    {
        return NAME_LABEL.getText();
    }

    @galvatix.properties.Readable(name = "belongs to")
    public String getCorrespondingState()
    {
        return belongsComponent.getName();
    }

    public void setName(String name)
    {
        NAME_LABEL.setText(name);
        propagateTextChange(name);
    }

    /**
     * Copies the text straight into the partner's label, so the call does not come back here.
     */
    void propagateTextChange(String text)
    {
        if(correspondant != null) correspondant.NAME_LABEL.setText(text);
    }

    /**
     * Links in one direction only; the partner needs its own call. Rejects null, this pad itself,
     * a pad that is already paired, and a partner with the same isOuter value.
     */
    public void setCorrespondingPoint(EntryPoint corr)
    {
        if(corr == this || corr == null) throw new IllegalArgumentException("Pad: tried to set invalid "
              + "corresponding pad.");
        if(correspondant != null) throw new IllegalArgumentException("Pad: corresponding pad already set.");
        if(corr.isOuter() == isOuter()) throw new IllegalArgumentException("Pad: corresponding pad has "
              + "wrong 'isOuter' property.");
        correspondant = corr;
    }

    public EntryPoint getCorrespondingPoint()
    {
        return correspondant;
    }

    public void setLabelPosition(int x, int y)
    {
        NAME_LABEL.moveAlone(x,y);
    }

    public boolean transitionAllowed(ModelComponent endPoint)
    {
        // Besides the base check, ModelArea.hasParent must hold for the pad's physical parent and
        // the end point.
        return(super.transitionAllowed(endPoint) && ModelArea.hasParent(getPhysicalParent(), endPoint));
    }
    
    public boolean isOuter()
    {
        return IS_OUTER;
    }

    /**
     * Pads have no transition checker.
     */
    public TransitionChecker getTransitionChecker()
    {
        return null;
    }

    /**
     * ACTION is returned whatever the target.
     */
    public Textfield.SyntaxChecker getSyntaxChecker(ModelComponent target)
    {
        return ACTION;
    }

    /**
     * Outer entry pads count as pseudo; ExitPoint reverses this.
     */
    public boolean isPseudo()
    {
        return isOuter();
    }

    public String getTypeName()
    {
        return ENTRY_POINT;
    }

    public Hashtable<ModelComponent, ModelComponent> copyTo(ParentComponent target, Point absPos)
    {
        // A pad is not copied on its own; an empty table lets the rest of a selection be pasted.
        return new Hashtable<ModelComponent, ModelComponent>();
    }
}
