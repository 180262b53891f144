/*
 * Represents one parsed XML element: a name, an optional namespace prefix, text content,
 * attributes by name and an ordered child list. A node with a null name is invalid, and the
 * lookups here hand back a fresh invalid node or an attribute with no value instead of null, so
 * calls can be chained, for example findNode(...).getAttribute(...).get(0), and fall back to
 * defaults when nothing matches. findNode searches depth-first, children in order, with names
 * compared ignoring case.
 */
package dk.normero.android.webtools.xml;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlNode {
	public static String UNDEFINED = "undefined";
	private String nodeName, nodePrefix;
	private String nodeData;
	private ArrayList<XmlNode> nodes;
	/**
	 * Keyed by attribute name; setAttribute with an existing name replaces its value.
	 */
	HashMap<String, XmlAttribute> attributes;
	
	public XmlNode() {
		nodeName = null;
		nodePrefix = null;
		nodeData = "";
		nodes = new ArrayList<XmlNode>();
		attributes = new HashMap<String, XmlAttribute>();
	}
	
	public XmlNode(String name) {
		nodeName = name;
		nodePrefix = null;
		nodeData = "";
		nodes = new ArrayList<XmlNode>();
		attributes = new HashMap<String, XmlAttribute>();
	}
	
	public XmlNode(String prefix, String name) {
		nodeName = name;
		nodePrefix = prefix;
		nodeData = "";
		nodes = new ArrayList<XmlNode>();
		attributes = new HashMap<String, XmlAttribute>();
	}
	
	public boolean isValid() {
		if(nodeName != null) return true;
		
		return false;
	}
	
	public String getName() {
		return nodeName;
	}
	
	public String getPrefix() {
		return nodePrefix;
	}
	
	/**
	 * Holds one attribute value, null meaning absent; each typed get returns its default for null
	 * and otherwise parses the text.
	 */
	public class XmlAttribute {
		private String name, value;
		
		public XmlAttribute(String name, String value) {
			this.name = null;
			this.value = null;
			
			setName(name);
			setValue(value);
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public String get(String def) {
			if(value == null) {
				return def;
			}
			
			return value;
		}
		
		public int get(int def) {
			if(value == null) {
				return def;
			}
			
			// Throws NumberFormatException if the text is not an integer.
			return Integer.parseInt(value);
		}
		
		public boolean get(boolean def) {
			if(value == null) {
				return def;
			}
			
			// Yields true only for the text true in any letter case; every other text gives false.
			return Boolean.parseBoolean(value);
		}
		
		public float get(float def) {
			if(value == null) {
				return def;
			}
			
			return Float.parseFloat(value);
		}
		
		public double get(double def) {
			if(value == null) {
				return def;
			}
			
			return Double.parseDouble(value);
		}
		
		public String toString() {
			return getName() +"=\""+ value +"\"";
		}
	}
	
	public void setAttribute(String name, String value) {
		attributes.put(name, new XmlAttribute(name, value));
	}
	
	/**
	 * A missing name yields an unstored attribute with no value, so its typed gets return their
	 * defaults.
	 */
	public XmlAttribute getAttribute(String name) {
		if(attributes.containsKey(name)) {
			return attributes.get(name);
		}
		
		return new XmlAttribute(name, null);
	}
	
	public String getContent() {
		return nodeData;
	}
	
	public void setContent(String data) {
		nodeData = data;
	}
	
	public ArrayList<XmlNode> getChildren() {
		return nodes;
	}
	
	public XmlNode getFirstChild() {
		if(nodes.size() > 0) {
			return nodes.get(0);
		}
		
		return new XmlNode();
	}
	
	public XmlNode getLastChild() {
		if(nodes.size() > 0) {
			return nodes.get(nodes.size() - 1);
		}
		
		return new XmlNode();
	}
	
	/**
	 * Checks this node first, then each child's subtree in order, returning the first match; a
	 * fresh invalid node means none was found.
	 */
	public XmlNode findNode(String realName) {
		if(isValid() && getName().equalsIgnoreCase(realName)) {
			return this;
		}
		
		XmlNode found;
		if(nodes.size() > 0) {		
			for(int i=0; i < nodes.size(); i++) {
				found = nodes.get(i).findNode(realName);
				
				if(found.isValid() && found.getName().equalsIgnoreCase(realName)) {
					return found;
				}
			}
		}
		
		return new XmlNode();
	}
	
	/**
	 * This node itself matches on name alone; a match found below it also needs the prefix,
	 * compared ignoring case, so prefix must not be null.
	 */
	public XmlNode findNode(String prefix, String realName) {
		if(isValid() && getName().equalsIgnoreCase(realName)) {
			return this;
		}
		
		XmlNode found;
		if(nodes.size() > 0) {		
			for(int i=0; i < nodes.size(); i++) {
				found = nodes.get(i).findNode(prefix, realName);
				
				if(found.isValid() && found.getName().equalsIgnoreCase(realName) && prefix.equalsIgnoreCase(found.getPrefix())) {
					return found;
				}
			}
		}
		
		return new XmlNode();
	}
	
	public ArrayList<XmlNode> getChildNodes() {		
		return nodes;
	}
	
	/**
	 * Looks only at direct children.
	 */
	public ArrayList<XmlNode> getChildNodes(String name) {
		ArrayList<XmlNode> childNodes = new ArrayList<XmlNode>();
		
		ArrayList<XmlNode> childs = getChildNodes();
		for(XmlNode child : childs) {
			if(child.getName().equalsIgnoreCase(name)) {
				childNodes.add(child);
			}
		}
		
		return childNodes;
	}
	
	public void addChildNode(XmlNode child) {
		nodes.add(child);
	}
	
	/**
	 * Descends position minus one levels through last children before appending; for example
	 * position 2 appends to this node's last child, and 1 or less appends here.
	 */
	public void addChildNode(XmlNode child, int position) {
		if(position > 1) {
			getLastChild().addChildNode(child, position - 1);
		} else {
			addChildNode(child);
		}
	}
	
	/**
	 * Child markup replaces text content, which is printed only for leaves; attributes follow
	 * HashMap order and a space always follows the name, as in <a >x</a>.
	 */
	public String toString() {
		String printedNodes = "";
		
		if(nodes.size() > 0) {
			for(int i=0; i < nodes.size(); i++) {
				printedNodes += nodes.get(i).toString();
			}
		} else {
			printedNodes = getContent();
		}
		
		String printedAttributes = null;
		if(attributes.size() > 0) {
			for(String aName : attributes.keySet()) {
				if(attributes.containsKey(aName)) {
					XmlAttribute attr = attributes.get(aName);
					
					if(printedAttributes == null) {
						printedAttributes = attr.toString();
					} else {
						printedAttributes += " " + attr.toString();
					}
				}
			}
		} else {
			printedAttributes = "";
		}
		
		return "<"+nodeName+" "+printedAttributes+">" + 
				printedNodes + 
				"</"+nodeName+">";
	}

	public boolean hasChild() {
		if(nodes.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	public boolean hasChild(String name) {
		if(nodes.size() > 0) {
			for(int i=0; i < nodes.size(); i++) {
				
				if(nodes.get(i).getName().equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean hasChild(String prefix, String name) {
		if(nodes.size() > 0) {
			for(int i=0; i < nodes.size(); i++) {
				XmlNode node = nodes.get(i);
				
				if(node.getName().equalsIgnoreCase(name) && prefix.equalsIgnoreCase(node.getPrefix())) {
					return true;
				}
			}
		}
		
		return false;
	}
}
