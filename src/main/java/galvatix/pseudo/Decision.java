/*
 * Decision draws a diamond-shaped choice pseudo-node, tracks its incoming and outgoing transition
 * lines, and supports dragging, selection and copying. Its corners live in pts in parent
 * coordinates; calculatePoints refreshes them from the bounds, and paint and contains both depend
 * on them, so setLocation and paint recompute them. A mouse release is grouped into one undo step.
 * Transition labels are checked with the CONDITION syntax checker.
 */
package galvatix.pseudo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import galvatix.GraphicsSettings;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.popup.ModelComponentPopup;
import galvatix.properties.PropertyComponent;
import galvatix.state.State;
import galvatix.text.Textfield;
import galvatix.transition.Line;

public class Decision extends ModelComponent implements PropertyComponent {

	/**
	 * Side length of the square bounds; the diamond touches the middle of each edge of this W by W
	 * box.
	 */
	private static final int W = 40;
	
	/**
	 * Corners in the order top, right, bottom, left, in parent coordinates; calculatePoints
	 * overwrites the fields of these same Point objects rather than replacing them.
	 */
	private final Point[] pts = { new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0) };
	
	/**
	 * Corner coordinates relative to this component, refilled on every paint for fillPolygon and
	 * drawPolygon.
	 */
	private final int[] xs, ys;
	
	private final ArrayList<Line> in, out;
	
	/**
	 * Local point of the last press; dragging passes it to moveAlone as the reference point.
	 */
	private Point pressPoint;
	
	/**
	 * Reused by contains, so a hit test allocates no new Point.
	 */
	private Point hitPoint = new Point();
	public static final String TYPE = "choice";
	
	protected Decision(int x, int y, ModelArea modelarea) {
		setBounds(x, y, W, W);
		setOpaque(false);
		this.modelarea = modelarea;
		
		xs = new int[4];
		ys = new int[4];
		
		setDoubleBuffered(true);
		
		addMouseListener(this.modelarea.DISABLED_LISTENER);
		
		in = new ArrayList<>();
		out = new ArrayList<>();
		
		calculatePoints();
		
		addMouseListener(new MouseAdapter() {
			public void mouseDragged(MouseEvent me) { mouseWasDragged(me); }
			public void mouseEntered(MouseEvent me) { mouseHasEntered(); }
			public void mouseExited(MouseEvent me) { mouseOver = false; repaint(); }
			public void mouseMoved(MouseEvent me) { mouseWasMoved(me); }
			public void mousePressed(MouseEvent me) {
				if (me.getButton() == MouseEvent.BUTTON1)
					mouseLeftWasPressed();
				// Recorded for every button, not only the left one, so a later drag always has a
				// reference point.
				pressPoint = me.getPoint();
			}
			public void mouseReleased(MouseEvent me) {
				// Whatever mouseWasReleased changes is grouped into one undo step.
				Decision.this.modelarea.UNDO_MANAGER.initiateStep();
				mouseWasReleased();
				Decision.this.modelarea.UNDO_MANAGER.finishStep();
			}
		});
		
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent me) {
				if (isDragged)
					mouseWasDragged(me);
			}
			
			public void mouseMoved(MouseEvent me) {
				mouseWasMoved(me);
			}
		});
		
		menu = new ModelComponentPopup(TYPE.toUpperCase(), this);
		add(menu);
	}
	
	public static Decision CreateDecision(int x, int y, ModelArea modelarea) {
		return new Decision(x, y, modelarea);
	}
	
	private void mouseWasDragged(MouseEvent me) {
		moveAlone(pressPoint, me);
		super.setNewParent(me);
	}
	
	public boolean contains(int x, int y) {
		// Shifts the local point into the parent coordinates that pts uses before passing it to
		// Line.isInside.
		hitPoint.x = x + getX();
		hitPoint.y = y + getY();
		return Line.isInside(hitPoint, this);
	}
	
	private void mouseWasMoved(MouseEvent me) { }
	
	public void addOutgoingTransition() {
		modelarea.setupNewTransition(this);
	}
	
	public List<Line> getIt() {
		return in;
	}
	
	public List<Line> getOt() {
		return out;
	}
	
	public void addDest(Line line) {
		// A line already in either list is ignored, so a line is never stored twice, nor as both
		// incoming and outgoing.
		if (!in.contains(line) && !out.contains(line))
			in.add(line);
	}
	
	public void addSrc(Line line) {
		if (!in.contains(line) && !out.contains(line))
			out.add(line);
	}
	
	public int border() {
		return 0;
	}
	
	/**
	 * Example: bounds at (100, 50) with size 40 give top (120, 50), right (140, 70), bottom (120,
	 * 90) and left (100, 70).
	 */
	private void calculatePoints() {
		pts[0].x = getX() + getWidth() / 2;
		pts[0].y = getY();
		pts[1].x = getX() + getWidth();
		pts[1].y = getY() + getHeight() / 2;
		pts[2].x = pts[0].x;
		pts[2].y = getY() + getHeight();
		pts[3].x = getX();
		pts[3].y = pts[1].y;
	}
	
	public Point[] getPoints() { return pts; }
	
	public boolean onlyPoints() { return true; }
	
	public void removeDest(Line line) {
		in.remove(line);
	}
	
	public void removeSrc(Line line) {
		out.remove(line);
	}
	
	public void paint(Graphics g) {
		calculatePoints();
		Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
        // Converts to local coordinates; the example bounds give the polygon (20,0), (40,20),
        // (20,40), (0,20).
        for (int i = 0; i < 4; i++)
        	xs[i] = pts[i].x - getX();
        for (int i = 0; i < 4; i++)
        	ys[i] = pts[i].y - getY();
        
        g2d.setColor(GraphicsSettings.stateColor);
        // A node that is hovered or selected gets the same fill but a thicker outline stroke.
        if (!mouseOver && !isClicked) {
        	g2d.fillPolygon(xs, ys, xs.length);
        	g2d.setColor(Color.black);
        	g2d.drawPolygon(xs, ys, xs.length);
        }
        else {
        	g2d.fillPolygon(xs, ys, xs.length);
			g2d.setColor(Color.black);
			g2d.setStroke(State.FAT);
		    g2d.drawPolygon(xs, ys, xs.length);
        }
	}
	
	public boolean transitionAllowed(ModelComponent source) {
		// getClass is compared exactly, so a JoinState source is refused, but an instance of a
		// subclass such as ForkState is not refused by this check.
		return super.transitionAllowed(source) && source != this && source.getClass() != JoinState.class;
	}
	
	public void setId(long id) {
		super.setId(id);
		setToolTipText(getName());
	}
	
	@galvatix.properties.Readable(name = "internal name")
	public String getName() {
		// Built from type and id, for example "choice 7"; setName is a no-op, so this name always
		// follows the id.
		return getTypeName() + " " + getId();
	}
	
	public void setLocation(int x, int y) {
		super.setLocation(x, y);
		this.calculatePoints();
	}
	
	public Textfield.SyntaxChecker getSyntaxChecker(ModelComponent source) {
		return CONDITION;
	}
	
	public boolean isPseudo() {
		return true;
	}

	@Override
	public void setName(String name) {}
	
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public Hashtable<ModelComponent, ModelComponent> copyTo(ParentComponent parent, Point p) {
		// The new decision is created between setCursor and restoreCursor with p; the returned
		// table maps this node to its copy.
		setCursor(parent, p);
		Decision decision = parent.newDecision();
		restoreCursor(parent, p);
		return createSingleTable(this, decision);
	}
	
}
