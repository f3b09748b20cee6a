package sopc_library;

import java.io.File;
import java.util.Vector;

import com.torrazo.utilities.AltFile;

import jptf.jptf_2;

import calvovex.calvovex_standalone;

/**
 * The install.ptf: one "CLASS <name>" section for each class found, with the folder it is in. The
 * node's data is the old install location, the install.ptf in the sopc directory's bin folder.
 */
public class sopc_install extends jptf_2
{
  private Vector m_classes = new Vector();

  public sopc_install()
  {
    super(null, "install.ptf", "");
    m_is_file = true;
  }

  public String get_data()
  {
    return calvovex_standalone.get_install_dir() + File.separator + "bin" + File.separator + "install.ptf";
  }

  /**
   * The first class of a name found stays; a class.ptf that does not parse, or has no CLASS
   * section, is skipped.
   */
  void add_class(File class_ptf)
  {
    jptf_2 file = jptf_2.new_jptf_from_file(class_ptf.getPath());
    jptf_2 section = (file == null) ? null : file.get_child_by_path("CLASS");
    if (section == null || section.is_section() == false)
    {
      sopc_library_2.debug_message("sopc_library: no CLASS section in " + class_ptf);
      return;
    }
    if (get_class(section.get_data()) != null)
      return;
    String path = class_ptf.getParent();
    m_classes.add(new sopc_class(section, path));
    get_section_by_path("CLASS " + section.get_data()).add_child_data("class_directory", path);
  }

  sopc_class get_class(String name)
  {
    for (int i = 0; i < m_classes.size(); i++)
    {
      sopc_class cl = (sopc_class) m_classes.get(i);
      if (cl.get_name().equals(name))
        return cl;
    }
    return null;
  }

  Vector get_classes()
  {
    return m_classes;
  }

  public void save_to_file(String file_name)
  {
    AltFile.writeFile(file_name, toStringDeep());
  }
}
