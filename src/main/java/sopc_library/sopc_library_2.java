package sopc_library;
import java.io.PrintStream;
// PLACEHOLDER
public class sopc_library_2 extends jptf.jptf_2
{
  public static void add_path(String p) { }
  public static sopc_install get_install() { return new sopc_install(); }
  public static sopc_library_2 get_library() { return new sopc_library_2(); }
  public static void set_debug_out(PrintStream p) { }
  public static void debug_message(String m) { }
  public static String get_local_dir() { return ""; }
  public static String get_local_filename(String f) { return f; }
}
