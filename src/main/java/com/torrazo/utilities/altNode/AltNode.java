package com.torrazo.utilities.altNode;
// PLACEHOLDER
public class AltNode
{
	public AltNode(String key) { }
	public AltNode(String key, String value, int kind) { }
	public String getKey() { return ""; }
	public String getValue() { return ""; }
	public void setValue(String v) { }
	public int getKind() { return 0; }
	public AltNode getChild(int i) { return null; }
	public AltNode getChild(String k) { return null; }
	public int getChildCount() { return 0; }
	public static class Builder
	{
		public Builder(AltNode n) { }
		public AltNode beginSection(String k) { return null; }
		public AltNode beginSection(String k, String v) { return null; }
		public void endSection() { }
		public void addAssignment(String k, String v) { }
		public void addXMLText(String t) { }
		public void addXMLText(String k, String t) { }
		public void addComment(String c) { }
		public void addChild(AltNode n) { }
	}
}
