package com.torrazo.utilities.altNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads XML into a tree of
 * {@link com.torrazo.utilities.altNode.AltNode AltNode}s and
 * writes such a tree back out as XML text.
 */
public class AltNodeXML {

	/**
	 * Constructs a (Java) subtree of XML nodes, given an XML
	 * filename or a URL.
	 * <p><b>
	 *	 Code Example:</b>
	 *	 <code><pre>
	 *	   AltNode proj = AltNodeXML.xmlFromFileOrURL("my.urlname");
	 *	 </pre></code>
	 * @param <code>filenameOrURL</code>
	 *	 a file on the system or a URL
	 * @return the root node of the (XML) node tree constructed
	 * @throws an {@link com.torrazo.utilities.altNode.AltNodeException AltNodeException}
	 *		if the file does not exist
	 *		or if there is an IO or parse problem
	 */
	public static AltNode xmlFromFileOrURL(String filenameOrURL) 
		throws AltNodeException 
	{
		File file;
	    InputStream stream=null;

		if (filenameOrURL.startsWith("http://")) {
			try {
				stream = new URL(filenameOrURL).openStream();
			} catch (IOException e) {
				throw new AltNodeException(e.getMessage());
			}
		} else {
			file = new File(filenameOrURL);
		    // Checking existence first gives a plain "does not exist" message instead of the
		    // stream constructor's exception text.
		    if (!file.exists())
		    	throw new AltNodeException(filenameOrURL + " does not exist");

		    try {
				stream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new AltNodeException(e.getMessage());
			}
		}
	
		// The stream opened above is closed by readXML once parsing ends; the name given here is
		// passed to the root node's constructor.
		return xmlFromInputStream(stream, filenameOrURL);
	}


	public static AltNode xmlFromString(String s)
		throws AltNodeException
	{
	    // The SAX parser reads bytes, so the string is encoded as UTF-8 first, and "(in-memory
	    // string)" stands in as the source name.
	    byte[] buf = s.getBytes(StandardCharsets.UTF_8);
	    return xmlFromInputStream(new ByteArrayInputStream(buf), "(in-memory string)");
	}


	public static AltNode xmlFromInputStream(InputStream istream, String fname)
		throws AltNodeException
	{
		AltNodeXML fxml = new AltNodeXML(istream, fname);
		AltNode theNode = fxml.readXML();
		if( theNode == null )
			throw new AltNodeException(fxml.getErrorString());

		return theNode;
	}


	/**
	 * Returns a string that is the XML representation of the
	 * node tree.<p>
	 * @param <code>theNode</code>
	 * an AltNode
	 * @return the string representation
	 */
	public static String toXMLString(AltNode theNode) 
	{
    	// Writing starts at indentation 0; the root itself adds no tag, so its children appear at
    	// 2 spaces.
    	StringBuffer stringBuffer = new StringBuffer();
		toXMLString(theNode, stringBuffer, 0);
    	return(stringBuffer.toString());
	}

	private AltNode theNode = null;
	private String filenameOrURL;
	private InputStream inStream;
	private String errorString;

	private AltNodeXML(InputStream stream, String filenameOrURL)
	{
		this.filenameOrURL = filenameOrURL;
		inStream = stream;
		errorString = "";
	}

	private String getErrorString()
	{
		return(errorString);
	}

	// Parses the stream into a new root node (kind 4) and closes the stream.
	private AltNode readXML() 
		throws AltNodeException 
	{
		AltNode.Builder	builder;

		// Kind 4 marks the root, which the writer skips when opening tags and never closes.
		theNode = new AltNode("xml", filenameOrURL, 4);
		builder = new AltNode.Builder(theNode);
		// The finally block closes the stream even when parsing fails; an IOException thrown while
		// closing replaces any parse exception already in flight.
		try {
			(new AltNodeXMLParser(this, builder, inStream)).parse();
		} finally {
			try {
				inStream.close();
			} catch (IOException ioe) {
				throw new AltNodeException(ioe.getMessage());
			}
		}
		return(theNode);
	}

	private AltNode getAltNode()
	{
		return(theNode);
	}


	private static class AltNodeXMLParser extends DefaultHandler
	{
	    AltNode.Builder	builder;
	    InputStream stream;
	    private final AltNodeXML owner;

	    public AltNodeXMLParser(AltNodeXML owner, AltNode.Builder builder, InputStream stream)
	    {
	    	this.owner = owner;
	        this.builder = builder;
	        this.stream = stream;
	    }

	    public void parse()
			throws AltNodeException 
	    {
	        try {
	            SAXParserFactory factory = SAXParserFactory.newInstance();
	            // Do not resolve external entities or DTDs
	            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	            SAXParser saxParser = factory.newSAXParser();
	            // The handler passes itself as the callback target, so the builder is filled as
	            // elements stream past.
	            saxParser.parse( stream, this );
	        } catch (Exception e) {
				// Any failure, including a parser that rejects one of the features above, becomes
				// an AltNodeException with " (XML)" appended.
				throw new AltNodeException(e.getMessage() + " (XML)");
	        }
	    }

