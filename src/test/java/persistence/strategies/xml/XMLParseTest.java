/*
 * Checks that state-machine models survive an XML round trip. Models are built on the Swing event
 * thread through the same calls and mouse events that the editor's menus and gestures use. Each
 * model is saved, opened again with StateParser and saved a second time. The two files are
 * compared in a canonical form in which every id and every reference to an id is replaced by the
 * element's kind and position, so files that differ only in their ids compare equal. Other tests
 * check that files which hold no model are refused, and that the progress callback still reaches
 * 100 when they are. The XMLParse strategy is registered once before any test runs.
 */
package persistence.strategies.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import persistence.ParseException;
import persistence.StateParser;

import galvatix.Language;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.Utilities;
import galvatix.comment.Comment;
import galvatix.pads.EntryPoint;
import galvatix.pseudo.Decision;
import galvatix.pseudo.ForkState;
import galvatix.pseudo.JoinState;
import galvatix.pseudo.StartState;
import galvatix.state.AtomicState;
import galvatix.state.ComplexState;
import galvatix.state.ProxyState;
import galvatix.transition.Line;
import galvatix.transition.Transition;
import galvatix.transition.TransitionTextfield;

class XMLParseTest {

	/**
	 * JUnit fills this with a new temporary directory for each test and deletes it afterwards, so
	 * every test can reuse the same file names.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void register() {
		// as Editor.createApplicationFrame does
		StateParser.registerParsingStrategy(new XMLParse());
	}

	/**
	 * Builds a model the way the editor's menus do, saves it, opens the file and saves again: the
	 * two files agree but for the ids, and the reopened model got new ids from the counter.
	 */
	@Test
	void savedModelOpensAndSavesTheSame() throws Exception {
		// The imported model is written first, so the proxy in the main model points to a file
		// that exists.
		File other = dir.resolve("other.xml").toFile();
		assertTrue(Utilities.saveModelArea(ModelArea.CreateModelArea(), other.getPath()));
		File first = dir.resolve("model.xml").toFile(), second = dir.resolve("again.xml").toFile();
		// on the event thread, as the editor's menus run; each call lets the events before it run
		ModelArea area = edt(() -> model(first, other));
		assertTrue(edt(() -> Utilities.saveModelArea(area, first.getPath())));
		// Opening runs on the test thread; the opened model records the canonical form of the path
		// it came from.
		ModelArea opened = new StateParser().parseSource(first.getPath());
		assertEquals(first.getCanonicalFile(), opened.getFile());
		assertTrue(edt(() -> Utilities.saveModelArea(opened, second.getPath())));

		String saved = canonical(first);
		// The proxy was given the absolute path of other.xml, but the file stores only the name,
		// which is relative to the model file.
		assertTrue(saved.contains("<height>") && saved.contains("<vertex") && saved.contains("entrypoint")
				&& saved.contains("<imported_file>other.xml<") && saved.contains("<collapsed>true<"), saved);
		assertEquals(saved, canonical(second));
		XMLPersist strategy = new XMLPersist(); // one instance saves twice
		// Persisting the same model twice with one strategy instance gives equal output, so one
		// save leaves nothing behind that changes the next.
		assertEquals(edt(() -> strategy.persist(area.persist())), edt(() -> strategy.persist(area.persist())));
		// Every id in the second file is larger than every id in the first, so opening a file does
		// not reuse the ids stored in it.
		assertTrue(Collections.min(ids(second)) > Collections.max(ids(first)));
	}

	/** A proxy whose imported file was deleted keeps its path when the model is saved. */
	@Test
	void importPathStaysWhenTheImportedFileIsGone() throws Exception {
		File model = dir.resolve("model.xml").toFile();
		ModelArea area = edt(ModelArea::CreateModelArea);
		// other.xml is never written in this test's directory, so the proxy's imported file does
		// not exist when the model is saved.
		edt(() -> at(area, 50, 50).newProxyState()).setFilePath(dir.resolve("other.xml").toString());
		assertTrue(edt(() -> Utilities.saveModelArea(area, model.getPath())));
		assertTrue(canonical(model).contains("<imported_file>other.xml<"), canonical(model));
	}

