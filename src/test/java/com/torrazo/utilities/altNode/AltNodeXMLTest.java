/*
 * Tests that AltNodeXML reads XML from a file, a URL or a string into an AltNode tree, and that
 * toXMLString writes a tree that reads back the same. A missing file and mismatched tags both
 * raise AltNodeException. The tree helper flattens a node and its children into one string, so a
 * whole subtree is checked with a single assertEquals.
 */
package com.torrazo.utilities.altNode;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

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
		// The expected string is the whole project subtree; the XML written from it must read back
		// to the same string.
		assertEquals("2 project=demo[1 owner=me[]2 name=[11 null=abc[]]"
			+ "2 files=[1 count=2[]2 file=[1 path=a.v[]]2 file=[1 path=b.v[]2 note=[11 null=top level[]]]]"
			+ "2 empty=[]]", tree(project));
		AltNode again = AltNodeXML.xmlFromString(AltNodeXML.toXMLString(file));
		assertEquals(tree(project), tree(again.getChild("project")));
	}

	@Test
	public void urlReads() throws Exception
	{
		// Port 0 lets the system pick a free port, which the URL below reads back through
		// getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/nodes.xml", exchange -> {
			byte[] body = Files.readAllBytes(Paths.get("src/test/resources/nodes.xml"));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			AltNode file = AltNodeXML.xmlFromFileOrURL("http://127.0.0.1:" + server.getAddress().getPort() + "/nodes.xml");
			assertEquals("demo", file.getChild("project").getValue());
		} finally {
			// Stopping in finally frees the port even when the read or the assertion fails.
			server.stop(0);
		}
	}

	// Quotes, ampersands and less-than signs in values and text are written as entities
	@Test
	public void specialCharactersReadBack() throws AltNodeException
	{
		// The assertions below show that the __value attribute becomes the node's own value and
		// that entities come back decoded.
		AltNode a = AltNodeXML.xmlFromString("<a __value=\"x&amp;y\" b=\"&lt;&quot;\">1 &lt; 2</a>").getChild("a");
		AltNode again = AltNodeXML.xmlFromString(AltNodeXML.toXMLString(a)).getChild("a");
		assertEquals("x&y", again.getValue());
		assertEquals("<\"", again.getChild("b").getValue());
	}

	@Test(expected = AltNodeException.class)
	public void missingFileIsAnError() throws AltNodeException
	{
		AltNodeXML.xmlFromFileOrURL("src/test/resources/no_such.xml");
	}

	@Test(expected = AltNodeException.class)
	public void badXMLIsAnError() throws AltNodeException
	{
		// The inner b is never closed before a ends.
		AltNodeXML.xmlFromString("<a><b></a>");
	}
}
