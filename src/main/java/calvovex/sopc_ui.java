package calvovex;
import java.awt.Container;
import java.awt.Font;
import javax.swing.JComponent;
import jptf.jptf_2;
// PLACEHOLDER
public class sopc_ui extends sopc_section
{
  public static boolean gui_enabled = false;
  public static Font m_font_mono_plain = new Font("Monospaced", Font.PLAIN, 12);
  public void initialize() { }
  public void set_component(JComponent c) { }
  public JComponent get_component() { return null; }
  public Container get_container() { return null; }
  protected boolean need_glue() { return true; }
  public void set_visible(boolean v) { }
  public void set_value(String v, sopc_node n) { }
  public void update_to_source() { }
  public void process_script(jptf_2 s) { }
  public void add_message(sopc_message m) { }
}
