package calvovex;

import jptf.jptf_2;

/**
 * The version of the installed tool, read from the version.ptf in the sopc directory.
 */
public class sopc_version
{
  /**
   * "<number> Build <build>", e.g. "5.1 Build 176"; "" when there is no version.ptf or it has no
   * number.
   */
  public static String get_version_text(String sopc_directory)
  {
    jptf_2 version_ptf = jptf_2.new_jptf_from_file(sopc_directory + "/version.ptf");
    if (version_ptf == null || version_ptf.get_data_by_path("number").equals(""))
    {
      return "";
    }
    String build = version_ptf.get_data_by_path("build");
    return version_ptf.get_data_by_path("number") + (build.equals("") ? "" : " Build " + build);
  }
}
