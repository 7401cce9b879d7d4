/*
 * An abstract diagram state drawn as a rounded box, with a name row, a separator line,
 * inner-transition text rows below it, and child model components nested inside its bounds. Mouse
 * listeners on the box, the name label and each inner-transition field feed one press, drag and
 * release path that either moves the state or resizes it from its bottom-right corner. A shared
 * component listener reruns placeInnerComponents, compute and the parent's adaptWidthToChild
 * whenever the label or box changes size, so a state grows to fit its content and each enclosing
 * state grows to fit it. The factory methods place a new child at mousePoint, relative to this
 * state, and attach it through newComponentAdded. Edits such as attaching children, widening,
 * deleting and adding or removing rows record undo/redo Action pairs with the model area's
 * UNDO_MANAGER. Reordering, moving, marking, transition checks and deletion recurse into
 * CHILD_COMPONENTS.
 */
package galvatix.state;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.Document;

import persistence.ComplexItem;
import persistence.Identifiable;

import galvatix.GraphicsSettings;
import galvatix.Language;
import galvatix.ModelArea;
import galvatix.ModelArtefact;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.errors.ErrorListener;
import galvatix.history.DeepHistory;
import galvatix.history.FlatHistory;
import galvatix.popup.ModelComponentPopup;
import galvatix.popup.StateIcon;
import galvatix.properties.Settable;
import galvatix.pseudo.Decision;
import galvatix.pseudo.EndState;
import galvatix.pseudo.ForkState;
import galvatix.pseudo.JoinState;
import galvatix.pseudo.StartState;
import galvatix.resizer.Resizer;
import galvatix.text.Textfield;
import galvatix.transition.Line;
import galvatix.undo.Action;

