/*
 * Serializes a ComplexPersistedItem tree into an indented XML string. Each complex item becomes an
 * element named by getName, with its atomic items written before its nested items. persist builds
 * the root, and the private helpers recurse down the tree appending to it, after which an identity
 * Transformer writes the DOM out with an XML declaration. Any failure, including an item name that
 * is not a legal XML element name, is rethrown as a RuntimeException carrying the original
 * message.
 */
package persistence.strategies.xml;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import persistence.AtomicPersistedItem;
import persistence.ComplexPersistedItem;
import persistence.strategies.PersistStrategy;

public class XMLPersist implements PersistStrategy {

	public static final String	ENCODING	= "UTF-8";
	/**
	 * One document per instance. A DOM document accepts a single root, so persist drops the root
	 * an earlier call appended before it appends its own.
	 */
	private final Document		DOCUMENT;

	public XMLPersist() {
		try {
			DOCUMENT = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			// Parser configuration failures surface as unchecked exceptions, so a constructed
			// instance always has a document.
			throw new RuntimeException(this.getClass().getSimpleName() + ": Error while initialization.\n" + e.getMessage());
		}
	}

	@Override
	public String persist(ComplexPersistedItem complex) {
		try {
			// The new root is created before the old one is removed, so an invalid name fails
			// while the previous tree is still in place.
			Element xmlComplex = DOCUMENT.createElement(complex.getName());
			if (DOCUMENT.getDocumentElement() != null) {
				DOCUMENT.removeChild(DOCUMENT.getDocumentElement());
			}
			DOCUMENT.appendChild(xmlComplex);
			for (AtomicPersistedItem atomic : complex.getAtomicItems()) {
				persistAtomicItem(atomic, xmlComplex);
			}
			for (ComplexPersistedItem persistable : complex.getPersistedItems()) {
				persistPersistedItem(persistable, xmlComplex);
			}
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			// ENCODING only labels the declaration here, since the output goes to a StringWriter
			// as characters.
			trans.setOutputProperty(OutputKeys.ENCODING, ENCODING);
			StringWriter result = new StringWriter();
			trans.transform(new DOMSource(DOCUMENT), new StreamResult(result));

			return result.toString();
		} catch (Exception e) {
			throw new RuntimeException(this.getClass().getSimpleName() + ": Error while generating document.\n" + e.getMessage());
		}
	}

	private void persistAtomicItem(AtomicPersistedItem atomicItem, Element parent) {
		// An atomic item named exactly "id" becomes an attribute of its parent instead of a child
		// element; its value, like every other, is converted by string concatenation, so null is
		// written as "null".
		if (atomicItem.getName().equals("id")) {
			parent.setAttribute(atomicItem.getName(), atomicItem.getValue() + "");
		} else {
			Element e = DOCUMENT.createElement(atomicItem.getName());
			parent.appendChild(e);
			e.appendChild(DOCUMENT.createTextNode(atomicItem.getValue() + ""));
		}
	}

	private void persistPersistedItem(ComplexPersistedItem item, Element parent) {
		// Null children or parents are skipped silently rather than failing.
		if (item == null || parent == null) {
			return;
		}
		Element e = DOCUMENT.createElement(item.getName());
		parent.appendChild(e);
		for (AtomicPersistedItem atomic : item.getAtomicItems()) {
			persistAtomicItem(atomic, e);
		}
		// Recursion goes as deep as the item tree is nested.
		for (ComplexPersistedItem persistable : item.getPersistedItems()) {
			persistPersistedItem(persistable, e);
		}
	}

}
