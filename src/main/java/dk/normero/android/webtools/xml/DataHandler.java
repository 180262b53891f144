/*
 * Builds an XmlNode tree from SAX events: the first element replaces the empty root made in
 * startDocument, and each later one is attached at the current depth, which rises in startElement
 * and falls in endElement. Namespace prefixes are looked up by URI, and trimmed text is appended
 * to the deepest last node.
 */
package dk.normero.android.webtools.xml;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataHandler extends DefaultHandler {

	private XmlNode data;
	private int depth;
	private HashMap<String, String> hashPrefix;
	
	public DataHandler() {
		depth = 0;
		hashPrefix = new HashMap<String, String>();
	}
	
	public XmlNode getData() {
		return data;
	}
	
	@Override
	public void startDocument() throws SAXException {
		this.data = new XmlNode();
	}
	
	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		hashPrefix.put(uri, prefix);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Up one node deeper
		String prefix = null;
		if(hashPrefix.containsKey(uri)) {
			prefix = hashPrefix.get(uri);
			// An empty prefix is the default namespace, so the node is given no prefix.
			if(prefix.length() < 1) {
				prefix = null;
			}
		}
		
		XmlNode current = new XmlNode(prefix, localName);
		
		// Attributes are keyed by local name, so gd:etag is stored as etag; empty values are
		// skipped.
		for(int i=0; i < attributes.getLength(); i++) {
			if(attributes.getValue(i).length() > 0) {
				current.setAttribute(attributes.getLocalName(i), attributes.getValue(i));
			}
		}

		if(!data.isValid()) {
			data = current;
		} else {
			data.addChildNode(current, depth);
		}
		
		// Increase depth to current new node
		depth++;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Back up one node
		depth--;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Append the text to the deepest last node
		String newData = (new String(ch, start, length)).trim();
		XmlNode current;
		
		// Text split over several callbacks is concatenated onto the same node.
		if(newData.length() > 0) {
			current = data.getLastChild();
			
			while(current.isValid() && current.hasChild()) {
				current = current.getLastChild();
			}
			
			current.setContent(current.getContent() + newData);
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		// Nothing to do here	
	}

}
