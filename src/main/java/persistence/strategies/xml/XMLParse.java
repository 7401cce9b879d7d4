package persistence.strategies.xml;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

import persistence.ParseException;
import persistence.ProgressNotifier;
import persistence.strategies.ParseStrategy;

import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.comment.Comment;
import galvatix.history.FlatHistory;
import galvatix.pads.EntryPoint;
import galvatix.pseudo.EndState;
import galvatix.pseudo.JoinState;
import galvatix.state.AtomicState;
import galvatix.state.ComplexState;
import galvatix.state.InnerTransitionTextfield;
import galvatix.state.NorthRegion;
import galvatix.state.ProxyState;
import galvatix.state.State;
import galvatix.transition.Transition;
import galvatix.transition.TransitionTextfield;

/**
 * Reads a model file written by {@link XMLPersist}. Every object is made anew through the
 * factories the editor uses, so it gets a fresh id; the ids in the file only link the elements.
 */
public class XMLParse implements ParseStrategy {

	@Override
	public ModelArea parseSource(String source) throws ParseException {
		return parseSource(source, null);
	}

	@Override
	public ModelArea parseSource(String source, ProgressNotifier progressNotifier) throws ParseException {
		try {
			progress(progressNotifier, Phases.START, 0);
			Document document = read(source);
			progress(progressNotifier, Phases.START, 10);
			Loader loader = new Loader(progressNotifier, document);
			FutureTask<ModelArea> task = new FutureTask<>(() -> loader.load(new File(source)));
			// On the event thread, like every change of the components: the events they post
			// must not run while the model is half built (a region would move under its state).
			if (SwingUtilities.isEventDispatchThread()) {
				task.run();
			} else {
				SwingUtilities.invokeAndWait(task);
			}
			return task.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof ParseException) {
				throw (ParseException) e.getCause();
			}
			// The model classes refuse what a broken file asks of them with unchecked exceptions
			// and even errors (StartState.addDest); StateParser and the Editor catch only this one.
			throw new ParseException(source + ": " + e.getCause());
		} catch (InterruptedException | InvocationTargetException | RuntimeException | Error e) {
			throw new ParseException(source + ": " + e);
		} finally {
			// The progress monitor closes only when it reaches its maximum.
			progress(progressNotifier, Phases.FINISH, 100);
		}
	}

	private static void progress(ProgressNotifier pn, String phase, float percent) {
		if (pn != null) {
			pn.notifyProgress(phase, percent);
		}
	}

	private static Document read(String source) throws ParseException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Silent: the default handler prints to stderr before the exception is thrown.
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}

				public void error(SAXParseException e) throws SAXParseException {
					throw e;
				}

				public void fatalError(SAXParseException e) throws SAXParseException {
					throw e;
				}
			});
			return builder.parse(new File(source));
		} catch (SAXParseException e) {
			throw new ParseException(source + ":" + e.getLineNumber() + ":" + e.getColumnNumber() + ": " + e.getMessage());
		} catch (Exception e) {
			throw new ParseException(source + ": " + e);
		}
	}

	/**
	 * One load: the map from the ids in the file to the new objects, and the areas in the order
	 * they were met (every area before those nested in it).
	 */
	private static class Loader {
		private final ProgressNotifier pn;
		private final Element root;
		private final Map<String, ModelComponent> byId = new HashMap<>();
		private final List<ModelArea> areas = new ArrayList<>();
		private final List<Element> areaElements = new ArrayList<>();
		private final int componentCount, transitionCount;
		private int done;

		Loader(ProgressNotifier pn, Document document) {
			this.pn = pn;
			this.root = document.getDocumentElement();
			this.componentCount = count(document, ModelArea.COMPONENTS);
			this.transitionCount = count(document, ModelArea.TRANSITIONS);
		}

		private static int count(Document document, String container) {
			int n = 0;
			NodeList list = document.getElementsByTagName(container);
			for (int i = 0; i < list.getLength(); i++) {
				n += children((Element) list.item(i)).size();
			}
			return n;
		}

		ModelArea load(File file) throws ParseException {
			if (!root.getTagName().equals("modelarea")) {
				throw new ParseException("not a model: <" + root.getTagName() + ">");
			}
			ModelArea area = ModelArea.CreateModelArea();
			// Before the proxy states: their relative paths are resolved against it.
			area.setFile(file);
			// The undo actions the factories record go into this step and are dropped with it
			// (without a step each one logs "step not initiated").
			area.UNDO_MANAGER.initiateStep();
			try {
				components(area, root);
				for (int i = 0; i < areas.size(); i++) {
					pads(areas.get(i), areaElements.get(i));
				}
				for (int i = 0; i < areas.size(); i++) {
					parents(areas.get(i), areaElements.get(i));
				}
				done = 0;
				for (int i = 0; i < areas.size(); i++) {
					transitions(areas.get(i), areaElements.get(i));
				}
				for (ModelArea a : areas) {
					for (ModelComponent c : a.ALL_COMPONENTS) {
						c.checkAllTransitions();
					}
					a.reorder(0, ModelArea.reorderId());
					a.setPreferredSize(new Dimension(a.computeMinimumSize()));
				}
			} finally {
				area.UNDO_MANAGER.cancelStep();
			}
			return area;
		}

		private void components(ModelArea area, Element areaElement) throws ParseException {
			areas.add(area);
			areaElements.add(areaElement);
			for (Element e : children(child(areaElement, ModelArea.COMPONENTS))) {
				String tag = e.getTagName();
				if (tag.equals("entrypoint") || tag.equals("exitpoint")) {
					continue;
				}
				Point pos = point(e, "pos");
				area.setMousePoint(pos.x, pos.y);
				ModelComponent c = create(area, tag);
				put(e, c);
				if (optional(e, "name") != null) {
					c.setName(optional(e, "name"));
				}
				if (c instanceof State) {
					for (Element tr : children(child(e, "inner_transitions"))) {
						State s = (State) c;
						s.addInnerTransition(new InnerTransitionTextfield(text(tr, "text"), s));
					}
				}
				if (c instanceof ProxyState) {
					((ProxyState) c).setFilePath(optional(e, ProxyState.FILE));
				}
				if (c instanceof Comment) {
					((Comment) c).setText(text(e, Comment.TEXT));
				}
				if (optional(e, "size") != null) {
					Point size = point(e, "size");
					if (c instanceof JoinState && size.y > size.x) {
						((JoinState) c).setVertical();
					}
					c.setSize(size.x, size.y);
				}
				c.setLocation(pos.x, pos.y);
				if (c instanceof AtomicState) {
					regions((AtomicState) c, child(e, "regions"));
				}
				if (c instanceof ComplexState) {
					components(((ComplexState) c).getChildArea(), child(e, "complexstatearea"));
				}
				done++;
				progress(pn, Phases.STATES, 10 + 50f * done / componentCount);
			}
		}

		private static ModelComponent create(ModelArea area, String tag) throws ParseException {
			switch (tag) {
			case "atomicstate":
				return area.newAtomicState();
			case "complexstate":
				return area.newComplexState();
			case "startstate":
				return area.newStartState();
			case "endstate":
				return area.newEndState();
			case "decision":
				return area.newDecision();
			case "joinstate":
				return area.newJoin();
			case "forkstate":
				return area.newFork();
			case "flathistory":
				return area.newFlatHistory();
			case "deephistory":
				return area.newDeepHistory();
			case "proxystate":
				return area.newProxyState();
			case "comment":
				return area.newComment();
			default:
				throw new ParseException("unknown element <" + tag + ">");
			}
		}

		/**
		 * The heights of all regions but the last, top first: each new head is put above the
		 * others, at the old head's place, so the state's height stays and the last region fills
		 * the rest.
		 */
		private static void regions(AtomicState s, Element regions) throws ParseException {
			List<Element> heights = children(regions);
			for (int i = heights.size() - 1; i >= 0; i--) {
				NorthRegion r = new NorthRegion(s, s.getModelArea().UNDO_MANAGER);
				r.setSize(s.getWidth() - 2, number(heights.get(i).getTextContent()));
				s.addRegionAtHead(r);
			}
		}

		/**
		 * A pad comes only in a pair from its complex state: the outer one (in the state's area)
		 * makes both, the inner one (in the state's sub-model) is then looked up.
		 */
		private void pads(ModelArea area, Element areaElement) throws ParseException {
			for (Element e : children(child(areaElement, ModelArea.COMPONENTS))) {
				String tag = e.getTagName();
				if (!tag.equals("entrypoint") && !tag.equals("exitpoint")) {
					continue;
				}
				ModelComponent owner = ref(e, EntryPoint.BELONGS_TO);
				EntryPoint pad;
				if (owner instanceof ComplexState && owner.getModelArea() == area) {
					ComplexState cs = (ComplexState) owner;
					EntryPoint[] pair = tag.equals("entrypoint") ? cs.newEntryPoint() : cs.newExitPoint();
					pad = pair[0];
					put(e, pad);
					byId.put(text(e, EntryPoint.CORRESPONDANT), pair[1]);
					pad.setName(text(e, "name"));
				} else if (byId.get(e.getAttribute("id")) instanceof EntryPoint
						&& owner instanceof ComplexState && ((ComplexState) owner).getChildArea() == area) {
					EntryPoint inner = (EntryPoint) byId.get(e.getAttribute("id"));
					pad = inner;
					// The sub-model's first resize, to Integer.MAX_VALUE (ComplexStateArea), is
					// still queued: the pad hears its area again after it, or it would be put on
					// that outline.
					area.MAIN_LAYER.removeComponentListener(inner);
					SwingUtilities.invokeLater(() -> area.MAIN_LAYER.addComponentListener(inner));
				} else {
					throw new ParseException("pad " + e.getAttribute("id") + " has no twin");
				}
				// The pad sits where its owner's outline is nearest to the point it was dragged
				// to; its centre is such a point.
				Point pos = point(e, "pos");
				pad.setLocation(pos.x + pad.getWidth() / 2, pos.y + pad.getHeight() / 2);
				pad.setBounds(pos.x, pos.y, pad.getWidth(), pad.getHeight());
				// setLabelPosition would keep an inner label inside the area, where the editor
				// itself does not put a new one.
				Point label = point(e, EntryPoint.LABEL_POSITION);
				pad.NAME_LABEL.setLocation(label.x, label.y);
			}
		}

		private void parents(ModelArea area, Element areaElement) throws ParseException {
			for (Element e : children(child(areaElement, ModelArea.COMPONENTS))) {
				String tag = e.getTagName();
				if (tag.equals("entrypoint") || tag.equals("exitpoint") || optional(e, "parent_id") == null) {
					continue;
				}
				ModelComponent parent = ref(e, "parent_id");
				if (!(parent instanceof State) || parent.getModelArea() != area) {
					throw new ParseException("bad parent of " + e.getAttribute("id"));
				}
				ModelComponent c = byId.get(e.getAttribute("id"));
				((State) parent).addChildComponent(c);
				if (c instanceof FlatHistory) {
					((FlatHistory) c).checkIfParent();
				}
			}
		}

		private void transitions(ModelArea area, Element areaElement) throws ParseException {
			for (Element e : children(child(areaElement, ModelArea.TRANSITIONS))) {
				String id = e.getAttribute("id");
				boolean comment = e.getTagName().equals("commenttransition");
				if (!comment && !e.getTagName().equals("labeledtransition")) {
					throw new ParseException("unknown element <" + e.getTagName() + ">");
				}
				ModelComponent src = ref(e, Transition.SRC), dest = ref(e, Transition.DEST);
				// What the model classes would refuse with an exception or an error.
				if (src.getModelArea() != area || dest.getModelArea() != area || src instanceof EndState
						|| comment != (src.getClass() == Comment.class) || !ModelComponent.basicTransitionCheck(dest)) {
					throw new ParseException("transition " + id + " is not allowed");
				}
				List<Point> bends = new ArrayList<>();
				String firstLine = bends(e, bends);
				Point start = null;
				for (Element line : children(child(e, Transition.LINES))) {
					if ((firstLine == null || firstLine.equals(line.getAttribute("id")))
							&& optional(line, "start") != null) {
						start = point(line, "start");
						break;
					}
				}
				Transition t = Transition.CreateTransition(area, src, dest, start);
				for (int i = 0; i < bends.size(); i++) {
					t.setBend(i, bends.get(i).x, bends.get(i).y);
				}
				Element trigger = optionalChild(e, Transition.TRIGGER);
				if (trigger != null && t.getTrigger() != null) {
					t.setLabelText(text(trigger, "text"));
					// Collapsing moves the label, so it comes first.
					if (Boolean.parseBoolean(text(trigger, TransitionTextfield.COLLAPSED))) {
						((TransitionTextfield) t.getTrigger()).collapse();
					}
					Point pos = point(trigger, "pos");
					t.setLabelLocation(pos.x, pos.y);
				}
				done++;
				progress(pn, Phases.TRANSITIONS, 60 + 35f * done / transitionCount);
			}
		}

		/**
		 * Fills bends with the bend points in path order (each one's src_for is the next one's
		 * dest_for) and returns the id of the line that leaves src, or null without bends.
		 */
		private static String bends(Element transition, List<Point> bends) throws ParseException {
			List<Element> vertices = children(child(transition, Transition.VERTEXES));
			Map<String, Element> byDestFor = new HashMap<>();
			for (Element v : vertices) {
				byDestFor.put(text(v, "dest_for"), v);
			}
			String first = null;
			for (Element v : vertices) {
				first = text(v, "dest_for");
				for (Element w : vertices) {
					if (text(w, "src_for").equals(first)) {
						first = null;
						break;
					}
				}
				if (first != null) {
					break;
				}
			}
			for (Element v = byDestFor.get(first); v != null && bends.size() < vertices.size(); v = byDestFor.get(text(v, "src_for"))) {
				bends.add(point(v, "pos"));
			}
			if (bends.size() != vertices.size()) {
				throw new ParseException("bend points of " + transition.getAttribute("id") + " are no path");
			}
			return first;
		}

		private void put(Element e, ModelComponent c) throws ParseException {
			if (byId.put(e.getAttribute("id"), c) != null) {
				throw new ParseException("id " + e.getAttribute("id") + " used twice");
			}
		}

		private ModelComponent ref(Element e, String name) throws ParseException {
			ModelComponent c = byId.get(text(e, name));
			if (c == null) {
				throw new ParseException("unknown id in <" + name + "> of " + e.getAttribute("id"));
			}
			return c;
		}
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Element optionalChild(Element e, String name) {
		for (Element c : children(e)) {
			if (c.getTagName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	private static Element child(Element e, String name) throws ParseException {
		Element c = optionalChild(e, name);
		if (c == null) {
			throw new ParseException("<" + e.getTagName() + " id=\"" + e.getAttribute("id") + "\"> has no <" + name + ">");
		}
		return c;
	}

	private static String optional(Element e, String name) {
		Element c = optionalChild(e, name);
		return c == null ? null : c.getTextContent();
	}

	private static String text(Element e, String name) throws ParseException {
		return child(e, name).getTextContent();
	}

	private static int number(String s) throws ParseException {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			throw new ParseException("not a number: " + s);
		}
	}

	/**
	 * A value "x,y" (a position or a size).
	 */
	private static Point point(Element e, String name) throws ParseException {
		String[] parts = text(e, name).split(",");
		if (parts.length != 2) {
			throw new ParseException("not a pair: <" + name + "> of " + e.getAttribute("id"));
		}
		return new Point(number(parts[0]), number(parts[1]));
	}
}
