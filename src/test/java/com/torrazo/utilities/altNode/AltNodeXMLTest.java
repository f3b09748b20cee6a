package com.torrazo.utilities.altNode;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AltNodeXMLTest {

	// The tree as kind, key and value of each node, children in brackets
	private static String tree(AltNode node)
	{
		StringBuffer b = new StringBuffer(node.getKind() + " " + node.getKey() + "=" + node.getValue() + "[");
		for (int i = 0; i < node.getChildCount(); i++)
			b.append(tree(node.getChild(i)));
		return(b.append("]").toString());
	}

	@Test
	public void fileReadsBackFromItsXMLString() throws AltNodeException
	{
		AltNode file = AltNodeXML.xmlFromFileOrURL("src/test/resources/nodes.xml");
		AltNode project = file.getChild("project");
		assertEquals("2 project=demo[1 owner=me[]2 name=[11 null=abc[]]"
			+ "2 files=[1 count=2[]2 file=[1 path=a.v[]]2 file=[1 path=b.v[]2 note=[11 null=top level[]]]]"
			+ "2 empty=[]]", tree(project));
		AltNode again = AltNodeXML.xmlFromString(AltNodeXML.toXMLString(file));
		assertEquals(tree(project), tree(again.getChild("project")));
	}

	@Test(expected = AltNodeException.class)
	public void missingFileIsAnError() throws AltNodeException
	{
		AltNodeXML.xmlFromFileOrURL("src/test/resources/no_such.xml");
	}

	@Test(expected = AltNodeException.class)
	public void badXMLIsAnError() throws AltNodeException
	{
		AltNodeXML.xmlFromString("<a><b></a>");
	}
}
