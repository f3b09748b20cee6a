package calvovex;
// PLACEHOLDER
public class sopc_section extends sopc_node
{
  public String get_assignment(String name) { return ""; }
  public String get_assignment(String name, String d) { return d; }
  public boolean get_assignment_bool(String name, boolean d) { return d; }
  public int get_assignment_int(String name, int d) { return d; }
  public String get_html_assignment(String name) { return ""; }
  public Object get_defined_action() { return "select"; }
  public sopc_context get_sopc_context() { return null; }
}
