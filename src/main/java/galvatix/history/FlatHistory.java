/*
 * Shallow history pseudo state: a small circle marked "H" that is dragged between parent states
 * and may have at most one outgoing transition. Each mouse release is wrapped in an undo step,
 * after which the z-order is re-sorted and the state checks for a logic parent, posting or
 * clearing an error in the model area's error manager. Outgoing and incoming lines are held in
 * separate lists, and the delete item is disabled while an outgoing line exists.
 * checkOutgoingTransition requires the default target to lie in this state's parent and region.
 */
package galvatix.history;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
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

import galvatix.GraphicsSettings;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.pads.EntryPoint;
import galvatix.pads.ExitPoint;
import galvatix.popup.ModelComponentPopup;
import galvatix.pseudo.EndState;
import galvatix.pseudo.PseudoState;
import galvatix.pseudo.StartState;
import galvatix.text.Textfield;
import galvatix.transition.Line;
import galvatix.transition.Transition;
import galvatix.undo.Action;

public class FlatHistory extends PseudoState 
{		
	/**
	 * A single reused point. getPoints overwrites it with the centre on each call, and contains
	 * reads whatever was last written.
	 */
	private final Point[] POINT;
	
	private static final String ERROR_NO_PARENT = "noParentStateForHistoryState";
	private static final String INVALID_DEFAULT = "invalidDefaultStateForHistoryState";
	
	{
		// The instance initializer runs before the constructor body, so these lists exist although
		// their field declarations come later.
		POINT	= new Point[]{new Point()};
		
		OT 	= new ArrayList<>();
		IT 	= new ArrayList<>();
	}
	
	private final ArrayList<Line> OT;
	private final ArrayList<Line> IT;
	
	private	Point p;
	private JMenuItem mi;
	
	static final int BORDER;
	static final int BORDER_HALF;
	static final int DIAMETER;
	static final int INNER_DIAMETER;
	
	public static final Font FONT;
	
	static
	{
		// BORDER 10 gives BORDER_HALF 5, DIAMETER 19 and INNER_DIAMETER 17. The bounds of
		// BORDER_HALF << 2 = 20 square hold the 19 pixel circle.
		BORDER = 10;
		BORDER_HALF = BORDER >> 1;
		DIAMETER = (BORDER << 1) - 1;
		INNER_DIAMETER = DIAMETER - 2 ;
		
		FONT = new Font(Font.MONOSPACED, Font.PLAIN, 13);
	}
	
	FlatHistory(int x, int y, ModelArea ma)
	{
		this.modelarea = ma;
		setBounds(x, y, BORDER_HALF << 2, BORDER_HALF << 2);
		setDoubleBuffered(true);
		setOpaque(false);
		
		addMouseListener(modelarea.DISABLED_LISTENER);
		
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				mouseWasPressed(e);
			}
			
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// initiateStep before the release handling and finishStep after it gather the
				// move's actions into one undo step. Reordering and the parent check run after the
				// step is closed.
				modelarea.UNDO_MANAGER.initiateStep();
				
				mouseWasReleased();
				
				getParent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				
				modelarea.UNDO_MANAGER.finishStep();
				
