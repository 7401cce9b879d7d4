/*
 * A resizable text note on the model area: a PseudoState panel holding a JTextArea inset by a
 * 2-pixel border. The text area drives the size: setSize shrinks the request by the border, and
 * the text area's own setSize grows the panel back around it and calls compute(). Mouse events on
 * the text area are translated and redispatched to the panel, except clicks while editing, so
 * moving, resizing from the bottom-right triangle and selection run through the panel's listeners.
 * A double click switches to editing. Edits and resizes go to the model area's undo manager, and
 * only outgoing lines are kept.
 */
package galvatix.comment;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTextAreaUI;

import persistence.ComplexItem;

import galvatix.GraphicsSettings;
import galvatix.Language;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.popup.ModelComponentPopup;
import galvatix.popup.PopupIcon;
import galvatix.properties.Readable;
import galvatix.pseudo.PseudoState;
import galvatix.pseudo.StartState;
import galvatix.resizer.Resizer;
import galvatix.state.State;
import galvatix.text.TextComponent;
import galvatix.text.Textfield;
import galvatix.transition.Line;
import galvatix.undo.Action;

/**
 * This class represents the modelComponent which can be used for adding some
 * text explanation to a StateChart..
 * 
 */
public class Comment extends PseudoState implements TextComponent {
	/**
	 * The four corners in the parent's coordinates, clockwise from top-left, rewritten in place by
	 * every getPoints call.
	 */
	private final Point[] PTS = new Point[] { new Point(), new Point(), new Point(), new Point() };

	/**
	 * Outgoing lines; addSrc keeps this list free of duplicates.
	 */
	private final List<Line> OT = new ArrayList<Line>();

	private JTextArea ta;

	private final static String COMMENT = "comment";

	/**
	 * While moving, the press point inside the panel; while resizing, the distance from the press
	 * point to the bottom-right corner.
	 */
	private final Point HELPER_POINT = new Point();
	/**
	 * Leg length in pixels of the bottom-right resize triangle, shared by resizeMode and
	 * paintResizeCorner.
	 */
	private final int CORNER = 8;
	private final Dimension MIN_SIZE = new Dimension();
	
	/**
	 * Gap between the panel edge and the text area on each side, equal to the thick border's
	 * width.
	 */
	private static final int BORDER = 2;
	private static final int BORDER_DOUBLE = BORDER * 2;
	private static final Border NORMAL = BorderFactory.createLineBorder(Color.BLACK, 1);
	private static final Border THICK = BorderFactory.createLineBorder(Color.BLACK, BORDER);
	
	/**
	 * One list shared by every comment and returned as its incoming lines; it must stay empty.
	 */
	private static final List<Line> EMPTY = new ArrayList<Line>();
	
	/**
	 * Set only between a left press inside the resize triangle and the left release.
	 */
	private Resizer resizer = null;

	private Color background = Color.WHITE;

	public Comment(final int x, final int y, final ModelArea modelarea) {
		final String text = Language.getText(COMMENT);
		setToolTipText(text);

		this.modelarea = modelarea;
		setLocation(x, y);

		// Two rows and one column; the override makes every size change of the text area resize
		// this panel as well.
		ta = new JTextArea(text, 2, 1) {
			public void setSize(int width, int height) {
				super.setSize(width, height);
				textComponentResized();
			}
		};
		ta.setDoubleBuffered(true);
		ta.setUI(new BasicTextAreaUI());
		ta.setEditable(false);

		ta.setForeground(Color.BLACK);

		// Calls the inherited setEnabled, because this class's own override only clears the
		// selection flag.
		super.setEnabled(true);
		ta.setEnabled(true);

		setDefaultBackground();

		add(ta);

		ta.setLocation(BORDER, BORDER);

		makePopup();
		addListener();
		addTextAreaListener();

		// Done last, once the listeners exist: the 100x50 text area makes the panel 104x54 through
		// textComponentResized.
		ta.setSize(100, 50);
	}

