/*
 * Builds the context menu for an empty spot inside a parent component. Each item opens a step on
 * the model area's UndoRedoManager, asks the stored ParentComponent to create one kind of element,
 * and closes the step, so one click is one undoable step. When copying is activated, a paste item
 * is appended. That item wraps a single shared action whose enabled state is driven through
 * CopyHandler, and the action finds its target from the menu's invoker rather than from this
 * instance. The nested icons draw the 16-pixel item images with the shared foreground colour and
 * antialiasing setting. CopyPasteIcon layers a back page drawn by a subclass under a fixed front
 * page.
 */
package galvatix.popup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import galvatix.GraphicsSettings;
import galvatix.Language;
import galvatix.ParentComponent;
import galvatix.comment.Comment;
import galvatix.copy.CopyHandler;
import galvatix.history.DeepHistory;
import galvatix.history.FlatHistory;
import galvatix.pseudo.ForkState;
import galvatix.pseudo.JoinState;
import galvatix.state.State;
import galvatix.undo.UndoRedoManager;

/**
 * Popup menu shown when clicking an empty part of a complex state.
 */
@SuppressWarnings("serial")
public class ParentComponentPopup extends JPopupMenu {

    /**
     * Construct new popup menu.
     *
     * @param name  Name of the popup menu.
     * @param parentComponent
     *            Parent component the popup menu refers to.
     */
    public ParentComponentPopup(final String name,
            final ParentComponent parentComponent) {
        super(name);
        // The listeners read this field through ParentComponentPopup.this when clicked; they do
        // not capture the constructor argument.
        this.parentComponent = parentComponent;
        // Fetched once, so every item records its step in the undo manager of the model area that
        // the parent belonged to when the menu was built.
        final UndoRedoManager UNDO_MANAGER
            = parentComponent.getModelArea().UNDO_MANAGER;
        {
            // Items are added in block order, which is their top-to-bottom order in the menu; the
            // paste item, when present, comes last.
            JMenuItem start = new JMenuItem(Language.getText("newStartState"),
                    StartIcon.ICON);
            start.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // initiateStep and finishStep bracket the creation so that everything
                    // newStartState changes is recorded as one step; each item below repeats this
                    // pattern.
                    UNDO_MANAGER.initiateStep();
                    ParentComponentPopup.this.parentComponent.newStartState();
                    UNDO_MANAGER.finishStep();
                }
            });
            this.add(start);
        }
        {
            JMenuItem end = new JMenuItem(Language.getText("newEndState"),
                    EndIcon.ICON);
            end.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    UNDO_MANAGER.initiateStep();
                    ParentComponentPopup.this.parentComponent.newEndState();
                    UNDO_MANAGER.finishStep();
                }
            });
            this.add(end);
        }
        {
            // Uses the package-level StateIcon singleton; the complex-state item below uses a
            // subclass that draws on top of the same shape.
            JMenuItem atomicState = new JMenuItem(
                    Language.getText("newState"), StateIcon.ICON);
            atomicState.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    UNDO_MANAGER.initiateStep();
                    ParentComponentPopup.this.parentComponent.newAtomicState();
                    UNDO_MANAGER.finishStep();
                }
            });
            this.add(atomicState);
        }
        {
            JMenuItem complexState = new JMenuItem(
                    Language.getText("newComplexState"), ComplexStateIcon.ICON);
            complexState.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    UNDO_MANAGER.initiateStep();
                    ParentComponentPopup.this.parentComponent.newComplexState();
                    UNDO_MANAGER.finishStep();
                }
            });
            this.add(complexState);
        }
        {
            // The join and fork icons come from the pseudo-state classes themselves, not from this
            // file.
            JMenuItem join = new JMenuItem(Language.getText("newJoin"),
                    JoinState.JoinIcon.ICON);
            join.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    UNDO_MANAGER.initiateStep();
                    ParentComponentPopup.this.parentComponent.newJoin();
                    UNDO_MANAGER.finishStep();
                }
            });
            this.add(join);
        }
        {
            JMenuItem fork = new JMenuItem(Language.getText("newFork"),
                    ForkState.ForkIcon.ICON);
            fork.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    UNDO_MANAGER.initiateStep();
                    ParentComponentPopup.this.parentComponent.newFork();
                    UNDO_MANAGER.finishStep();
                }
            });
            this.add(fork);
        }
        {
            // Labelled as a choice, but it creates the element through newDecision and shows
            // DecisionIcon.
            JMenuItem choice = new JMenuItem(Language.getText("newChoice"),
                    DecisionIcon.ICON);
            choice.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    UNDO_MANAGER.initiateStep();
                    ParentComponentPopup.this.parentComponent.newDecision();
                    UNDO_MANAGER.finishStep();
                }
            });
            this.add(choice);
        }
        {
            // The shallow-history item maps to newFlatHistory and FlatHistoryIcon.
            JMenuItem shallowHistory = new JMenuItem(
                    Language.getText("newShallowHistory"),
                    FlatHistoryIcon.ICON);
            shallowHistory.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    UNDO_MANAGER.initiateStep();
                    ParentComponentPopup.this.parentComponent.newFlatHistory();
                    UNDO_MANAGER.finishStep();
                }
            });
            this.add(shallowHistory);
        }
        {
            JMenuItem deepHistory = new JMenuItem(
                    Language.getText("newDeepHistory"),
                    DeepHistoryIcon.ICON);
            deepHistory.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    UNDO_MANAGER.initiateStep();
                    ParentComponentPopup.this.parentComponent.newDeepHistory();
                    UNDO_MANAGER.finishStep();
                }
            });
            this.add(deepHistory);
        }
        {
            // Labelled as importing a model; the element it creates is whatever newProxyState
            // produces.
            JMenuItem importModel = new JMenuItem(
                    Language.getText("newImportedModel"),
                    ImportIcon.ICON);
            importModel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    UNDO_MANAGER.initiateStep();
                    ParentComponentPopup.this.parentComponent.newProxyState();
                    UNDO_MANAGER.finishStep();
                }
            });
            this.add(importModel);
        }
        {
            JMenuItem comment = new JMenuItem(Language.getText("newComment"),
                    Comment.CommentIcon.ICON);
            comment.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    UNDO_MANAGER.initiateStep();
                    ParentComponentPopup.this.parentComponent.newComment();
                    UNDO_MANAGER.finishStep();
                }
            });
            this.add(comment);
        }
        // Checked once per menu construction, so the paste item appears only in menus built while
        // copying is activated; whether it is enabled follows the shared action.
        if (CopyHandler.copyingIsActivated()) {
            // Each menu wraps the same PopupPasteAction in a new JMenuItem, and Swing keeps the
            // item's enabled state, text and icon in step with the action, so one change to the
            // action affects the paste item in every menu.
            this.add(new JMenuItem(PopupPasteAction.INSTANCE));
        }
    }

    /**
     * Private and set only in the constructor, before any listener can fire.
     */
    private ParentComponent parentComponent;

    /**
     * One action shared by all paste items; it is created on first use of the class, and its
     * private constructor registers it with CopyHandler exactly once.
     */
    private static class PopupPasteAction extends AbstractAction {
        private static final PopupPasteAction INSTANCE
            = new PopupPasteAction();

        private PopupPasteAction() {
            // The label and icon are fixed when the class is initialised, so the text is looked up
            // only once.
            super(Language.getText("paste"), PasteIcon.ICON);
            CopyHandler.INSTANCE.addListeningAction(this);
            this.setEnabled(false); // activate when something can be pasted
        }

        /**
         * Precondition: the event source is a component whose parent is a JPopupMenu invoked on a
         * ParentComponent; otherwise one of the casts throws ClassCastException.
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            // The item's menu is shown on the parent to paste into: a ParentComponentPopup on its
            // area, or the popup of an atomic state that took over this popup's items.
            ParentComponent parent = (ParentComponent) ((JPopupMenu)
                    ((Component) e.getSource()).getParent()).getInvoker();
            // Takes the undo manager from the target's own model area, because the shared action
            // is not tied to the menu that first loaded it.
            UndoRedoManager undoRedoManager
                = parent.getModelArea().UNDO_MANAGER;
            undoRedoManager.initiateStep();
            // Called after the step is opened and before paste, so it applies to the step that
            // records the pasted elements.
            undoRedoManager.setReversedRedoOrder();
            CopyHandler.INSTANCE.paste(parent);
            undoRedoManager.finishStep();
        }
    }

    /**
     * Icon drawn when requesting a start state.
     */
    private static class StartIcon extends PopupIcon {

        private static final StartIcon ICON = new StartIcon();

        @Override
        public void paintIcon(final Component c, final Graphics gg,
                final int x, final int y) {
            final Graphics2D g2 = (Graphics2D) gg;
            g2.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    GraphicsSettings.antialiasing);
            // A filled disc covering the full 16 by 16 square.
            g2.fillOval(x, y, SIZE, SIZE);
        }
    }

    /**
     * Icon drawn when requesting an end state.
     */
    private static class EndIcon extends PopupIcon {

        private static final Icon ICON = new EndIcon();

        @Override
        public void paintIcon(final Component c, final Graphics gg,
                final int x, final int y) {
            final Graphics2D g2 = (Graphics2D) gg;
            g2.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    GraphicsSettings.antialiasing);
            // The same fat cross geometry as DeleteIcon.paintCross, but in the default icon
            // foreground instead of red.
            g2.setStroke(State.FAT);
            g2.drawLine(x, y, x + SIZE, y + SIZE);
            g2.drawLine(x, y + SIZE, x + SIZE, y);
        }
    }

    private static class ComplexStateIcon extends StateIcon {

        private static final Icon ICON = new ComplexStateIcon();

        @Override
        public void paintIcon(final Component c, final Graphics g, final int x,
                final int y) {
            // Draws the atomic state symbol first; the drawing below then uses the colour and
            // antialiasing that the superclass left set on the same Graphics.
            super.paintIcon(c, g, x, y);
            // With SIZE 16, the inner box sits at (x + 4, y + 8), 8 wide and 4 tall with corner
            // arcs of 2, below the header line at y + 5.
            g.drawRoundRect(x + 4, y + 8, SIZE / 2, SIZE / 4, SIZE / 8,
                    SIZE / 8);
        }
    }

    /**
     * Icon drawn when requesting a decision pseudo state.
     */
    private static class DecisionIcon extends PopupIcon {

        private static final Icon ICON = new DecisionIcon();

        @Override
        public void paintIcon(final Component c, final Graphics gg,
                final int x, final int y) {
            Graphics2D g2 = (Graphics2D) gg;
            g2.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    GraphicsSettings.antialiasing);
            // Diamond through the midpoints of the four edges, drawn clockwise: (x + 8, y), (x +
            // 16, y + 8), (x + 8, y + 16), (x, y + 8).
            g2.drawLine(x + SIZE / 2, y, x + SIZE, y + SIZE / 2);
            g2.drawLine(x + SIZE, y + SIZE / 2, x + SIZE / 2, y + SIZE);
            g2.drawLine(x + SIZE / 2, y + SIZE, x, y + SIZE / 2);
            g2.drawLine(x, y + SIZE / 2, x + SIZE / 2, y);
        }
    }

    private static class FlatHistoryIcon extends PopupIcon {

        private static final Icon ICON = new FlatHistoryIcon();

        @Override
        public void paintIcon(final Component c, final Graphics g, final int x,
                final int y) {
            g.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
            FlatHistory.paintH(g, x + 4, y + 12);
            g.setFont(c.getFont());
        }
    }

    private static class DeepHistoryIcon extends PopupIcon {
        private static final Icon ICON = new DeepHistoryIcon();

        @Override
        public void paintIcon(final Component c, final Graphics g, final int x,
                final int y) {
            g.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
            // Cast to Graphics2D because paintHStar takes one; the deep glyph starts one pixel
            // further left than the flat one.
            DeepHistory.paintHStar((Graphics2D) g, x + 3, y + 12);
            g.setFont(c.getFont());
        }
    }

    /**
     * Icon displayed when importing a sub model.
     */
    public static class ImportIcon extends PopupIcon {
        /**
         * Singleton; the protected constructor and paintBasicIcon let subclasses reuse or replace
         * the framed box while keeping the green arrow.
         */
        public static final Icon ICON = new ImportIcon();

        /** Green of the outgoing arrow of the import icon. */
        private static final Color GREEN = new Color(47, 186, 83);

        protected ImportIcon() { }

        /**
         * Frame with horizontal edges at y + 2 and y + 14 and vertical edges at x and x + 16,
         * giving a 16 by 12 box; a 6 by 6 rounded square sits inside it at (x + 2, y + 6).
         */
        protected void paintBasicIcon(final Graphics2D g2, final int x,
                final int y) {
            g2.drawLine(x, y + 2, x + SIZE, y + 2);
            g2.drawLine(x, y + SIZE - 2, x + SIZE, y + SIZE - 2);
            g2.drawLine(x, y + 2, x, y + SIZE - 2);
            g2.drawLine(x + SIZE, y + 2, x + SIZE, y + SIZE - 2);
            g2.drawRoundRect(x + 2, y + 6, 6, 6, 2, 2);
        }

        @Override
        public void paintIcon(final Component c, final Graphics gg,
                final int x, final int y) {
            Graphics2D g2 = (Graphics2D) gg;
            // The hint and foreground are set before paintBasicIcon, so an overriding version
            // inherits them.
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    GraphicsSettings.antialiasing);
            g2.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
            this.paintBasicIcon(g2, x, y);
            g2.setColor(GREEN);
            g2.setStroke(State.FAT);
            // Shaft from x + 18, two pixels past the frame's right edge, to the centre (x + 8, y +
            // 8); the head strokes from (x + 12, y + 4) and (x + 12, y + 12) meet at the centre,
            // so the arrow points left into the box.
            g2.drawLine(x + SIZE + 2, y + SIZE / 2, x + SIZE / 2, y + SIZE / 2);
            g2.drawLine(x + SIZE / 2 + 4, y + SIZE / 2 - 4, x + SIZE / 2,
                    y + SIZE / 2);
            g2.drawLine(x + SIZE / 2 + 4, y + SIZE - 4, x + SIZE / 2,
                    y + SIZE / 2);
        }
    }

    private static class PasteIcon extends CopyPasteIcon {
        private static final Icon ICON = new PasteIcon();

        @Override
        protected void paintUpperLeft(final int x, final int y,
                final int size, final int roundness, final int yLoc,
                final Graphics2D g2) {
            // Ignores roundness and yLoc: the board is a size by size square at (x, y) with arcs
            // of 2, and the clip is a filled 5 by 3 bar starting at x + size / 3, one pixel above
            // the board.
            g2.drawRoundRect(x, y, size, size, 2, 2);
            g2.fillRect(x + size / 3, y - 1, 5, 3);
            // Switches to gray for the text lines; CopyPasteIcon.paintIcon sets the foreground
            // again after this method returns, which restores the colour.
            g2.setColor(Color.gray);
            // With size 12, both ends of each line share the same y (6, 9 and 12), so the three
            // lines are horizontal, running from x + 2 to x + 10.
            g2.drawLine(x + 2, y +  6, x + size - 2, y + size / 2);
            g2.drawLine(x + 2, y +  9, x + size - 2, y + size / 4 * 3);
            g2.drawLine(x + 2, y + 12, x + size - 2, y + size);
        }
    }

    /**
     * Template for two-page icons: paintIcon clips to the area the front page will not cover, lets
     * the subclass draw the back page there, and then draws the front page offset by OVER.
     */
    abstract static class CopyPasteIcon extends PopupIcon {
        static final private int ROUNDNESS = 3;
        /**
         * Shadows PopupIcon.SIZE: the pages are 12 pixels, while the clip polygon below uses the
         * full 16-pixel PopupIcon.SIZE.
         */
        static final private int SIZE = 12;
        static final private int OVER = 5;

        @Override
        public void paintIcon(final Component c, final Graphics gg,
                final int x, final int y) {
            Graphics2D g2 = (Graphics2D) gg;

            g2.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    GraphicsSettings.antialiasing);
            // L-shaped clip: from y = 0 down to y + 6 across x to x + 16, then only the strip from
            // x to x + 5 down to y + 16, so the back page is not drawn where the front page will
            // lie.
            final Polygon p = new Polygon();
            p.addPoint(x, 0);
            p.addPoint(x + PopupIcon.SIZE, 0);
            p.addPoint(x + PopupIcon.SIZE, y + 1 + OVER);
            p.addPoint(x + OVER, y + 1 + OVER);
            p.addPoint(x + OVER, y + PopupIcon.SIZE);
            p.addPoint(x, y + PopupIcon.SIZE);
            // setClip replaces any clip the Graphics had, and setClip(null) below removes clipping
            // entirely before the front page is drawn.
            g2.setClip(p);
            // The back page is drawn with size 12, roundness 3 and yLoc 1.
            this.paintUpperLeft(x, y, SIZE, ROUNDNESS, 1, g2);
            g2.setClip(null);
            // Resets the colour because paintUpperLeft may change it, as PasteIcon does.
            g2.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
            // Front page at (x + 5, y + 6), 12 wide and 9 tall; its header line lies at y + 3 + 5
            // = y + 8 and runs from x + 5 to x + 17.
            g2.drawRoundRect(x + OVER, y + 1 + OVER, SIZE,
                    SIZE - ROUNDNESS, ROUNDNESS, ROUNDNESS);
            g2.drawLine(x + OVER, y + ROUNDNESS + 1 - 1 + OVER, x + SIZE + OVER,
                    y + ROUNDNESS + 1 - 1 + OVER);
        }

        /**
         * @param x  x coordinate
         * @param y  y coordinate
         * @param size  Size of the square functioning as a page.
         * @param roundness  Corner roundness
         * @param yLoc  Offset on the y axis to paint at.
         * @param g2  Graphics to paint on.
         */
        protected abstract void paintUpperLeft(int x, int y, int size,
                int roundness, int yLoc, Graphics2D g2);
    }
}