	/**
	 * Each new component is placed at the mouse point set just before it, by at for a model area
	 * or by setMousePoint for a state.
	 */
	private static ModelArea model(File first, File other) {
		ModelArea area = ModelArea.CreateModelArea();
		area.setFile(first);
		StartState start = at(area, 30, 30).newStartState();
		AtomicState idle = at(area, 80, 60).newAtomicState();
		idle.setName("Idle");
		ComplexState busy = at(area, 320, 60).newComplexState();
		busy.setName("Busy");
		busy.setMousePoint(0, 20);
		EntryPoint[] in = busy.newEntryPoint();
		in[0].setName("in");
		Decision choice = at(area, 200, 220).newDecision();
		Comment comment = at(area, 40, 300).newComment();
		// The text holds a newline and the XML special characters <, >, & and a quote, which the
		// save must escape and the open must restore.
		comment.setText("waits\nfor <input> & \"more\"");
		ProxyState proxy = at(area, 420, 260).newProxyState();
		proxy.setName("Imported");
		proxy.setFilePath(other.getAbsolutePath());

		ModelArea sub = busy.getChildArea();
		ForkState fork = at(sub, 60, 80).newFork();
		AtomicState para = at(sub, 40, 120).newAtomicState();
		para.setSize(300, 220);
		para.setName("Para");
		para.setMousePoint(10, 110);
		// Clicks the region menu item found among the state's own components, with the mouse point
		// set on the line above.
		item(para, Language.getText("addRegion")).doClick();
		para.setMousePoint(20, 40);
		AtomicState a = para.newAtomicState();
		a.setName("A");
		para.setMousePoint(20, 150);
		AtomicState b = para.newAtomicState();
		b.setName("B");
		para.setMousePoint(200, 40);
		ModelComponent history = para.newFlatHistory();
		JoinState join = at(sub, 420, 150).newJoin();
		join.rotate();
		AtomicState done = at(sub, 500, 150).newAtomicState();
		done.setName("Done");

		Transition.CreateTransition(area, start, idle);
		Transition go = Transition.CreateTransition(area, idle, in[0], new Point(120, 100));
		go.setLabelText("go [ready] / start()");
		bend(idle, go, new Point(250, 40));
		Transition.CreateTransition(area, idle, choice).setLabelText("ev");
		// Collapsing the trigger field is what puts collapsed true into the saved file, as the
		// assertion in the first test requires.
		TransitionTextfield collapsed = (TransitionTextfield) Transition.CreateTransition(area, choice, busy).getTrigger();
		collapsed.setText("[x > 1]");
		collapsed.collapse();
		Transition.CreateTransition(area, idle, idle).setLabelText("tick");
		Transition.CreateTransition(area, proxy, idle).setLabelText("back");
		Transition.CreateTransition(area, comment, idle);
		// The entry point's second pad lives in the sub-model, while in[0] is joined to
		// transitions in the outer area.
		Transition.CreateTransition(sub, in[1], fork).setLabelText("/ log()");
		Transition.CreateTransition(sub, fork, a);
		Transition.CreateTransition(sub, fork, b);
		Transition.CreateTransition(sub, a, join).setLabelText("e1");
		Transition.CreateTransition(sub, b, join).setLabelText("e2");
		Transition.CreateTransition(sub, join, done);
		Transition.CreateTransition(sub, history, a);
		return area;
	}

	/**
	 * Inner pads that the user dragged to the right and the bottom border of a sub-model keep
	 * their place, labels and lines when the model is opened and saved again, with and without
	 * going inside first.
	 */
	@Test
	void innerPadsOnTheRightAndBottomBorderKeepTheirPlace() throws Exception {
		File first = dir.resolve("m1.xml").toFile(), second = dir.resolve("m2.xml").toFile();
		ModelArea area = edt(ModelArea::CreateModelArea);
		ComplexState engine = edt(() -> at(area, 100, 100).newComplexState());
		// going inside gives the sub-model the size of the view
		SwingUtilities.invokeAndWait(() -> engine.getChildArea().setSize(1200, 700));
		assertTrue(edt(() -> {
			ModelArea sub = engine.getChildArea();
			AtomicState s = at(sub, 300, 200).newAtomicState();
			EntryPoint exit = engine.newExitPoint()[1], entry = engine.newEntryPoint()[1];
			drag(exit, 1180, 300);
			drag(entry, 500, 680);
			Transition.CreateTransition(sub, s, exit);
			Transition.CreateTransition(sub, entry, s);
			return Utilities.saveModelArea(area, first.getPath());
		}));
		String saved = canonical(first);
		ModelArea opened = new StateParser().parseSource(first.getPath());
		assertTrue(edt(() -> Utilities.saveModelArea(opened, second.getPath())));
		assertEquals(saved, canonical(second));
		// Finds the opened sub-model, gives it the same size as going inside would, and saves
		// again; the file must still match the first one.
		ModelArea inside = opened.ALL_COMPONENTS.stream().filter(c -> c instanceof ComplexState)
				.map(c -> ((ComplexState) c).getChildArea()).findFirst().get();
		SwingUtilities.invokeAndWait(() -> inside.setSize(1200, 700));
		assertTrue(edt(() -> Utilities.saveModelArea(opened, second.getPath())));
		assertEquals(saved, canonical(second));
	}