public abstract class State extends ModelComponent implements ParentComponent,
		Identifiable {

	/**
	 * ROW_SIZE holds the widest minimum width among the name label and the inner-transition
	 * fields, and the label's minimum height, which serves as every row's height; computeRectangle
	 * refills it. MIN_SIZE is a reused holder filled by setMinimumSize().
	 */
	private final Dimension ROW_SIZE = new Dimension();
	private final Dimension MIN_SIZE = new Dimension();

	private ErrorListener errorListener;

	/**
	 * Returned by getTypeName.
	 */
	public static final String STATE_TYPE = "state";

	/**
	 * Pixel margin used for row padding, for the inset of the transition anchor points in
	 * getPoints, and as the lowest allowed left edge in adaptWidthToChild.
	 */
	static final int BORDER = 10;

	/**
	 * Outline stroke used while the state is clicked, hovered or dragged.
	 */
	public static final BasicStroke FAT = new BasicStroke(2,
			BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	public static final BasicStroke MEDIUM = new BasicStroke(1.5f,
			BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	public static final String REMOVE = Language.getText("remove");

	/**
	 * Item names written by persist: the container item gets ALL_INNER_TRANSITIONS and each row
	 * gets INNER_TRANSITION.
	 */
	public static final String ALL_INNER_TRANSITIONS = "inner_transitions";
	public static final String INNER_TRANSITION = "inner_transition";
	public static final String REGION_HEIGHT = "height";

	/**
	 * resizeListener and clickListener are also attached to the name label and to every
	 * inner-transition field, so pressing or dragging on a row acts on the state itself.
	 */
	MouseMotionListener resizeListener;
	MouseMotionListener moveListener;
	MouseListener clickListener;
	MouseListener popupSelectListener;

	/**
	 * Start states are appended at the end and every other child is inserted at index 0, see
	 * addChildComponent.
	 */
	public final List<ModelComponent> CHILD_COMPONENTS;

	/**
	 * List order is both the top-to-bottom layout order and the persisted order.
	 */
	public final List<Textfield> INNER_TRANSITIONS;

	private final Textfield NAME_LABEL;

	/**
	 * Children are numbered first and this state last, each call receiving the value the previous
	 * one returned, so the returned number continues after everything nested here.
	 */
	@Override
	public int reorder(final int number, final long reorderId) {
		int result = number;
		for (final ModelArtefact modelArtefact : CHILD_COMPONENTS) {
			result = modelArtefact.reorder(result, reorderId);
		}
		result = super.reorder(result, reorderId);
		return result;
	}

	/**
	 * Shared by all states and only ever increased; it supplies the suffix of the default name.
	 */
	private static long instanceCounter = 0;

	/**
	 * The rows are laid out first, so compute and the parent's width check see the final size.
	 */
	private void stateResized() {
		placeInnerComponents();
		compute();
		if (getPhysicalParent() != null) {
			getPhysicalParent().adaptWidthToChild(this);
		}
	}

	/**
	 * Swing gives a component only one parent, so each item added to dest is taken out of
	 * additional; iterating a snapshot array keeps the loop unaffected by that removal.
	 */
	public static void concatPopupMenu(final JPopupMenu dest,
			final JPopupMenu additional) {
		final Component[] components = additional.getComponents();
		for (final Component component : components) {
			dest.add(component);
		}
	}

	protected State(final int x, final int y, final ModelArea modelarea) {
		super();
		setLayout(null);

		// The first state ever created is named new_State; later ones take the counter as a
		// suffix, so the third state is new_State_2.
		if (instanceCounter == 0) {
			NAME_LABEL = new NameLabel("new_State", modelarea,
					modelarea.NAMES_MANAGER);
		} else {
			NAME_LABEL = new NameLabel("new_State_" + instanceCounter,
					modelarea, modelarea.NAMES_MANAGER);
		}
		add(NAME_LABEL);
		this.modelarea = modelarea;
		errorListener = new ErrorListener(this);
		setOpaque(false);
		incomingLines = new ArrayList<Line>();
		outgoingLines = new ArrayList<Line>();
		INNER_TRANSITIONS = new ArrayList<Textfield>();

		CHILD_COMPONENTS = Collections
				.synchronizedList(new ArrayList<ModelComponent>());

		// Four Point objects created once and refilled by every getPoints call.
		points = new Point[4];

		points[0] = new Point(0, 0);
		points[1] = new Point(0, 0);
		points[2] = new Point(0, 0);
		points[3] = new Point(0, 0);

		addMouseListener(this.modelarea.DISABLED_LISTENER);

		// Added only to the name label. Clicks with fewer than two counts are re-dispatched
		// through the state, while double clicks stay with the label; a left-button release
		// reports the state as selected.
		popupSelectListener = new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent e) {
				if (e.getClickCount() < 2) {
					dispatchEvent(e);
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {

				if (e.getButton() == MouseEvent.BUTTON1) {
					State.this.modelarea.getSelectListener().wasSelected(
							State.this);
				}

			}

		};

		// Hover updates are skipped while dragging, so the highlight does not flicker when the
		// pointer briefly leaves the box.
		clickListener = new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent e) {
				mouseWasPressed(e);
			}

			@Override
			public void mouseReleased(final MouseEvent e) {

				mouseWasReleased();

			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				if (!isDragged) {
					mouseHasEntered();
				}
				if (resizeMode) {
					setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
				}

			}

			@Override
			public void mouseExited(final MouseEvent e) {
				if (!isDragged) {
					mouseHasExited();
				}
			}
		};

		resizeListener = new MouseMotionAdapter() {
			@Override
			public void mouseDragged(final MouseEvent e) {
				mouseWasDragged(e);
			}

		};

		// Incremented after the name is chosen, so the name uses the count of states created
		// before this one.
		instanceCounter++;
		NAME_LABEL.addMouseMotionListener(resizeListener);
		addMouseListener(clickListener);
		addMouseMotionListener(resizeListener);

		// Added only to the box, not to the label; it switches the cursor when the pointer moves
		// over or off the resize corner.
		moveListener = new MouseMotionAdapter() {
			@Override
			public void mouseMoved(final MouseEvent e) {
				mouseWasMoved(e);
			}

		};

		addMouseMotionListener(moveListener);

		NAME_LABEL.addMouseListener(clickListener);
		NAME_LABEL.addMouseListener(popupSelectListener);

		setLocation(x, y);

		menu = new ModelComponentPopup("", this);

		final JMenuItem newInnerTransition = new JMenuItem(
				Language.getText("newInternalTransition"),
				InnerTransitionIcon.ICON);

		// Running addInnerTransition inside one step makes stepActive true, so the new row's
		// removal is recorded as its undo.
		newInnerTransition.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				State.this.modelarea.UNDO_MANAGER.initiateStep();
				addInnerTransition();
				State.this.modelarea.UNDO_MANAGER.finishStep();
			}
		});

		menu.add(newInnerTransition);
		add(menu);
		NAME_LABEL.addPropertyChangeListener(textfieldListener);
		NAME_LABEL.addPropertyChangeListener("name", errorListener);
		NAME_LABEL.setEnabled(false);

		// Registered on both the label and the box, so a longer name or a resized box reruns the
		// layout and the parent's width check.
		sizeListener = new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent e) {
				stateResized();
			}
		};
		NAME_LABEL.addComponentListener(sizeListener);
		NAME_LABEL.setLocation(5, 5);
		// ROW_SIZE must hold the label size before the first setSize; the initial box is one row
		// plus 25 pixels high.
		computeRectangle();
		setSize(ROW_SIZE.width, ROW_SIZE.height + 25);
		addComponentListener(sizeListener);
	}

	// true when the pointer lies in the triangular corner at the bottom right
	private boolean resizeMode(final MouseEvent e) {
		// The test is x + y >= width + height - RESIZE_CORNER. For a 100 by 60 box that is x + y
		// >= 151, so (98, 58) is in the corner and (95, 50) is not; this is the same triangle that
		// paintResizeCorner fills.
		return ((e.getY()) - getWidth() + e.getX() >= getHeight()
				- RESIZE_CORNER);
	}

	/**
	 * The resize cursor is shown only while the pointer is inside the corner triangle.
	 */
	private void mouseWasMoved(final MouseEvent e) {
		translatePoint(e, this);
		if (resizeMode(e)) {
			setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * The whole release is one undo step. Ending a corner resize records the resize, lets the
	 * parent fix its own height and position, and clears both flags; any other release goes to the
	 * superclass move handling.
	 */
	@Override
	protected void mouseWasReleased() {
		modelarea.UNDO_MANAGER.initiateStep();
		if (resizeMode) {
			makeResizeUndo();
			if (getPhysicalParent() != null) {
				getPhysicalParent().correctHeightPosition(this);
			}
			resizeMode = false;
			isDragged = false;
			setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
		} else {
			super.mouseWasReleased();
		}
		modelarea.UNDO_MANAGER.finishStep();
	}

	/**
	 * Sets the smallest size a corner drag may reach, so the box can never cover less than its
	 * content.
	 */
	protected void setMinimumSize() {
		computeRectangle();
		int width = ROW_SIZE.width + BORDER;
		int height = ROW_SIZE.height;

		if (!CHILD_COMPONENTS.isEmpty()) {
			ModelComponent c = null;
			for (final Iterator<ModelComponent> i = CHILD_COMPONENTS.iterator(); i.hasNext();) {
				c = i.next();

				// Child bounds are measured against getX() and getY(), so children share this
				// state's coordinate space. Example: state at x 100 with a child at x 150 and
				// width 80 gives an edge of 130, and then width 140 after the final BORDER.
				int edge = (c.getX() + c.getWidth()) - getX();
				if (edge > width) {
					width = edge;
				}
				edge = (c.getY() + c.getHeight()) - getY();
				if (edge > height) {
					height = edge;
				}

			}
			// c is the last child in list order, which is a start state whenever one exists, since
			// those are appended.
			if (c.getRegion().bottomRegion != null) {
				height += BORDER;
			}
			width += BORDER;

		} else {
			// With rows, height grows only when the last row's bottom passes one row height; with
			// no rows at all, the minimum is one row plus 25.
			if (!INNER_TRANSITIONS.isEmpty()) {
				final Component last = INNER_TRANSITIONS
						.get(INNER_TRANSITIONS.size() - 1);

				final int size = last.getY() + last.getHeight();
				if (size > height) {
					height = size + BORDER + 5;
				}
			} else {
				height = ROW_SIZE.height + 15 + BORDER;
			}

		}
		MIN_SIZE.height = height;
		MIN_SIZE.width = width;
		setMinimumSize(MIN_SIZE);
	}

	/**
	 * mousePoint keeps the press position, which is later used by dragging and by the factory
	 * methods.
	 */
	private void mouseWasPressed(final MouseEvent e) {
		translatePoint(e, this);
		mousePoint = e.getPoint();
		if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1) {
			mouseLeftWasPressed();
			if (resizeMode(e)) {
				resizeMode = true;
				setMinimumSize();
				// For a resize, mousePoint is replaced by the distance from the press to the
				// bottom-right corner. Example: width 100 and a press at x 96 give 4, so a drag to
				// x 130 passes 134 to the resizer and the grip stays 4 pixels inside the edge.
				mousePoint.x = getWidth() - e.getX();
				mousePoint.y = getHeight() - e.getY();
				resizer = Resizer.DEFAULT_RIGHT_BOTTOM;
			}
		}
	}

	private void mouseWasDragged(final MouseEvent e) {
		// A drag with no recorded press is ignored.
		if (mousePoint == null) {
			return;
		}
		translatePoint(e, this);
		if (resizeMode) {
			final int w = getWidth();
			final int h = getHeight();
			resizer.resize(e.getX() + mousePoint.x, e.getY() + mousePoint.y,
					this);
			// Only transitions whose destination is this state too, meaning self-loops, are
			// shifted by the change in size.
			for (final Line transition : outgoingLines) {
				if (transition.transition.getDest() == this) {
					transition.transition.moveAfterResize(this, getWidth() - w,
							getHeight() - h);
				}
			}
			compute();
		} else {
			// Moving happens only once isDragged is set; setNewParent may change the enclosing
			// state according to where the drag now is.
			if (isDragged) {
				moveAlone(mousePoint, e);
				setNewParent(e);
			}

		}
	}

	@Override
	public AtomicState newAtomicState() {
		// The new state's position is relative to this state's top-left corner, pushed below the
		// name row first.
		correctMousePoint();
		final AtomicState state = AtomicState.CreateAtomicState(mousePoint.x
				+ getX(), mousePoint.y + getY(), modelarea);
		modelarea.addNewModelComponent(state);
		// Of the factory methods here, only atomic states are also added to STATES, on redo too.
		modelarea.STATES.add(state);
		// The undo part is null, so undoing this step leaves STATES as it is.
		modelarea.UNDO_MANAGER.addStep(null, new Action() {
			@Override
			public ModelArea execute() {
				modelarea.STATES.add(state);
				return modelarea;
			}
		});
		newComponentAdded(state);
		return state;
	}

	/**
	 * Re-adding an existing child or adding the state to itself does nothing.
	 */
	public void addChildComponent(final ModelComponent child) {
		if (child.getPhysicalParent() == this || child == this) {
			return;
		}
		if (child.getClass() == StartState.class) {
			CHILD_COMPONENTS.add(child);
		} else {
			CHILD_COMPONENTS.add(0, child);
		}
		child.setParentState(this);
	}

	public void adaptWidthToChild(final ModelComponent child) {
		wOld = getWidth();
		final int oldX = getX();
		// Example: state at x 50 with width 100 and a child at x 30 gives new bounds x 20 and
		// width 130, so the right edge stays at 150. A child at x 120 with width 60 instead widens
		// the state to 130, so the right edge moves to 180.
		if (child.getX() < getX()) {
			final int x = child.getX();

			// A child left of this state pulls the left edge out to BORDER left of it, and the
			// right edge stays. The left edge is never placed below BORDER; then the child is
			// shifted right to BORDER past the new edge instead.
			if (x - BORDER > BORDER) {
				setBounds(x - BORDER, getY(), getX() - child.getX() + BORDER
						+ getWidth(), getHeight());
			} else {
				setBounds(BORDER, getY(), (getX() - BORDER) + getWidth(),
						getHeight());
				child.moveAlone(getX() + BORDER, child.getY());

			}
		}
		if (child.getX() + child.getWidth() > getX() + getWidth()) {
			setSize(child.getX() + child.getWidth() - getX(), getHeight());
		}
		compute();
		// Each enclosing state then widens in turn, and each records its own undo step through
		// makeResetWidth.
		final State p = getPhysicalParent();
		if (p != null) {
			p.adaptWidthToChild(this);
		}
		makeResetWidth(oldX);
	}

	private void makeResetWidth(final int oldX) {
		// An undo step is recorded only when the width really changed. wOld and oldX are taken at
		// the start of adaptWidthToChild, as the left edge may have moved too.
		if (getWidth() != wOld) {
			final Action redo = new Action() {
				// The bounds are fixed when the action is built, not read when it runs.
				final int X = getX(), W = getWidth();

				@Override
				public ModelArea execute() {
					setBounds(X, getY(), W, getHeight());
					return modelarea;
				}

			};

			final Action undo = new Action() {
				final int X = oldX, W = wOld;

				@Override
				public ModelArea execute() {
					setBounds(X, getY(), W, getHeight());
					return modelarea;
				}

			};

			modelarea.UNDO_MANAGER.addStep(undo, redo);
		}
	}

	@Override
	public void moveAlone(final int x, final int y) {
		// oldX and oldY hold the old position. Children move by the same difference as this
		// state.
		final int oldX = getX(), oldY = getY();

		setLocation(x, y);
		final int dX = x - oldX;
		final int dY = y - oldY;
		moveTransition(dX, dY);

		for (final ModelComponent child : CHILD_COMPONENTS) {
			child.moveWithParent(dX, dY);
		}

	}

	/**
	 * Recalculates this state's transitions first, then those of every child, recursively.
	 */
	@Override
	public void recalculateTransitionsDeep() {
		super.recalculateTransitionsDeep();
		for (final ModelComponent child : CHILD_COMPONENTS) {
			child.recalculateTransitionsDeep();
		}
	}

	@Override
	public void moveWithParent(final int dX, final int dY) {
		super.moveWithParent(dX, dY);
		for (final ModelComponent child : CHILD_COMPONENTS) {
			child.moveWithParent(dX, dY);
		}
	}

	/**
	 * Listeners are attached outside the redo action, so re-running redo never attaches them
	 * twice. Redo runs right away in every case, but an undo step is recorded only when a step is
	 * active.
	 */
	public void addInnerTransition(final InnerTransitionTextfield textfield) {

		textfield.addComponentListener(sizeListener);
		textfield.addMouseListener(clickListener);
		textfield.addMouseMotionListener(resizeListener);
		textfield.addPropertyChangeListener("name", errorListener);

		final Action redo = new Action() {

			@Override
			public ModelArea execute() {
				INNER_TRANSITIONS.add(textfield);

				add(textfield);
				placeInnerComponents();
				compute();
				textfield.setEnabled(false);
				return modelarea;
			}

		};

		if (modelarea.UNDO_MANAGER.stepActive()) {
			final Action undo = new Action() {

				@Override
				public ModelArea execute() {
					removeInnerTransition(textfield);
					return modelarea;
				}

			};
			modelarea.UNDO_MANAGER.addStep(undo, redo);
		}
		redo.execute();
	}

	private synchronized void addInnerTransition() {
		final InnerTransitionTextfield newInnerTransition = new InnerTransitionTextfield(
				"event [condition] / action()", this);
		addInnerTransition(newInnerTransition);
	}

	/**
	 * Also clears any error recorded for the field. The box is not shrunk, because
	 * placeInnerComponents only ever enlarges it.
	 */
	private synchronized void removeInnerTransition(
			final InnerTransitionTextfield textfield) {
		INNER_TRANSITIONS.remove(textfield);
		remove(textfield);
		placeInnerComponents();
		modelarea.ERROR_MANAGER.removeError(textfield);
		repaint();
	}

	/**
	 * The removal always happens; the undo/redo pair is recorded only when an undo step is active.
	 */
	public void deleteInnerTransition(
			final InnerTransitionTextfield textfield) {

		if (modelarea.UNDO_MANAGER.stepActive()) {
			final Action redo = new Action() {

				@Override
				public ModelArea execute() {
					removeInnerTransition(textfield);
					return modelarea;
				}

			};

			final Action undo = new Action() {
				// POS is read when the action is built, before the removal below, so undo puts the
				// row back where it was; deleting the second of three rows stores 1.
				final int POS = INNER_TRANSITIONS.indexOf(textfield);

				@Override
				public ModelArea execute() {
					INNER_TRANSITIONS.add(POS, textfield);
					add(textfield);
					placeInnerComponents();
					repaint();
					return modelarea;
				}

			};

			modelarea.UNDO_MANAGER.addStep(undo, redo);
		}
		removeInnerTransition(textfield);
	}

	@Override
	public void addOutgoingTransition() {
		modelarea.setupNewTransition(this);
	}

	private void computeRectangle() {

		final Dimension d = NAME_LABEL.getMinimumSize();
		ROW_SIZE.width = d.width;
		ROW_SIZE.height = d.height;

		// Iterates over an array snapshot of the list.
		for (final Textfield field : INNER_TRANSITIONS
				.toArray(new Textfield[0])) {
			final Dimension dimension = field.getMinimumSize();
			if (dimension.width > ROW_SIZE.width) {
				ROW_SIZE.width = dimension.width;
			}
		}
	}

	/**
	 * The state popup icon with a small letter drawn near its bottom-left, used for the
	 * new-inner-transition menu item.
	 */
	private static class InnerTransitionIcon extends StateIcon {

		private final static InnerTransitionIcon ICON = new InnerTransitionIcon();

		private final static Font FONT = new Font("Monospaced", Font.PLAIN, 9);

		@Override
		public void paintIcon(final java.awt.Component c, final Graphics g,
				final int x, final int y) {
			super.paintIcon(c, g, x, y);
			final Font temp = g.getFont();
			g.setFont(FONT);
			g.drawString("a", x + 2, y + SIZE - 3);
			g.setFont(temp);
		}
	}

	@Override
	public ProxyState newProxyState() {
		// Unlike newAtomicState, this does not add the new state to STATES.
		correctMousePoint();
		final ProxyState state = ProxyState.CreateProxyState(mousePoint.x
				+ getX(), mousePoint.y + getY(), modelarea);
		modelarea.addNewModelComponent(state);
		newComponentAdded(state);
		return state;
	}

	/**
	 * The box is only ever enlarged here: its width grows to fit the widest row plus BORDER, and
	 * its height grows to fit all the rows. Each row is then stretched to the box width less
	 * BORDER.
	 */
	int placeInnerComponents() {
		computeRectangle();
		if (getWidth() < (ROW_SIZE.width + BORDER)) {
			setSize(ROW_SIZE.width + BORDER, getHeight());
		}
		// Example: ROW_SIZE.height 20 with two inner transitions gives mustHeight 10 + 20 + 40 = 70,
		// so the state must be at least 85 high. The name sits at y 5, and the rows at y 31 and
		// 51. The return value, 71, is the first y below the last row.
		final int mustHeight = BORDER + ROW_SIZE.height
				+ (INNER_TRANSITIONS.size() * ROW_SIZE.height);
		if ((getHeight() - 5 - BORDER) < mustHeight) {
			setSize(getWidth(), mustHeight + BORDER + 5);
		}
		NAME_LABEL.setSize(getWidth() - BORDER, ROW_SIZE.height);
		int actualHeight = ROW_SIZE.height + BORDER + 1;
		final int actualX = 5;
		final ArrayList<Textfield> listCopy = new ArrayList<Textfield>();
		listCopy.addAll(INNER_TRANSITIONS);

		for (final Textfield arrayElement : listCopy) {
			arrayElement.setBounds(actualX, actualHeight, getWidth()
					- BORDER, ROW_SIZE.height);
			actualHeight += ROW_SIZE.height;
		}
		return actualHeight;
	}

	@Override
	public void paint(final Graphics g) {
		// The separator sits one row plus BORDER from the top, below the name.
		final int SEP = ROW_SIZE.height + BORDER;
		final Graphics2D g2 = (Graphics2D) g;
		if (!isClicked && !mouseOver && !isDragged) {
			g2.setStroke(Line.NORMAL);
		} else {
			g2.setStroke(FAT);
		}
		g2.setColor(GraphicsSettings.stateColor);
		g2.fillRoundRect(1, 1, getWidth() - 1, getHeight() - 1, 20, 20);

		g2.setColor(Color.black);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				GraphicsSettings.antialiasing);
		g2.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 20, 20);

		g2.setStroke(Line.NORMAL);
		g2.drawLine(1, SEP, getWidth(), SEP);
		if (isDragged || mouseOver) {
			paintResizeCorner(g2);
		}
		// Children such as the label and the rows are painted last, over the filled background.
		super.paint(g);
	}

	private void paintResizeCorner(final Graphics2D d) {
		d.setColor(GraphicsSettings.DEFAULT_DRAGGING_BACKGROUND);
		final int x[] = { getWidth() - RESIZE_CORNER, getWidth(), getWidth() };
		final int y[] = { getHeight(), getHeight() - RESIZE_CORNER,
				getHeight() };
		d.fillPolygon(x, y, 3);
	}

	@Override
	public int border() {
		return BORDER;
	}

	private Point[] points;

	/**
	 * Corners are inset by BORDER and returned in clockwise order from the top-left. The same
	 * array is reused on every call, so a caller that keeps it will see it overwritten by the next
	 * call.
	 */
	@Override
	public Point[] getPoints() {

		points[0].x = getX() + BORDER;
		points[0].y = getY() + BORDER;
		points[1].x = (getX() + getWidth()) - BORDER;
		points[1].y = getY() + BORDER;
		points[2].x = (getX() + getWidth()) - BORDER;
		points[2].y = (getY() + getHeight()) - BORDER;
		points[3].x = getX() + BORDER;
		points[3].y = (getY() + getHeight()) - BORDER;
		return points;

	}

	private ArrayList<Line> incomingLines;
	private ArrayList<Line> outgoingLines;
	private ComponentListener sizeListener;

	/**
	 * addSrc and addDest ignore a line that is already registered.
	 */
	@Override
	public void addSrc(final Line e) {
		if (!(outgoingLines.contains(e))) {
			outgoingLines.add(e);
		}
	}

	@Override
	public void addDest(final Line e) {
		if (!incomingLines.contains(e)) {
			incomingLines.add(e);
		}
	}

	@Override
	public void removeDest(final Line e) {
		incomingLines.remove(e);
	}

	@Override
	public void removeSrc(final Line e) {
		outgoingLines.remove(e);
	}

	@Override
	public boolean onlyPoints() {
		return false;
	}

	@Override
	public void delete() {

		// Each child's delete must take it out of CHILD_COMPONENTS; otherwise this loop would not
		// end.
		while (!CHILD_COMPONENTS.isEmpty()) {
			final ModelComponent cc = CHILD_COMPONENTS.get(0);
			cc.delete();
		}
		super.delete();
		// Undo registers the name again, renumbers from 0 and rechecks all transitions. Redo
		// releases the name, and it runs once right away.
		final Action undo = new Action() {

			@Override
			public ModelArea execute() {

				addName();
				reorder(0, ModelArea.reorderId());
				checkAllTransitions();
				return modelarea;
			}

		};
		final Action redo = new Action() {

			@Override
			public ModelArea execute() {
				deleteName();
				return modelarea;
			}

		};

		modelarea.UNDO_MANAGER.addStep(undo, redo);
		redo.execute();
	}

	@Override
	public void addName() {
		modelarea.NAMES_MANAGER.checkTextfield(NAME_LABEL);
	}

	@Override
	public void deleteName() {
		modelarea.NAMES_MANAGER.deleteTextfield(NAME_LABEL);
	}

	/**
	 * Clears the child's region and parent link as well as removing it from the list.
	 */
	public void deleteChildComponent(final ModelComponent cn) {
		CHILD_COMPONENTS.remove(cn);
		cn.setRegion(null);
		cn.setParentState(null);
		repaint();
	}

	public void mouseHasExited() {
		mouseOver = false;
		repaint();
	}

	/**
	 * Set to DEFAULT_RIGHT_BOTTOM on a corner press and not reset afterwards.
	 */
	private Resizer resizer = Resizer.DEFAULT_NULL;

	/**
	 * True from a corner press until the next release.
	 */
	private boolean resizeMode = false;

	@Override
	public String toString() {
		return super.toString() + " " + NAME_LABEL.getText();
	}

	private final static int RESIZE_CORNER = 9;

	/**
	 * getIt and getOt return copies, so callers may change the lines while iterating over the
	 * result.
	 */
	@Override
	public List<Line> getIt() {
		return new ArrayList<Line>(incomingLines);
	}

	@Override
	public List<Line> getOt() {
		return new ArrayList<Line>(outgoingLines);
	}

	@Override
	public Decision newDecision() {

		correctMousePoint();
		final Decision decision = Decision.CreateDecision(
				mousePoint.x + getX(), mousePoint.y + getY(), modelarea);
		modelarea.addNewModelComponent(decision);
		newComponentAdded(decision);
		return decision;
	}

	@Override
	public ForkState newFork() {
		correctMousePoint();
		final ForkState fork = ForkState.CreateForkState(mousePoint.x + getX(),
				mousePoint.y + getY(), modelarea);
		modelarea.addNewModelComponent(fork);
		newComponentAdded(fork);
		return fork;
	}

	@Override
	public JoinState newJoin() {
		correctMousePoint();
		final JoinState join = JoinState.CreateJoinState(mousePoint.x + getX(),
				mousePoint.y + getY(), modelarea);
		modelarea.addNewModelComponent(join);
		newComponentAdded(join);
		return join;
	}

	/**
	 * Keeps new children below the name row: a click at y 10 places the child at getY() + 26.
	 */
	private void correctMousePoint() {
		if (mousePoint.y <= 25) {
			mousePoint.y = 26;
		}
	}

	/**
	 * The size is captured before redo runs, so undo detaches the child and restores the exact
	 * earlier size. Redo attaches the child, widens this state and its parents, and lets the
	 * subclass fix the height and position.
	 */
	protected void newComponentAdded(final ModelComponent child) {
		final int w = getWidth();
		final int h = getHeight();
		final Action redo = new Action() {

			@Override
			public ModelArea execute() {
				addChildComponent(child);
				adaptWidthToChild(child);
				correctHeightPosition(child);
				return modelarea;
			}

		};

		final Action undo = new Action() {

			@Override
			public ModelArea execute() {
				deleteChildComponent(child);
				setSize(w, h);
				compute();
				return modelarea;
			}

		};

		redo.execute();
		modelarea.UNDO_MANAGER.addStep(undo, redo);
	}

	@Override
	public StartState newStartState() {
		return null;
	}

	@Override
	public ComplexState newComplexState() {
		correctMousePoint();
		final ComplexState state = ComplexState.CreateComplexState(mousePoint.x
				+ getX(), mousePoint.y + getY(), modelarea);
		modelarea.addNewModelComponent(state);
		newComponentAdded(state);
		return state;
	}

	@Override
	@galvatix.properties.Readable(name = "name")
	public String getName() {
		return NAME_LABEL.getText();
	}

	@Override
	@Settable(name = "name")
	public void setName(final String name) {
		NAME_LABEL.setText(name);
		placeInnerComponents();
	}

	/**
	 * Called after a child is attached through newComponentAdded and after a child's corner resize
	 * is released.
	 */
	public abstract void correctHeightPosition(final ModelComponent component);

	/**
	 * Copies the label's tooltip to the whole state whenever the name changes.
	 */
	private PropertyChangeListener textfieldListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("name")) {
				State.this.setToolTipText(NAME_LABEL.getToolTipText());
			}
		}
	};

	@Override
	public ComplexItem persist() {
		// Inner transitions go into one nested item; a field whose persist returns null is
		// skipped.
		final ComplexItem item = super.persist();
		final ComplexItem itrs = item.addPersistableItem();
		itrs.name = ALL_INNER_TRANSITIONS;
		for (final Textfield tr : INNER_TRANSITIONS) {
			final ComplexItem itr = tr.persist();
			if (itr != null) {
				itr.name = INNER_TRANSITION;
				itrs.addPersistableItem(itr);
			}
		}
		return item;
	}

	@Override
	public EndState newEndState() {
		return null;
	}

	@Override
	public Textfield.SyntaxChecker getSyntaxChecker(final ModelComponent mc) {
		// Join states get the EMPTY checker and every other class gets SPECIAL_COMPLETE.
		if (mc.getClass() == JoinState.class) {
			return EMPTY;
		}
		return SPECIAL_COMPLETE;

	}

	/**
	 * One static instance shared by all states, so lastError holds the result of the most recent
	 * check from any caller; it is cleared at the start of each check.
	 */
	static final Textfield.SyntaxChecker SPECIAL_COMPLETE = new Textfield.SyntaxChecker() {

		private String lastError;

		@Override
		public boolean checkSyntax(final String input) {
			lastError = "";
			final String string = Textfield.cutEndStart(input);
			// The trigger word exit, entry or do is refused, words such as door or exiting are
			// not. COMPLETE still parses the text, so that getStyle holds this text.
			if (string.matches("(exit|entry|do)\\b.*")) {
				COMPLETE.checkSyntax(string);
				lastError = Language.getText("notAllowedAsTriggerHere");
				return false;
			} else {
				final boolean checkSyntax = COMPLETE.checkSyntax(string);
				lastError = COMPLETE.getLastError();
				return checkSyntax;
			}
		}

		@Override
		public String toString() {
			return COMPLETE.toString();
		}

		@Override
		public String getLastError() {
			return lastError;
		}

		@Override
		public Document getStyle() {
			return COMPLETE.getStyle();
		}

	};

	/**
	 * A left press on this state also unclicks every direct child.
	 */
	@Override
	protected void mouseLeftWasPressed() {
		super.mouseLeftWasPressed();
		for (final ModelComponent child : CHILD_COMPONENTS) {
			modelarea.DISABLED_LISTENER.componentUnclicked(child);
		}
	}

	@Override
	public void checkAllTransitions() {
		super.checkAllTransitions();
		for (final ModelComponent child : CHILD_COMPONENTS) {
			child.checkAllTransitions();
		}
	}

	@Override
	public DeepHistory newDeepHistory() {
		correctMousePoint();
		final DeepHistory history = DeepHistory.CreateDeepHistory(
				mousePoint.x + getX(), mousePoint.y + getY(), modelarea);
		// The child is attached before being registered with the model area, then checkIfParent
		// runs.
		newComponentAdded(history);
		modelarea.addNewModelComponent(history);
		history.checkIfParent();
		return history;
	}

	@Override
	public FlatHistory newFlatHistory() {
		correctMousePoint();
		final FlatHistory history = FlatHistory.CreateFlatHistory(mousePoint.x
				+ getX(), mousePoint.y + getY(), modelarea);
		newComponentAdded(history);
		modelarea.addNewModelComponent(history);
		history.checkIfParent();
		return history;
	}

	@Override
	public void mark() {
		super.mark();
		for (final ModelComponent child : CHILD_COMPONENTS) {
			child.mark();
		}
	}

	@Override
	public void unmark() {
		super.unmark();
		for (final ModelComponent child : CHILD_COMPONENTS) {
			child.unmark();
		}
	}

	@Override
	public String getTypeName() {
		return STATE_TYPE;
	}

	/**
	 * Public and shared between press handling, dragging and the factory methods; during a corner
	 * resize it holds the offset to the corner rather than the press point.
	 */
	public Point mousePoint = new Point();

	@Override
	public final void setMousePoint(final int x, final int y) {
		mousePoint.x = x;
		mousePoint.y = y;
	}

	@Override
	public final void addOffsetMousePoint(final int x, final int y) {
		mousePoint.x += x;
		mousePoint.y += y;
	}

	/**
	 * Each copy is a new field with the same text, added through addInnerTransition, so it is
	 * recorded for undo when a step is active.
	 */
	protected final static void copyInnerTransitions(final State dest,
			final Collection<Textfield> src) {
		for (final Textfield tr : src) {
			dest.addInnerTransition(new InnerTransitionTextfield(tr.getText(),
					dest));
		}
	}

}
