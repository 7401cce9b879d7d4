package galvatix.state;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import persistence.ComplexItem;

import galvatix.GraphicsSettings;
import galvatix.Language;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.comment.Comment;
import galvatix.errors.ErrorManager;
import galvatix.pads.EntryPoint;
import galvatix.pads.EntryPointComponent;
import galvatix.pads.ExitPoint;
import galvatix.popup.PopupIcon;
import galvatix.transition.Line;
import galvatix.undo.Action;
import galvatix.validate.NameChecker;

/**
 * Diese Klasse repräsentiert einen komplexen Zustand. <br>
 * Er besteht aus zwei H&auml;lften:
 * Die schnittstelle zum übergeordneten Submodell wird durch den Rand
 * innerhalb des Submodells durch den Innenraum des Symbols repräsentiert.
 * <br>
 * Für die Schnittstelle können &uuml;ber das Popupmenu Eingangs- und
 * Ausgangspunkte angelegt werden. <br>
 * Das Innere ist ein Submodell mit den gleichen
 * Möglichkeiten wie ein Top Level Submodell.
 */
@SuppressWarnings("serial")
public class ComplexState extends State implements EntryPointComponent {

	/**
	 * The submodel shown inside this state; final and set once in the constructor.
	 */
	private final ComplexStateArea CHILD_AREA;

	/** manager für den Namen */
	private final NameChecker NAME_MANAGER = new NameChecker();

