/*
 * Exercises transition jobs through the entry points the editor itself uses: a popup job that
 * starts a drawing, mouse events on the area's OVERLAY that end it, double-click and Enter on
 * labels, drags that insert bend points, popup removal, and undo and redo through UNDO_MANAGER's
 * next steps. JUnit creates a new instance for each test, so each test has its own 900 x 700 area.
 * Most bodies run on the Swing event thread via invokeAndWait, and the helpers are meant to be
 * called from there. Results are checked as line classes chosen by the kinds of the two ends, as
 * end points on outlines, as rendered pixels and as parser trees.
 */
package galvatix.transition;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.comment.Comment;
import galvatix.comment.CommentTransition;
import galvatix.comment.DottedLineS2S;
import galvatix.parser.CompilerNode;
import galvatix.parser.TransitionParser;
import galvatix.pads.EntryPoint;
import galvatix.pads.ExitPoint;
import galvatix.pseudo.Decision;
import galvatix.pseudo.EndState;
import galvatix.pseudo.StartState;
import galvatix.state.AtomicState;
import galvatix.state.ComplexState;
import galvatix.state.InnerTransitionTextfield;

/**
 * The transition jobs as the editor runs them: popup item, mouse on the overlay, label edits,
 * line and vertex popups, and the undo manager's steps as Editor's buttons run them.
 */
class TransitionJobsTest {

	private ModelArea area = ModelArea.CreateModelArea();

	TransitionJobsTest() {
		// A nonzero size is needed for painting: picture() sizes its BufferedImage from the area,
		// and a zero width or height makes that constructor throw.
		area.setBounds(0, 0, 900, 700);
	}

	/** Runs a job on the event thread, as Swing runs it. */
	private static void onEdt(Runnable job) throws Exception {
		// invokeAndWait blocks until the job has run, and an assertion error thrown inside comes
		// back wrapped in an InvocationTargetException, so the test still fails.
		SwingUtilities.invokeAndWait(job);
	}

	private <T> T step(ModelArea a, Supplier<T> action) {
		// initiateStep and finishStep bracket the action so that everything it changes forms one
		// undo step.
		a.UNDO_MANAGER.initiateStep();
		T result = action.get();
		a.UNDO_MANAGER.finishStep();
		return result;
	}

	private AtomicState state(ModelArea a, int x, int y) {
		// newAtomicState takes no coordinates and places the state at this mouse point.
		a.mousePoint = new Point(x, y);
		return step(a, a::newAtomicState);
	}

	private static Point centre(Component c) {
		// Integer division rounds down, so a component at x 100 with width 101 has its centre at x
		// 150.
		return new Point(c.getX() + c.getWidth() / 2, c.getY() + c.getHeight() / 2);
	}

