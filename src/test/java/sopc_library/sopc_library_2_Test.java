package sopc_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jptf.jptf_2;

public class sopc_library_2_Test
{
  @Rule
  public TemporaryFolder m_temp = new TemporaryFolder();

  /**
   * A component written after its search path was read is found when the library looks again,
   * and the saved install.ptf lists it with its folder.
   */
  @Test
  public void discover_finds_a_new_component() throws Exception
  {
    File dir = m_temp.newFolder("late", "comp");
    sopc_library_2.add_path(m_temp.getRoot().getPath());
    assertNull(sopc_class.get_class_by_name("late_class"));
    Files.write(new File(dir, "class.ptf").toPath(), "CLASS late_class\n{\n}\n".getBytes());
    sopc_class.discover_sopc_components("late_class");
    assertEquals(dir.getPath(), sopc_class.get_class_by_name("late_class").get_path());
    File saved = new File(m_temp.getRoot(), "install.ptf");
    sopc_library_2.get_install().save_to_file(saved.getPath());
    assertEquals(dir.getPath(), jptf_2.new_jptf_from_file(saved.getPath()).get_data_by_path("CLASS late_class/class_directory"));
  }
}
