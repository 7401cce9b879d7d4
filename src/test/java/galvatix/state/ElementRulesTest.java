/*
 * Checks that the model's validation errors appear and disappear as elements are created, deleted,
 * moved, undone and redone, and that element jobs leave containment, region links and sub-model
 * state consistent. Each test builds a fresh ModelArea and drives it through the helpers imported
 * from ElementJobsTest, whose setup runs once before them. Expected messages are fetched through
 * Language.getText rather than written out, so the assertions follow the loaded texts. Undo and
 * redo are always issued on the top-level area, including for changes made inside states and
 * sub-models.
 */
package galvatix.state;

import static galvatix.state.ElementJobsTest.click;
import static galvatix.state.ElementJobsTest.drag;
import static galvatix.state.ElementJobsTest.errors;
import static galvatix.state.ElementJobsTest.idle;
import static galvatix.state.ElementJobsTest.item;
import static galvatix.state.ElementJobsTest.items;
import static galvatix.state.ElementJobsTest.redo;
import static galvatix.state.ElementJobsTest.state;
import static galvatix.state.ElementJobsTest.step;
import static galvatix.state.ElementJobsTest.undo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import galvatix.Language;
import galvatix.ModelArea;
import galvatix.comment.Comment;
import galvatix.copy.CopyHandler;
import galvatix.pads.EntryPoint;
import galvatix.pseudo.EndState;
import galvatix.pseudo.ForkState;
import galvatix.pseudo.JoinState;
import galvatix.pseudo.StartState;
import galvatix.transition.Transition;

/** The validation rules of the elements and the faults that broke element jobs. */
class ElementRulesTest {

    /** Read once an area exists, since the error texts are loaded with the first error manager. */
    private static String moreThanOne() {
        return Language.getText("moreThanOneInitialState");
    }

    @BeforeAll
    static void activate() {
        // Runs ElementJobsTest's own one-time setup, so the helpers imported from it see the same
        // environment here.
        ElementJobsTest.activate();
    }

    /**
     * The parent may be the top-level area or a state. newStartState takes no coordinates, so the
     * mouse point set just before is its only position input.
     */
    private static StartState start(galvatix.ParentComponent parent, int x, int y) {
        parent.setMousePoint(x, y);
        return step(parent.getModelArea(), parent::newStartState);
    }

    @Test
    void startStateAndHistoryRulesComeAndGoWithTheModel() {
        ModelArea area = ModelArea.CreateModelArea();
        StartState first = start(area, 20, 20);
        // A second start state at the same level raises the count to two, which yields exactly one
        // moreThanOne error.
        start(area, 60, 20);
        assertEquals(List.of(moreThanOne()), errors(area));
        // Undoing the second start state's creation drops the count back to one, so the error must
        // leave.
        undo(area);
        assertTrue(errors(area).isEmpty());
        redo(area);
        // After the redo there are two start states again; deleting the first brings the count to
        // one, so the list empties.
        step(area, () -> { first.delete(); return null; });
        assertTrue(errors(area).isEmpty());
        // Undoing the delete restores the first start state and with it the error.
        undo(area);
        assertEquals(List.of(moreThanOne()), errors(area));

        AtomicState s = state(area, 200, 100);
        // The 200 x 150 size leaves room for two start states at (20,40) and (60,40) inside the
        // state.
        s.setSize(200, 150);
        idle();
        start(s, 20, 40);
        start(s, 60, 40);
        // Inside a state the duplicate is reported with the per-region text, not the top-level
        // one.
        assertTrue(errors(area).contains(Language.getText("moreThanOneInitialStateInOneRegion")));
        undo(area);
        assertFalse(errors(area).contains(Language.getText("moreThanOneInitialStateInOneRegion")));

        // The state spans x 200 to 400 and y 100 to 250, so a history at (500,20) has no parent
        // state and is flagged.
        area.setMousePoint(500, 20);
        galvatix.history.FlatHistory h = step(area, area::newFlatHistory);
        assertTrue(errors(area).contains(Language.getText("noParentStateForHistoryState")));
        // The drop point (300,200) lies inside that span, so the history gains the state as its
        // parent and the error goes.
        drag(h, 505, 25, 300, 200);
        assertSame(s, h.getPhysicalParent());
        assertFalse(errors(area).contains(Language.getText("noParentStateForHistoryState")));
    }

