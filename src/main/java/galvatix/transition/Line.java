package galvatix.transition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import persistence.ComplexItem;

import galvatix.GraphicsSettings;
import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.ModelArtefact;
import galvatix.ModelComponent;
import galvatix.TempPoint;
import galvatix.state.State;
import galvatix.undo.Action;

/**
 * One straight segment of a {@link Transition}, drawn from START (on the outline of src) to END
 * (on the outline of dest). The component's bounds enclose both ends with a padding of 6 px.
 */
public abstract class Line extends JComponent implements LinePoint, ModelArtefact {

	/**
	 * The thin default stroke.
	 */
	public static final Stroke NORMAL = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	/**
	 * The component that last got a mouse-entered event while a new transition is drawn.
	 */
	public static final Entry ENTRY = new Entry();

	public static final String START_POS = "start";

	private static final Stroke DOTTED = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1,
			new float[] { 3, 3 }, 0);
	private static final int PADDING = 6;
	private static final int HEAD_LENGTH = 10;
	private static final int HEAD_WIDTH = 4;
	/**
	 * How far from the segment a press still hits the line, and from START it grabs the start.
	 */
	private static final int TOLERANCE = 4;

	public final Point START = new Point();
	final Point END = new Point();
	protected final ModelArea MODELAREA;
	public final Transition transition;
	public LinePoint src, dest;
	/**
	 * Where START lies in the bounds: 1 top-left, 2 bottom-left, 3 top-right, 4 bottom-right.
	 */
	protected int state;

	private long id, rid = -1;
	private final Point[] middle = { new Point() };
	private final Point oldStart = new Point();
	private boolean movingSrc;
	private Point dropPoint;

	protected Line(Transition transition, LinePoint src, LinePoint dest, ModelArea modelArea) {
		this.transition = transition;
		this.src = src;
		this.dest = dest;
		this.MODELAREA = modelArea;
		setToolTipText(transition.getTooltipText());
		initListener();
	}

	/**
	 * A line between two components, with a new {@link LabeledTransition} of its own.
	 */
	protected Line(ModelComponent src, ModelComponent dest, ModelArea area) {
		this(new LabeledTransition(src, dest), src, dest, area);
	}

	/**
	 * A temporary line to a point that follows the mouse; it has no area and takes no mouse events.
	 */
	protected Line(LinePoint src, TempPoint dest) {
		this.transition = new TempTransition();
		this.src = src;
		this.dest = dest;
		this.MODELAREA = null;
	}

	protected abstract void computePoint(LinePoint p);

	abstract boolean checkLine();

	abstract Vertex insertVertex(int x, int y);

	protected abstract Line createLine(Transition t, LinePoint src, LinePoint dest, ModelArea area);

	/**
	 * Recomputes both ends after p moved, then the bounds and the orientation state.
	 */
	public void compute(LinePoint p) {
		computePoint(p);
		setBounds(Math.min(START.x, END.x) - PADDING, Math.min(START.y, END.y) - PADDING,
				Math.abs(END.x - START.x) + 2 * PADDING, Math.abs(END.y - START.y) + 2 * PADDING);
		if (START.x <= END.x) {
			state = START.y <= END.y ? 1 : 2;
		} else {
			state = START.y <= END.y ? 3 : 4;
		}
		repaint();
		transition.lineMoved();
	}

	/**
	 * Registers this line with its transition and both ends. The first line of a new transition
	 * starts at the transition's layout point.
	 */
	public void init() {
		if (transition.layoutPoint != null) {
			copyPoint(transition.layoutPoint, START);
			transition.layoutPoint = null;
		}
		transition.addLine(this);
		src.addSrc(this);
		dest.addDest(this);
	}

	/**
	 * Unregisters this line and takes it off its parent; it records no undo step.
	 */
	@Override
	public void delete() {
		transition.deleteLine(this);
		src.removeSrc(this);
		dest.removeDest(this);
		Container parent = getParent();
		if (parent != null) {
			parent.remove(this);
			parent.repaint();
		}
	}

	/**
	 * Bends a line whose source is its destination into a loop right of the component.
	 */
	void checkEqualSrcDest() {
		if (src != dest || !(src instanceof Component)) {
			return;
		}
		Component c = (Component) src;
		int x = c.getX() + c.getWidth() + 15;
		Vertex first = insertVertex(x, c.getY() + c.getHeight() / 3);
		first.lOut.insertVertex(x, c.getY() + 2 * c.getHeight() / 3);
	}

	public Line copyTo(Transition t, LinePoint src, LinePoint dest, final ModelArea area, Point offset) {
		final Line line = createLine(t, src, dest, area);
		line.setId(ModelArea.getId());
		line.init();
		Action add = () -> {
			area.add(line);
			return area;
		};
		Action remove = () -> {
			area.remove(line);
			return area;
		};
		area.UNDO_MANAGER.addStep(remove, add);
		add.execute();
		// add() puts the line below every component; the copied transition comes to the front.
		t.reorder(0, ModelArea.reorderId());
		return line;
	}

	/**
	 * Draws the segment, shortened by the border of each end, and the arrow head.
	 */
	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
		g2.setColor(Color.black);
		g2.setStroke(transition.mouseOver || transition.drag ? State.FAT : NORMAL);
		Point[] ends = visibleEnds();
		g2.drawLine(ends[0].x, ends[0].y, ends[1].x, ends[1].y);
		paintHead(g);
	}

	protected void paintHead(Graphics g) {
		if (dest.getClass() == Vertex.class) {
			return;
		}
		Point[] ends = visibleEnds();
		double dx = ends[1].x - ends[0].x, dy = ends[1].y - ends[0].y;
		double length = Math.hypot(dx, dy);
		if (length < 1) {
			return;
		}
		dx /= length;
		dy /= length;
		double bx = ends[1].x - dx * HEAD_LENGTH, by = ends[1].y - dy * HEAD_LENGTH;
		Polygon head = new Polygon();
		head.addPoint(ends[1].x, ends[1].y);
		head.addPoint((int) Math.round(bx - dy * HEAD_WIDTH), (int) Math.round(by + dx * HEAD_WIDTH));
		head.addPoint((int) Math.round(bx + dy * HEAD_WIDTH), (int) Math.round(by - dx * HEAD_WIDTH));
		g.fillPolygon(head);
	}

	/**
	 * Paints the segment of l dashed and without a head, for comment links.
	 */
	protected static void paintDottedLine(Line l, Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
		g2.setColor(Color.black);
		g2.setStroke(l.transition.mouseOver || l.transition.drag ? State.FAT : DOTTED);
		Point[] ends = l.visibleEnds();
		g2.drawLine(ends[0].x, ends[0].y, ends[1].x, ends[1].y);
	}

	/**
	 * START and END in local coordinates, each moved along the line by the border of its end.
	 */
	private Point[] visibleEnds() {
		double dx = END.x - START.x, dy = END.y - START.y;
		double length = Math.hypot(dx, dy);
		int sb = src.border(), db = dest.border();
		Point s = new Point(START.x - getX(), START.y - getY());
		Point e = new Point(END.x - getX(), END.y - getY());
		if (length > sb + db) {
			s.translate((int) Math.round(dx * sb / length), (int) Math.round(dy * sb / length));
			e.translate((int) -Math.round(dx * db / length), (int) -Math.round(dy * db / length));
		}
		return new Point[] { s, e };
	}

	/**
	 * Only points near the segment belong to the line, so clicks elsewhere in its bounds go to the
	 * components below.
	 */
	@Override
	public boolean contains(int x, int y) {
		return Line2D.ptSegDist(START.x, START.y, END.x, END.y, x + getX(), y + getY()) <= TOLERANCE;
	}

	/**
	 * Hover highlights the transition, a right press opens its popup, a left drag from START slides
	 * the start along the source, and a left drag from elsewhere inserts a bend point where the
	 * mouse is released.
	 */
	protected void initListener() {
		addMouseListener(MODELAREA.DISABLED_LISTENER);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				transition.mouseOver = true;
				transition.repaint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				transition.mouseOver = false;
				transition.repaint();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				MODELAREA.DISABLED_LISTENER.componentWasClicked(null);
				if (SwingUtilities.isRightMouseButton(e)) {
					transition.popup.show(Line.this, e.getX(), e.getY());
				} else if (SwingUtilities.isLeftMouseButton(e)) {
					movingSrc = moveSrc(e);
					copyPoint(START, oldStart);
					dropPoint = null;
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				Point p = new Point(e.getX() + getX(), e.getY() + getY());
				transition.drag = true;
				if (movingSrc) {
					Point[] edge = closestLine(p, src);
					copyPoint(nearestOnSegment(p, edge[0], edge[1]), START);
					compute(dest);
				} else {
					dropPoint = p;
				}
				transition.repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				transition.drag = false;
				if (movingSrc) {
					movingSrc = false;
					moveStartStep();
				} else if (dropPoint != null) {
					MODELAREA.UNDO_MANAGER.initiateStep();
					insertVertex(dropPoint.x - Vertex.SIZE / 2, dropPoint.y - Vertex.SIZE / 2);
					MODELAREA.UNDO_MANAGER.finishStep();
					dropPoint = null;
				}
				transition.repaint();
				transition.childClicked(Line.this);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/**
	 * Records the move of START that a drag made as one undo step.
	 */
	private void moveStartStep() {
		final Point before = new Point(oldStart), after = new Point(START);
		if (before.equals(after)) {
			return;
		}
		Action undo = () -> {
			copyPoint(before, START);
			compute(dest);
			return MODELAREA;
		};
		Action redo = () -> {
			copyPoint(after, START);
			compute(dest);
			return MODELAREA;
		};
		MODELAREA.UNDO_MANAGER.initiateStep();
		MODELAREA.UNDO_MANAGER.addStep(undo, redo);
		MODELAREA.UNDO_MANAGER.finishStep();
	}

	/**
	 * True when the press grabs START of a line that leaves a state.
	 */
	protected boolean moveSrc(MouseEvent e) {
		return !src.onlyPoints() && START.distance(e.getX() + getX(), e.getY() + getY()) <= TOLERANCE;
	}

	private static Point nearestOnSegment(Point p, Point a, Point b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double lengthSq = dx * dx + dy * dy;
		double t = lengthSq == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSq;
		t = Math.max(0, Math.min(1, t));
		return new Point((int) Math.round(a.x + t * dx), (int) Math.round(a.y + t * dy));
	}

	/**
	 * Shifts the whole line when both of its ends move by the same offset.
	 */
	void moveWithParent(int dx, int dy) {
		START.translate(dx, dy);
		END.translate(dx, dy);
		setLocation(getX() + dx, getY() + dy);
	}

	@Override
	public int reorder(int index, long rid) {
		if (rid == this.rid || getParent() == null) {
			return index;
		}
		this.rid = rid;
		getParent().setComponentZOrder(this, index);
		return index + 1;
	}

	@Override
	public ModelArea getModelArea() {
		return MODELAREA;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	/**
	 * One point: the middle of the line.
	 */
	@Override
	public Point[] getPoints() {
		middle[0].x = (START.x + END.x) / 2;
		middle[0].y = (START.y + END.y) / 2;
		return middle;
	}

	@Override
	public boolean onlyPoints() {
		return true;
	}

	@Override
	public int border() {
		return 0;
	}

	@Override
	public void addSrc(Line line) {
	}

	@Override
	public void removeSrc(Line line) {
	}

	@Override
	public void addDest(Line line) {
	}

	@Override
	public void removeDest(Line line) {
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
		ComplexItem ci = new ComplexItem();
		ci.name = getClass().getSimpleName().toLowerCase();
		ci.addItem("id", getId());
		ci.addItem(START_POS, START.x + "," + START.y);
		return ci;
	}

	public static void copyPoint(Point from, Point to) {
		to.x = from.x;
		to.y = from.y;
	}

	/**
	 * The two ends of the edge of lp's outline nearest to p; on a tie of two edges both ends are
	 * their shared corner. A one-point lp gives that point twice.
	 */
	static Point[] closestLine(Point p, LinePoint lp) {
		Point[] points = lp.getPoints();
		if (points.length == 1) {
			return new Point[] { points[0], points[0] };
		}
		Point a = null, b = null;
		double min = Double.MAX_VALUE;
		for (int i = 0; i < points.length; i++) {
			Point pa = points[i], pb = points[(i + 1) % points.length];
			double d = Line2D.ptSegDist(pa.x, pa.y, pb.x, pb.y, p.x, p.y);
			if (d < min) {
				min = d;
				a = pa;
				b = pb;
			} else if (d == min) {
				if (pb == a) {
					b = a;
				} else {
					a = b;
				}
			}
		}
		return new Point[] { a, b };
	}

	public static boolean isInside(Point p, LinePoint lp) {
		Polygon polygon = new Polygon();
		for (Point point : lp.getPoints()) {
			polygon.addPoint(point.x, point.y);
		}
		return polygon.contains(p);
	}

	/**
	 * The topmost visible component of the area under p, in the coordinates of its layers.
	 */
	public static ModelComponent getDeepestComponent(ModelArea area, Point p) {
		for (Component c : area.MAIN_LAYER.getComponents()) {
			if (c instanceof ModelComponent && c.isVisible() && c.contains(p.x - c.getX(), p.y - c.getY())) {
				return (ModelComponent) c;
			}
		}
		return null;
	}

	/**
	 * Sends the enter and exit events that the overlay keeps from the components while a new
	 * transition is drawn.
	 */
	public static void deliverEvents(Component now, Component previous, ModelArea area) {
		if (now == previous) {
			return;
		}
		long when = System.currentTimeMillis();
		if (previous != null) {
			previous.dispatchEvent(new MouseEvent(previous, MouseEvent.MOUSE_EXITED, when, 0, 0, 0, 0, false));
		}
		if (now != null) {
			now.dispatchEvent(new MouseEvent(now, MouseEvent.MOUSE_ENTERED, when, 0, 0, 0, 0, false));
		}
		ENTRY.component = now;
	}

	/**
	 * Holds the component that last got a mouse-entered event from {@link #deliverEvents}.
	 */
	public static final class Entry {
		private Component component;

		public Component getComponent() {
			return component;
		}
	}
}
