/*
 * Tests copying model elements with CopyHandler and pasting them into a ModelArea, either through
 * the area's Ctrl+V action or through the paste item of a canvas or state popup. Each test builds
 * a fresh area and makes it the paste target of the shared CopyHandler.INSTANCE, then copies and
 * pastes. It then checks copy names, positions, parents, transitions, drawing order and the undo
 * history. Copying is activated once for the whole class, before any area is made.
 */
package galvatix.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.comment.Comment;
import galvatix.pads.EntryPoint;
import galvatix.popup.ParentComponentPopup;
import galvatix.pseudo.Decision;
import galvatix.state.AtomicState;
import galvatix.state.ComplexState;
import galvatix.transition.Line;
import galvatix.transition.Transition;

class CopyPasteTest {

    @BeforeAll
    static void activate() {
        // Editor.main activates copying before any area or popup is built.
        CopyHandler.activate();
    }

    /**
     * INSTANCE outlives a single test, so each new area must become the paste target, or a paste
     * would land in an area from an earlier test.
     */
    private static ModelArea newArea() {
        ModelArea area = ModelArea.CreateModelArea();
        CopyHandler.INSTANCE.setTargetModelArea(area);
        return area;
    }

    /**
     * The parent's mouse point is where newAtomicState places the new state, so it is set first.
     */
    private static AtomicState state(ParentComponent parent, int x, int y) {
        parent.setMousePoint(x, y);
        return parent.newAtomicState();
    }

    /**
     * A transition between two states inside a state "S" at (100,100), started where the user
     * clicked on the source's bottom edge.
     */
    private static Transition stateWithTransition(ModelArea area) {
        // S, src and dest are the three components the undo test counts back to after removing the
        // paste.
        AtomicState s = state(area, 100, 100);
        s.setName("S");
        s.setSize(300, 250);
        AtomicState src = state(s, 20, 40);
        // The start lies 60 pixels in from src's left edge, on its bottom edge.
        Point start = new Point(src.getX() + 60, src.getY() + src.getHeight());
        return Transition.CreateTransition(area, src, state(s, 20, 150), start);
    }

    private static ModelComponent named(ModelArea area, String name) {
        // A linear search by name; the AssertionError names the missing component, so a failed
        // paste shows which copy is absent.
        for (ModelComponent m : area.ALL_COMPONENTS) {
            if (name.equals(m.getName())) {
                return m;
            }
        }
        throw new AssertionError("no component " + name);
    }

    /** Ctrl+V: the area's key binding fires the paste action with the area as source. */
    private static void ctrlV(ModelArea area) {
        // Runs the bound action directly instead of sending a key event, with the area as the
        // event source.
        area.getActionMap().get("PASTE").actionPerformed(new ActionEvent(area, ActionEvent.ACTION_PERFORMED, "PASTE"));
    }

    /** Clicks the paste item of a popup shown on invoker, as a right click there does. */
    private static void popupPaste(JPopupMenu menu, Component invoker) {
        // The invoker stands for the component the popup was opened on; the third test shows that
        // the paste target follows it.
        menu.setInvoker(invoker);
        for (Component c : menu.getComponents()) {
            // The first item that carries an Action is taken as the paste item.
            if (c instanceof JMenuItem && ((JMenuItem) c).getAction() != null) {
                ((JMenuItem) c).doClick();
                return;
            }
        }
        throw new AssertionError("no paste item");
    }

    private static JPopupMenu canvasPopup(ModelArea area) {
        for (Component c : area.MAIN_LAYER.getComponents()) {
            if (c instanceof ParentComponentPopup) {
                return (JPopupMenu) c;
            }
        }
        throw new AssertionError("no canvas popup");
    }

    /** The state's own popup, which took over the canvas items (AtomicState.CreateAtomicState). */
    private static JPopupMenu statePopup(AtomicState state) {
        // Found by the component name "STATE", not by type.
        for (Component c : state.getComponents()) {
            if ("STATE".equals(c.getName())) {
                return (JPopupMenu) c;
            }
        }
        throw new AssertionError("no state popup");
    }

    @Test
    void ctrlVPastesStateWithChildrenAndTransitionAsOneUndoStep() {
        ModelArea area = newArea();
        Transition t = stateWithTransition(area);
        ModelComponent s = t.getSrc().getPhysicalParent();
        CopyHandler.INSTANCE.copy(s);

        ctrlV(area);

        ModelComponent copy = named(area, "S_copy_1");
        assertEquals(s.getLocation(), copy.getLocation());
        // Six is the three original states plus one copy of each; a Ctrl+V paste keeps S's
        // location.
        assertEquals(6, area.ALL_COMPONENTS.size());
        ModelComponent srcCopy = named(area, t.getSrc().getName() + "_copy_1");
        assertSame(copy, srcCopy.getPhysicalParent());
        assertEquals(1, srcCopy.getOt().size());
        // Each copy gets the suffix "_copy_1". The copied src has exactly one outgoing line, and
        // its transition ends at the copy of dest, not at the original.
        assertSame(named(area, t.getDest().getName() + "_copy_1"), srcCopy.getOt().get(0).transition.getDest());

        // One undo removes all three copies and leaves nothing more to undo, so the paste was a
        // single step and building the model was not recorded.
        area.UNDO_MANAGER.nextUndoStep().execute();
        assertEquals(3, area.ALL_COMPONENTS.size());
        assertFalse(area.UNDO_MANAGER.hasNextUndo());
    }

