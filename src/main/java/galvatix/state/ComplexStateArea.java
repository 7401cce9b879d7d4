package galvatix.state;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JMenuItem;

import persistence.ComplexItem;

import galvatix.GraphicsSettings;
import galvatix.Language;
import galvatix.ModelArea;
import galvatix.listener.ChangedListener;
import galvatix.listener.SelectListener;
import galvatix.pads.EntryPoint;
import galvatix.pads.EntryPointComponent;
import galvatix.pads.ExitPoint;
import galvatix.popup.PopupIcon;
import galvatix.transition.Line;
import galvatix.validate.NameChecker;

/**
 * This class provides the 'child' area for a ComplexState Component
 */
public class ComplexStateArea extends ModelArea {

	/**
	 * The area's own border acts as the component inner pads attach to; it is never added to the
	 * model.
	 */
	final EntryPointComponent ENTRY_POINT_IMPL;
	private final ComplexState STATE;

	/**
	 * Constructor of this class, only used by CreateStateArea
	 *
	 * @param state - Das Zugehörige ComplexState Objekt
	 */
	private ComplexStateArea(final ComplexState state) {
		// Shares the parent model's error, undo and disabled-listener managers, so edits inside
		// the submodel land in the same undo history.
		super(state.getModelArea().ERROR_MANAGER, state.getModelArea().UNDO_MANAGER, state.getModelArea().DISABLED_LISTENER);

		// to enable the complex state to go to the parent model if it is
		// double clicked
		MAIN_LAYER.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					// A left double click on the empty background returns to the parent model.
					gotoModelArea(state.getModelArea());
				}
			}
			});

		STATE = state;

		ENTRY_POINT_IMPL = new EntryPointComponent() { // this is a visual entry point component, it will never
			// be added to the model

			private final static int BORDER = 20;

			/**
			 * all corner points, that make a 'line like'
			 * outline of this component
			 */
			private final Point[] POINTS = new Point[] { new Point(), new Point(), new Point(), new Point() };

			public void addComponentListener(ComponentListener l) {
				MAIN_LAYER.addComponentListener(l);
			}

			public void addDest(Line l) {
				// do nothing
			}

			public void addSrc(Line l) {
				// do nothing
			}

			public int border() {
				return 10;
			}

			public String getName() {
				return state.getName();
			}

			/**
			 * @return 4 points that are spanned over the whole area.
			 */
			public Point[] getPoints() {
				// Rectangle inset by BORDER from the area edges: a 400x300 area gives (20,20),
				// (380,20), (380,280), (20,280). The same array is refilled on every call.
				POINTS[0].x = BORDER;
				POINTS[0].y = BORDER;
				POINTS[1].x = getWidth() - BORDER;
				POINTS[1].y = BORDER;
				POINTS[2].x = getWidth() - BORDER;
				POINTS[2].y = getHeight() - BORDER;
				POINTS[3].x = BORDER;
				POINTS[3].y = getHeight() - BORDER;
				return POINTS;
			}

			public long getId() {
				// The id comes from the state; setId() is ignored.
				return STATE.getId();
			}

			public NameChecker getTextfieldChecker() {
				return checker;
			}

			public boolean isOuter() {
				return false;
			}

			public boolean onlyPoints() {
				return false;
			}

			public void removeComponentListener(ComponentListener l) {
				MAIN_LAYER.removeComponentListener(l);
			}

			public void removeDest(Line l) {
				// do nothing
			}

			public void removeSrc(Line l) {
				// do nothing
			}

			private final NameChecker checker = new NameChecker();

			public void setId(long id) {
				// do nothing
			}

			public ComplexItem persist() {
				return null;
			}
			};

			setSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public ChangedListener<Object> getChangedListener() {
		// Listeners are forwarded to the parent model; setting one here replaces the parent's.
		return STATE.getModelArea().getChangedListener();
	}

	public void setChangedListener(ChangedListener<Object> l) {
		STATE.getModelArea().setChangedListener(l);
	}

	public SelectListener getSelectListener() {
		return STATE.getModelArea().getSelectListener();
	}

	public void setSelectListener(SelectListener l) {
		STATE.getModelArea().setSelectListener(l);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);

		// paint the name of the parent state
		Font f = g.getFont();

		// labelW is measured only while painting. computeMinimumSize uses the last painted width,
		// which is 0 before the first paint.
		labelW = (int) f.getStringBounds(STATE.getName(), getFontMetrics(f).getFontRenderContext()).getBounds().getWidth();
		g.drawString(STATE.getName(), getNameLabelIndent(), 25);
	}

	private int labelW = 0;

	private int getNameLabelIndent() {
		return 18;
	}

	/**
	 * calculates the minimum size of all components and returns it
	 *
	 * @return the minimum size
	 */
	public Dimension computeMinimumSize() {
		int minW = 0;
		int minH = 0;

		for (Component c : ALL_COMPONENTS) {
			// Only the exact pad classes are skipped, so the pads never widen the minimum size.
			if (c.getClass() == EntryPoint.class || c.getClass() == ExitPoint.class) {
				continue;
			}

			int tmpW = c.getX() + c.getWidth();
			if (tmpW > minW) {
				minW = tmpW;
			}

			int tmpH = c.getY() + c.getHeight();
			if (tmpH > minH) {
				minH = tmpH;
			}
		}
		if (getNameLabelIndent() + labelW > minW) {
			minW = getNameLabelIndent() + labelW;
		}

		// Adds a 10 pixel margin plus 2: a furthest right edge of 200 and bottom of 150 give
		// 212x162. The shared DIMENSION is overwritten on every call.
		DIMENSION.height = minH + 10 + 2;
		DIMENSION.width = minW + 10 + 2;
		return DIMENSION;
	}

	/**
	 * Generic method to create a new empty model area and it's
	 * corresponding popup menu
	 *
	 * @param state the parent state
	 * @return the new <code>ComplexStateArea</code>
	 */
	public static ComplexStateArea CreateStateArea(final ComplexState state) {
		final ComplexStateArea area = new ComplexStateArea(state);
		// Standard items come first; the pad and navigation items are appended after them.
		area.makeStandardPopup();

		JMenuItem j = new JMenuItem(ComplexState.NEW_ENTRYPOINT, ComplexState.EntryPointIcon.ICON);
		j.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				area.UNDO_MANAGER.initiateStep();
				state.newEntryPoint();
				area.UNDO_MANAGER.finishStep();
			}
			});
		area.popup.add(j);

		j = new JMenuItem(ComplexState.NEW_EXITPOINT, ComplexState.ExitPointIcon.ICON);
		j.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				area.UNDO_MANAGER.initiateStep();
				state.newExitPoint();
				area.UNDO_MANAGER.finishStep();
			}
			});
		area.popup.add(j);

		j = new JMenuItem(Language.getText("toExternalView"), ParentIcon.ICON);
		j.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				area.gotoModelArea(state.getModelArea());
			}
			});
		area.popup.add(j);
		return area;
	}

	private static class ParentIcon extends PopupIcon {

		/**
		 * statische Instanz
		 */
		final static PopupIcon ICON = new ParentIcon();

		public void paintIcon(Component c, Graphics g, int x, int y) {
			final Graphics2D g2d = (Graphics2D) g;
			g2d.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
			g2d.drawRoundRect(x + 8, y + 4, 8, 8, 2, 2);

			g2d.drawLine(x, y + 8, x + 12, y + 8);

			g2d.drawLine(x + 4, y + 4, x, y + 8);
			g2d.drawLine(x + 4, y + 12, x, y + 8);
		}
	}

	public void setToolTipText(String s) {
		MAIN_LAYER.setToolTipText(Language.getText("state", s));
	}

	@Override
	public ComplexState getState() {
		return STATE;
	}

	@galvatix.properties.Readable(name = "corresponding state")
	public String getStateName() {
		return STATE.getName();
	}

	@Override
	public File getFile() {
		return STATE.getModelArea().getFile();
	}

	// Only the root model's file changes, so its listeners are the ones that hear of it.
	@Override
	public void addFileChangeListener(ChangedListener<File> cl) {
		STATE.getModelArea().addFileChangeListener(cl);
	}

	@Override
	public void removeFileChangeListener(ChangedListener<File> cl) {
		STATE.getModelArea().removeFileChangeListener(cl);
	}
}