	/**
	 * Event points are relative to the pad. Pressing at 0,0 and dragging to (x - getX, y - getY)
	 * moves the pointer to (x, y) in the parent. For example, a pad at 0,300 dragged to 1180,300
	 * gets the drag point 1180,0.
	 */
	private static void drag(EntryPoint pad, int x, int y) {
		mouse(pad, MouseEvent.MOUSE_PRESSED, 0, 0);
		mouse(pad, MouseEvent.MOUSE_DRAGGED, x - pad.getX(), y - pad.getY());
		mouse(pad, MouseEvent.MOUSE_RELEASED, 0, 0);
	}

	/**
	 * An empty file, a text file and a model whose transition leaves an end state are refused
	 * with a ParseException (which the Editor turns into its parseError message), and the progress
	 * dialog is still closed.
	 */
	@Test
	void fileThatIsNoModelIsRefused() throws Exception {
		// A model in which the end state is the source of a transition.
		String endStateSource = "<modelarea><components><endstate id=\"1\"><pos>20,20</pos><outgoing_trans/></endstate>"
				+ "<atomicstate id=\"2\"><name>S</name><size>80,40</size><pos>90,20</pos><inner_transitions/><regions/>"
				+ "</atomicstate></components><transitions><labeledtransition id=\"3\"><src>1</src><dest>2</dest>"
				+ "<points/><lines/></labeledtransition></transitions></modelarea>";
		for (String content : Arrays.asList("", "just some text\n", endStateSource)) {
			// Each case overwrites the same file, so the parser only ever sees the current
			// content.
			Path file = Files.write(dir.resolve("bad.xml"), content.getBytes(StandardCharsets.UTF_8));
			List<Float> progress = new ArrayList<>();
			assertThrows(ParseException.class, () -> new XMLParse().parseSource(file.toString(), (m, p) -> progress.add(p)));
			// The last progress value must be 100 even though parsing failed.
			assertEquals(100f, progress.get(progress.size() - 1));
			assertThrows(ParseException.class, () -> new StateParser().parseSource(file.toString()));
		}
	}

	/**
	 * Runs the callable on the event thread and waits for it, so it must be called from another
	 * thread. task.get returns the result, or throws an ExecutionException that wraps whatever the
	 * callable threw.
	 */
	private static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Sets the area's mouse point and returns the area, so the new... call chained after it can
	 * read that point.
	 */
	private static ModelArea at(ModelArea area, int x, int y) {
		area.setMousePoint(x, y);
		return area;
	}