	/**
	 * Konstruktor für einen komplexen Zustand.<br>
	 *
	 * @param x die linke obere Ecke der X-Koordinate
	 * @param y die linke obere Ecke der Y-Koordinate
	 * @param m das Modell zu dem der komplexe Zustand gehört
	 */
	protected ComplexState(int x, int y, ModelArea m) {
		super(x, y, m);

		// Must follow super(): the area's constructor reads getModelArea() of this state to share
		// its error, undo and disabled-listener managers.
		CHILD_AREA = ComplexStateArea.CreateStateArea(this);

		// hier wird das Symbol für events unabhängig vom Eingangszustand angezeigt
		addInnerTransition(new ParentSymbol(this));

		// ohne diesen MouseListener, wäre kein doppelklick auf den Zustand
		// interpretierbar
		addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				// Only a left double click enters the submodel; the click state in the current
				// model is cleared after switching.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					// dem letzten modell mitteilen, dass es versetzt wird
					getModelArea().gotoModelArea(getChildArea());
					getModelArea().DISABLED_LISTENER.componentUnclicked(ComplexState.this);
				}
			}
			});
	}

	/**
	 * Zustandsname des Popup Menu Eintrags für einen neuen Ausgangspunkt
	 */
	final static String NEW_EXITPOINT = Language.getText("newExitPoint");

	/**
	 * Zustandsname des Popup Menu Eintrags für einen neuen Eigangspunkt
	 */
	final static String NEW_ENTRYPOINT = Language.getText("newEntryPoint");

	/**
	 * Erzeugt einen komplexen Zustand mit fast allen Inhalten
	 *
	 * @param x Die X Position der linken oberen Ecke
	 * @param y Die Y Position der linken oberen Ecke
	 * @param m das Modell zu dem der komplexe Zustand gehört
	 * @return Der erzeugte komplexe Zustand
	 */
	public static ComplexState CreateComplexState(int x, int y, ModelArea m) {
		final ComplexState state = new ComplexState(x, y, m);
		state.menu.setName("COMPLEX STATE"); // $NON-NLS-1$
		JPopupMenu p = new JPopupMenu(""); // $NON-NLS-1$

		JMenuItem j = new JMenuItem(NEW_EXITPOINT, ExitPointIcon.ICON);
		j.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The step is opened first so that addPadPair sees stepActive() and records
				// undo/redo actions; finishStep closes it.
				state.modelarea.UNDO_MANAGER.initiateStep();
				state.newExitPoint();
				state.modelarea.UNDO_MANAGER.finishStep();
			}
			});
		p.add(j);

		j = new JMenuItem(NEW_ENTRYPOINT, EntryPointIcon.ICON);
		j.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				state.modelarea.UNDO_MANAGER.initiateStep();
				state.newEntryPoint();
				state.modelarea.UNDO_MANAGER.finishStep();
			}
			});
		p.add(j);

		j = new JMenuItem(Language.getText("toInternalView"), IntoIcon.ICON);
		j.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				state.modelarea.DISABLED_LISTENER.componentUnclicked(state);
				state.getModelArea().gotoModelArea(state.CHILD_AREA);
			}
			});

		p.add(j);
		// Appends the pad and navigation items to the state's existing popup menu.
		concatPopupMenu(state.menu, p);
		state.placeInnerComponents();
		return state;
	}

	/**
	 * Neuen eingangspunkt im Zustand einf&uuml;gen
	 *
	 * @return Zwei einander verbundene Eingangspunkte
	 */
	public EntryPoint[] newEntryPoint() {
		// Without a stored mouse point the pad goes to the state's top-left corner. mousePoint is
		// relative to the state, so getX()/getY() are added: a click at (30,5) on a state at
		// (100,200) places the pad at (130,205).
		int x = 0, y = 0;
		if (mousePoint != null) {
			x = mousePoint.x;
			y = mousePoint.y;
		}

		EntryPoint out_ep = new EntryPoint(x + getX(), y + getY(), this, modelarea, true);
		// The inner twin always starts at (10,10) in the child area and hangs on the area border,
		// not on this state.
		EntryPoint in_ep = new EntryPoint(10, 10, CHILD_AREA.ENTRY_POINT_IMPL, CHILD_AREA, false);

		addPadPair(out_ep, in_ep);
		return new EntryPoint[] { out_ep, in_ep };
	}

	/**
	 * Neuen ausgangspunkt im Zustand einf&uuml;gen
	 *
	 * @return Zwei einander verbundene Ausgangspunkte
	 */
	public ExitPoint[] newExitPoint() {
		int x = 0, y = 0;
		if (mousePoint != null) {
			x = mousePoint.x;
			y = mousePoint.y;
		}

		ExitPoint out_ep = new ExitPoint(x + getX(), y + getY(), this, modelarea, true);
		// Exit points also attach their inner twin to ENTRY_POINT_IMPL, the same border component
		// entry points use.
		ExitPoint in_ep = new ExitPoint(10, 10, CHILD_AREA.ENTRY_POINT_IMPL, CHILD_AREA, false);

		addPadPair(out_ep, in_ep);
		return new ExitPoint[] { out_ep, in_ep };
	}

	/**
	 * Adds an outer pad on this state and its inner twin in the child area, linked to each other.
	 * ExitPoint pairs come through here too, as EntryPoints.
	 */
	private void addPadPair(final EntryPoint OUTER_POINT, final EntryPoint INNER_POINT) {
		// An undo action is recorded only inside an open step; the state's popup and the child
		// area's popup both open one.
		if (modelarea.UNDO_MANAGER.stepActive()) {
			Action redo = new Action() {

				// Redo re-adds both pads and re-runs the name checks. Ids and links stay as set on
				// the first run below.
				public ModelArea execute() {
					OUTER_POINT.addToModelArea();
					CHILD_COMPONENTS.add(OUTER_POINT);
					OUTER_POINT.setParentState(ComplexState.this);

					INNER_POINT.addToModelArea();

					CHILD_AREA.ENTRY_POINT_IMPL.getTextfieldChecker().checkTextfield(INNER_POINT.NAME_LABEL);
					NAME_MANAGER.checkTextfield(OUTER_POINT.NAME_LABEL);

					reorder(0, ModelArea.reorderId());
					CHILD_AREA.repaint();
					return modelarea;
				}
				};

			Action undo = new Action() {

				public ModelArea execute() {
					OUTER_POINT.delete();
					CHILD_AREA.repaint();
					return modelarea;
				}
				};

			modelarea.UNDO_MANAGER.addStep(undo, redo);
		}

		OUTER_POINT.addToModelArea();
		CHILD_COMPONENTS.add(OUTER_POINT);
		OUTER_POINT.setParentState(this);
		// Ids are drawn only on the first run; redo reuses them.
		OUTER_POINT.setId(ModelArea.getId());

		INNER_POINT.addToModelArea();
		INNER_POINT.setId(ModelArea.getId());

		// The link is set in both directions so either pad can reach its twin.
		OUTER_POINT.setCorrespondingPoint(INNER_POINT);
		INNER_POINT.setCorrespondingPoint(OUTER_POINT);

		reorder(0, ModelArea.reorderId());
	}

	/**
	 * The errors of the sub-model leave the error panel together with this state and come back on
	 * undo.
	 */
	public void delete() {
		super.delete();
		final List<ErrorManager.Error> ERRORS = new ArrayList<ErrorManager.Error>();
		for (ErrorManager.Error error : modelarea.ERROR_MANAGER.getAllErrors()) {
			for (ModelArea a = error.element.getModelArea(); a.getState() != null; a = a.getState().getModelArea()) {
				if (a == CHILD_AREA) {
					ERRORS.add(error);
				}
			}
		}
		final Action REMOVE = new Action() {

			public ModelArea execute() {
				for (ErrorManager.Error error : ERRORS) {
					modelarea.ERROR_MANAGER.removeError(error.element, null);
				}
				return modelarea;
			}
			};
		final Action RESTORE = new Action() {

			public ModelArea execute() {
				for (ErrorManager.Error error : ERRORS) {
					modelarea.ERROR_MANAGER.addError(error.reporter, error.element, error.message);
				}
				return modelarea;
			}
			};
		modelarea.UNDO_MANAGER.addStep(RESTORE, REMOVE);
		REMOVE.execute();
	}

	/**
	 * die minimale Gr&ouml;&szlig;e des Symbols wird nicht gesetzt
	 */
	protected void setMinimumSize() {
	}

	public ComplexItem persist() {
		ComplexItem item = super.persist();
		// The child area's content is saved as part of this state's item.
		item.addPersistableItem(CHILD_AREA.persist());
		return item;
	}

	public ModelArea getChildArea() {
		return CHILD_AREA;
	}

	public boolean isOuter() {
		return true;
	}

	// for EntryPointComponent
	public void correctHeightPosition(ModelComponent comp) {
		// self correction does nothing
	}

	public Comment newComment() {
		// Complex states create no comments here; callers get null.
		return null;
	}

	public NameChecker getTextfieldChecker() {
		return NAME_MANAGER;
	}

	// for copy
	public Hashtable<ModelComponent, ModelComponent> copyTo(ParentComponent parent, Point source) {
		setCursor(parent, source);
		ComplexState new_state = parent.newComplexState();
		restoreCursor(parent, source);

		new_state.setName(getCopyName());
		// The first inner transition is skipped; in this class that is the ParentSymbol added
		// first in the constructor, which is never saved.
		copyInnerTransitions(new_state, INNER_TRANSITIONS.subList(1, INNER_TRANSITIONS.size()));

		new_state.setSize(getWidth(), getHeight());
		if (new_state.getPhysicalParent() != null) {
			new_state.getPhysicalParent().correctHeightPosition(new_state);
		}
		return createSingleTable(this, new_state);
	}

	//////////////////////////////////////////////////////////
	/**
	 * Repr&auml;sentiert das Parent Symbol (oben links im Symbol)
	 */
	@SuppressWarnings("serial")
	private class ParentSymbol extends InnerTransitionTextfield {

		ParentSymbol(State parent) {
			super("", parent); // $NON-NLS-1$
		}

		/** die Höhe das Symbols */
		private final int FIELD_HEIGHT = (int) getFont().getStringBounds("", getFontMetrics(getFont()) //$NON-NLS-1$
				.getFontRenderContext()).getBounds().getHeight() - 3;

		/**
		 * das Symbol wird nicht gespeichert
		 */
		public ComplexItem persist() {
			// Not saved; every ComplexState constructor adds a new one.
			return null;
		}

		public void paint(Graphics g) {
			final Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
			g.setColor(GraphicsSettings.stateColor);
			g.fillRect(0, 0, getWidth(), getHeight());

			g.setColor(Color.black);
			g2.setStroke(Line.NORMAL);
			// The box spans x 2 to 27; contains() uses the same bounds.
			g2.drawRoundRect(2, 2, 25, FIELD_HEIGHT - 2, 5, 5);
		}

		/**
		 * nicht editierbar
		 */
		public void setEditable(boolean b) {
			// keep false
		}

		/**
		 * nicht aktiviert, anklickbar
		 */
		public void setEnabled(boolean b) {
			// keep false
		}

		/**
		 * Text nicht veränderbar
		 */
		public void setText(String t) {
			// do nothing
		}

		/**
		 * enth&auml;lt nur Mausklicks, die im Symbol liegen
		 */
		public boolean contains(int x, int y) {
			// Accepts only points in the drawn box: x 2 to 27 inclusive, y from 2 up to
			// FIELD_HEIGHT exclusive. Other points are not taken by this field.
			return x >= 2 && x <= 27 && y >= 2 && y < FIELD_HEIGHT;
		}
	}
	/////////////////////////////////////////////////////////////////
	/**
	 * Dieses Popup Icon symbolisiert eine virtuellen Eingangspunkt
	 */
	static class EntryPointIcon extends PopupIcon {

		/**
		 * statische instanz
		 */
		final static EntryPointIcon ICON = new EntryPointIcon();

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
			g2d.drawOval(x, y, SIZE, SIZE);
		}
	}

	/**
	 * Repr&auml;sentiert einen Ausgangspunkt für das Submodel
	 */
	static class ExitPointIcon extends EntryPointIcon {

		/**
		 * statische Instanz
		 */
		final static ExitPointIcon ICON = new ExitPointIcon();

		public void paintIcon(Component c, Graphics g, int x, int y) {
			super.paintIcon(c, g, x, y);
			int gap = 3;
			// Draws a cross inset by gap inside the 16 pixel circle: (3,3) to (13,13) and (3,13)
			// to (13,3).
			g.drawLine(x + gap, y + gap, x + SIZE - gap, y + SIZE - gap);
			g.drawLine(x + gap, y + SIZE - gap, x + SIZE - gap, y + gap);
		}
	}

	/**
	 * Dieses Popup Icon symbolisiert einen EIntritt in das Submodell
	 */
	private static class IntoIcon extends PopupIcon {

		/**
		 * statische Instanz
		 */
		final static PopupIcon ICON = new IntoIcon();

		public void paintIcon(Component c, Graphics g, int x, int y) {
			final Graphics2D g2d = (Graphics2D) g;
			g2d.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
			// main symbol, square
			g2d.drawRoundRect(x + 4, y + 2, 12, 12, 4, 4);
			// connection line
			g2d.drawLine(x, y + 8, x + 12, y + 8);
			// arrow
			g2d.drawLine(x + 8, y + 4, x + 12, y + 8);
			g2d.drawLine(x + 8, y + 12, x + 12, y + 8);
		}
	}

	///////////////////////////////////////////////////////////////

}
