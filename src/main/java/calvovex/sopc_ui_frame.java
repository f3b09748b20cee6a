package calvovex;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
// PLACEHOLDER
public class sopc_ui_frame extends sopc_ui
{
  public void export_context(sopc_context c) { }
  public void post_event(sopc_event e) { }
  public void queue_event(sopc_event e) { }
  public sopc_event_queue get_event_queue() { return null; }
  public JMenuBar get_menu_bar() { return null; }
  public JRootPane get_root_pane() { return null; }
  public sopc_ui_pages get_pages_ui() { return null; }
}
