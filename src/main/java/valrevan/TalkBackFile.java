/*
 * Builds an XML report for a system and writes it to a timestamped file in the Java temp
 * directory. The constructor fixes the output path, and writeTalkBackFile serializes the tree from
 * getTalkBackXML. That tree is a comment, then a talkback section holding three children in order:
 * the license section (parsed from an external command's output), the tool name and version, and
 * the system section. The system section lists each module with its wizard script argument
 * assignments.
 */
package valrevan;

import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Launcher;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeException;
import com.torrazo.utilities.altNode.AltNodeXML;

import jptf.jptf_2;

import sopc_builder.sopc_builder_2;

// TalkBackFile
//
// This class creates a talkback file for a PTF system

public class TalkBackFile
{
  /**
   * Supplies the system name and module list that getSystemSection walks.
   */
  sopc_system    system;
  sopc_builder_2 builder;

  AltNode  talkBackSummary;
  /**
   * Stays null when java.io.tmpdir is unset; writeTalkBackFile then skips writing and returns
   * null.
   */
  String   filePath;
  /**
   * Compared with "win32" only, to decide whether the license command gets backslash separators.
   */
  String   os;
  String   quartusDir;

  /**
   * Element names for the XML tree; the several *_NAME constants all share the value "name".
   */
  static final String TALKBACK = "talkback";
  static final String TOOL = "tool";
  static final String TOOL_NAME    = "name";
  static final String TOOL_VERSION = "version";

  static final String LICENSE  = "license";
  static final String HOST_ID  = "host_id";
  static final String NIC_ID = "nic_id";
  static final String CDRIVE_ID = "cdrive_id";

  static final String SYSTEM = "system";
  static final String SYSTEM_NAME = "name";

  static final String MODULE = "module";
  static final String MODULE_NAME = "name";
  static final String MODULE_KIND = "kind";

  static final String PARAMETER = "parameter";
  static final String PARAMETER_NAME = "name";
  static final String PARAMETER_VALUE = "value";

  static final String SOPC_BUILDER = "SOPC Builder";

  public TalkBackFile(sopc_system system, sopc_builder_2 builder, String os, String quartusDir)
  {
    this.system = system;
    this.builder = builder;
    this.os = os;
    this.quartusDir = quartusDir;


    // initialize and attempt to set up the talkback file
    this.filePath = null;
    this.talkBackSummary = null;
    // A null temp directory leaves filePath null, so nothing is written later.
    String tmpDir = getTempDirectory();
    if(tmpDir != null)
    {
      tmpDir = AltFile.uncygwinPath(tmpDir);

      // Removes every non-digit from the date string, so only digits follow the fixed prefix.
      String dateTime = "831" + AltConsole.dateTime().replaceAll("[^0-9]", "");
      // append system time to the end to remove collisions between multiple
      // java instances, because the AltConsole date only returns a single
      // value for the entire execution of the java jpf
      dateTime = dateTime + System.currentTimeMillis() % 1000;

      // The millisecond remainder is appended without zero padding, for example 901 or 7, so the
      // suffix length varies.
      String fileName = "quartus_talkback" + dateTime + ".xml";
      this.setFilePath(tmpDir + "/" + fileName);
    }
  }

  public void setFilePath(String filePath)
  {
    this.filePath = filePath;
  }

  /**
   * Returns the path even when the write fails; failures are only logged at debug level, and a
   * missing path returns null.
   */
  public String writeTalkBackFile()
  {
    if (filePath == null)
    {
      AltConsole.dprint(2, "No path specified for TalkBack file");
    }
    else
    {
      // The whole tree is built and serialized to one string before anything touches the file.
      String talkBackXML = AltNodeXML.toXMLString(getTalkBackXML());
      if (AltFile.writeFile(filePath, talkBackXML))
      {
        AltConsole.lprint(2, "Wrote talkback file to " +
                          AltString.quote(filePath));
      }
      else 
      {
        AltConsole.dprint(1, "Could not write " +
                          AltString.quote(filePath));
      }
    }
    return filePath;
  }