	/**
	 * Adds listeners to the components of this class
	 */
	private void addListener() {
		final MouseAdapter motionL = new MouseAdapter() {
			@Override
			public void mouseDragged(final MouseEvent e) {
				mouseWasDragged(e);
			}

			@Override
			public void mouseMoved(final MouseEvent e) {
				mouseWasMoved(e);
			}
		};

		final MouseAdapter mouseL = new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				// Only a single left press starts selecting, moving or resizing; double clicks are
				// handled by the text area's click listener.
				if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
					isClicked = true;
					mouseLeftWasPressed(e);
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				if(e.getButton() == MouseEvent.BUTTON1) {
					// Whatever mouseWasReleased and makeResizeUndo record lands in one undo step.
					modelarea.UNDO_MANAGER.initiateStep();

					mouseWasReleased();
					makeResizeUndo();

					modelarea.UNDO_MANAGER.finishStep();
					
					// Cleared after the undo step, so the next drag is a move unless the press
					// lands in the corner again.
					resizer = null;
				}
			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				super.mouseEntered(e);

				mouseOver = true;
				repaint();
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				super.mouseExited(e);

				mouseOver = false;
				repaint();
			}
		};

		addMouseListener(modelarea.DISABLED_LISTENER);
		addMouseListener(mouseL);
		addMouseMotionListener(motionL);
	}

	private void addTextAreaListener() {
		ta.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// While read-only, clicks also reach the panel's own listeners; while editing they
				// stay in the text area.
				if(!isEditable()) {
					propagateToParent(e);
				}
				if(e.getButton() == MouseEvent.BUTTON1) {
					textAreaWasClicked(e);
				}
			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				super.mouseEntered(e);

				// Forwarding enter and exit keeps mouseOver true while the pointer is over the
				// inner text area.
				propagateToParent(e);
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				super.mouseExited(e);

				propagateToParent(e);
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				super.mousePressed(e);

				// Presses, releases, moves and drags are always forwarded, so dragging on the text
				// moves or resizes the whole note when not editing.
				propagateToParent(e);
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				super.mouseReleased(e);

				propagateToParent(e);
			}
		});
		ta.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(final MouseEvent e) {
				super.mouseMoved(e);

				propagateToParent(e);
			}

			@Override
			public void mouseDragged(final MouseEvent e) {
				super.mouseDragged(e);

				propagateToParent(e);
			}
		});

		ta.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent e) {
				super.keyReleased(e);
				// keyPressed runs before a typed character lands in the text and keyReleased after
				// it; both call adaptSize so a held key keeps growing the note.
				adaptSize();
			}

			@Override
			public void keyPressed(final KeyEvent e) {
				super.keyPressed(e);
				adaptSize();
			}
		});
	}

	/**
	 * Dispatches an event of the TextArea to this component
	 * 
	 * @param evt
	 */
	private void propagateToParent(final MouseEvent evt) {
		// set right coordinates
		translatePoint(evt, this);

		// dispatch the event to parent
		dispatchEvent(evt);
	}

	private void textComponentResized() {
		// The one place where the panel's own size changes: text area size plus twice the border,
		// so 100x50 becomes 104x54.
		super.setSize(ta.getWidth() + BORDER_DOUBLE, ta.getHeight() + BORDER_DOUBLE);
		compute();
	}

	private void makePopup() {
		// Popup titled with the upper-cased property key; its connection item starts a new
		// outgoing connection inside one undo step.
		menu = new ModelComponentPopup(TEXT.toUpperCase(), this) {
			@Override
			protected JMenuItem transitionTo(final ModelComponent component) {
				final JMenuItem item = new JMenuItem(Language.getText("newConnection"), ConnectionIcon.ICON);
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						Comment.this.getModelArea().UNDO_MANAGER.initiateStep();
						
						component.addOutgoingTransition();
						
						Comment.this.getModelArea().UNDO_MANAGER.finishStep();
					}
				});
				return item;
			}
		};
	}

	private void mouseWasDragged(final MouseEvent e) {
		if(!ta.isEditable() && isDragged) {
			// Adding HELPER_POINT keeps the corner at the same distance from the pointer, and
			// subtracting the border gives the text area size. A 104x54 note pressed at (100,50)
			// stores (4,4); dragging to (150,80) asks for 150x80, making the note 154x84.
			if(isJustResized()) {
				// resize
				resizer.resize(e.getX() + HELPER_POINT.x - BORDER_DOUBLE, e.getY() + HELPER_POINT.y - BORDER_DOUBLE, ta);
			} else {
				moveAlone(HELPER_POINT, e);
			}
		}
	}

	private void mouseWasMoved(final MouseEvent e) {
		// While editing, the cursor is left to the text area.
		if(ta.isEditable()) {
			return;
		}

		if(resizeMode(e)) {
			setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
			ta.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			ta.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	private void textAreaWasClicked(final MouseEvent e) {
		isClicked = true;

		// setLastEdited registers this comment with the model area's disabled listener, then edit
		// mode and the gray background are switched on; setDefaultBackground later restores white.
		if(!ta.isEditable() && (e.getClickCount() > 1)) {
			modelarea.DISABLED_LISTENER.setLastEdited(this);
			setEditable(true);
			// The keys typed next go to the text, not to the canvas that the click focused.
			ta.requestFocusInWindow();
			
			background = GraphicsSettings.GRAY_NORMAL;
			ta.setBackground(background);
		}
	}

	private boolean isJustResized() {
		return resizer != null;
	}

	private void mouseLeftWasPressed(final MouseEvent e) {
		if(resizeMode(e)) {
			// we are in resize-mode:
			resizer = Resizer.DEFAULT_RIGHT_BOTTOM;
			// Saves the distance to the corner, and below the current size as wOld and hOld, the
			// baseline for makeResizeUndo.
			HELPER_POINT.x = getWidth() - e.getX();
			HELPER_POINT.y = getHeight() - e.getY();
			super.mouseLeftWasPressed();
			
			wOld = getWidth();
			hOld = getHeight();
		} else {
			Line.copyPoint(e.getPoint(), HELPER_POINT);

			super.mouseLeftWasPressed();
		}
	}

	/**
	 * is true if mouse (<code>MouseEvent</code>) is in the triangular
	 * dragging-area at the right bottom corner
	 * 
	 * @param evt
	 * @return
	 */
	private boolean resizeMode(final MouseEvent evt) {
		// This is true on or below the diagonal from (width-CORNER, height) to (width,
		// height-CORNER). For a 100x50 comment, (95,47) gives -100+95+47=42 >= 42.
		return -getWidth() + evt.getX() + evt.getY() >= getHeight() - CORNER;
	}

	/**
	 * paints the resize-corner that is the small triangle at the right bottom
	 * corner of the Comment indicating the ability to resize this element
	 * 
	 * @param g
	 */
	private void paintResizeCorner(final Graphics2D g) {
		g.setColor(GraphicsSettings.DEFAULT_DRAGGING_BACKGROUND);
		// The triangle (w-8,h), (w,h-8), (w,h) is exactly the area that resizeMode accepts.
		g.fillPolygon(new int[] { getWidth() - CORNER, getWidth(), getWidth() }, new int[] { getHeight(), getHeight() - CORNER, getHeight() }, 3);						
	}

	public Point[] getPoints() {
		PTS[0].x = getX();
		PTS[0].y = getY();
		PTS[1].x = getX() + getWidth();
		PTS[1].y = getY();
		PTS[2].x = getX() + getWidth();
		PTS[2].y = getY() + getHeight();
		PTS[3].x = getX();
		PTS[3].y = getY() + getHeight();
		return PTS;
	}

	public int reorder(final int i, long id) {
		// Puts this note at z-order index i in its parent and returns the next free index; the id
		// is not used.
		getParent().setComponentZOrder(this, i);
		return i + 1;
	}

	private final Rectangle HELPER_REC = new Rectangle(0, 0, 0, 0);

	private void computeMinSize() {
		// Width comes from the widest line's bounds minus that rectangle's y; height is that
		// line's height times the line count.
		HELPER_REC.setBounds(0, 0, 0, 0);

		// The -1 limit keeps trailing empty strings, so "ab\n" splits into "ab" and "" and counts
		// as two lines.
		final String[] s = ta.getText().split("\n", -1);
		for(final String text : s) {
			final Rectangle r = Textfield.getStringBounds(ta.getFont(), ta, text);
			if(r.width > HELPER_REC.width) {
				HELPER_REC.setBounds(r);
			}
		}

		MIN_SIZE.setSize(HELPER_REC.width - HELPER_REC.y, HELPER_REC.height * s.length);
	}

	private void adaptSize() {
		computeMinSize();
		// Only grows the text area, never shrinks it. A 100x50 text area whose text needs 120x60
		// takes this branch and, since 120 exceeds the panel's 104, becomes 120x60, making the
		// panel 124x64.
		if(MIN_SIZE.height > ta.getHeight()) {
			// grow the height; the width too if the text is wider than the comment
			if(MIN_SIZE.width > getWidth()) {
				ta.setSize(MIN_SIZE);
			} else {
				ta.setSize(ta.getWidth(), MIN_SIZE.height);
			}
			validate();
		} else if(MIN_SIZE.width > ta.getWidth()) {
			if(MIN_SIZE.height > ta.getHeight()) {
				ta.setSize(MIN_SIZE);
			} else {
				ta.setSize(MIN_SIZE.width, ta.getHeight());
			}
			validate();
		}
	}

	public void addSrc(final Line line) {
		if(!OT.contains(line)) {
			OT.add(line);
		}
	}

	public void removeSrc(final Line line) {
		OT.remove(line);
	}

	public void addDest(final Line line) {
		// Comments keep no incoming lines; the request is handed to StartState.noValidDestination.
		StartState.noValidDestination(this);
	}

	public void removeDest(final Line line) {
	}

	public int border() {
		return 0;
	}

	public boolean onlyPoints() {
		return false;
	}

	public String getName() {
		return COMMENT;
	}

	public List<Line> getIt() {
		return EMPTY;
	}

	public List<Line> getOt() {
		return OT;
	}

	public void addOutgoingTransition() {
		// New connections from a comment are of type DottedLineS2P.
		modelarea.setupNewTransition(this, DottedLineS2P.class);
	}

	@Override
	public Textfield.SyntaxChecker getSyntaxChecker(final ModelComponent component) {
		// Any text is accepted and no error is reported.
		return new Textfield.DefaultSyntaxChecker() {
			public boolean checkSyntax(final String line) {
				return true;
			}

			@Override
			public String getLastError() {
				return null;
			}
		};
	}

	/**
	 * True while a non-null parent state is set.
	 */
	private boolean parentSet = false;

	@Override
	public void setParentState(final State parent) {
		// A parent may be set while none is set; clearing it with null is always allowed.
		if(!parentSet() || parent == null) {
			// if a hierarchical position was not set yet -> this can be set
			super.setParentState(parent);
			// Setting null resets the flag, so a new parent may be set afterwards.
			parentSet = parent != null;
		} else {
			throw new IllegalStateException("parent-state already set with \"" + getParent() + "\"");
		}
	}

	private boolean parentSet() {
		return parentSet;
	}

	@Override
	public void paint(final Graphics g) {
		// Thick border while selected or hovered and thin otherwise, chosen again on each paint.
		if(isClicked || mouseOver) {
			setBorder(THICK);
		} else {
			setBorder(NORMAL);
		}

		final Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
		g2d.setColor(background);
		// Filled over the whole panel, border gap included, before super.paint draws the text area
		// and border on top.
		g2d.fillRect(0, 0, getWidth(), getHeight());
		super.paint(g2d);
		
		// Draw corner for resize-mode on bottom right corner of comment
		if(!ta.isEditable() && (mouseOver || isJustResized() || isDragged)) {
			// The resize triangle shows only while read-only and when hovered, resizing or
			// dragging.
			paintResizeCorner(g2d);
		}
	}

	/**
	 * Key shared by persistence, the Readable property and the popup title.
	 */
	public static final String TEXT = "text";

	@Override
	public ComplexItem persist() {
		final ComplexItem item = super.persist();
		
		item.addItem(TEXT, ta.getText());
		return item;
	}
	
	/**
	 * Text at the moment editing began; with wOld and hOld it is the undo baseline.
	 */
	private String oldText;
	private void saveOldTextAndSize() {
		final String s = ta.getText();
		// A null text is stored as the empty string.
		oldText = s == null ? "" : s;
		
		wOld = getWidth();
		hOld = getHeight();
	}

	private void makeEditUndo() {
		// The field initializers run here, so newState holds the text and size as editing ends,
		// and oldState holds the snapshot from saveOldTextAndSize. Both restore size before text.
		final Action newState = new Action() {
			private String text = ta.getText();
			private int w = getWidth(), h = getHeight();
			
			public ModelArea execute() {
				Comment.this.setSize(w, h);
				ta.setText(text);
				return modelarea;
			}
		};
		final Action oldState = new Action() {
			private String text = oldText;
			private int h = hOld, w = wOld;
			
			public ModelArea execute() {
				Comment.this.setSize(w, h);
				ta.setText(text);
				return modelarea;
			}
		};

		modelarea.UNDO_MANAGER.addStep(oldState, newState);
	}

	public void setEditable(final boolean editable) {
		// Only leaving edit mode records an undo step and clears the selection; any other call,
		// even setEditable(false) on a read-only note, takes a fresh snapshot.
		if(!editable && ta.isEditable()) {
			makeEditUndo();
			ta.select(0, 0);
			ta.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} else {
			saveOldTextAndSize();
			ta.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		}

		ta.setEditable(editable);
		ta.getCaret().setVisible(editable);
		ta.getCaret().setSelectionVisible(editable);

		if(editable) {
			repaint();
		}
	}

	public void setDefaultBackground() {
		background = Color.WHITE;
		ta.setBackground(background);
		repaint();
	}

	/**
	 * Sets the Text for this component.
	 */
	public void setText(final String s) {
		// Does not call adaptSize, so the note keeps its current size.
		ta.setText(s);
	}

	/**
	 * Readable as the property "text".
	 * 
	 * @return the text of this component
	 */
	@Readable(name = TEXT)
	public String getText() {
		return ta.getText();
	}

	public void setSize(final int w, final int h) {
		// Redirected to the text area minus the border, whose override then resizes the panel:
		// setSize(104,54) sets the text area to 100x50 and the panel back to 104x54.
		ta.setSize(w - BORDER_DOUBLE, h - BORDER_DOUBLE);
	}

	public void setEnabled(final boolean enabled) {
		// Disabling only clears the selection flag, and isEnabled reports that flag, so enabled
		// here means selected; super.setEnabled is not called.
		if(!enabled) {
			isClicked = false;
		}
	}

	public String getTypeName() {
		return COMMENT;
	}

	public boolean isEditable() {
		return ta.isEditable();
	}

	public boolean isEnabled() {
		return isClicked;
	}

	@Override
	protected PseudoState getCopyState(final ParentComponent creator) {
		// Only the text is copied here; size is not.
		final Comment copy = creator.newComment();
		copy.setText(getText());
		return copy;
	}
	
	/**
	 * An icon that is used for the comment-component.
	 * 
	 */
	public static class CommentIcon extends PopupIcon {
		/**
		 * The globally accessible <code>CommentIcon</code>.
		 */
		public static final CommentIcon ICON = new CommentIcon();
		
		protected CommentIcon() {}
		
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Draws a sheet from x+2 to x+14 and from y to y+16, with its top-right corner folded
			// between (x+8,y) and (x+14,y+6).
			final Graphics2D g2d = (Graphics2D) g;
			
			g2d.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
			g2d.drawLine(x + 2, y, x + 8, y);
			g2d.drawLine(x + 8, y, x + 14, y + 6);
			g2d.drawLine(x + 8, y, x + 8, y + 6);
			g2d.drawLine(x + 8, y + 6, x + 14, y + 6);
			g2d.drawLine(x + 14, y + 6, x + 14, y + 16);
			g2d.drawLine(x + 2, y + 16, x + 14, y + 16);
			g2d.drawLine(x + 2, y + 16, x + 2, y);			
		}
	}
	
	/**
	 * An icon that is used for the Transition-icon.
	 * 
	 */
	private static class ConnectionIcon extends PopupIcon {
		/**
		 * The globally accessible <code>ConnectionIcon</code>.
		 */
		public static final ConnectionIcon ICON = new ConnectionIcon();
		
		protected ConnectionIcon() {}
		
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// A single horizontal stroke 16 pixels long across the middle, at y+8.
			final Graphics2D g2d = (Graphics2D) g;
			
			g2d.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
			g2d.drawLine(x, y + 8, x + 16, y + 8);
		}
	}
}
