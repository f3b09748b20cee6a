package jptf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Node of a PTF tree. The node is a Vector of its children and holds a name, a data string, its
 * parent and the kind flags. A file node holds the top level of a PTF file and is named by its
 * path. Sections read as "NAME data { ... }", assignments as "name = "value";" and comments run
 * from '#' to the end of the line.
 */
public class jptf_2 extends Vector
{
  public String m_name = "";

  public String m_data = "";

  public jptf_2 m_parent = null;

  public boolean m_is_section = false;

  public boolean m_is_file = false;

  public boolean m_is_comment = false;

  public boolean m_is_stored = true;

  public jptf_2()
  {
  }

  /**
   * Only sets the parent link; the caller adds the node to the parent when it wants it there.
   */
  public jptf_2(jptf_2 parent, String name, String data)
  {
    m_parent = parent;
    m_name = (name == null) ? "" : name;
    m_data = (data == null) ? "" : data;
  }

  /*
   * Nodes are compared by identity, so that removing or finding a node never hits an equal twin.
   */
  public boolean equals(Object o)
  {
    return this == o;
  }

  public int hashCode()
  {
    return System.identityHashCode(this);
  }

  /*************************************************
   * Reading
   ************************************************/

  /**
   * An empty file node for the path; nothing is read.
   */
  public static jptf_2 new_jptf_file(String path)
  {
    jptf_2 file = new jptf_2(null, path, "");
    file.m_is_file = true;
    return file;
  }

  /**
   * Null when the file is missing or does not parse.
   */
  public static jptf_2 new_jptf_from_file(String path)
  {
    try
    {
      return new_jptf_from_file_validated(path);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static jptf_2 new_jptf_from_file_validated(String path) throws IOException
  {
    File file = new File(path);
    if (file.isFile() == false)
    {
      throw new IOException(path + " does not exist");
    }
    jptf_2 root = new_jptf_file(path);
    try (InputStream stream = new FileInputStream(file))
    {
      root.parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8), path);
    }
    return root;
  }

  /**
   * Returns the first section of the text; its parent is the file node that holds the whole text.
   */
  public static jptf_2 new_jptf_from_string(String text)
  {
    jptf_2 root = new_jptf_file("");
    try
    {
      root.parse(text, "(string)");
    }
    catch (IOException e)
    {
      return null;
    }
    for (int i = 0; i < root.get_child_count(); i++)
    {
      if (root.get_child(i).is_section())
      {
        return root.get_child(i);
      }
    }
    return null;
  }

