package galvatix.transition;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import persistence.ComplexItem;
import persistence.Identifiable;

import galvatix.ModelArea;
import galvatix.ModelArtefact;
import galvatix.ModelComponent;
import galvatix.comment.Comment;
import galvatix.comment.CommentTransition;
import galvatix.comment.DottedLineS2P;
import galvatix.comment.DottedLineS2S;
import galvatix.popup.DeleteIcon;
import galvatix.state.State;
import galvatix.undo.Action;

/**
 * A {@code Transition} represents the state change from a start
 * {@code ModelComponent} to a destination {@code ModelComponent}. A
 * {@code Transition} consists of several instances of {@code Line}.
 * Additionally, you can add instances of {@code Vertex} to modify the
 * routing of the arrow.
 */
public abstract class Transition implements ModelArtefact, Identifiable {
	
	/**
	 * Guards reorder(): a transition reached twice in one pass with the same reorder id is
	 * renumbered only once. The initial -1 differs from every pass id except -1.
	 */
	private long rid = -1;
	private long id;
	private ModelArea modelarea;
	
	/**
	 * Stays true until the first line is added. Until then modelarea is null.
	 */
	protected boolean isEmpty = true;
	protected boolean drag = false;
	protected boolean mouseOver = false;
	
	// used to remove the transition
	protected JPopupMenu popup;
	
	/**
	 * The tag {@code trigger} stores the trigger-information in
	 * {@link persistence.ComplexItem}s.
	 */
	public static final String TRIGGER = "trigger";
	
	/**
	 * The tag {@code lines} stores information about this transitions
	 * {@code Line}s in {@link persistence.ComplexItem}s.
	 */
	public static final String LINES = "lines";
	
	/**
	 * The tag {@code points} stores information about this transitions
	 * {@code Vertex}es in {@link persistence.ComplexItem}s.
	 */
	public static final String VERTEXES = "points";
	
	/**
	 * The tag {@code src} stores the id of the source component
	 * in {@link persistence.ComplexItem}s.
	 */
	public static final String SRC = "src";
	
	/**
	 * The tag {@code dest} stores the id of the destination component
	 * in {@link persistence.ComplexItem}s.
	 */
	public static final String DEST = "dest";
	
	/**
	 * The tag {@code transition}.
	 */
	public static final String TRANSITION = "transition";
	
	/**
	 * The start {@code State} of the transition.
	 */
	private ModelComponent src;
	/**
	 * The destination {@code State} of the transition.
	 */
	private ModelComponent dest;
	
	/**
	 * This list contains the lines that build up the arrow.
	 */
	protected final List<Line> ALL_LINES;
	
	/**
	 * The list contains the {@code Vertex}es that adjust the routing of the
	 * arrow between the destination and the source.
	 */
	protected final List<Vertex> POINTS;
	
	/**
	 * Used to test where to set layout
	 */
	Point layoutPoint=null;

