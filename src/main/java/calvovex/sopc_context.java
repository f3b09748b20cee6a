package calvovex;
import jptf.jptf_2;
// PLACEHOLDER
public class sopc_context extends sopc_section
{
  public jptf_2 get_context(String name) { return null; }
  public void add_context(String name, jptf_2 node) { }
  public String get_root_arg(String name) { return ""; }
  public boolean have_root_arg(String name) { return false; }
  public void set_root_arg(String name, String value) { }
  public jptf_2 get_root_data() { return this; }
  public sopc_context get_root_context() { return this; }
  public jptf_2 get_var_node(String name) { return null; }
  public void set_var_node(String name, jptf_2 node) { }
  public String cache_variable(String e) { return e; }
  public jptf_2 get_variable(String e, sopc_node n) { return null; }
  public String get_variable_str(String e, sopc_node n) { return ""; }
  public void set_variable(String e, sopc_node n, String v) { }
  public void set_base_path(String p) { }
  public sopc_message_tree get_message_tree() { return new sopc_message_tree(); }
  public void set_message(Object owner, Object key, Object message) { }
  public sopc_ui create_ui(sopc_ui_frame owner) { return null; }
}