  /**
   * Reads a class-path resource into a file node named by the resource; null when there is none.
   */
  public static jptf_2 new_jptf_from_url(String resource)
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null)
    {
      loader = jptf_2.class.getClassLoader();
    }
    try (InputStream stream = loader.getResourceAsStream(resource))
    {
      if (stream == null)
      {
        return null;
      }
      jptf_2 root = new_jptf_file(resource);
      root.parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8), resource);
      return root;
    }
    catch (IOException e)
    {
      return null;
    }
  }

  public static void dump_message(String caller, Object message)
  {
    System.out.println(caller + ": " + message);
  }

  /**
   * Parses PTF text into the children of this node.
   */
  private void parse(String text, String where) throws IOException
  {
    int[] pos =
    { 0 };
    parse_body(text, pos, where);
    if (pos[0] < text.length())
    {
      throw new IOException(where + ": unexpected '}' at offset " + pos[0]);
    }
  }

  private void parse_body(String text, int[] pos, String where) throws IOException
  {
    while (true)
    {
      skip_space(text, pos);
      if (pos[0] >= text.length() || text.charAt(pos[0]) == '}')
      {
        return;
      }
      char c = text.charAt(pos[0]);
      if (c == '#')
      {
        int end = text.indexOf('\n', pos[0]);
        if (end < 0)
        {
          end = text.length();
        }
        jptf_2 comment = new jptf_2(this, "#", strip_cr(text.substring(pos[0] + 1, end)));
        comment.m_is_comment = true;
        addElement(comment);
        pos[0] = end;
        continue;
      }
      String name = read_word(text, pos);
      if (name.length() == 0)
      {
        throw new IOException(where + ": unexpected '" + c + "' at offset " + pos[0]);
      }
      skip_space(text, pos);
      if (pos[0] < text.length() && text.charAt(pos[0]) == '=')
      {
        pos[0]++;
        skip_space(text, pos);
        String value;
        if (pos[0] < text.length() && text.charAt(pos[0]) == '"')
        {
          value = read_quoted(text, pos, where);
          skip_space(text, pos);
        }
        else
        {
          int end = text.indexOf(';', pos[0]);
          if (end < 0)
          {
            throw new IOException(where + ": missing ';' after " + name);
          }
          value = text.substring(pos[0], end).trim();
          pos[0] = end;
        }
        if (pos[0] >= text.length() || text.charAt(pos[0]) != ';')
        {
          throw new IOException(where + ": missing ';' after " + name);
        }
        pos[0]++;
        addElement(new jptf_2(this, name, value));
        continue;
      }
      // A section header: the words up to '{' are its data.
      StringBuffer data = new StringBuffer();
      while (true)
      {
        skip_space(text, pos);
        if (pos[0] >= text.length())
        {
          throw new IOException(where + ": missing '{' after " + name);
        }
        c = text.charAt(pos[0]);
        if (c == '{')
        {
          pos[0]++;
          break;
        }
        String word = (c == '"') ? read_quoted(text, pos, where) : read_word(text, pos);
        if (word.length() == 0 && c != '"')
        {
          throw new IOException(where + ": unexpected '" + c + "' in section " + name);
        }
        if (data.length() > 0)
        {
          data.append(' ');
        }
        data.append(word);
      }
      jptf_2 section = new jptf_2(this, name, data.toString());
      section.m_is_section = true;
      addElement(section);
      section.parse_body(text, pos, where);
      if (pos[0] >= text.length())
      {
        throw new IOException(where + ": missing '}' for " + name);
      }
      pos[0]++;
    }
  }

  private static String strip_cr(String s)
  {
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }

  private static void skip_space(String text, int[] pos)
  {
    while (pos[0] < text.length() && Character.isWhitespace(text.charAt(pos[0])))
    {
      pos[0]++;
    }
  }

  private static boolean is_word_char(char c)
  {
    return !Character.isWhitespace(c) && "{}=;\"#".indexOf(c) < 0;
  }

  private static String read_word(String text, int[] pos)
  {
    int start = pos[0];
    while (pos[0] < text.length() && is_word_char(text.charAt(pos[0])))
    {
      pos[0]++;
    }
    return text.substring(start, pos[0]);
  }

  private static String read_quoted(String text, int[] pos, String where) throws IOException
  {
    StringBuffer value = new StringBuffer();
    for (int i = pos[0] + 1; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == '"' || text.charAt(i + 1) == '\\'))
      {
        value.append(text.charAt(++i));
      }
      else if (c == '"')
      {
        pos[0] = i + 1;
        return value.toString();
      }
      else
      {
        value.append(c);
      }
    }
    throw new IOException(where + ": unterminated string");
  }

  /*************************************************
   * Writing
   ************************************************/

  private static String quote(String s)
  {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static String section_data(String data)
  {
    if (data.length() == 0)
    {
      return "";
    }
    boolean plain = data.equals(data.trim()) && data.indexOf("  ") < 0;
    for (int i = 0; i < data.length() && plain; i++)
    {
      plain = is_word_char(data.charAt(i)) || data.charAt(i) == ' ';
    }
    return " " + (plain ? data : quote(data));
  }

  /**
   * One line that names the node: the assignment, the section header or the comment.
   */
  public String toStringUnit()
  {
    if (is_comment())
    {
      return "#" + m_data;
    }
    if (is_section())
    {
      return m_name + section_data(m_data);
    }
    return m_name + " = " + quote(m_data) + ";";
  }

  /**
   * The PTF text of this node and everything below it; entries not stored are left out.
   */
  public String toStringDeep()
  {
    StringBuffer buffer = new StringBuffer();
    if (is_file())
    {
      write_children(buffer, "");
    }
    else
    {
      write_node(buffer, "");
    }
    return buffer.toString();
  }

  private void write_node(StringBuffer buffer, String indent)
  {
    buffer.append(indent).append(toStringUnit()).append('\n');
    if (is_section())
    {
      buffer.append(indent).append("{\n");
      write_children(buffer, indent + "   ");
      buffer.append(indent).append("}\n");
    }
  }

  private void write_children(StringBuffer buffer, String indent)
  {
    for (int i = 0; i < get_child_count(); i++)
    {
      jptf_2 child = get_child(i);
      if (child.m_is_stored)
      {
        child.write_node(buffer, indent);
      }
    }
  }

  /**
   * Writes the file node that holds this node to the path that names it.
   */
  public void write_ptf_file()
  {
    jptf_2 file = this;
    while (file != null && file.is_file() == false)
    {
      file = file.get_parent();
    }
    if (file == null || file.get_name().length() == 0)
    {
      return;
    }
    try (Writer writer = new OutputStreamWriter(new java.io.FileOutputStream(file.get_name()), StandardCharsets.UTF_8))
    {
      writer.write(file.toStringDeep());
    }
    catch (IOException e)
    {
      dump_message("jptf_2.write_ptf_file", "Could not write " + file.get_name() + ": " + e.getMessage());
    }
  }

  /*************************************************
   * Access
   ************************************************/

  public String get_name()
  {
    return m_name;
  }

  public void set_name(String name)
  {
    m_name = name;
  }

  public String get_data()
  {
    return m_data;
  }

  public void set_data(String data)
  {
    m_data = data;
  }

  public String get_data(String path)
  {
    return get_data_by_path(path);
  }

  /**
   * Sets the assignment at the path, making the sections on the way that are missing.
   */
  public void set_data(String path, String value)
  {
    int slash = path.lastIndexOf('/');
    jptf_2 section = (slash < 0) ? this : get_section_by_path(path.substring(0, slash));
    section.add_child_data(path.substring(slash + 1), value);
  }

  public void set_data(String path, boolean value)
  {
    set_data(path, value ? "1" : "0");
  }

  /**
   * The data of the node at the path, "" when there is none.
   */
  public String get_data_by_path(String path)
  {
    jptf_2 node = get_child_by_path(path);
    return (node == null) ? "" : node.get_data();
  }

  public jptf_2 get_parent()
  {
    return m_parent;
  }

  public void set_parent(jptf_2 parent)
  {
    m_parent = parent;
  }

  public int get_child_count()
  {
    return size();
  }

  /**
   * Null past either end.
   */
  public jptf_2 get_child(int index)
  {
    if (index < 0 || index >= size())
    {
      return null;
    }
    return (jptf_2) elementAt(index);
  }

  /**
   * The first child whose name, or "name data", is the segment.
   */
  private jptf_2 find_child(String segment)
  {
    int space = segment.indexOf(' ');
    String name = (space < 0) ? segment : segment.substring(0, space);
    String data = (space < 0) ? null : segment.substring(space + 1);
    for (int i = 0; i < get_child_count(); i++)
    {
      jptf_2 child = get_child(i);
      if (child.is_comment() == false && child.m_name.equals(name) && (data == null || child.m_data.equals(data)))
      {
        return child;
      }
    }
    return null;
  }

  /**
   * Follows a path of segments "NAME" or "NAME data" joined by "/"; null when a segment is missing.
   */
  public jptf_2 get_child_by_path(String path)
  {
    jptf_2 node = this;
    for (String segment : path.split("/"))
    {
      if (segment.length() > 0)
      {
        node = node.find_child(segment);
        if (node == null)
        {
          return null;
        }
      }
    }
    return node;
  }

  /**
   * Like get_child_by_path, but makes the sections that are missing.
   */
  public jptf_2 get_section_by_path(String path)
  {
    jptf_2 node = this;
    for (String segment : path.split("/"))
    {
      if (segment.length() > 0)
      {
        jptf_2 child = node.find_child(segment);
        if (child == null)
        {
          int space = segment.indexOf(' ');
          child = new jptf_2(node, (space < 0) ? segment : segment.substring(0, space), (space < 0) ? "" : segment.substring(space + 1));
          child.m_is_section = true;
          node.add_child(child);
        }
        node = child;
      }
    }
    return node;
  }

  public void add_child(jptf_2 child)
  {
    child.m_parent = this;
    if (m_is_file == false)
    {
      m_is_section = true;
    }
    addElement(child);
  }

  /**
   * Sets the assignment of that name, adding it when there is none.
   */
  public jptf_2 add_child_data(String name, String value)
  {
    jptf_2 child = find_child(name);
    if (child == null || child.is_assignment() == false)
    {
      child = new jptf_2(this, name, value);
      add_child(child);
    }
    child.m_data = (value == null) ? "" : value;
    return child;
  }

  public void remove_child(int index)
  {
    jptf_2 child = get_child(index);
    if (child != null)
    {
      removeElementAt(index);
      child.m_parent = null;
    }
  }

  public void delete_ptf(jptf_2 child)
  {
    int index = indexOf(child);
    if (index >= 0)
    {
      remove_child(index);
    }
  }

  /**
   * Copies every child of this node, deeply, into dest.
   */
  public void copy_ptf(jptf_2 dest)
  {
    for (int i = 0; i < get_child_count(); i++)
    {
      jptf_2 child = get_child(i);
      jptf_2 copy = new jptf_2(dest, child.m_name, child.m_data);
      copy.m_is_section = child.m_is_section;
      copy.m_is_comment = child.m_is_comment;
      copy.m_is_stored = child.m_is_stored;
      dest.add_child(copy);
      child.copy_ptf(copy);
    }
  }

  /**
   * Merges the children of src into this node: assignments are set, sections are merged into the
   * section of the same name and data, or copied when there is none.
   */
  public void merge_ptf(jptf_2 src)
  {
    for (int i = 0; i < src.get_child_count(); i++)
    {
      jptf_2 child = src.get_child(i);
      if (child.is_section())
      {
        get_section_by_path(child.m_name + (child.m_data.length() > 0 ? " " + child.m_data : "")).merge_ptf(child);
      }
      else if (child.is_assignment())
      {
        add_child_data(child.m_name, child.m_data);
      }
    }
  }

  /*************************************************
   * Kind
   ************************************************/

  public boolean is_section()
  {
    return m_is_section;
  }

  public void set_is_section(boolean is_section)
  {
    m_is_section = is_section;
  }

  public boolean is_assignment()
  {
    return !m_is_section && !m_is_comment && !m_is_file;
  }

  public boolean is_comment()
  {
    return m_is_comment;
  }

  public boolean is_file()
  {
    return m_is_file;
  }

  public void set_is_file(boolean is_file)
  {
    m_is_file = is_file;
  }

  public void set_is_stored(boolean is_stored)
  {
    m_is_stored = is_stored;
  }
}