	/**
	 * Depth-first search of the component tree; returns the first menu item whose text matches, or
	 * null when there is none.
	 */
	private static JMenuItem item(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText())) {
				return (JMenuItem) child;
			}
			if (child instanceof Container && item((Container) child, text) != null) {
				return item((Container) child, text);
			}
		}
		return null;
	}

	/**
	 * Drags the middle of the transition's line leaving src to p, as the user bends it.
	 */
	private static void bend(ModelComponent src, Transition t, Point p) {
		// Only a line that belongs to t, found by identity, is dragged; if src has no such line,
		// nothing happens.
		for (Line l : src.getOt()) {
			if (l.transition == t) {
				// The press lands on the line's first point, and the drag and release then move it
				// to p. All event points are made relative to the line by subtracting its
				// position.
				Point mid = l.getPoints()[0];
				mouse(l, MouseEvent.MOUSE_PRESSED, mid.x - l.getX(), mid.y - l.getY());
				mouse(l, MouseEvent.MOUSE_DRAGGED, p.x - l.getX(), p.y - l.getY());
				mouse(l, MouseEvent.MOUSE_RELEASED, p.x - l.getX(), p.y - l.getY());
				return;
			}
		}
	}

	/**
	 * Sends a left-button event with a click count of one straight to the component's listeners
	 * through dispatchEvent.
	 */
	private static void mouse(Component c, int id, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
				MouseEvent.BUTTON1));
	}

	/**
	 * Collects the number in each element's id attribute; elements without an id are skipped.
	 */
	private static List<Long> ids(File f) throws Exception {
		List<Long> ids = new ArrayList<>();
		NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			String id = ((Element) all.item(i)).getAttribute("id");
			if (!id.isEmpty()) {
				ids.add(Long.valueOf(id));
			}
		}
		return ids;
	}

	/**
	 * Tags whose text is an id; write replaces that text with the name of the element it refers
	 * to.
	 */
	private static final List<String> REFERENCES = Arrays.asList("src", "dest", "parent_id", "belongs_to",
			"corresponds_with", "transition", "src_for", "dest_for");
	/**
	 * Tags whose children write sorts, so their order in the file does not matter.
	 */
	private static final List<String> UNORDERED = Arrays.asList("components", "transitions", "points", "lines",
			"outgoing_trans");
	/**
	 * When one of these is the parent, write leaves out the text of its name child.
	 */
	private static final List<String> NAMED_BY_ID = Arrays.asList("decision", "joinstate", "forkstate", "flathistory",
			"deephistory");

	/**
	 * The document with every id (and every reference to one) replaced by the element's kind and
	 * position, a transition's by its ends and label; lists whose order is not kept are sorted.
	 */
	private static String canonical(File f) throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		Map<String, String> names = new HashMap<>();
		NodeList all = d.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			// A name is the tag and the pos text, or the start text when there is no pos. For
			// example, the atomicstate with pos 90,20 becomes atomicstate@90,20.
			String position = text(e, "pos") != null ? text(e, "pos") : text(e, "start");
			if (e.hasAttribute("id") && position != null) {
				names.put(e.getAttribute("id"), e.getTagName() + "@" + position);
			}
		}
		// A second pass is needed because a transition's name is built from the names of its ends,
		// which must all exist first. The end-state source gives
		// labeledtransition:endstate@20,20>atomicstate@90,20: for a transition with no trigger.
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.getTagName().endsWith("transition") && e.hasAttribute("id")) {
				names.put(e.getAttribute("id"), e.getTagName() + ":" + names.get(text(e, "src")) + ">"
						+ names.get(text(e, "dest")) + ":" + trigger(e));
			}
		}
		return write(d.getDocumentElement(), names, "");
	}

	/**
	 * Writes the element with its id replaced by its name. Text is written only for leaf elements,
	 * and child elements follow it; every element ends with a newline.
	 */
	private static String write(Element e, Map<String, String> names, String parentTag) {
		StringBuilder sb = new StringBuilder("<" + e.getTagName());
		if (e.hasAttribute("id")) {
			sb.append(" id=\"").append(names.get(e.getAttribute("id"))).append('"');
		}
		sb.append('>');
		List<String> children = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				children.add(write((Element) n, names, e.getTagName()));
			}
		}
		if (UNORDERED.contains(e.getTagName())) {
			// A null comparator sorts the children's strings in natural order.
			children.sort(null);
		}
		if (children.isEmpty() && REFERENCES.contains(e.getTagName())) {
			sb.append(names.get(e.getTextContent()));
		} else if (children.isEmpty() && !(e.getTagName().equals("name") && NAMED_BY_ID.contains(parentTag))) {
			sb.append(e.getTextContent());
		}
		children.forEach(sb::append);
		return sb.append("</").append(e.getTagName()).append(">\n").toString();
	}

	/**
	 * Searches every descendant, not only direct children, and takes the text child of the first
	 * trigger found; the result is empty when there is no trigger.
	 */
	private static String trigger(Element transition) {
		NodeList triggers = transition.getElementsByTagName("trigger");
		return triggers.getLength() == 0 ? "" : text((Element) triggers.item(0), "text");
	}

	/**
	 * Looks only at direct children and returns the text of the first one with the given tag, or
	 * null when there is none.
	 */
	private static String text(Element e, String child) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(child)) {
				return n.getTextContent();
			}
		}
		return null;
	}
}
