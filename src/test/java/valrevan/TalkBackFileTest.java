/*
 * Checks that TalkBackFile turns the system in talkback.ptf into an XML report in the temporary
 * directory, which writeAndRead parses back with AltNodeXML and then deletes. One test points the
 * tool directory at the stubs folder and checks the tool name, a version element, a host_id of
 * none and the modules with their parameters. The other passes a directory that does not exist and
 * expects the license element to be written with no children.
 */
package valrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeException;
import com.torrazo.utilities.altNode.AltNodeXML;

public class TalkBackFileTest
{
  // Writes the talkback file for the test system and reads back its talkback element
  private static AltNode writeAndRead(String quartusDir) throws AltNodeException
  {
    // The program registers its controller before anything asks for the tool's version.
    new calvovex.calvovex_standalone(new String[0]);
    sopc_system system = sopc_system.new_sopc_system("src/test/resources/talkback.ptf");
    String path = new TalkBackFile(system, null, "linux", quartusDir).writeTalkBackFile();
    // The report must be written under java.io.tmpdir, since that is the only place this test
    // looks for it and cleans it up.
    assertTrue(path.startsWith(System.getProperty("java.io.tmpdir")));
    try
    {
      // The report is parsed here, before the finally block removes the file.
      return AltNodeXML.xmlFromFileOrURL(path).getChild("talkback");
    }
    finally
    {
      // This runs whether or not parsing throws, so a failed run leaves no report behind.
      new File(path).delete();
    }
  }

  @Test
  public void writesToolLicenseAndModules() throws AltNodeException
  {
    // The stubs folder is resolved against the working directory, so the tests must run from the
    // project root.
    AltNode talkback = writeAndRead(new File("stubs").getAbsolutePath());
    AltNode tool = talkback.getChild("tool");
    // The tool name is the text child of the name element.
    assertEquals(TalkBackFile.SOPC_BUILDER, tool.getChild("name").getChild(0).getValue());
    assertNotNull(tool.getChild("version"));
    assertEquals("none", talkback.getChild("license").getChild("host_id").getChild(0).getValue());

    AltNode system = talkback.getChild("system");
    // Unlike the tool name, the system name is read straight from the name element.
    assertEquals("tb_sys", system.getChild("name").getValue());
    StringBuffer modules = new StringBuffer();
    for (int i = 0; i < system.getChildCount(); i++)
    {
      AltNode module = system.getChild(i);
      // Only kind-2 children of the system count as modules, and only kind-2 children of a module
      // count as parameters.
      if (module.getKind() != 2)
        continue;
      modules.append(module.getChild("name").getValue() + ":" + module.getChild("kind").getValue());
      for (int j = 0; j < module.getChildCount(); j++)
      {
        AltNode parameter = module.getChild(j);
        if (parameter.getKind() == 2)
          modules.append(" " + parameter.getChild("name").getValue() + "=" + parameter.getChild("value").getValue());
      }
      modules.append(";");
    }
    // Each module gives name:kind, then a space and name=value for each parameter, then a
    // semicolon. The cpu module with two parameters yields "cpu:cpu_class cache_size=4096
    // debug=1;".
    assertEquals("cpu:cpu_class cache_size=4096 debug=1;uart:uart_class baud=115200;", modules.toString());
  }

  @Test
  public void withoutTheToolTheLicenseIsEmpty() throws AltNodeException
  {
    // A directory that does not exist still produces a license element, but with zero children.
    AltNode license = writeAndRead("/no/such/dir").getChild("license");
    assertEquals(0, license.getChildCount());
  }
}
