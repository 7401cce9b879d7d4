/*
 * A horizontal strip of an atomic state whose lower edge can be dragged to change its height,
 * while presses and drags elsewhere are forwarded to the state so the whole state moves instead. A
 * press on the edge records the grab offset, sets resize and switches the model area to its
 * overlay. Drags then resize the strip and push bottomRegion or headRegion along. A release
 * records an undo step and switches back. A dashed line marks the lower edge.
 */
package galvatix.state;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import galvatix.ModelArea;
import galvatix.undo.Action;
import galvatix.undo.UndoRedoManager;

public class NorthRegion extends Region {

	private int grabOffset;
	private boolean resize = false;

	public NorthRegion(final AtomicState state, final UndoRedoManager manager) {
		super(state, manager);

		setCursor(Cursor.getDefaultCursor());

		addMouseListener(new MouseAdapter() {
			public void mousePressed(final MouseEvent e) {
				if (canResize(e)) {
					STATE.getModelArea().getChangedListener().somethingWasChanged(STATE);
					/* Start resizing */
					computeBounds();
					// Keeps the pointer's distance to the lower edge, so the edge stays under the
					// pointer: height 40 pressed at y 38 gives 2.
					grabOffset = getHeight() - e.getY();
					resize = true;
					saveYHeight();
					STATE.getModelArea().switchToOverlay();
					STATE.getModelArea().OVERLAY.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
				} else {
					/* Send event to parent (to move the state) */
					STATE.dispatchEvent(e);
				}
			}

			public void mouseReleased(final MouseEvent e) {
				STATE.dispatchEvent(e);
				if (resize) {
					UNDO_MANAGER.initiateStep();
					final Action RESIZE = new Action() {
						// Captured at release, so redo reapplies the dragged result even after
						// undo has changed the bounds.
						private final int NEW_H = getHeight();
						private final int NEW_Y = getY();

						public ModelArea execute() {
							setBounds(getX(), NEW_Y, getWidth(), NEW_H);
							if (NEW_H > 0)
								bottomRegion.moveDown(getY() + NEW_H);
							else if (headRegion != null)
								headRegion.moveUp(NEW_Y);
							STATE.placeInnerComponents();
							return STATE.getModelArea();
						}
					};
					final Action UNDO_RESIZE = new Action() {
						public ModelArea execute() {
							restoreYHeight();
							return STATE.getModelArea();
						}
					};
					// Applied once before registering, so the current layout matches what redo
					// will produce.
					RESIZE.execute();
					UNDO_MANAGER.addStep(UNDO_RESIZE, RESIZE);
					UNDO_MANAGER.finishStep();
				}
				STATE.getModelArea().OVERLAY.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				STATE.getModelArea().switchBack();
				// Cleared on every release, so the next drag moves the state unless a new press
				// lands on the edge.
				resize = false;
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(final MouseEvent e) {
				if (!resize) {
					/* Send event to parent (to move the state) */
					STATE.dispatchEvent(e);
				} else {
					// With offset 2, a drag at y 58 gives height 60, applied only if its border
					// lies strictly between upperBound() and lowerBound().
					int newHeight = e.getY() + grabOffset;
					final int newBorder = newHeight + getY();

					if (newBorder < lowerBound() && newBorder > upperBound()) {

						if (newHeight > 0) {
							setSize(getWidth(), newHeight);
							bottomRegion.moveDown(getY() + newHeight);
						} else if (headRegion != null) {
							// A non-positive height collapses the strip to height 0 at the new y
							// and moves headRegion up there.
							newHeight += getY();
							setBounds(getX(), newHeight, getWidth(), 0);
							headRegion.moveUp(newHeight);
						} else {
							/* Prevent resizing to height = 0! */
							newHeight = MIN_SIZE;
							setSize(getWidth(), newHeight);
							bottomRegion.moveDown(getY() + newHeight);
						}
					}
				}
			}

			public void mouseMoved(final MouseEvent e) {
				if (canResize(e)) {
					setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
				} else {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});

		setSize(0, INITIAL_SIZE);
	}

	private boolean canResize(final MouseEvent e) {
		// Pointer y must exceed height minus 3, e.g. above 37 for height 40.
		return e.getY() > getHeight() - 3;
	}

	private final static Stroke DASHED = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0,
			new float[] { 3 }, 0);

	public void paint(final Graphics g) {
		super.paint(g);

		// The last visible row is height - 1.
		final int y = getHeight() - 1;

		final Graphics2D g2 = (Graphics2D) g;
		g2.setStroke(DASHED);
		g2.drawLine(0, y, getWidth(), y);
	}
}
