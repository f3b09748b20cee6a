package com.torrazo.utilities.altNode;

import java.util.ArrayList;

/**
 * A node of a tree read from or written as XML by
 * {@link com.torrazo.utilities.altNode.AltNodeXML AltNodeXML}: a key, a value,
 * a kind and its children in order.
 * Kinds: 1 attribute, 2 section, 3 comment, 4 root, 11 XML text.
 */
public class AltNode {

	private String key;
	private String value;
	private int kind;
	private ArrayList<AltNode> children = new ArrayList<AltNode>();

	/**
	 * An empty section.
	 */
	public AltNode(String key)
	{
		this(key, null, 2);
	}

	/**
	 * A null value is held as "", since toXMLString reads the length of a section's value.
	 */
	public AltNode(String key, String value, int kind)
	{
		this.key = key;
		this.value = (value == null) ? "" : value;
		this.kind = kind;
	}

	public String getKey()
	{
		return(key);
	}

	public String getValue()
	{
		return(value);
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getKind()
	{
		return(kind);
	}

	public AltNode getChild(int i)
	{
		return(children.get(i));
	}

	/**
	 * The first child with this key, or null.
	 */
	public AltNode getChild(String key)
	{
		for (AltNode child : children) {
			if (key.equals(child.getKey()))
				return(child);
		}
		return(null);
	}

	public int getChildCount()
	{
		return(children.size());
	}

	/**
	 * Adds children to a node. It keeps a current section, at first the node it was made with:
	 * beginSection adds a section there and makes it current, endSection goes back to the
	 * section before it.
	 */
	public static class Builder
	{
		private ArrayList<AltNode> sections = new ArrayList<AltNode>();

		public Builder(AltNode node)
		{
			sections.add(node);
		}

		private AltNode add(AltNode node)
		{
			sections.get(sections.size() - 1).children.add(node);
			return(node);
		}

		public AltNode beginSection(String key)
		{
			return(beginSection(key, null));
		}

		public AltNode beginSection(String key, String value)
		{
			AltNode node = add(new AltNode(key, value, 2));
			sections.add(node);
			return(node);
		}

		public void endSection()
		{
			sections.remove(sections.size() - 1);
		}

		public void addAssignment(String key, String value)
		{
			add(new AltNode(key, value, 1));
		}

		public void addXMLText(String text)
		{
			add(new AltNode(null, text, 11));
		}

		/**
		 * A section holding one text node.
		 */
		public void addXMLText(String key, String text)
		{
			beginSection(key);
			addXMLText(text);
			endSection();
		}

		public void addComment(String comment)
		{
			add(new AltNode(null, comment, 3));
		}

		public void addChild(AltNode node)
		{
			add(node);
		}
	}
}