    @Test
    void copiedTransitionIsDrawnBetweenTheCopiesInFrontOfTheirParent() {
        ModelArea area = newArea();
        Transition t = stateWithTransition(area);
        ModelComponent s = t.getSrc().getPhysicalParent();
        // Copied into a new Point, so the value compared later is the one from before the paste.
        Point middle = new Point(t.getSrc().getOt().get(0).getPoints()[0]);
        CopyHandler.INSTANCE.copy(s);

        area.setMousePoint(500, 400);
        popupPaste(canvasPopup(area), area);

        ModelComponent copy = named(area, "S_copy_1");
        Line copied = named(area, t.getSrc().getName() + "_copy_1").getOt().get(0);
        // Shifting the original point by the offset between S and its copy gives the copied line's
        // first point. For example, if the copy lands at (500,400), the point moves by (400,300).
        middle.translate(copy.getX() - s.getX(), copy.getY() - s.getY());
        assertEquals(middle, copied.getPoints()[0]);
        assertTrue(copied.getBounds().contains(copied.START));
        // In Swing a lower z-order index is painted later, on top, so the line is drawn in front
        // of the copied S.
        assertTrue(area.MAIN_LAYER.getComponentZOrder(copied) < area.MAIN_LAYER.getComponentZOrder(copy));
    }

    @Test
    void popupPasteGoesIntoTheParentThePopupWasShownOn() {
        ModelArea area = newArea();
        AtomicState s = state(area, 50, 50);
        AtomicState target = state(area, 400, 50);
        target.setSize(300, 300);
        CopyHandler.INSTANCE.copy(s);

        area.setMousePoint(300, 500);
        popupPaste(canvasPopup(area), area);
        ModelComponent first = named(area, s.getName() + "_copy_1");
        // A paste from the canvas popup puts the copy at the area's mouse point, with no parent
        // state.
        assertEquals(new Point(300, 500), first.getLocation());
        assertEquals(null, first.getPhysicalParent());

        // Copying the same state again raises the suffix to "_copy_2".
        CopyHandler.INSTANCE.copy(s);
        target.setMousePoint(40, 60);
        popupPaste(statePopup(target), target);
        ModelComponent second = named(area, s.getName() + "_copy_2");
        assertSame(target, second.getPhysicalParent());
        assertTrue(target.CHILD_COMPONENTS.contains(second));
        assertFalse(area.UNDO_MANAGER.stepActive());
    }

    @Test
    void aCommentIsCopiedWithItsTextAndUndoneAndRedone() {
        ModelArea area = newArea();
        area.setMousePoint(50, 50);
        Comment c = area.newComment();
        c.setText("remember the door");
        CopyHandler.INSTANCE.copy(c);

        area.setMousePoint(300, 300);
        popupPaste(canvasPopup(area), area);
        // The area holds only the original and its copy, so any component other than c is the
        // copy.
        Comment copy = (Comment) area.ALL_COMPONENTS.stream().filter(m -> m != c).findFirst().get();
        assertEquals("remember the door", copy.getText());
        assertEquals(c.getSize(), copy.getSize());

        area.UNDO_MANAGER.nextUndoStep().execute();
        // Undo leaves exactly the original; redo brings back the same copy object with its text.
        assertEquals(List.of(c), area.ALL_COMPONENTS);
        area.UNDO_MANAGER.nextRedoStep().execute();
        assertTrue(area.ALL_COMPONENTS.contains(copy));
        assertEquals("remember the door", copy.getText());
    }

    @Test
    void choiceIsCopiedAloneAndInsideAState() {
        ModelArea area = newArea();
        AtomicState s = state(area, 100, 100);
        s.setMousePoint(30, 50);
        Decision choice = s.newDecision();
        area.setMousePoint(500, 100);
        Decision alone = area.newDecision();
        CopyHandler.INSTANCE.copy(Arrays.<ModelComponent>asList(s, alone));

        ctrlV(area);

        ModelComponent copy = named(area, s.getName() + "_copy_1");
        List<ModelComponent> children = ((AtomicState) copy).CHILD_COMPONENTS;
        assertEquals(1, children.size());
        assertInstanceOf(Decision.class, children.get(0));
        // The copied decision keeps its offset from its parent state.
        assertEquals(choice.getX() - s.getX(), children.get(0).getX() - copy.getX());
        // Six is s, its decision and the lone decision, plus one copy of each.
        assertEquals(6, area.ALL_COMPONENTS.size());
        assertFalse(area.UNDO_MANAGER.stepActive());
    }

    @Test
    void padSelectedWithOthersIsLeftOutOfThePaste() {
        ModelArea area = newArea();
        AtomicState s = state(area, 50, 50);
        area.setMousePoint(300, 50);
        ComplexState complex = area.newComplexState();
        EntryPoint pad = complex.newEntryPoint()[0];
        int before = area.ALL_COMPONENTS.size();
        CopyHandler.INSTANCE.copy(Arrays.<ModelComponent>asList(s, pad));

        ctrlV(area);

        named(area, s.getName() + "_copy_1");
        // Only the copy of s is added; the pad is not pasted.
        assertEquals(before + 1, area.ALL_COMPONENTS.size());
        assertFalse(area.UNDO_MANAGER.stepActive());
    }
}