  public AltNode getTalkBackXML()
  {
    AltNode licenseNode = getLicenseSection();
    AltNode toolNode = getToolSection();
    AltNode systemNode = getSystemSection();

    String dateTime = AltConsole.dateTime();
    String comment = "This XML file (created on " + dateTime + ") contains limited information \n" +
                     "from the compilation of logic designs using Quartus II software (BUT NOT THE \n" +
                     "LOGIC DESIGN FILES) that will be transmitted to Altera Corporation through \n" +
                     "operation of the \"TalkBack\" feature.  To enable/disable this feature, run \n" +
                     "qtb_install.exe located in your quartus/bin folder.  For more information, go \n" +
                     "to license.txt.";

    // The sections are built before this root, so each one is finished when it is attached.
    AltNode talkBack = new AltNode(null, filePath, 4);
    AltNode.Builder b = new AltNode.Builder(talkBack);

    b.addComment(comment);
    b.beginSection(TALKBACK);
    b.addChild(licenseNode);
    b.addChild(toolNode);
    b.addChild(systemNode);

    return( talkBack );
  }

  /**
   * Writes one module section per module, each holding a parameter subsection for every assignment
   * child of WIZARD_SCRIPT_ARGUMENTS. Other children are skipped, and a module without that child
   * gets only its name and kind.
   */
  public AltNode getSystemSection()
  {
    AltNode systemNode = new AltNode(SYSTEM, null, 2);
    AltNode.Builder s = new AltNode.Builder(systemNode);
    s.addAssignment(SYSTEM_NAME, system.get_data());

    sopc_module[] modules = (sopc_module[]) system.get_modules().toArray(new sopc_module[0]);

    for (int i = 0; i < modules.length; i++)
    {
      sopc_module component = modules[i];
      String compName = component.get_data();
      String compKind = component.get_data("class");
      jptf_2 wsa = component.get_child_by_path("WIZARD_SCRIPT_ARGUMENTS");

      s.beginSection(MODULE);
      s.addAssignment(MODULE_NAME, compName);
      s.addAssignment(MODULE_KIND, compKind);

      if (wsa != null)
      {
        int count = wsa.get_child_count();
        for (int j = 0; j < count; j++)
        {
          jptf_2 node = wsa.get_child(j);
          if (node.is_assignment())
          {
            String name = node.get_name();
            String value = node.get_data();
            s.beginSection(PARAMETER);
            s.addAssignment(PARAMETER_NAME, name);
            s.addAssignment(PARAMETER_VALUE, value);
            s.endSection();
          }
        }
      }
      s.endSection();
    }      

    return( systemNode );
  }

  public AltNode getToolSection()
  {
    // The version comes from the static accessor, not from the stored builder instance.
    String version = sopc_builder_2.get_version();

    AltNode tool = new AltNode(TOOL, null, 2);
    AltNode.Builder b = new AltNode.Builder(tool);
    b.addXMLText(TOOL_NAME, SOPC_BUILDER);
    b.addXMLText(TOOL_VERSION, version);

    return( tool );
  }

  /**
   * Always returns a license node: null command output becomes empty, and a parse exception or a
   * missing license child yields an empty license element.
   */
  public AltNode getLicenseSection()
  {
    String cmd = quartusDir + "/bin/quartus_sh --tcl_eval get_license_xml";
    // The regex replacement "\\\\" puts a single backslash in place of each slash.
    if (os.equals("win32"))
      cmd = cmd.replaceAll("/", "\\\\");

    AltNode license = null;
    String result = Launcher.runCommand(cmd);

    if (result == null)
      result = "";
    // A leading "0" is dropped so the rest of the output can be parsed as XML.
    if (result.startsWith("0"))
      result = result.substring(1);

    try
    {
      license = AltNodeXML.xmlFromString(result);
      license = license.getChild("license");
    } 
    catch (AltNodeException e) {}

    if (license == null)
      license = new AltNode("license");

    return( license );
  }

  private static String getTempDirectory()
  {
    return( System.getProperty("java.io.tmpdir") );
  }
}
