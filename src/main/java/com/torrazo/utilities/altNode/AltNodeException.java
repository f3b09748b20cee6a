package com.torrazo.utilities.altNode;

/**
 * Thrown by {@link com.torrazo.utilities.altNode.AltNodeXML AltNodeXML} when XML
 * cannot be read: a missing file, an IO problem or bad XML.
 */
public class AltNodeException extends Exception {

	public AltNodeException(String message)
	{
		super(message);
	}
}