		public void startElement (String namespace, String simplename, 
								  String name, Attributes attributes) 
		{
			AltNode node;

			// Each beginSection is paired with the endSection in endElement, so the builder's
			// nesting follows the element nesting.
			node = builder.beginSection(name, null);
			for (int i = 0; i < attributes.getLength(); i++) {
				String key = attributes.getQName(i);
				String value = attributes.getValue(i);
				// The "__value" attribute holds the section's own value
				if (key.equals("__value"))
					node.setValue(value);
				else
					builder.addAssignment(key,value);
			}

		}

		public void characters(char[] ch, int start, int length)
		{
		    // SAX may split a run of text over several calls, and each non-blank piece is added as
		    // its own text node.
		    String s = new String(ch, start, length);
		    // Skip whitespace-only text
		    if (s.matches("^\\s*$")) return;
		    builder.addXMLText(s);
		}

		public void endElement(String namespace, String simplename, String name)
		{
			builder.endSection();
		}

	}


	private static final String eol = System.getProperty("line.separator");
	static final int indentness = 2;
	public static void appendln(StringBuffer stringBuffer,
							  	int indentation,
								String desc)
	{
		int i = indentation;
		// Writes exactly indentation spaces; zero or a negative value writes none.
		while (i-- > 0)
			stringBuffer.append(" ");
		stringBuffer.append(desc+eol);
	}

	// The value with &, <, > and " written as entities
	private static String escape(String value)
	{
		// "&" is replaced first so the entities made by the later replacements are not escaped
		// again; "a<b&c" becomes "a&lt;b&amp;c".
		return(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
	}

	// Node kinds: 1 attribute, 2 section, 3 comment, 4 root, 11 XML text.
	private static void toXMLString(AltNode theNode, 
									StringBuffer stringBuffer,
									int indentation)
	{
		int i;
		int theKind = theNode.getKind();
		String theKey = theNode.getKey();
		String theValue = theNode.getValue();
		int numChildren = theNode.getChildCount();
		int numAttributes = 0;
		int numNonAttr = 0;
		String lastChildValue = null;
		int lastChildKind = 0;

		// This first pass only counts children; the counts choose which tag form is written below.
		for (i=0; i<numChildren; i++) {
			AltNode child = theNode.getChild(i);
			if (child.getKind() == 1) 
				numAttributes++;
			else {
				lastChildValue = child.getValue();
				lastChildKind = child.getKind();
				numNonAttr += 1;
			}
		}

		i = 0;
		switch (theKind) {
		case 3:
			appendln(stringBuffer,indentation,"<!--");
			appendln(stringBuffer,indentation + indentness,theValue);
			appendln(stringBuffer,indentation,"-->");
			break;
		case 1:
			appendln(stringBuffer,indentation,theKey + "=\"" + escape(theValue) + "\"");
			break;
		case 2:
			String chunk = "";
			// The node's own value goes out as a __value attribute, which startElement reads back
			// into setValue.
			if (theValue.length() > 0)
				chunk = " " + "__value" + "=" + "\"" + escape(theValue) + "\"";
			chunk = theKey + chunk;
			// A section with no children becomes "<key />". With only non-attribute children the
			// tag is closed on this line. With attributes it stays open as "<key" until the
			// attribute loop finishes.
			if (numAttributes == 0 && numNonAttr == 0) {
				appendln(stringBuffer,indentation,"<" + chunk + " />");
			}
			else if (numAttributes == 0) {
				String lastLine = "<" + chunk + ">";
				// A single text child under 100 characters is put inline, for example
				// "<name>Bob</name>" (16 characters). Zeroing numNonAttr then stops the child from
				// being written again and skips the separate closing tag.
				if (numNonAttr == 1 && lastChildKind == 11) {
					String trialLine = "<"+chunk+">"+ escape(lastChildValue) + "</"+theKey+">";
					if (trialLine.length() < 100) {
						lastLine = trialLine;
						numNonAttr = 0;
					}
				}
				appendln(stringBuffer,indentation,lastLine);
			}
			else
				appendln(stringBuffer,indentation,"<" + chunk);
			break;
		case 11:
			appendln(stringBuffer,indentation, escape(theValue));
			break;
		default:
			break;
		}
		indentation += indentness;
		if (numAttributes > 0) {
			for (i=0; i<numChildren; i++) {
				AltNode child = theNode.getChild(i);
				if (child.getKind() == 1) 
					toXMLString(child, stringBuffer, indentation);
			}
			// The open tag is closed at child indentation: "/>" if nothing else follows, ">" if
			// body children come next.
			if (numNonAttr == 0)
				appendln(stringBuffer, indentation, "/>");
			else
				appendln(stringBuffer, indentation, ">");
		}
		if (numNonAttr > 0) {
			for (i=0; i<numChildren; i++) {
				AltNode child = theNode.getChild(i);
				if (child.getKind() != 1) 
					toXMLString(child, stringBuffer, indentation);
			}
			indentation -= indentness;
			// The root gets no closing tag, which matches the missing opening tag from the default
			// case.
			if (theKind!=4)
				appendln(stringBuffer,indentation,"</" + theKey + ">");
		}
		else
			indentation -= indentness;
	}

}