				reorder(0, ModelArea.reorderId());
				checkIfParent();
			}
			
			@Override
			public void mouseEntered(MouseEvent e)
			{
				mouseHasEntered();
			}
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				mouseOver = false;
				repaint();
			}
		});
		
		addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent e) 
			{
				if(isDragged)
				{
					// p is the press point stored by mouseWasPressed and serves as the drag
					// offset.
					moveAlone(p, e);
					
					setNewParent(e);
				}
			}
		});
		
		/*
		 * 0	delete
		 */
		menu = new ModelComponentPopup(getTypeName().toUpperCase(), this);
		// Item 0 of the popup is delete, kept so addSrc and removeSrc can switch it.
		mi = (JMenuItem) menu.getComponent(0);
	}
	
	@Override
	public String getName()
	{
		return getClass().getSimpleName()+getId();
	}
	
	@Override
	public List<Line> getIt()
	{
		return IT;
	}
	@Override
	public List<Line> getOt()
	{
		return OT;
	}
	
	@Override
	public boolean transitionAllowed(ModelComponent mco)
	{
		// An entry point is allowed only when it is outer. Otherwise the target must be a
		// non-pseudo component that is neither an exit point nor a start state, or it must be an
		// end state.
		if(mco.getClass() == EntryPoint.class)
		{
			return ((EntryPoint)mco).isOuter();
		}
		
		return 	(mco.getClass() != ExitPoint.class 		 && !mco.isPseudo() &&
				 mco.getClass() != StartState.class) 	 || 
				 mco.getClass() == EndState.class;
	}

	/**
	 * checks if the destination is correct. creates an error if not
	 * @param tr
	 * @return 
	 */
	@Override
	public boolean checkOutgoingTransition(Transition tr)
	{
		if(getPhysicalParent() != null)
		{
			ModelComponent dest = tr.getDest();
			ModelComponent parent = dest.getPhysicalParent();
			
			// Climbs from the target until the next parent is this state's parent. For a target
			// two levels inside sibling state S, the loop ends with dest = S.
			while(parent != this.getPhysicalParent() && parent != null)
			{
				dest = parent;
				parent = parent.getPhysicalParent();
			}
			
			// A null parent means the target lies outside this state's parent. A different region
			// number means it lies in another region of that parent.
			if(parent == null || this.getRegionNumber() != dest.getRegionNumber())
			{
				this.modelarea.ERROR_MANAGER.addError(this, INVALID_DEFAULT);
				return false;
			}
			else
			{
				this.modelarea.ERROR_MANAGER.removeError(this, INVALID_DEFAULT);
				return true;
			}
		}
		else
		{
			// With no parent there is no default to check, so any earlier invalid-default error is
			// cleared.
			this.modelarea.ERROR_MANAGER.removeError(this, INVALID_DEFAULT);
			return true;
		}
	}
	
	@Override
	public void addOutgoingTransition()
	{
		// A second outgoing transition is never set up.
		if(OT.isEmpty())
		{
			modelarea.setupNewTransition(this);
		}
	}

	@Override
	public Textfield.SyntaxChecker getSyntaxChecker(ModelComponent copy) 
	{
		return EMPTY;
	}
	
	@Override
	public Point[] getPoints()
	{
		// The centre lies BORDER (10 pixels) from the top-left corner in both directions.
		POINT[0].x = getX() + BORDER;
		POINT[0].y = getY() + BORDER;
		
		return POINT;
	}
	
	@Override
	public void addSrc(Line tr)
	{
		// A line that is already incoming is not taken as outgoing, and only the first outgoing
		// line is kept.
		if(OT.isEmpty() && !IT.contains(tr))
		{
			OT.add(tr);
			/* mi.delete */
			mi.setEnabled(false);
		}
	}
	
	@Override
	public void removeSrc(Line tr)
	{
		if(OT.contains(tr))
		{
			OT.clear();
			/* mi.delete */
			mi.setEnabled(true);
		}
	}
	
	@Override
	public void addDest(Line tr)
	{
		// Duplicate lines, and lines already outgoing, are ignored.
		if(!IT.contains(tr) && !OT.contains(tr))
		{
			IT.add(tr);
		}
	}
	
	@Override
	public void removeDest(Line tr)
	{
		IT.remove(tr);
	}
	
	@Override
	public int border()
	{
		return  BORDER;
	}
	
	@Override
	public boolean onlyPoints()
	{
		return true;
	}
	
	@Override
	public void setId(long idn)
	{
		this.idn = idn;
		// The tooltip shows the class name plus the id, so it is refreshed whenever the id
		// changes.
		setToolTipText(getName());
	}
	
	@Override
	protected List<Action[]> componentWasMoved()
	{
		List<Action[]> list = super.componentWasMoved();
		
		Action a = new Action() 
		{
			@Override
			public ModelArea execute() 
			{
				checkIfParent();
				
				return modelarea;
			}
		};
		
		// The same action serves as both undo and redo, so the parent check runs again whichever
		// way the move is replayed.
		this.modelarea.UNDO_MANAGER.addStep(a, a);
		
		return list;
	}

	@Override
	public void paint(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);

		/* draw outer circle */
		g2.setColor(GraphicsSettings.stateColor);
		g2.fillOval(0, 0, DIAMETER, DIAMETER);
		g2.setColor(Color.black);
		
		if(isClicked || mouseOver)
		{
			g2.drawOval(1,1,INNER_DIAMETER, INNER_DIAMETER);
		}
		
		g2.drawOval(0, 0, DIAMETER, DIAMETER);
		
		paintH(g2, 6, DIAMETER-4);
	}
	
	public static void paintH(Graphics g, int x,int y)
	{
		/* sign */
		g.setFont(FONT);
	
		g.drawString("H", x,y);
	}
	
	private void mouseWasPressed(MouseEvent e)
	{
		p = e.getPoint();
		
		// The press point is stored for any button, but only the left button selects the state.
		if(e.getButton() == MouseEvent.BUTTON1)
		{
			mouseLeftWasPressed();
			isClicked = true;
		}
	}
	
	public static FlatHistory CreateFlatHistory(int x, int y, ModelArea ma)
	{
		return new FlatHistory(x, y, ma);
	}
	
	@Override
	public boolean contains(Point pnt)
	{
		// A point counts as inside when it is less than 10 pixels from the centre stored by the
		// last getPoints call.
		return Point2D.distance(pnt.x, pnt.y, POINT[0].x, POINT[0].y) < BORDER;
	}
	
	
	public void checkIfParent()
	{
		if(this.getLogicParent() == null)
		{
			// Both addError and removeError translate the key, so the messages match and the error
			// can be removed later.
			this.modelarea.ERROR_MANAGER.addError(this, ERROR_NO_PARENT);
		}
		else
		{
			this.modelarea.ERROR_MANAGER.removeError(this, ERROR_NO_PARENT);
		}
	}

	public boolean isShallow() 
	{
		return true;
	}

	@Override
	public String getTypeName()
	{
		return "shallowHistory";
	}
	
	@Override
	protected PseudoState getCopyState(ParentComponent parent)
	{
		return parent.newFlatHistory();
	}
}
