package galvatix.pseudo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

import persistence.ComplexItem;
import persistence.Identifiable;

import galvatix.GraphicsSettings;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.popup.ModelComponentPopup;
import galvatix.properties.PropertyComponent;
import galvatix.state.Region;
import galvatix.text.Textfield;
import galvatix.transition.Line;
import galvatix.transition.Transition;
import galvatix.undo.Action;

/** StartState is a pseudo state of a {@link galvatix.state.Region}.
 * It has at most one outgoing {@link galvatix.transition.Transition} pointing at the state
 * where the state machine will start.<br>
 * The StartState accepts no incoming {@link galvatix.transition.Transition}.
 */

public class StartState extends PseudoState implements Identifiable, PropertyComponent
{
    /**
     * Type name returned by getTypeName; getName appends the id to it.
     */
    private static final String START_STATE = "startState";
    
    /** outgoing {@link galvatix.transition.Transition} */
    final ArrayList<Line> OT = new ArrayList<>();	
    /** incoming {@link galvatix.transition.Transition} */
    final ArrayList<Line> IT = new ArrayList<>();

    /** width of the Border used for the lines */
    static final int BORDER = 7;
    /** double of the width of the Border */
    static final int BORDER_DOUBLE = BORDER * 2;
    
    /** coordinates of the represented point */
    private final Point POINT[] = {new Point()};

    /** mouse position of the last press */
    private Point mousePoint;
    
    /** error message which is added, if the destination is invalid */
    private static final String ERROR_MESSAGE = "invalidDestinationForInitialState";
    
    /** Links to the created {@link galvatix.transition.Transition}. */
    private JMenuItem newTransition;
    
    /** variable to avoid the highlights if the StartState is moved */
    boolean move = false;

    // Constructor methods

    /** Constructor
     * 
     * @param x the current x-position
     * @param y the current y-position
     * @param modelarea the belonging ModelArea (document)
     */
    StartState(int x, int y, ModelArea modelarea)
    {
    	this.modelarea = modelarea;

        // A square of BORDER_DOUBLE (14 px), so its centre lies at x+BORDER, y+BORDER, which is
        // the point getPoints reports.
        this.setBounds(x, y, BORDER_DOUBLE, BORDER_DOUBLE);
        this.setDoubleBuffered(true);

        // paint only fills an oval, so the corners of the square must stay transparent.
        this.setOpaque(false);
        
        addMouseListener(this.modelarea.DISABLED_LISTENER);
        addMouseListener(
        	new MouseAdapter() {
/** on pressing the mouse button: see {@link StartState#mouseWasPressed}. */
                @Override
                public void mousePressed(MouseEvent e) {
                	StartState.this.mouseWasPressed(e);
                } //end mousePressed

/** a single right click shows the popup menu */
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1)
                    {
                    	popup(e);
                    }
                }

/** On mouse released:<ul>
 *    <li>finish the release handling as one undo/redo step</li>
 *    <li>reset the cursor of the parent to the default cursor</li>
 *    <li>end the movement and reorder the component</li>
 * </ul> */ 
                @Override
                public void mouseReleased(MouseEvent e) {
                	// Everything mouseWasReleased changes is recorded between initiateStep and
                	// finishStep, so it is undone as one step.
                	modelarea.UNDO_MANAGER.initiateStep();
                    mouseWasReleased();
                    getParent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    modelarea.UNDO_MANAGER.finishStep();
                    // Cleared only after the release is handled, so mouseEntered can highlight
                    // again from the next entry on.
                    move = false;
                    reorder(0, ModelArea.reorderId());
                } //end mouseReleased
                /** MouseEntered: highlight the StartState unless it is being moved.
                 */
                @Override
                public void mouseEntered(MouseEvent e) {
                	// No highlight while the StartState is being moved.
                	if (!move)
                		StartState.this.mouseHasEntered();
                }
                
                 /** MouseExited: remove the highlight via {@link #mouseOver}.
                 */
                @Override
                public void mouseExited (MouseEvent e) {
                	mouseOver = false;
                	StartState.this.repaint();
                }
            } //end MouseAdapter().
        ); //end call of addMouseListener
        