    @Test
    void endStatesLeaveTheStartStateCountAlone() {
        ModelArea area = ModelArea.CreateModelArea();
        start(area, 20, 20);
        start(area, 60, 20);
        AtomicState s = state(area, 200, 100);
        s.setMousePoint(20, 40);
        step(area, s::newEndState);
        area.setMousePoint(400, 20);
        EndState top = step(area, area::newEndState);
        step(area, () -> { top.delete(); return null; });
        // Two start states still give exactly one error after one end state was added inside a
        // state and another added and deleted at the top.
        assertEquals(List.of(moreThanOne()), errors(area));
        // Undoing those steps does not count the end states either.
        undo(area);
        undo(area);
        undo(area);
        assertEquals(List.of(moreThanOne()), errors(area));
    }

    @Test
    void aCommentInsideAStateIsDeletedMovedOutAndDeletedWithItsState() {
        ModelArea area = ModelArea.CreateModelArea();
        AtomicState s = state(area, 100, 100);
        s.setMousePoint(20, 40);
        // Created with the state's mouse point, the comment becomes a child of the state.
        Comment c = step(area, s::newComment);
        assertSame(s, c.getPhysicalParent());
        click(item(c, "remove"));
        assertFalse(area.ALL_COMPONENTS.contains(c));
        // The popup's remove leaves no step open, so the following undo acts on a finished step.
        assertFalse(area.UNDO_MANAGER.stepActive());
        undo(area);
        assertSame(s, c.getPhysicalParent());

        // Moved out of the state together with a selected state that is dragged.
        AtomicState other = state(area, 400, 100);
        // Clicking the comment and adding the other state to LAST_CLICKED selects both, so
        // dragging the other state carries the comment along.
        area.DISABLED_LISTENER.componentWasClicked(c);
        area.DISABLED_LISTENER.LAST_CLICKED.add(other);
        drag(other, 410, 110, 410, 400);
        // Dragged out of its state, the comment ends with no physical parent.
        assertNull(c.getPhysicalParent());
        undo(area);
        assertSame(s, c.getPhysicalParent());

        // Deleting the state also removes the comment it holds, and one undo brings back both with
        // the comment still inside.
        step(area, () -> { s.delete(); return null; });
        assertFalse(area.ALL_COMPONENTS.contains(c));
        undo(area);
        assertSame(s, c.getPhysicalParent());
    }

    @Test
    void aStateCreatedInsideAStateTakesDroppedElementsAfterUndoAndRedo() {
        ModelArea area = ModelArea.CreateModelArea();
        AtomicState outer = state(area, 100, 100);
        outer.setSize(400, 300);
        idle();
        AtomicState inner = state(outer, 20, 40);
        inner.setSize(200, 150);
        idle();
        // The undo and redo recreate the inner state, so the drop below checks the recreated
        // state.
        undo(area);
        redo(area);
        AtomicState dropped = state(area, 600, 100);
        // The target is offset 20 and 40 pixels into the inner state from its position.
        drag(dropped, 605, 105, inner.getX() + 20, inner.getY() + 40);
        assertSame(inner, dropped.getPhysicalParent());
    }

    @Test
    void removingARegionAgainAfterAddRemoveAddLeavesOneLinkedRegion() {
        ModelArea area = ModelArea.CreateModelArea();
        AtomicState s = state(area, 100, 100);
        s.setSize(300, 300);
        idle();
        // Two rounds each add a region, at y 150 and then y 180, and remove it again at once
        // through the popup.
        for (int i = 0; i < 2; i++) {
            s.setMousePoint(20, 150 + 30 * i);
            step(area, () -> { s.addRegionAtPoint(); return null; });
            click(item(s, "removeRegion"));
        }
        List<Region> shown = new ArrayList<>();
        for (Component c : s.getComponents()) {
            if (c instanceof Region) {
                shown.add((Region) c);
            }
        }
        // Only the original child region may remain among the state's components, and it must not
        // point to a region below it.
        assertEquals(List.of(s.getChildRegion()), shown);
        assertNull(s.getChildRegion().bottomRegion);
    }

    @Test
    void aRegionMovedDownByANewHeadRegionKnowsTheBoundsOfItsStatesAgain() {
        ModelArea area = ModelArea.CreateModelArea();
        AtomicState s = state(area, 100, 100);
        s.setSize(300, 300);
        idle();
        AtomicState inner = state(s, 20, 150);
        // The state placed in the region and then deleted leaves the region with bounds it had to
        // track.
        step(area, () -> { inner.delete(); return null; });
        Region moved = s.getChildRegion();
        // A region added at y 0 becomes the new head and pushes the existing region down.
        s.setMousePoint(20, 0);
        step(area, () -> { s.addRegionAtPoint(); return null; });
        int upper = moved.upperBound(), lower = moved.lowerBound();
        moved.computeBounds();
        // The stored bounds must equal what computeBounds yields afresh after the move.
        assertEquals(moved.upperBound(), upper);
        assertEquals(moved.lowerBound(), lower);
    }

