/*
 * Drives the canvas element jobs through the same entry points a user reaches: popup menu items
 * clicked with doClick, mouse and key events dispatched to components, and the undo manager's undo
 * and redo steps. The helpers wrap each direct model call in one undo step and then flush the
 * Swing event queue, so that component events posted by a job are handled before the next
 * assertion. Each test builds a fresh ModelArea, places elements at set mouse points, performs one
 * job, and checks geometry, parentage, error messages or enabled items, and then checks them again
 * after undo and redo. The class-wide setup must run before any area is built.
 */
package galvatix.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import galvatix.Language;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.comment.Comment;
import galvatix.copy.CopyHandler;
import galvatix.errors.ErrorManager;
import galvatix.history.DeepHistory;
import galvatix.history.FlatHistory;
import galvatix.pads.EntryPoint;
import galvatix.pads.ExitPoint;
import galvatix.pseudo.Decision;
import galvatix.pseudo.EndState;
import galvatix.pseudo.ForkState;
import galvatix.pseudo.JoinState;
import galvatix.pseudo.StartState;
import galvatix.text.Textfield;

/** The canvas element jobs, run through the same calls the popups, the mouse and the undo button make. */
class ElementJobsTest {

    /**
     * Runs once for the class; items() later matches popup texts against Language.getText, so the
     * translations must be read here first.
     */
    @BeforeAll
    static void activate() {
        // Editor.main activates copying and reads the translations before any area is built.
        CopyHandler.activate();
        Language.parseTranslations();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Lets the event thread handle the component events an action posted, as it does between two
     * actions of a user.
     */
    static void idle() {
        try {
            // An empty task queued with invokeAndWait returns only after every event queued before
            // it has been dispatched, so events posted by the previous action are handled first;
            // checked exceptions from the wait become an AssertionError, which fails the test.
            SwingUtilities.invokeAndWait(() -> { });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** One popup item's work: a step around the call, as ParentComponentPopup does. */
    static <T> T step(ModelArea area, Supplier<T> work) {
        // The bracket makes every edit the work records undo as one step; idle follows finishStep,
        // as it would between two separate user actions.
        area.UNDO_MANAGER.initiateStep();
        T result = work.get();
        area.UNDO_MANAGER.finishStep();
        idle();
        return result;
    }

    /** The undo button. */
    static void undo(ModelArea area) {
        // Fails at once when no step is left, for example when a job recorded nothing, instead of
        // executing an absent step.
        assertTrue(area.UNDO_MANAGER.hasNextUndo());
        area.UNDO_MANAGER.nextUndoStep().execute();
        idle();
    }

    /** The redo button. */
    static void redo(ModelArea area) {
        assertTrue(area.UNDO_MANAGER.hasNextRedo());
        area.UNDO_MANAGER.nextRedoStep().execute();
        idle();
    }

    /**
     * doClick fires the item's action listeners just as a user click on the open menu would.
     */
    static void click(JMenuItem item) {
        item.doClick();
        idle();
    }

    /**
     * The mouse point is taken in parent's coordinates, and parent may be the area itself or a
     * state; the new state is created as one undo step.
     */
    static AtomicState state(ParentComponent parent, int x, int y) {
        parent.setMousePoint(x, y);
        return step(parent.getModelArea(), parent::newAtomicState);
    }

    /** A mouse event on c at (x, y) in c's coordinates. */
    static void mouse(Component c, int id, int x, int y, int clicks, int button) {
        // The right button sets the BUTTON3 down mask and any other button sets BUTTON1, so a drag
        // still reports a held left button through its modifiers even though its button field is
        // NOBUTTON.
        int mods = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        // dispatchEvent delivers the event synchronously to c's listeners; popupTrigger is false,
        // so none of these events opens a popup by itself.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, clicks, false,
                id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button));
        idle();
    }

    /**
     * A left drag on c from (fx, fy) to (tx, ty), all in the coordinates of c's parent; c may move
     * meanwhile. The pointer rests at the end for a few events before it is released, as a hand does.
     */
    static void drag(Component c, int fx, int fy, int tx, int ty) {
        // Each event subtracts c's current position from the parent coordinates, because c may
        // have moved during the earlier events of the drag.
        mouse(c, MouseEvent.MOUSE_PRESSED, fx - c.getX(), fy - c.getY(), 1, MouseEvent.BUTTON1);
        for (int i = 1; i <= 15; i++) {
            // k climbs 1..10 and then stays at 10 for i = 11..15, so ten drags cover the path in
            // tenths and five more rest on the end point; for example, from 510 to 350 the first
            // drag lands at 510 - 160/10 = 494 and the tenth at 350.
            int k = Math.min(i, 10);
            mouse(c, MouseEvent.MOUSE_DRAGGED, fx + (tx - fx) * k / 10 - c.getX(), fy + (ty - fy) * k / 10 - c.getY(), 0, 0);
        }
        // The release happens at the end point, again converted by c's position at that moment.
        mouse(c, MouseEvent.MOUSE_RELEASED, tx - c.getX(), ty - c.getY(), 1, MouseEvent.BUTTON1);
    }

    /**
     * The popup items with the text of key among c's popups, in the order the popups were added. Some
     * classes keep their item texts in constants, which hold the bare key when the class was loaded
     * before the translations were read (by another test in this JVM).
     */
    static List<JMenuItem> items(Container c, String key) {
        // Only popups added directly to c as child components are scanned; matching by prefix of
        // the translated text also finds items whose text continues past it.
        List<JMenuItem> found = new ArrayList<>();
        for (Component p : c.getComponents()) {
            if (p instanceof JPopupMenu) {
                for (Component i : ((JPopupMenu) p).getComponents()) {
                    String text = i instanceof JMenuItem ? ((JMenuItem) i).getText() : "";
                    if (text.startsWith(Language.getText(key)) || text.equals(key)) {
                        found.add((JMenuItem) i);
                    }
                }
            }
        }
        // The key serves as the failure message, so a missing item names itself.
        assertFalse(found.isEmpty(), key);
        return found;
    }

    /** The element's own popup item (the last match; the first popup of each element is the selection popup). */
    static JMenuItem item(Container c, String key) {
        // When several popups of c hold a matching item, the last one added is taken.
        List<JMenuItem> found = items(c, key);
        return found.get(found.size() - 1);
    }

    /**
     * Only direct children are searched, and the first one of the type wins; a miss fails with the
     * class as message.
     */
    static <T> T child(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                return type.cast(k);
            }
        }
        throw new AssertionError(type);
    }

    /** Double click on the text, type it over, press Enter. */
    static void rename(Textfield field, String text) {
        // Press, release and a click event with a click count of 2 stand in for a double click,
        // after which the field must have become editable.
        mouse(field.OVERLAY, MouseEvent.MOUSE_PRESSED, 2, 2, 1, MouseEvent.BUTTON1);
        mouse(field.OVERLAY, MouseEvent.MOUSE_RELEASED, 2, 2, 1, MouseEvent.BUTTON1);
        mouse(field.OVERLAY, MouseEvent.MOUSE_CLICKED, 2, 2, 2, MouseEvent.BUTTON1);
        assertTrue(field.isEditable());
        field.TEXTFIELD.setText(text);
        // Instead of a key event, the area's listener ends the edit of the last edited element;
        // the tests expect the typed text to be applied at that point.
        field.getModelArea().DISABLED_LISTENER.deleteLastEdited();
    }

    /**
     * Collects only the message strings, in the order getAllErrors returns them, so tests can
     * compare against translated texts.
     */
    static List<String> errors(ModelArea area) {
        List<String> messages = new ArrayList<>();
        for (ErrorManager.Error e : area.ERROR_MANAGER.getAllErrors()) {
            messages.add(e.message);
        }
        return messages;
    }

    // ---------------------------------------------------------------- jobs

    private static final List<Function<ParentComponent, ModelComponent>> ITEMS = List.of(
            ParentComponent::newStartState, ParentComponent::newEndState, ParentComponent::newAtomicState,
            ParentComponent::newComplexState, ParentComponent::newJoin, ParentComponent::newFork,
            ParentComponent::newDecision, ParentComponent::newFlatHistory, ParentComponent::newDeepHistory,
            ParentComponent::newProxyState, ParentComponent::newComment);

    /**
     * Parallel to ITEMS: index i holds the exact class that the i-th creator must return, and both
     * lists hold eleven entries in the same order.
     */
    private static final List<Class<?>> TYPES = List.of(StartState.class, EndState.class, AtomicState.class,
            ComplexState.class, JoinState.class, ForkState.class, Decision.class, FlatHistory.class,
            DeepHistory.class, ProxyState.class, Comment.class);

    @Test
    void everyElementIsCreatedFromTheCanvasAndFromAStatePopupAndUndoneAndRedone() {
        ModelArea area = ModelArea.CreateModelArea();
        // The parent sits at y 400, below the row of top-level elements at y 30, and its 900 px
        // width leaves room for eleven inner elements at x = 20 + 70i, the last at 720.
        AtomicState parent = state(area, 50, 400);
        parent.setSize(900, 300);
        idle();
        List<ModelComponent> inner = new ArrayList<>();
        for (int i = 0; i < ITEMS.size(); i++) {
            Function<ParentComponent, ModelComponent> item = ITEMS.get(i);
            // Top-level elements go at x = 30 + 70i, so i = 3 lands at 240, which the x assertion
            // checks for each element.
            area.setMousePoint(30 + 70 * i, 30);
            ModelComponent top = step(area, () -> item.apply(area));
            assertSame(TYPES.get(i), top.getClass());
            assertEquals(30 + 70 * i, top.getX());
            assertNull(top.getPhysicalParent());
            parent.setMousePoint(20 + 70 * i, 60);
            ModelComponent in = step(area, () -> item.apply(parent));
            assertSame(TYPES.get(i), in.getClass());
            assertSame(parent, in.getPhysicalParent());
            inner.add(in);
        }
        // 23 = the parent + 11 top-level elements + 11 inner ones, so the area's list also counts
        // the elements nested in the state.
        assertEquals(23, area.ALL_COMPONENTS.size());
        // A state created by a popup is at once a drop target.
        assertTrue(area.STATES.contains(inner.get(2)));
        // Each of the 22 undos removes one creation; the parent's own step stays, which leaves
        // exactly one component.
        for (int i = 0; i < 2 * ITEMS.size(); i++) {
            undo(area);
        }
        assertEquals(1, area.ALL_COMPONENTS.size());
        assertTrue(parent.CHILD_COMPONENTS.isEmpty());
        for (int i = 0; i < 2 * ITEMS.size(); i++) {
            redo(area);
        }
        assertEquals(23, area.ALL_COMPONENTS.size());
        for (ModelComponent in : inner) {
            assertSame(parent, in.getPhysicalParent());
        }
    }

    @Test
    void anElementDraggedIntoAStateBecomesItsChildAndTheStateGrows() {
        ModelArea area = ModelArea.CreateModelArea();
        // The target covers x 100..400 and y 100..300 once it is resized.
        AtomicState target = state(area, 100, 100);
        target.setSize(300, 200);
        idle();
        AtomicState moved = state(area, 500, 100);
        // The press is 10 px inside moved's corner, so a release at x 350 puts its left edge at
        // 340, inside the target.
        drag(moved, 510, 110, 350, 200);
        // The dragged element stays in the selection after the drop.
        assertTrue(area.DISABLED_LISTENER.LAST_CLICKED.contains(moved));
        assertEquals(340, moved.getX());
        assertSame(target, moved.getPhysicalParent());
        assertTrue(target.getWidth() > 300, "the state grew to hold the dropped one");
        // One undo restores position, parent and width together, so drop, reparenting and growth
        // form a single step.
        undo(area);
        assertEquals(500, moved.getX());
        assertNull(moved.getPhysicalParent());
        assertEquals(300, target.getWidth());
        redo(area);
        assertSame(target, moved.getPhysicalParent());
    }

    @Test
    void undoAfterAChildWidenedItsStateToTheLeftGivesBackTheStatesBounds() {
        ModelArea area = ModelArea.CreateModelArea();
        AtomicState idle = state(area, 200, 200);
        // The comment is placed at (20, 40) in the state's own coordinates, which puts it inside
        // the state.
        idle.setMousePoint(20, 40);
        Comment c = step(area, idle::newComment);
        Rectangle before = idle.getBounds();
        // The comment is grabbed 5 px inside its corner and moved 80 px to the left, past the
        // state's left edge.
        drag(c, c.getX() + 5, c.getY() + 5, c.getX() - 80, c.getY() + 5);
        Rectangle after = idle.getBounds();
        assertTrue(after.x < before.x, "the state grew to the left");
        undo(area);
        // The whole rectangle is compared, so undo must restore x as well as width.
        assertEquals(before, idle.getBounds());
        redo(area);
        assertEquals(after, idle.getBounds());
    }

    @Test
    void aRubberBandSelectionIsDeletedAsOneStepByTheDeleteKeyAndByTheSelectionPopup() {
        ModelArea area = ModelArea.CreateModelArea();
        AtomicState a = state(area, 100, 100);
        ForkState b = step(area, () -> { area.setMousePoint(300, 100); return area.newFork(); });
        // A drag on the empty main layer from (50, 50) to (600, 400) draws a band enclosing both
        // elements; the selection lists them in creation order.
        drag(area.MAIN_LAYER, 50, 50, 600, 400);
        assertEquals(List.of(a, b), area.DISABLED_LISTENER.LAST_CLICKED);
        // The key event is dispatched with no idle after it, so the deletion is expected to happen
        // during dispatch itself.
        area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
        assertTrue(area.ALL_COMPONENTS.isEmpty());
        undo(area);
        assertEquals(2, area.ALL_COMPONENTS.size());
        assertTrue(area.STATES.contains(a));

        drag(area.MAIN_LAYER, 50, 50, 600, 400);
        // The first match is the selection popup, which removes the whole selection; a single undo
        // brings back both elements.
        click(items(a, "remove").get(0));
        assertTrue(area.ALL_COMPONENTS.isEmpty());
        undo(area);
        assertEquals(2, area.ALL_COMPONENTS.size());
        // A single element's own popup removes only that element.
        click(item(b, "remove"));
        assertEquals(List.of(a), area.ALL_COMPONENTS);
    }

    @Test
    void aStateIsResizedByItsCornerAndNotBelowItsContent() {
        ModelArea area = ModelArea.CreateModelArea();
        AtomicState s = state(area, 100, 100);
        AtomicState inner = state(s, 10, 40);
        int w = s.getWidth(), h = s.getHeight();
        // The grab point is 2 px inside the bottom-right corner, in the coordinates of s's parent.
        int cx = s.getX() + w - 2, cy = s.getY() + h - 2;
        // Dragging the corner by (100, 50) grows the state by exactly that amount.
        drag(s, cx, cy, cx + 100, cy + 50);
        assertEquals(w + 100, s.getWidth());
        assertEquals(h + 50, s.getHeight());
        // Pulling the corner back near the top-left would make s smaller than its content, so the
        // assertion checks that the right edge still reaches the inner state's right edge.
        drag(s, cx + 100, cy + 50, s.getX() + 5, s.getY() + 5);
        assertTrue(s.getX() + s.getWidth() >= inner.getX() + inner.getWidth());
        // Two undos, one for each corner drag, bring back the first size.
        undo(area);
        undo(area);
        assertEquals(w, s.getWidth());
        assertEquals(h, s.getHeight());
    }

    @Test
    void aForkIsRotatedAndResizedByItsGrip() {
        ModelArea area = ModelArea.CreateModelArea();
        area.setMousePoint(100, 100);
        ForkState fork = step(area, area::newFork);
        int w = fork.getWidth(), h = fork.getHeight();
        // A new fork is wider than it is tall, which makes the swap below visible.
        assertTrue(w > h);
        // Rotating swaps width and height.
        click(item(fork, "rotate"));
        assertEquals(h, fork.getWidth());
        assertEquals(w, fork.getHeight());
        // After rotation, the grip is taken 2 px right of the left edge and 1 px above the bottom.
        int gx = fork.getX() + 2, gy = fork.getY() + fork.getHeight() - 1;
        // Pulling down by 60 px has to lengthen the fork by more than 50 px beyond its old width.
        drag(fork, gx, gy, gx, gy + 60);
        assertTrue(fork.getHeight() > w + 50);
        // The first undo reverts the resize, the second reverts the rotation.
        undo(area);
        assertEquals(w, fork.getHeight());
        undo(area);
        assertEquals(w, fork.getWidth());
    }

    @Test
    void renamingShowsEachNameRuleInRedAndInTheErrorPanelUntilTheNameIsValid() {
        ModelArea area = ModelArea.CreateModelArea();
        AtomicState other = state(area, 300, 100);
        // setName is called directly, outside any undo step.
        other.setName("Other");
        AtomicState s = state(area, 100, 100);
        NameLabel label = child(s, NameLabel.class);
        rename(label, "");
        assertTrue(label.hasError());
        assertTrue(errors(area).contains(Language.getText("emptyNameIsNotValid")));
        // Only the noValidName message for "1abc" remains, so the earlier empty-name error is
        // cleared when the name changes.
        rename(label, "1abc");
        assertEquals(List.of(Language.getText("noValidName", "1abc")), errors(area));
        // A duplicate name also marks the other state's label as faulty.
        rename(label, "Other");
        assertTrue(errors(area).contains(Language.getText("nameAlreadyExists")));
        assertTrue(child(other, NameLabel.class).hasError());
        rename(label, "Idle");
        assertFalse(label.hasError());
        assertEquals("Idle", s.getName());
        assertTrue(errors(area).isEmpty());
        // Undo goes back to the previous rename, and the duplicate error comes back with it.
        undo(area);
        assertEquals("Other", s.getName());
        assertTrue(errors(area).contains(Language.getText("nameAlreadyExists")));
    }

    @Test
    void anInternalTransitionIsAddedEditedAndRemoved() {
        ModelArea area = ModelArea.CreateModelArea();
        AtomicState s = state(area, 100, 100);
        int h = s.getHeight();
        // The menu item adds a transition row as a child, and the state grows to fit it.
        click(item(s, "newInternalTransition"));
        InnerTransitionTextfield row = child(s, InnerTransitionTextfield.class);
        assertTrue(s.INNER_TRANSITIONS.contains(row));
        assertTrue(s.getHeight() > h);
        // The text "ev" alone yields exactly one error, while "ev / go()" yields none.
        rename(row, "ev");
        assertTrue(row.hasError());
        assertEquals(1, errors(area).size());
        rename(row, "ev / go()");
        assertFalse(row.hasError());
        assertTrue(errors(area).isEmpty());
        // step needs a Supplier, so the void call returns null.
        step(area, () -> { s.deleteInnerTransition(row); return null; });
        assertTrue(s.INNER_TRANSITIONS.isEmpty());
        // The restored row must carry its last text; a second undo then reverts that edit to "ev".
        undo(area);
        assertEquals("ev / go()", s.INNER_TRANSITIONS.get(0).getText());
        undo(area);
        assertEquals("ev", row.getText());
    }

    @Test
    void regionsAreAddedRemovedAndTheirDividerIsDragged() {
        ModelArea area = ModelArea.CreateModelArea();
        AtomicState s = state(area, 100, 100);
        s.setSize(300, 300);
        idle();
        // The mouse point at y 150 inside the 300 px high state is where the divider goes, so the
        // top region's height runs down to 150 in the state's coordinates.
        s.setMousePoint(20, 150);
        step(area, () -> { s.addRegionAtPoint(); return null; });
        Region top = s.getChildRegion();
        assertTrue(top instanceof NorthRegion);
        assertEquals(150 - top.getY(), top.getHeight());
        assertTrue(item(s, "removeRegion").isEnabled());
        int h = top.getHeight();
        // The drag starts on the top region's lowest pixel row (h - 1) and ends at h + 39, a move
        // of 40 px, so the region grows by 40 and the next region begins right below it.
        drag(top, top.getX() + 5, top.getY() + h - 1, top.getX() + 5, top.getY() + h + 39);
        assertEquals(h + 40, top.getHeight());
        assertEquals(top.getY() + h + 40, top.bottomRegion.getY());
        undo(area);
        assertEquals(h, top.getHeight());
        // Removing the single divider leaves no lower region and disables the item; undo restores
        // the same region object and enables the item again.
        click(item(s, "removeRegion"));
        assertNull(s.getChildRegion().bottomRegion);
        assertFalse(item(s, "removeRegion").isEnabled());
        undo(area);
        assertSame(top, s.getChildRegion());
        assertTrue(item(s, "removeRegion").isEnabled());
    }

    @Test
    void aDividerDraggedAboveItsRegionsTopIsRedoneAsDragged() {
        ModelArea area = ModelArea.CreateModelArea();
        AtomicState s = state(area, 100, 100);
        s.setSize(300, 300);
        idle();
        // Dividers at y 100 and 200 give three regions.
        for (int y : new int[] {100, 200}) {
            s.setMousePoint(20, y);
            step(area, () -> { s.addRegionAtPoint(); return null; });
        }
        Region top = s.getChildRegion(), middle = top.bottomRegion;
        int x = middle.getX() + 5, y = middle.getY() + middle.getHeight() - 1;
        // The middle region's bottom edge is pulled 30 px above its top, and its height stops at 0
        // instead of becoming negative.
        drag(middle, x, y, x, middle.getY() - 30);
        assertEquals(0, middle.getHeight());
        Rectangle dragged = top.getBounds();
        undo(area);
        // Undo must change the top region's bounds, and redo must bring back exactly the dragged
        // bounds.
        assertNotEquals(dragged, top.getBounds());
        redo(area);
        assertEquals(dragged, top.getBounds());
    }

    @Test
    void padsAreAddedRenamedMovedAlongTheBorderAndRemovedWithTheirTwin() {
        ModelArea area = ModelArea.CreateModelArea();
        area.setMousePoint(100, 100);
        ComplexState cs = step(area, area::newComplexState);
        cs.setSize(300, 200);
        idle();
        // x 300 is the right edge of the 300 px wide complex state, where the exit pad is placed.
        cs.setMousePoint(300, 100);
        click(item(cs, "newExitPoint"));
        // The outer pad is the newest child of the state, and its twin is the first element of the
        // state's inner area.
        ExitPoint out = (ExitPoint) cs.CHILD_COMPONENTS.get(cs.CHILD_COMPONENTS.size() - 1);
        ModelArea inside = cs.getChildArea();
        ExitPoint in = (ExitPoint) inside.ALL_COMPONENTS.get(0);
        assertTrue(out.isOuter());
        assertFalse(in.isOuter());
        // Renaming the outer pad also renames its inner twin.
        rename(out.NAME_LABEL, "done");
        assertEquals("done", in.NAME_LABEL.getText());
        int x = out.getX();
        // Dragged 80 px straight down, the pad keeps its x and moves only along the border.
        drag(out, out.getX() + 4, out.getY() + 4, out.getX() + 4, out.getY() + 80);
        assertEquals(x, out.getX(), "the pad stays on the right border");
        assertTrue(out.getY() > 200);
        undo(area);
        assertTrue(out.getY() < 200);
        // The inner twin's popup removes both twins.
        click(item(in, "remove"));
        assertFalse(cs.CHILD_COMPONENTS.contains(out));
        assertTrue(inside.ALL_COMPONENTS.isEmpty());
        undo(area);
        assertTrue(cs.CHILD_COMPONENTS.contains(out));
        assertTrue(inside.ALL_COMPONENTS.contains(in));
    }

    @Test
    void theViewGoesIntoAComplexStateAndOutAgain() {
        ModelArea area = ModelArea.CreateModelArea();
        // A plain panel stands in for the scroll view; switching the view replaces the panel's
        // first component.
        JPanel scrollView = new JPanel();
        scrollView.add(area);
        area.setMousePoint(100, 100);
        ComplexState cs = step(area, area::newComplexState);
        click(item(cs, "toInternalView"));
        assertSame(cs.getChildArea(), scrollView.getComponent(0));
        click(item(cs.getChildArea().MAIN_LAYER, "toExternalView"));
        assertSame(area, scrollView.getComponent(0));
        // A double click on the state enters it, and a double click on the inner main layer at
        // (400, 400) leaves it.
        mouse(cs, MouseEvent.MOUSE_CLICKED, 30, 40, 2, MouseEvent.BUTTON1);
        assertSame(cs.getChildArea(), scrollView.getComponent(0));
        mouse(cs.getChildArea().MAIN_LAYER, MouseEvent.MOUSE_CLICKED, 400, 400, 2, MouseEvent.BUTTON1);
        assertSame(area, scrollView.getComponent(0));
    }

    @Test
    void aProxyGetsAFileAfterTheModelWasSavedAndLosesItAgain(@TempDir Path dir) throws Exception {
        // Both files exist but are empty; only their paths matter here.
        File model = Files.createFile(dir.resolve("model.xml")).toFile();
        File imported = Files.createFile(dir.resolve("sub.xml")).toFile();
        ModelArea area = ModelArea.CreateModelArea();
        area.setMousePoint(100, 100);
        ProxyState proxy = step(area, area::newProxyState);
        JMenuItem specify = item(proxy, "specifyFile");
        JMenuItem discard = item(proxy, "discardFileEmpty");
        // Neither item is usable while the model itself has no file.
        assertFalse(specify.isEnabled());
        assertFalse(discard.isEnabled());
        // Saving sets the model's file.
        area.setFile(model);
        assertTrue(specify.isEnabled());
        // The static chooser hook is replaced with a lambda that sets the path directly, so no
        // dialog opens; finally resets it so later tests see null.
        ProxyState.fileChooser = chosen -> chosen.setFilePathFromGui(imported.getAbsolutePath());
        try {
            click(specify);
        } finally {
            ProxyState.fileChooser = null;
        }
        String path = proxy.getFilePath();
        // Canonical files are compared because the stored path may differ in form from the
        // absolute path given.
        assertEquals(imported.getCanonicalFile(), new File(path).getCanonicalFile());
        assertTrue(discard.isEnabled());
        click(discard);
        // Discarding empties the path and disables the item again; undo restores the exact stored
        // path.
        assertEquals("", proxy.getFilePath());
        assertFalse(discard.isEnabled());
        undo(area);
        assertEquals(path, proxy.getFilePath());
    }

    @Test
    void aDoubleClickedCommentTakesTheKeysTypedNext() throws Exception {
        ModelArea area = ModelArea.CreateModelArea();
        area.setMousePoint(100, 100);
        JTextArea text = child(step(area, area::newComment), JTextArea.class);
        // A shown frame is needed because focus goes only to components in a visible, displayable
        // window.
        JFrame frame = new JFrame();
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.add(area);
                frame.setSize(900, 700);
                frame.setVisible(true);
                area.requestFocusInWindow();
            });
            // Focus moves asynchronously: each wait lasts up to ten seconds.
            for (int i = 0; i < 100 && !area.isFocusOwner(); i++) {
                Thread.sleep(100);
            }
            mouse(text, MouseEvent.MOUSE_CLICKED, 5, 5, 2, MouseEvent.BUTTON1);
            for (int i = 0; i < 100 && !text.isFocusOwner(); i++) {
                Thread.sleep(100);
            }
            assertTrue(text.isFocusOwner());
        } finally {
            // The frame is disposed on the event thread even when an assertion fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void aCommentsTextIsEditedAndTheCommentResized() {
        ModelArea area = ModelArea.CreateModelArea();
        area.setMousePoint(100, 100);
        Comment c = step(area, area::newComment);
        JTextArea text = child(c, JTextArea.class);
        String old = text.getText();
        // A double click makes the text editable.
        mouse(text, MouseEvent.MOUSE_CLICKED, 5, 5, 2, MouseEvent.BUTTON1);
        assertTrue(text.isEditable());
        text.setText("wait\nfor it");
        // A click on the canvas ends the editing.
        mouse(area.MAIN_LAYER, MouseEvent.MOUSE_CLICKED, 500, 500, 1, MouseEvent.BUTTON1);
        assertFalse(text.isEditable());
        int w = c.getWidth(), h = c.getHeight();
        // The drag starts 2 px inside the corner and ends 60 and 30 px past it, so the comment
        // grows by 62 and 32.
        drag(c, c.getX() + w - 2, c.getY() + h - 2, c.getX() + w + 60, c.getY() + h + 30);
        assertEquals(w + 62, c.getWidth());
        assertEquals(h + 32, c.getHeight());
        // The first undo reverts the resize and the second reverts the text edit; redo then
        // reapplies the edit.
        undo(area);
        assertEquals(w, c.getWidth());
        undo(area);
        assertEquals(old, text.getText());
        redo(area);
        assertEquals("wait\nfor it", text.getText());
        assertNotEquals(old, text.getText());
    }
}
