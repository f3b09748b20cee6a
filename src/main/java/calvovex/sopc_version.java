package calvovex;
// PLACEHOLDER
public class sopc_version
{
  public static String get_version_text(String dir) { return ""; }
}
