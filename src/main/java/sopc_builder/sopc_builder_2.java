package sopc_builder;

import calvovex.calvovex_standalone;
import calvovex.sopc_version;

/**
 * The tool itself, as the files it writes name it.
 */
public class sopc_builder_2
{
  /**
   * The version text of the version.ptf in the install folder.
   */
  public static String get_version()
  {
    return sopc_version.get_version_text(calvovex_standalone.get_install_dir());
  }
}