	protected Transition(Comment comment, ModelComponent state) {
		this();
		this.id = ModelArea.getId();
		this.src = comment;
		this.dest = state;
		
		// create popup
		popup = new JPopupMenu(TRANSITION.toUpperCase());
		JMenuItem item = new JMenuItem(State.REMOVE, DeleteIcon.ICON);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Wrapping delete() in one undo step groups the undo/redo pair that delete()
				// registers into a single user action.
				modelarea.UNDO_MANAGER.initiateStep();
				delete();
				modelarea.UNDO_MANAGER.finishStep();
			}
		});
		popup.add(item);
	}
	
	/**
	 * Creates a Transition with the given source and destination.
	 * 
	 * @param src  The source State of the Transition.
	 * @param dest  The destination State of the Transition.
	 */
	public Transition(ModelComponent src, ModelComponent dest) {
		this();
		this.id = ModelArea.getId();
		this.src = src;
		this.dest = dest;
		
		// create popup
		popup = new JPopupMenu(TRANSITION.toUpperCase());
		JMenuItem item = new JMenuItem(State.REMOVE, DeleteIcon.ICON);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modelarea.UNDO_MANAGER.initiateStep();
				delete();
				modelarea.UNDO_MANAGER.finishStep();
			}
		});
		popup.add(item);
	}
	
	/**
	 * Tests a point 3 pixels right of and below each vertex's location. Vertices in the state's
	 * vertical band and to its right move by x only. Vertices below the state and within its width
	 * move by y only. All others stay. Example: a state at (100,100) sized 50x40 and a vertex at
	 * (160,110) give xa=163 > 150 and ya=113 inside 100..140, so the vertex shifts by x.
	 */
	public void moveAfterResize(State state, int x, int y) {
		for(Vertex point : POINTS) {
			int ya = point.getY() + 3;
			int xa = point.getX() + 3;
			if((ya > state.getY()) && (ya < state.getY() + state.getHeight()) && (xa > state.getX() + state.getWidth())) {
				point.moveWithParent(x, 0);
				point.compute();
			} else if((ya > state.getY() + state.getHeight()) && (xa > state.getX()) && (xa < state.getX() + state.getWidth())) {
				point.moveWithParent(0, y);
				point.compute();
			}
		}
	}
	
	/**
	 * Do nothing constructor.
	 */
	protected Transition() {
		this.ALL_LINES = new LinkedList<Line>();
		this.POINTS = new LinkedList<Vertex>();
		
		this.dest = null;
		this.src = null;
	}
	
	/**
	 * Returns null when vertices exist, because then only vertices are moved. Otherwise it returns
	 * a copy of the first line's current start.
	 */
	private Point getNewStartPoint() {
		Point start = null;
		if(POINTS.isEmpty()) {
			start = new Point();
			Line.copyPoint(ALL_LINES.get(0).START, start);
		}
		return start;
	}
	
	/**
	 * Expects the move to have been applied already, so subtracting the delta recovers the
	 * pre-move start. Example: a start of (50,20) with XD=10, YD=5 gives (40,15).
	 */
	private Point getOldStartPoint(int XD, int YD) {
		Point start = null;
		if(POINTS.isEmpty()) {
			start = new Point();
			Line.copyPoint(ALL_LINES.get(0).START, start);
		}
		if(start != null) {
			start.x = start.x - XD;
			start.y = start.y - YD;
		}
		return start;
	}
	
	/**
	 * Call after the move is done. Both start points are captured when the actions are created,
	 * not when they run. Vertices are shifted relative to where they are; without vertices the
	 * first line's start is restored absolutely. That case requires at least one line.
	 */
	public final Action[] makeMoveUndo(final int XD, final int YD) {
		Action undo = new Action() {
			private Point start = getOldStartPoint(XD, YD);
			public ModelArea execute() {
				if(!POINTS.isEmpty()) {
					for(Vertex point : POINTS) {
						point.setLocation(point.getX() - XD, point.getY() - YD);
						point.compute();
					}
				} else {
					Line line = ALL_LINES.get(0);
					Line.copyPoint(this.start, line.START);
					line.compute(getDest());
				}
				return modelarea;
			}
		};
		
		Action redo = new Action() {
			private Point start = getNewStartPoint();
			public ModelArea execute() {
				if(!POINTS.isEmpty()) {
					for(Vertex point : POINTS) {
						point.setLocation(point.getX() + XD, point.getY() + YD);
						point.compute();
					}
				} else {
					Line line = ALL_LINES.get(0);
					Line.copyPoint(this.start, line.START);
					line.compute(getDest());
				}
				return modelarea;
			}
		};
		return new Action[] {undo, redo};
	}
	
	/**
	 * Sets the location of the transition label text box.
	 * 
	 * @param x  The x coordinate of the {@code Point}.
	 * @param y  The y coordinate of the {@code Point}.
	 */
	public void setLabelLocation(int x, int y) {
		// unless extended
	}
	
	/**
	 * Lets both endpoints re-validate this transition after an end changed.
	 */
	protected void endpointChanged() {
		src.checkOutgoingTransition(this);
		dest.checkIncomingTransition(this);
	}
	
	/**
	 * Called when the {@code Transition} label text box is moved.
	 */
	protected abstract void labelMoved();
	
	/**
	 * Called when a line of this {@code Transition} has to be recalculated.
	 */
	public abstract void lineMoved();
	
	/**
	 * Sets the label text of the {@code Transition}.
	 * 
	 * @param text  The text to set to.
	 */
	public void setLabelText(String text) {
		// unless extended
	}
	
	/**
	 * Find the trigger text box of this {@code Transition} and return it.
	 * 
	 * @return  The trigger text field or null if there is none.
	 */
	public ExternalTextfield getTrigger() {
		// unless extended
		return null;
	}
	
	public String getText() {
		ExternalTextfield t = getTrigger();
		return t != null ? t.getText() : null;
	}
	
	/**
	 * Each line may be added once, and a duplicate throws. Every line gets the removal popup. The
	 * first line added supplies the model area.
	 */
	protected void addLine(Line line) {
		if(!ALL_LINES.contains(line)) {
			ALL_LINES.add(line);
			line.add(this.popup);
			line.compute(line.dest);
			if(isEmpty) {
				// take the model area from the first line
				this.modelarea = line.MODELAREA;
				isEmpty = false;
			}
		} else {
			throw new RuntimeException("Double add of line in transition.");
		}
	}
	
	void deleteLine(Line line) {
		this.ALL_LINES.remove(line);
	}
	
	public void addPoint(Vertex vert) {
		this.POINTS.add(vert);
	}
	
	public void deletePoint(Vertex vert) {
		this.POINTS.remove(vert);
	}
	
	/**
	 * For the loader: puts bend point number index (counted along the path from src) at x, y.
	 * A bend this new transition already has (a loop gets two) is moved; any other is inserted
	 * on the line that ends at dest, so bends given in path order come back in that order.
	 */
	public void setBend(int index, int x, int y) {
		if(index < POINTS.size()) {
			Vertex v = POINTS.get(index);
			v.setLocation(x, y);
			v.compute();
			return;
		}
		for(Line l : ALL_LINES) {
			if(l.dest == this.dest) {
				l.insertVertex(x, y);
				return;
			}
		}
	}
	
	protected void childClicked(Line line) {
		// unless extended
	}

	@Override
	public void delete() {
		// The area is captured now so that both actions still reach it when replayed.
		final ModelArea MODELAREA = this.modelarea;
		Action redo = new Action() {
			public ModelArea execute() {
				deleteThis();
				return MODELAREA;
			}
		};
		// Undo re-adds the lines and vertices, then renumbers starting from 0 with a fresh reorder
		// id.
		Action undo = new Action() {
			public ModelArea execute() {
				addToModelArea(MODELAREA);
				reorder(0, ModelArea.reorderId());
				return MODELAREA;
			}
		};
		MODELAREA.UNDO_MANAGER.addStep(undo, redo);
		// The step is registered before the deletion runs. The deletion itself is the redo action.
		redo.execute();
	}
	
	/**
	 * Only lines ending at this transition's own source or destination are unregistered from those
	 * components. Lines between vertices are only removed from the layer.
	 */
	private void deleteThis() {
		for(Vertex v : POINTS)
			this.modelarea.MAIN_LAYER.remove(v);
		for(Line l : ALL_LINES) {
			if(l.dest == this.dest)
				l.dest.removeDest(l);
			if(l.src == this.src)
				l.src.removeSrc(l);
			this.modelarea.MAIN_LAYER.remove(l);
		}
		// repaint
		this.modelarea.MAIN_LAYER.repaint();
		// remove errors from modelarea
		this.modelarea.ERROR_MANAGER.removeError(this, null);
	}
	
	/**
	 * Creates a new {@code Transition} between <code>src</code> and <code>dest</code>.
	 * 
	 * @param area The {@code ModelArea} the {@code Transition} is added to.
	 * @param src The source of the new {@code Transition}.
	 * @param dest The destination of the new {@code Transition}.
	 * @param layoutPoint The layout point stored in the new {@code Transition}.
	 * @return The new created {@code Transition}, or null if src or dest is null.
	 */
	public static Transition CreateTransition(ModelArea area, ModelComponent src, ModelComponent dest, Point layoutPoint) {
		// The exact class is compared, so subclasses of Comment take the state branch. The line
		// constructors create the transition, except for comments, whose CommentTransition is
		// created here.
		if(src == null || dest == null) return null;
		Line line;
		if(src.getClass() == Comment.class) {
			if(dest.onlyPoints()) {
				line = new DottedLineS2P(new CommentTransition(src, dest), src, dest, area);
			} else {
				line = new DottedLineS2S(new CommentTransition(src, dest), src, dest, area);
			}
		} else {
			if(src.onlyPoints()) {
				if(dest.onlyPoints()) {
					line = new LineP2P(src, dest, area);
				} else {
					line = new LineP2S(src, dest, area);
				}
			} else {
				if(dest.onlyPoints()) {
					line = new LineS2P(src, dest, area);
				} else {
					line = new LineS2S(src, dest, area);
				}
			}
		}
		// set this so that its position can be correctly calculated
		line.transition.layoutPoint = layoutPoint;
		area.add(line, 1);
		
		// The id is assigned after adding and before init. The endpoint checks run only once the
		// line is initialised.
		line.setId(ModelArea.getId());
		line.init();
		src.checkOutgoingTransition(line.transition);
		dest.checkIncomingTransition(line.transition);
		line.checkEqualSrcDest();
		return line.transition;
	}
	
	/**
	 * Creates a new {@code Transition} between <code>src</code> and <code>dest</code>
	 * without a layout point.
	 * 
	 * @param area The {@code ModelArea} the {@code Transition} is added to.
	 * @param src The source of the new {@code Transition}.
	 * @param dest The destination of the new {@code Transition}.
	 * @return The new created {@code Transition}.
	 */
	public static Transition CreateTransition(ModelArea area, ModelComponent src, ModelComponent dest) {
		return Transition.CreateTransition(area, src, dest, null);
	}
	
	/**
	 * Mirrors deleteThis(): only end lines re-register with the source and destination components.
	 */
	public void addToModelArea(ModelArea area) {
		for(Line l : ALL_LINES) {
			if(l.src == this.src)
				this.src.addSrc(l);
			if(l.dest == this.dest)
				this.dest.addDest(l);
			area.MAIN_LAYER.add(l);
		}
		
		for(Vertex v : POINTS)
			area.MAIN_LAYER.add(v);
		
		this.dest.checkIncomingTransition(this);
		this.src.checkOutgoingTransition(this);
		area.repaint();
	}
	
	public void repaint() {
		if(ALL_LINES == null) return;
		for(Line l : ALL_LINES)
			l.repaint();
		for(Vertex v : POINTS)
			v.repaint();
	}
	
	/**
	 * Vertices are numbered before lines. Returns the next free id, or startId unchanged if this
	 * pass already visited the transition.
	 */
	@Override
	public int reorder(int startId, long rid) {
		if(rid != this.rid) {
			this.rid = rid;
			for(Vertex v : POINTS)
				startId = v.reorder(startId, this.rid);
			for(Line l : ALL_LINES)
				startId = l.reorder(startId, this.rid);
		}
		return startId;
	}

	public void moveWithParent(int XD, int YD) {
		for(Line l : ALL_LINES)
			l.moveWithParent(XD, YD);
		for(Vertex v : POINTS)
			v.moveWithParent(XD, YD);
	}
	
	@Override
	public ComplexItem persist() {
		ComplexItem ci = new ComplexItem();
		// The lower-cased simple class name distinguishes the concrete subclass in the stored
		// data.
		ci.name = getClass().getSimpleName().toLowerCase();
		ci.addItem("id", getId());
		
		// add source and destination
		ci.addItem(SRC, src.getId());
		ci.addItem(DEST, dest.getId());
		
		// add points
		ComplexItem points = ci.addPersistableItem();
		points.name = VERTEXES;
		for(Vertex v : POINTS)
			points.addPersistableItem(v.persist());
		
		// add lines
		ComplexItem lines = ci.addPersistableItem();
		lines.name = LINES;
		for(Line l : ALL_LINES)
			lines.addPersistableItem(l.persist());
		
		return ci;
	}
	
	@Override
	@galvatix.properties.Readable(name = "id")
	public long getId() {
		return this.id;
	}
	
	@Override
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Sets a new destination for this {@code Transition} if the source
	 * allows a transition to it. Otherwise {@code false} is returned.
	 * 
	 * @param dest  The new destination {@code State} to set to.
	 * @return  {@code True} if the operation was successful, {@code false} otherwise.
	 */
	public boolean setDest(ModelComponent dest) {
		// Only validates and stores the new destination. Lines are not recomputed and
		// endpointChanged() is not called.
		if(dest == null || !this.src.transitionAllowed(dest)) return false;
		this.dest = dest;
		return true;
	}
	
	/**
	 * Sets a new source for this {@code Transition} if it allows a
	 * transition to the current destination. Otherwise {@code false} is returned.
	 * 
	 * @param src  The new source {@code State} to set to.
	 * @return  {@code True} if the operation was successful, {@code false} otherwise.
	 */
	public boolean setSrc(ModelComponent src) {
		// The new source must allow a transition to the current destination.
		if(src == null || !src.transitionAllowed(this.dest)) return false;
		this.src = src;
		return true;
	}
	
	/**
	 * Gets the source {@code ModelComponent} of this {@code Transition}.
	 * 
	 * @return  The source {@code ModelComponent}.
	 */
	public ModelComponent getSrc() {
		return this.src;
	}
	
	/**
	 * Gets the destination {@code ModelComponent} of this {@code Transition}.
	 * 
	 * @return  The destination {@code ModelComponent}.
	 */
	public ModelComponent getDest() {
		return this.dest;
	}
	
	/**
	 * Copies this {@code Transition} to the given components.
	 * 
	 * @param src  The source {@code ModelComponent} of this {@code Transition}.
	 * @param dest  The destination {@code ModelComponent} of this {@code Transition}.
	 * @param newSrc  The copy of the source.
	 * @param newDest  The copy of the destination.
	 * @param area The new {@code ModelArea}.
	 */
	public abstract void copyTo(ModelComponent src, ModelComponent dest, ModelComponent newSrc, ModelComponent newDest, ModelArea area);
	
	@Override
	public String getName() {
		return Transition.TRANSITION + " "+src.getName()+"-"+dest.getName();
	}
	
	@Override
	public ModelArea getModelArea() {
		return modelarea;
	}
	
	/**
	 * The tooltip for this transition.
	 */
	public String getTooltipText() {
		// unless extended
		return null;
	}
}
