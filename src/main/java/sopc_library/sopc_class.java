package sopc_library;
import jptf.jptf_2;
// PLACEHOLDER
public class sopc_class
{
  public static sopc_class get_class_by_name(String n) { return null; }
  public static sopc_class[] get_software_classes(String n) { return new sopc_class[0]; }
  public static void discover_sopc_components(String n) { }
  public static sopc_class[] get_adapter_classes() { return new sopc_class[0]; }
  public jptf_2 get_ptf() { return null; }
  public String get_path() { return ""; }
  public String get_name() { return ""; }
  public Object get_component_program(String n) { return null; }
}