/** MouseMotionListener to drag the StartState around while {@link #isDragged} is set.
 * <p>The moving of the StartState will be stopped, when the mouse button is released (see above). </p>
*/
        addMouseMotionListener(
        new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // mousePoint from the last press is the anchor for moveAlone; setNewParent may
                // re-parent the StartState while it is dragged.
                if (isDragged) {
                    moveAlone(mousePoint, e);
                    setNewParent(e);
                }
            } //end mouseDragged
        }); //end MouseMotionListener
    } //end constructor

	/** On pressing the mouse button: <ul>
	 *   <li>store the current position of the mouse in {@link #mousePoint}</li>
	 *   <li>on a left click, handle the press and mark the StartState as clicked</li>
	 * </ul> */
	private void mouseWasPressed(MouseEvent e) {
        // Stored for every button, because a drag started with any button uses it as its anchor.
        mousePoint = e.getPoint();
        if (e.getButton() == MouseEvent.BUTTON1) {
        	mouseLeftWasPressed();
        	isClicked = true;
        }
	} // end mouseWasPressed
	
	/** Trigger popup menu.
	  * @param e MouseEvent to detect position.
	  */
	private void popup(MouseEvent e) {
		menu.show(this, e.getX(), e.getY());
	}
    
	/** {@inheritDoc} */
	@Override
	public void setRegion(Region region) {
    	// Reads the old region before super.setRegion replaces it. Leaving a region registers this
    	// state with the ModelArea, entering one removes it there, and a call that keeps null or
    	// non-null changes nothing there. Subclasses (end states) are not counted.
    	if (region == null && getRegion() != null && getClass() == StartState.class)
    		modelarea.addStartState(this);
    	else if (region != null && getRegion() == null && getClass() == StartState.class)
    		modelarea.removeStartState();
    	super.setRegion(region);
	}
	
	/** Create a start state at the specified position and initialize it with the standard properties.
	 * @param x x-value of the new StartState
	 * @param y y-value of the new StartState
	 * @param area ModelArea where the StartState is added.
	 * @return a new initialized StartState
	 */
    public static StartState CreateStartState(int x, int y, ModelArea area) {
        final StartState SS = new StartState(x, y, area);
        // Making the right click popup menu
        SS.menu = new ModelComponentPopup(SS.getTypeName().toUpperCase(), SS) {
        	@Override
        	protected JMenuItem transitionTo(ModelComponent from) {
        		SS.newTransition = super.transitionTo(from);
        		return SS.newTransition;
        	}
        };
        return SS;
    }
	
    /** Internal name made of the type name and the id.
     */
    @Override
	@galvatix.properties.Readable(name = "internal name")
    public String getName() {
    	// For example, id 12 gives "startState12".
    	return getTypeName() + getId();
    }
    
    /** Set the id and use the new name as tool tip.
     */
    @Override
    public void setId(long id) {
    	super.setId(id);
    	// The name contains the id, so the tool tip must be refreshed whenever the id changes.
    	setToolTipText(getName());
    }
    
	@Override
	public List<Line> getIt() {
		return this.IT;
	} //end getIt()

	/**
	 * Removes the Component and all dependencies from {@link #modelarea}.
	 * The removal of the StartState is added as an undo/redo step.
	 */
	@Override
	public void delete() {
		// The inherited removal runs first. The ModelArea's start state is then removed at once,
		// and the same action is stored as an undo step.
		super.delete();
		Action action = new Action() {
			@Override
			public ModelArea execute() {
				if (StartState.this.getClass() == StartState.class)
					modelarea.removeStartState();
				return modelarea;
			}
		};
		action.execute();
		modelarea.UNDO_MANAGER.addStep(null, action);
	} //end delete()

    /** outgoing transitions of the StartState */
    @Override
    public List<Line> getOt() {
        return this.OT;
    }  //end getOt().
    
    /** set up a new outgoing transition, if there is none yet */
    @Override
    public void addOutgoingTransition() {
        // A StartState has at most one outgoing transition; further requests are ignored.
        if (OT.isEmpty()) {
        	modelarea.setupNewTransition(this);
        }
    }  //end addOutgoingTransition().
    
   /** return the position of the StartState, representing by one point.
     * @return the position of StartState
     */
    @Override
    public Point[] getPoints() {
        // The same array is reused and refreshed on every call, so callers share it. For example,
        // x = 100 gives a point x of 107.
        POINT[0].x = this.getX() + BORDER;
        POINT[0].y = this.getY() + BORDER;
        return POINT;
    }

    /** add outgoing Transition to the OT-ArrayList and disable creation of a new Transition.
     * Since the StartState has only one possible Transition, the second Transition will be 
     * disabled. */
    @Override
    public void addSrc(Line line) {
        // A second transition is ignored and the menu item stays disabled.
        if (OT.isEmpty()) {
            OT.add(line);
            this.newTransition.setEnabled(false);
        }
    } //end addSrc().

    /** remove the SRC from the OT of the StartState. */
    @Override
    public void removeSrc(Line t) {
        OT.remove(t);
        // the disabled menu option has to be released, when the Transition is removed:
        this.newTransition.setEnabled(true);
    }

    /** Throw an IllegalAccessError.
     * 
     * @param component Component to which no transition is allowed.
     * @throws IllegalAccessError 
     */  
    public static void noValidDestination(ModelComponent component) throws IllegalAccessError {
    	// IllegalAccessError is an Error, so a catch (Exception) does not stop it.
    	throw new IllegalAccessError("Error: a " + component.getClass().getSimpleName() + " is no valid destination for a transition.");
    }
    
    /** Exclude the StartState as a destination by always throwing an IllegalAccessError. 
     * @param line Transition which should connect the StartState.
     */
    @Override
    public void addDest(Line line) {
    		noValidDestination(this);
    };

    /** The StartState has no incoming Transitions and therefore there is nothing to remove.
     */
    @Override
    public void removeDest(Line t) {    
    };

    /** {@inheritDoc} */
    @Override
    public int border() {
        return BORDER;
    }

    /** {@inheritDoc} */
	@Override
	public boolean onlyPoints() {
		return true;
	}

	/** The StartState is no valid destination.<br>
	 * @return false, since the StartState accepts no incoming Transition
	 */
	@Override
	public boolean checkIncomingTransition(Transition transition) {
		return false;
	}
	
	/** paint the StartState on the ModelArea
	 * @param g the matching Graphics Attribute of ModelArea
	 */
    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
    	g2.setRenderingHint(
    	   RenderingHints.KEY_ANTIALIASING,
           GraphicsSettings.antialiasing
        );
        g2.setColor(Color.black);
        if ((mouseOver == true) || (isClicked == true)) {
        	// Highlighted: the full 14 px oval. Otherwise a 12 px oval inset by 1 px.
        	g2.fillOval(0, 0, BORDER_DOUBLE, BORDER_DOUBLE);
        }
        else {
        	g2.fillOval(1, 1, BORDER_DOUBLE-2, BORDER_DOUBLE-2);
        }
    }

    /** look for the point at the click position;
     * border is BORDER. Is needed to dragging state with mouse.
     * @param c Coordinates of the mouse location.
     * @return <b>true</b> if Component contains mouse location.
     */
    @Override 
    public boolean contains(Point c)
    {
    	// Uses POINT as last written by getPoints without refreshing it. The test is strict, so a
    	// distance of exactly 7 is outside.
    	return Point2D.distance(c.x, c.y, POINT[0].x, POINT[0].y) < BORDER;
    }
    
    /** Returns the data of StartState in a {@link persistence.ComplexItem}.
     * {@inheritDoc} 
     */
	@Override
	public ComplexItem persist() {
		ComplexItem item = new ComplexItem();
		// Gives "startstate".
		item.name = this.getClass().getSimpleName().toLowerCase();
		item.addItem("id", this.getId());
		if (this.getPhysicalParent() != null) {
			// Left out for a StartState without a parent.
			item.addItem("parent_id", this.getPhysicalParent().getId());
		}
		// Stored as "x,y", for example "40,25".
		item.addItem("pos", this.getX() + "," + this.getY());
		// The child is written even when there is no outgoing transition. Because of addSrc it
		// holds at most one entry.
		ComplexItem transItem = item.addPersistableItem();
		transItem.name = "outgoing_trans";
		for (Line line: getOt()) {
			transItem.addItem( TRANSITION, line.transition.getId());
		}
		return item;
	}

    /** perform tests on the Transition that starts at the StartState: <ul>
     *   <li>if a parent exists, look if the dest lies in the same Region and add an error
     *       if the dest is not of the same region; otherwise remove the error</li>
     *   <li>without a parent the error is removed</li>
     * </ul> */
	@Override
	public boolean checkOutgoingTransition(Transition transition) {
		if (this.getPhysicalParent() != null) {
			galvatix.ModelComponent dest = transition.getDest();
			galvatix.ModelComponent parent = dest.getPhysicalParent();
			// Climbs from dest until the parent equals this state's parent. dest then ends as the
			// ancestor placed directly in that parent, and null means dest lies outside it.
			while (parent != this.getPhysicalParent() && parent != null) {
				dest = parent;
				parent = parent.getPhysicalParent();				
			}
			// The ancestor must also be in the same region of the parent as this StartState.
			if (parent == null || this.getRegionNumber() != dest.getRegionNumber()) {
				modelarea.ERROR_MANAGER.addError(this, ERROR_MESSAGE);
				return false;
			}
			else { // if good destination
				modelarea.ERROR_MANAGER.removeError(this, ERROR_MESSAGE);
			}	 // if (parent == null ...			
		} // if (this.getPhysicalParent() != null)
		else { // if (this.getPhysicalParent() == null)
			// Without a parent every destination is accepted and an old error is cleared.
			modelarea.ERROR_MANAGER.removeError(this, ERROR_MESSAGE);
		} // else
		return true;
	} // end checkOutgoingTransition(Transition t)
	
	@Override
	public boolean isPseudo() {
		return false;
	}
	
	@Override
	public String getTypeName() {
		return START_STATE;
	} // end getTypeName()
	
	/** {@inheritDoc} */
	@Override
	public boolean transitionAllowed(ModelComponent dest) {
		// Exact class test, so only Decision itself is excluded here.
		return dest.getClass() != Decision.class && super.transitionAllowed(dest);
	}
	
	/** Name of the {@link PseudoState} is not editable, but using a specific SyntaxChecker.
	 * @return the empty SyntaxChecker for a {@link JoinState}, otherwise the inherited one
	 */
	@Override
	public Textfield.SyntaxChecker getSyntaxChecker(ModelComponent origin) {
		if (origin.getClass() == JoinState.class) {
			// Exact class test: only a JoinState origin gets EMPTY.
			return EMPTY;
		}
		return super.getSyntaxChecker(origin);
	}
	
	@Override
	protected PseudoState getCopyState(ParentComponent parent) {
		// The copy is created by the target parent, so it belongs to that parent.
		return parent.newStartState();
	}
} //end class StartState