    @Test
    void forksAndJoinsThatLeadToEachOtherAreCheckedWithoutEndlessRecursion() {
        ModelArea area = ModelArea.CreateModelArea();
        AtomicState a = state(area, 20, 300), b = state(area, 300, 300);
        area.setMousePoint(100, 100);
        ForkState f1 = step(area, area::newFork);
        area.setMousePoint(300, 100);
        ForkState f2 = step(area, area::newFork);
        area.setMousePoint(100, 500);
        JoinState j1 = step(area, area::newJoin);
        area.setMousePoint(300, 500);
        JoinState j2 = step(area, area::newJoin);
        // The pairs link f1 and f2 to each other and j1 and j2 to each other, so a check that
        // follows the transitions could circle without end.
        for (galvatix.ModelComponent[] ends : new galvatix.ModelComponent[][] {{f1, f2}, {f2, f1}, {f1, a}, {f2, b},
                {j1, j2}, {j2, j1}, {a, j1}, {b, j2}}) {
            // Each transition is its own step, so the four undos below remove the last four pairs:
            // j1 to j2, j2 to j1, a to j1 and b to j2.
            step(area, () -> Transition.CreateTransition(area, ends[0], ends[1]));
        }
        assertTrue(errors(area).contains(Language.getText("outgoingRegionError")));
        assertTrue(errors(area).contains(Language.getText("incomingRegionError")));
        for (int i = 0; i < 4; i++) {
            undo(area);
        }
        assertFalse(errors(area).contains(Language.getText("incomingRegionError")));
    }

    @Test
    void aPadAddedFromInsideTheSubModelIsOneUndoStep() {
        ModelArea area = ModelArea.CreateModelArea();
        area.setMousePoint(100, 100);
        ComplexState cs = step(area, area::newComplexState);
        ModelArea inside = cs.getChildArea();
        // The pad items are taken from the sub-model's own layer, as a user inside the sub-model
        // would use them.
        click(items(inside.MAIN_LAYER, "newEntryPoint").get(0));
        click(items(inside.MAIN_LAYER, "newExitPoint").get(0));
        assertEquals(2, inside.ALL_COMPONENTS.size());
        // Both pads leave through undo on the outer area, so steps made inside the sub-model are
        // recorded in the outer area's history.
        undo(area);
        undo(area);
        assertTrue(inside.ALL_COMPONENTS.isEmpty());
        assertFalse(cs.CHILD_COMPONENTS.stream().anyMatch(EntryPoint.class::isInstance));
        assertTrue(area.ALL_COMPONENTS.contains(cs));
        redo(area);
        // One redo restores only the first pad.
        assertEquals(1, inside.ALL_COMPONENTS.size());
    }

    @Test
    void aProxyInsideASubModelHearsThatTheModelWasSaved(@TempDir Path dir) throws Exception {
        // An empty file is enough: the test only needs the model to have a file.
        File model = Files.createFile(dir.resolve("model.xml")).toFile();
        ModelArea area = ModelArea.CreateModelArea();
        area.setMousePoint(100, 100);
        ComplexState cs = step(area, area::newComplexState);
        ModelArea inside = cs.getChildArea();
        inside.setMousePoint(50, 50);
        ProxyState proxy = step(inside, inside::newProxyState);
        assertFalse(item(proxy, "specifyFile").isEnabled());
        area.setFile(model);
        // Setting the file on the outer area enables the item on a proxy two levels down.
        assertTrue(item(proxy, "specifyFile").isEnabled());
    }

    @Test
    void deletingAComplexStateTakesItsSubModelsErrorsAlongAndUndoBringsThemBack() {
        ModelArea area = ModelArea.CreateModelArea();
        area.setMousePoint(100, 100);
        ComplexState cs = step(area, area::newComplexState);
        ModelArea inside = cs.getChildArea();
        start(inside, 20, 20);
        start(inside, 60, 20);
        inside.setMousePoint(300, 100);
        ComplexState nested = step(inside, inside::newComplexState);
        start(nested.getChildArea(), 20, 20);
        start(nested.getChildArea(), 60, 20);
        // One moreThanOne error comes from each sub-model, including the nested one, and all
        // appear in the outer area's list.
        assertEquals(List.of(moreThanOne(), moreThanOne()), errors(area));
        step(area, () -> { cs.delete(); return null; });
        assertTrue(errors(area).isEmpty());
        undo(area);
        assertEquals(List.of(moreThanOne(), moreThanOne()), errors(area));
        // The restored errors still leave when their cause is mended.
        undo(area);
        assertEquals(List.of(moreThanOne()), errors(area));
        redo(area);
        // The first redo restores that start state and the second redoes the delete, which clears
        // the list.
        redo(area);
        assertTrue(errors(area).isEmpty());
    }
}