	private static void mouse(Component c, int id, int x, int y, int clicks, int button) {
		// Right-button events carry the BUTTON3 mask and all others the BUTTON1 mask; a move
		// carries no modifiers and NOBUTTON.
		int mods = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0 : mods,
				x, y, clicks, false, id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : button));
	}

	/**
	 * The popup item transitionTo (or newConnection) on src, then the mouse moves to p and presses
	 * there on the overlay. Returns the transition that src gained, or null.
	 */
	private Transition draw(ModelArea a, ModelComponent src, Point p) {
		// The count before the drawing tells whether it added a line, since a cancelled drawing
		// leaves the list as it was.
		int before = src.getOt().size();
		step(a, () -> {
			src.addOutgoingTransition();
			return null;
		});
		// The move lets the overlay track the pointer at p before the press ends the drawing at
		// that same point.
		mouse(a.OVERLAY, MouseEvent.MOUSE_MOVED, p.x, p.y, 0, MouseEvent.NOBUTTON);
		mouse(a.OVERLAY, MouseEvent.MOUSE_PRESSED, p.x, p.y, 1, MouseEvent.BUTTON1);
		// MAIN_LAYER back at z-order 0 shows that the overlay no longer lies above it.
		assertEquals(0, a.getComponentZOrder(a.MAIN_LAYER), "the drawing has ended");
		List<Line> out = src.getOt();
		// The new transition is the one owning the last outgoing line.
		return out.size() == before ? null : out.get(out.size() - 1).transition;
	}

	/** True if p lies on the outline that lp's points span. */
	private static boolean onOutline(Point p, LinePoint lp) {
		Point[] ps = lp.getPoints();
		for (int i = 0; i < ps.length; i++) {
			// The modulo closes the outline: with four corners, i = 3 pairs the last corner with
			// the first.
			Point a = ps[i], b = ps[(i + 1) % ps.length];
			// Closer than one pixel to any segment counts as lying on the outline.
			if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, p.x, p.y) < 1) {
				return true;
			}
		}
		return false;
	}

	/** Draws src to dest and checks the one line, its kind and its ends on both outlines. */
	private Line assertDrawn(ModelArea a, ModelComponent src, ModelComponent dest, Class<?> kind) {
		// The drawing ends at the target's centre.
		Transition t = draw(a, src, centre(dest));
		assertSame(src, t.getSrc());
		assertSame(dest, t.getDest());
		// A straight drawing has no bend points, so it consists of a single line.
		assertEquals(1, t.ALL_LINES.size());
		Line line = t.ALL_LINES.get(0);
		assertSame(kind, line.getClass());
		assertSame(a.MAIN_LAYER, line.getParent());
		assertTrue(dest.getIt().contains(line));
		assertTrue(onOutline(line.START, src), "starts on the source's outline");
		assertTrue(onOutline(line.END, dest), "ends on the target's outline");
		return line;
	}

	/**
	 * The picture once the mouse has left the component it last entered while drawing, in the
	 * z-order that each hover and each undo step restores.
	 */
	private BufferedImage picture() {
		Line.deliverEvents(null, Line.ENTRY.getComponent(), area);
		area.reorder(0, ModelArea.reorderId());
		// TYPE_INT_RGB has no alpha, so two pictures compare purely by colour.
		BufferedImage image = new BufferedImage(area.getWidth(), area.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		area.paint(g);
		g.dispose();
		return image;
	}

	private static int[] pixels(BufferedImage image) {
		// The pixels come back row by row in one array of width times height, with the scan size
		// equal to the width.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/** Undo and redo as Editor's buttons run them. */
	private void undo() {
		// The next undo step is fetched and executed directly.
		area.UNDO_MANAGER.nextUndoStep().execute();
	}

	private void redo() {
		area.UNDO_MANAGER.nextRedoStep().execute();
	}

	private static void doubleClick(TransitionTextfield label) {
		// Two press-release-click rounds are sent, the second with a click count of 2, which is
		// what makes it a double click.
		for (int clicks = 1; clicks <= 2; clicks++) {
			mouse(label.OVERLAY, MouseEvent.MOUSE_PRESSED, 5, 5, clicks, MouseEvent.BUTTON1);
			mouse(label.OVERLAY, MouseEvent.MOUSE_RELEASED, 5, 5, clicks, MouseEvent.BUTTON1);
			mouse(label.OVERLAY, MouseEvent.MOUSE_CLICKED, 5, 5, clicks, MouseEvent.BUTTON1);
		}
		assertTrue(label.isEditable());
	}

	/** Double-click the label, type text, press Enter. */
	private static void edit(TransitionTextfield label, String text) {
		doubleClick(label);
		label.TEXTFIELD.setText(text);
		KeyEvent enter = new KeyEvent(label.TEXTFIELD, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
				KeyEvent.VK_ENTER, '\n');
		// Enter is delivered by calling each key listener directly, with VK_ENTER and the newline
		// character.
		for (KeyListener l : label.TEXTFIELD.getKeyListeners()) {
			l.keyPressed(enter);
		}
		assertFalse(label.isEditable());
	}

	@Test
	void stateToStateIsAnArrowFromOutlineToOutlineWithItsHeadAtTheTarget() throws Exception {
		onEdt(() -> {
			// Neither state has its mouse point set before the drawing starts.
			AtomicState s1 = state(area, 100, 100), s2 = state(area, 400, 100);
			Line line = assertDrawn(area, s1, s2, LineS2S.class);
			assertSame(line, s1.getOt().get(0));
			// Eight pixels back from the tip at s2's outline, the head is wider than the line.
			BufferedImage image = picture();
			// Two pixels to either side of the line near the tip must be dark, so the head is
			// wider than the line there.
			assertTrue(dark(image, headPoint(line, line.END, line.START, 2)), "head on one side");
			assertTrue(dark(image, headPoint(line, line.END, line.START, -2)), "head on the other side");
			// The same test near the source end must find background.
			assertFalse(dark(image, headPoint(line, line.START, line.END, 2)), "no head at the source");
		});
	}

	/** The point 8 px back from the visible tip at end, shifted sideways by side px. */
	private static Point headPoint(Line line, Point end, Point other, int side) {
		// Dividing by the length turns (dx, dy) into a unit vector pointing from other to end.
		double dx = end.x - other.x, dy = end.y - other.y, length = Math.hypot(dx, dy);
		dx /= length;
		dy /= length;
		// end is compared by identity with line.END to decide whether the target's or the source's
		// border width applies.
		int border = end == line.END ? line.dest.border() : line.src.border();
		// For end (300,100) and other (100,100) the unit vector is (1,0), so the point is (300 -
		// (border + 8), 100 + side).
		return new Point((int) Math.round(end.x - dx * (border + 8) - dy * side),
				(int) Math.round(end.y - dy * (border + 8) + dx * side));
	}

	private static boolean dark(BufferedImage image, Point p) {
		int rgb = image.getRGB(p.x, p.y);
		// A pixel counts as dark only when its red, green and blue channels are all below 128.
		return ((rgb >> 16) & 0xff) < 128 && ((rgb >> 8) & 0xff) < 128 && (rgb & 0xff) < 128;
	}

	@Test
	void stateToChoiceIsAStateToPointLine() throws Exception {
		onEdt(() -> {
			AtomicState s = state(area, 100, 100);
			area.mousePoint = new Point(400, 100);
			Decision choice = step(area, area::newDecision);
			assertDrawn(area, s, choice, LineS2P.class);
		});
	}

	@Test
	void startStateToStateIsAPointToStateLine() throws Exception {
		onEdt(() -> {
			area.mousePoint = new Point(100, 100);
			StartState start = step(area, area::newStartState);
			AtomicState s = state(area, 400, 100);
			assertDrawn(area, start, s, LineP2S.class);
		});
	}

	@Test
	void choiceToEndStateIsAPointToPointLine() throws Exception {
		onEdt(() -> {
			area.mousePoint = new Point(100, 100);
			Decision choice = step(area, area::newDecision);
			area.mousePoint = new Point(400, 300);
			EndState end = step(area, area::newEndState);
			assertDrawn(area, choice, end, LineP2P.class);
		});
	}

	@Test
	void linesGoIntoAndOutOfTheEntryAndExitPointsOfAComplexState() throws Exception {
		onEdt(() -> {
			area.mousePoint = new Point(300, 100);
			ComplexState complex = step(area, area::newComplexState);
			AtomicState before = state(area, 50, 100), after = state(area, 600, 100);
			// The pads are placed on the complex state's left and right borders at half its
			// height.
			complex.mousePoint = new Point(0, complex.getHeight() / 2);
			// Index 0 of each returned pair is used on the outer canvas and index 1 inside the
			// child area.
			EntryPoint[] entry = step(area, complex::newEntryPoint);
			complex.mousePoint = new Point(complex.getWidth(), complex.getHeight() / 2);
			ExitPoint[] exit = step(area, complex::newExitPoint);
			assertDrawn(area, before, entry[0], LineS2P.class);
			assertDrawn(area, exit[0], after, LineP2S.class);

			ModelArea inside = complex.getChildArea();
			// The child area needs its own bounds before states are laid out in it.
			inside.setBounds(0, 0, 900, 700);
			AtomicState inner = state(inside, 300, 300);
			// Both inner pads start at (10,10): the exit point is dragged down the border.
			mouse(exit[1], MouseEvent.MOUSE_PRESSED, 3, 3, 1, MouseEvent.BUTTON1);
			mouse(exit[1], MouseEvent.MOUSE_DRAGGED, 3, 300, 1, MouseEvent.BUTTON1);
			mouse(exit[1], MouseEvent.MOUSE_RELEASED, 3, 300, 1, MouseEvent.BUTTON1);
			// The entry pad inside the sub-model starts a drawing that ends on the inner state.
			Transition in = draw(inside, entry[1], centre(inner));
			assertSame(inner, in.getDest());
			Transition out = draw(inside, inner, centre(exit[1]));
			assertSame(exit[1], out.getDest());
		});
	}

	@Test
	void aSelfTransitionIsALoopRightOfItsState() throws Exception {
		onEdt(() -> {
			AtomicState s = state(area, 100, 100);
			// Ending the drawing on the source's own centre makes a self-transition.
			Transition t = draw(area, s, centre(s));
			assertSame(s, t.getDest());
			assertEquals(2, t.POINTS.size());
			for (Vertex v : t.POINTS) {
				assertTrue(v.getX() > s.getX() + s.getWidth(), "bend points right of the state");
			}
			// The loop has two bend points, so three lines: one leaving the state towards a point,
			// one between the points, and one returning from a point.
			assertEquals(3, t.ALL_LINES.size());
			assertTrue(s.getOt().get(0) instanceof LineS2P);
			assertTrue(s.getIt().get(0) instanceof LineP2S);
		});
	}

	@Test
	void aCommentLinksToAStateByADottedLine() throws Exception {
		onEdt(() -> {
			area.mousePoint = new Point(100, 300);
			Comment comment = step(area, area::newComment);
			AtomicState s = state(area, 400, 100);
			Line line = assertDrawn(area, comment, s, DottedLineS2S.class);
			assertTrue(line.transition instanceof CommentTransition);
		});
	}

	@Test
	void aPressOnTheCanvasOrOnAStartStateCancelsTheDrawingSilently() throws Exception {
		onEdt(() -> {
			AtomicState s = state(area, 100, 100);
			area.mousePoint = new Point(400, 100);
			StartState start = step(area, area::newStartState);
			int components = area.MAIN_LAYER.getComponentCount();
			// (600,500) is empty canvas, well away from both states.
			assertEquals(null, draw(area, s, new Point(600, 500)));
			// A press on a start state also cancels, so a start state cannot be the target.
			assertEquals(null, draw(area, s, centre(start)));
			assertEquals(components, area.MAIN_LAYER.getComponentCount());
			assertTrue(area.OVERLAY.getComponentCount() == 0, "no line is left behind");
			assertFalse(area.ERROR_MANAGER.hasErrors());
			// If either cancelled drawing had recorded a step, this undo would take it back;
			// instead it removes the start state.
			undo();
			assertEquals(null, start.getParent(), "no empty steps were recorded");
		});
	}

	@Test
	void anEditedLabelShowsItsTriggerBoldAndJoinsTheMiddleOfItsLine() throws Exception {
		onEdt(() -> {
			AtomicState s1 = state(area, 100, 100), s2 = state(area, 400, 100);
			Transition t = draw(area, s1, centre(s2));
			TransitionTextfield label = (TransitionTextfield) t.getTrigger();
			// A new transition carries this placeholder label.
			assertEquals("event [condition] / action()", label.getText());
			edit(label, "go [x > 1] / y := 2");
			assertEquals("go [x > 1] / y := 2", label.getText());
			assertFalse(label.hasError());
			StyledDocument doc = (StyledDocument) label.TEXTFIELD.getDocument();
			// Offset 0 is the g of the trigger, and offset 5 falls inside the bracketed guard.
			assertTrue(StyleConstants.isBold(doc.getCharacterElement(0).getAttributes()), "trigger bold");
			assertFalse(StyleConstants.isBold(doc.getCharacterElement(5).getAttributes()), "guard plain");
			Line line = t.ALL_LINES.get(0);
			assertSame(line, label.CONNECTION_LINE.dest);
			// The label's connection line ends at the line's first point, the same point the
			// bend-point test uses as the middle of a line.
			assertEquals(line.getPoints()[0], label.CONNECTION_LINE.END);
		});
	}

	/** In the shown editor, the keys typed after the double-click go into the label. */
	@Test
	void aDoubleClickedLabelTakesTheKeysTypedNext() throws Exception {
		// A real, shown frame is needed because focus only goes to components in a displayable
		// window.
		JFrame frame = new JFrame();
		TransitionTextfield[] label = new TransitionTextfield[1];
		try {
			onEdt(() -> {
				AtomicState s1 = state(area, 100, 100), s2 = state(area, 400, 100);
				label[0] = (TransitionTextfield) draw(area, s1, centre(s2)).getTrigger();
				frame.add(area);
				frame.setSize(900, 700);
				frame.setVisible(true);
				area.requestFocusInWindow();
			});
			// Focus arrives later than the request, so the test polls before asserting.
			waitFor(area::isFocusOwner);
			assertTrue(area.isFocusOwner(), "the shown canvas has the focus");
			onEdt(() -> doubleClick(label[0]));
			waitFor(label[0].TEXTFIELD::isFocusOwner);
			assertTrue(label[0].TEXTFIELD.isFocusOwner());
		} finally {
			// The frame is disposed on the event thread, even when an assertion fails.
			onEdt(frame::dispose);
		}
	}

	/** Focus moves asynchronously: waits up to ten seconds. */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		// 100 rounds of 100 ms give at most ten seconds; each round first flushes queued events
		// with an empty job. On timeout it returns quietly, and the assertion that follows fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			onEdt(() -> { });
			Thread.sleep(100);
		}
	}

	@Test
	void aWrongLabelTurnsRedWithItsMessageInTheErrorPanel() throws Exception {
		onEdt(() -> {
			AtomicState s1 = state(area, 100, 100), s2 = state(area, 400, 100);
			Transition t = draw(area, s1, centre(s2));
			TransitionTextfield label = (TransitionTextfield) t.getTrigger();
			// An unclosed guard is an error, yet the label keeps the typed text.
			edit(label, "go [x >");
			assertTrue(label.hasError());
			assertEquals("go [x >", label.getText());
			assertEquals(1, area.ERROR_MANAGER.getErrorFor(t).size());
			// Correcting the text clears both the label's error and the area's error list.
			edit(label, "go");
			assertFalse(label.hasError());
			assertFalse(area.ERROR_MANAGER.hasErrors());
		});
	}

	/**
	 * Only the words entry, exit and do are refused as the trigger of a transition, and a refused
	 * label keeps the text typed.
	 */
	@Test
	void triggersThatOnlyBeginWithDoEntryOrExitAreAccepted() throws Exception {
		onEdt(() -> {
			AtomicState s1 = state(area, 100, 100), s2 = state(area, 400, 100);
			TransitionTextfield label = (TransitionTextfield) draw(area, s1, centre(s2)).getTrigger();
			// door begins with do, and exiting begins with exit, yet both are accepted triggers.
			edit(label, "door [open] / close()");
			assertFalse(label.hasError());
			edit(label, "door / x := 1");
			assertFalse(label.hasError());
			edit(label, "exiting");
			assertFalse(label.hasError());
			// exit on its own as the trigger word is refused.
			edit(label, "exit / x");
			assertTrue(label.hasError());
			assertEquals("exit / x", label.getText());

			// Internal transitions are checked by InnerTransitionTextfield, which accepts do as
			// the trigger.
			InnerTransitionTextfield internal = new InnerTransitionTextfield("entry / x := 1", s1);
			internal.setText("door [open] / close()");
			assertFalse(internal.hasError());
			internal.setText("do / work");
			assertFalse(internal.hasError());
		});
	}

	/** Before its first layout an internal transition's text has no place yet, and says so. */
	@Test
	void anInternalTransitionNotYetLaidOutAnswersWhereItsTextIs() throws Exception {
		onEdt(() -> {
			InnerTransitionTextfield internal = new InnerTransitionTextfield("entry / x := 1", state(area, 100, 100));
			// -1 is the answer when there is no view position for the point yet.
			assertEquals(-1, internal.TEXTFIELD.viewToModel2D(new Point(5, 5)));
		});
	}

	/** A bracketed group followed by the same operator keeps its operator inside the group. */
	@Test
	void aBracketedGroupFollowedByTheSameOperatorIsAValidCondition() throws Exception {
		onEdt(() -> {
			AtomicState s1 = state(area, 100, 100), s2 = state(area, 400, 100);
			TransitionTextfield label = (TransitionTextfield) draw(area, s1, centre(s2)).getTrigger();
			edit(label, "ev [(a | b) | c]");
			assertFalse(label.hasError());
			edit(label, "ev [(a & b) & c]");
			assertFalse(label.hasError());
		});
	}

	/** The tree that code generation compiles: "1 - 2 - 3" is (1 - 2) - 3, "8 / 4 / 2" is (8 / 4) / 2. */
	@Test
	void subtractionsAndDivisionsInARowGroupFromTheLeft() {
		for (String op : new String[] { "-", "/" }) {
			// The node at this path is the outer operator; its left child being the same operator
			// and its right child being 2 shows (8 op 4) op 2.
			CompilerNode term = parse("ev / x := 8 " + op + " 4 " + op + " 2").getNode(1).getNode(0).getNode(1);
			assertEquals(op, term.terminal);
			assertEquals(op, term.getNode(0).terminal);
			assertEquals("2", term.getNode(1).terminal);
		}
	}

	@Test
	void aNegatedOperandOfAComparisonStaysNegated() {
		CompilerNode compare = parse("ev [!a = b]").getNode(1).getNode(0);
		assertEquals(CompilerNode.Type.COMPARE, compare.type);
		// The first operand of the comparison is a NOT node, so the negation binds to a and is not
		// dropped.
		assertEquals(CompilerNode.Type.NOT, compare.getNode(0).type);
	}

	private static CompilerNode parse(String text) {
		CompilerNode root = new CompilerNode();
		// TRANSITION returns whether the text parsed and fills the given root with the tree.
		assertTrue(new TransitionParser().TRANSITION(text, root));
		return root;
	}

	@Test
	void draggingTheMiddleOfALineInsertsABendPointThatItsPopupRemovesAgain() throws Exception {
		onEdt(() -> {
			AtomicState s1 = state(area, 100, 100), s2 = state(area, 400, 100);
			Transition t = draw(area, s1, centre(s2));
			Line line = t.ALL_LINES.get(0);
			// The first point of a straight line serves as its middle here.
			Point mid = line.getPoints()[0];
			// Mouse coordinates are relative to the line component, so the area coordinates are
			// shifted by the line's position.
			mouse(line, MouseEvent.MOUSE_PRESSED, mid.x - line.getX(), mid.y - line.getY(), 1, MouseEvent.BUTTON1);
			mouse(line, MouseEvent.MOUSE_DRAGGED, mid.x - line.getX(), 200 - line.getY(), 1, MouseEvent.BUTTON1);
			mouse(line, MouseEvent.MOUSE_RELEASED, mid.x - line.getX(), 200 - line.getY(), 1, MouseEvent.BUTTON1);
			assertEquals(1, t.POINTS.size());
			Vertex v = t.POINTS.get(0);
			// The bend point lands at the release point in area coordinates, (mid.x, 200).
			assertEquals(new Point(mid.x, 200), v.getPoints()[0]);
			assertEquals(2, t.ALL_LINES.size());
			assertSame(area.MAIN_LAYER, v.getParent());
			// The vertex is the end of its incoming line and the start of its outgoing line.
			assertEquals(v.getPoints()[0], v.lIn.END);
			assertEquals(v.getPoints()[0], v.lOut.START);

			// The vertex popup's remove, as its menu item runs it.
			step(area, () -> {
				v.delete();
				return null;
			});
			assertTrue(t.POINTS.isEmpty());
			assertEquals(null, v.getParent());
			assertEquals(1, t.ALL_LINES.size());
			Line joined = t.ALL_LINES.get(0);
			// Removing the only bend point joins the two parts back into a single state-to-state
			// line, linked to both states.
			assertSame(LineS2S.class, joined.getClass());
			assertSame(area.MAIN_LAYER, joined.getParent());
			assertSame(joined, s1.getOt().get(0));
			assertSame(joined, s2.getIt().get(0));

			// The undo restores the vertex and takes the joined line off the layer.
			undo();
			assertEquals(1, t.POINTS.size());
			assertSame(area.MAIN_LAYER, v.getParent());
			assertEquals(null, joined.getParent());
		});
	}

	/** The joined line takes the slot of the vertex's incoming line. */
	@Test
	void removingABendPointPutsTheJoinedLineInTheIncomingLinesSlot() throws Exception {
		onEdt(() -> {
			AtomicState s1 = state(area, 100, 100), s2 = state(area, 400, 100);
			Transition t = draw(area, s1, centre(s2));
			// insertVertex runs as its own step and returns the vertex it created.
			Vertex v = step(area, () -> t.ALL_LINES.get(0).insertVertex(250, 250));
			int in = area.MAIN_LAYER.getComponentZOrder(v.lIn), out = area.MAIN_LAYER.getComponentZOrder(v.lOut);
			// The vertex and the outgoing line leave the layer first.
			int slot = in - (area.MAIN_LAYER.getComponentZOrder(v) < in ? 1 : 0) - (out < in ? 1 : 0);
			// A one-element array lets the listener report back out of the anonymous class.
			int[] added = { -1 };
			area.MAIN_LAYER.addContainerListener(new ContainerAdapter() {
				@Override
				public void componentAdded(ContainerEvent e) {
					if (e.getChild() instanceof LineS2S) {
						added[0] = area.MAIN_LAYER.getComponentZOrder(e.getChild());
					}
				}
			});
			step(area, () -> {
				v.delete();
				return null;
			});
			assertEquals(slot, added[0]);
		});
	}

	@Test
	void theLinePopupRemovesATransitionAndUndoRedoRestoreThePicture() throws Exception {
		onEdt(() -> {
			AtomicState s1 = state(area, 100, 100), s2 = state(area, 400, 100);
			Transition t = draw(area, s1, centre(s2));
			int[] drawn = pixels(picture());
			((JMenuItem) t.popup.getComponent(0)).doClick(0);
			assertTrue(s1.getOt().isEmpty());
			// Removal also takes the label off its parent.
			assertEquals(null, t.getTrigger().getParent());
			assertFalse(java.util.Arrays.equals(drawn, pixels(picture())));
			undo();
			// After undo, the picture must match the drawn one pixel for pixel.
			assertArrayEquals(drawn, pixels(picture()));
			redo();
			// Redo removes the transition again, also from the target's incoming lines.
			assertTrue(s2.getIt().isEmpty());
		});
	}

	/**
	 * Two fresh transitions from one state carry the same placeholder, so both labels are flagged
	 * eventHandledDoubly; undo and redo of the second bring back the same picture and errors.
	 */
	@Test
	void undoAndRedoOfADrawnTransitionRestoreThePictureExactly() throws Exception {
		onEdt(() -> {
			AtomicState s1 = state(area, 100, 100), s2 = state(area, 400, 100), s3 = state(area, 400, 400);
			Transition first = draw(area, s1, centre(s2));
			int[] one = pixels(picture());
			Transition second = draw(area, s1, centre(s3));
			int[] two = pixels(picture());
			assertTrue(first.getTrigger().hasError());
			assertTrue(second.getTrigger().hasError());
			// The error list has one entry per flagged label, so two.
			assertEquals(2, area.ERROR_MANAGER.getAllErrors().size(), "one row per label");

			undo();
			assertEquals(1, s1.getOt().size());
			// With the second transition gone, the first label's duplicate error leaves too.
			assertFalse(first.getTrigger().hasError());
			assertFalse(area.ERROR_MANAGER.hasErrors());
			assertArrayEquals(one, pixels(picture()));

			redo();
			// Redo brings back the very same Transition object, not a copy made afresh.
			assertSame(second, s3.getIt().get(0).transition);
			assertEquals(2, area.ERROR_MANAGER.getAllErrors().size());
			assertArrayEquals(two, pixels(picture()));
		});
	}
}
