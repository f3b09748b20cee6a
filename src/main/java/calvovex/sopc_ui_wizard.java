package calvovex;
import jptf.jptf_2;
// PLACEHOLDER
public class sopc_ui_wizard extends sopc_ui_frame
{
  public jptf_2 m_ptf_module;
  public void process_dub_script(jptf_2 s) { }
  public void merge_literal_settings(jptf_2 s, jptf_2 m) { }
  public boolean wait_on_process(boolean first) { return false; }
  public void invoke_dialog(jptf_2 d) { }
}
