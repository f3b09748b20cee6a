package calvovex;
import jptf.jptf_2;
// PLACEHOLDER
public class sopc_event extends sopc_node
{
  public sopc_event(String text) { }
  public sopc_event(jptf_2 script_node) { }
  public sopc_event(String action, sopc_node node, sopc_node source) { }
  public String get_action() { return ""; }
  public boolean is_immediate() { return false; }
  public void set_completed(boolean c) { }
  public Object get_message() { return null; }
}
