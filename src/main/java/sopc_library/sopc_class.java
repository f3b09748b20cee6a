package sopc_library;

import java.util.Vector;

import jptf.jptf_2;

import calvovex.calvovex_2;
import calvovex.calvovex_standalone;

/**
 * A component of the library: the CLASS section of a class.ptf and the folder that holds it.
 */
public class sopc_class
{
  private jptf_2 m_ptf;

  private String m_path;

  sopc_class(jptf_2 ptf, String path)
  {
    m_ptf = ptf;
    m_path = path;
  }

  /**
   * Null when no class of that name has been found.
   */
  public static sopc_class get_class_by_name(String name)
  {
    return sopc_library_2.get_install().get_class(name);
  }

  /**
   * Looks through the search paths again, for a class added since they were read.
   */
  public static void discover_sopc_components(String name)
  {
    sopc_library_2.debug_message("sopc_library: looking again for " + name);
    sopc_library_2.rescan();
  }

  /**
   * The classes whose name starts with the prefix; "" gives every class.
   */
  public static sopc_class[] get_software_classes(String prefix)
  {
    Vector classes = sopc_library_2.get_install().get_classes();
    Vector result = new Vector();
    for (int i = 0; i < classes.size(); i++)
    {
      if (((sopc_class) classes.get(i)).get_name().startsWith(prefix))
        result.add(classes.get(i));
    }
    return (sopc_class[]) result.toArray(new sopc_class[0]);
  }

  /**
   * The classes whose MODULE_DEFAULTS say Is_Adapter = "1", in the order they were found.
   */
  public static sopc_class[] get_adapter_classes()
  {
    Vector classes = sopc_library_2.get_install().get_classes();
    Vector result = new Vector();
    for (int i = 0; i < classes.size(); i++)
    {
      sopc_class cl = (sopc_class) classes.get(i);
      if (cl.get_ptf().get_data_by_path("MODULE_DEFAULTS/SYSTEM_BUILDER_INFO/Is_Adapter").equals("1"))
        result.add(cl);
    }
    return (sopc_class[]) result.toArray(new sopc_class[0]);
  }

  public jptf_2 get_ptf()
  {
    return m_ptf;
  }

  public String get_path()
  {
    return m_path;
  }

  public String get_name()
  {
    return m_ptf.get_data();
  }

  /**
   * The CLASS section names the Java class of each program in an assignment of the program's name,
   * e.g. Adapter_Program = "valrevan.sopc_default_adapter". Null when it names none or the class
   * cannot be made. The class's jar files are added to the wizard's class loader first.
   */
  public Object get_component_program(String program_name)
  {
    jptf_2 program = m_ptf.get_child_by_path(program_name);
    if (program == null || program.is_assignment() == false || program.get_data().length() == 0)
      return null;
    if (calvovex_2.get_controller() instanceof calvovex_standalone)
      ((calvovex_standalone) calvovex_2.get_controller()).add_jar_files_to_class_loader(this);
    return calvovex_2.java_new_class_instance(program.get_data());
  }
}
