package sopc_library;
// PLACEHOLDER
public class sopc_install extends jptf.jptf_2
{
  public String get_data() { return ""; }
  public void save_to_file(String f) { }
}
