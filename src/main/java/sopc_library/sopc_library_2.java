package sopc_library;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import jptf.jptf_2;

/**
 * The component library. Its node lists the search paths; each folder below a search path that
 * holds a class.ptf with a CLASS section is a component, listed in the install node.
 */
public class sopc_library_2 extends jptf_2
{
  private static sopc_library_2 m_library = new sopc_library_2();

  private static sopc_install m_install = new sopc_install();

  private static PrintStream m_debug_out = null;

  public sopc_library_2()
  {
    super(null, "LIBRARY", "");
    m_is_section = true;
  }

  public static sopc_library_2 get_library()
  {
    return m_library;
  }

  public static sopc_install get_install()
  {
    return m_install;
  }

  /**
   * Takes one path or a "+"-separated list; empty entries are skipped. Every class.ptf below each
   * path is added to the install.
   */
  public static void add_path(String paths)
  {
    if (paths == null)
      return;
    String[] path_array = paths.split("\\+");
    for (int i = 0; i < path_array.length; i++)
    {
      if (path_array[i].trim().length() == 0)
        continue;
      m_library.add_child(new jptf_2(m_library, "path", path_array[i]));
      find_classes(new File(path_array[i]));
    }
  }

  /**
   * Reads every search path again, so that components added since are found.
   */
  static void rescan()
  {
    for (int i = 0; i < m_library.get_child_count(); i++)
      find_classes(new File(m_library.get_child(i).get_data()));
  }

  private static void find_classes(File dir)
  {
    File[] files = dir.listFiles();
    if (files == null)
      return;
    Arrays.sort(files);
    File class_ptf = new File(dir, "class.ptf");
    if (class_ptf.isFile())
      m_install.add_class(class_ptf);
    for (int i = 0; i < files.length; i++)
    {
      if (files[i].isDirectory())
        find_classes(files[i]);
    }
  }

  public static void set_debug_out(PrintStream out)
  {
    m_debug_out = out;
  }

  public static void debug_message(String message)
  {
    if (m_debug_out != null)
      m_debug_out.println(message);
  }

  /**
   * The user's folder, where the local .sopc_builder settings file lives.
   */
  public static String get_local_dir()
  {
    return System.getProperty("user.home");
  }

  public static String get_local_filename(String file_name)
  {
    return get_local_dir() + File.separator + file_name;
  }
}
