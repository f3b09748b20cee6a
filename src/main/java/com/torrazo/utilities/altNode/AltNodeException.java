package com.torrazo.utilities.altNode;
// PLACEHOLDER
public class AltNodeException extends Exception
{
	public AltNodeException(String message) { super(message); }
}
