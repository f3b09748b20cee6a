/*
 * Tests jptf_2 reading and writing PTF text. A file read and written back must match its text
 * exactly. Paths find sections by type alone or by type and name, and can create sections that are
 * missing. Entries marked as not stored are left out of the text, and a truncated file throws from
 * the validated reader but reads as null from the plain one.
 */
package jptf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class jptf_2_Test
{
  @Test
  public void a_file_written_back_gives_the_same_text() throws Exception
  {
    String text = new String(Files.readAllBytes(new File("src/test/resources/roundtrip.ptf").toPath()));
    // The test works on a temporary copy, so writing back never changes the resource itself.
    File copy = File.createTempFile("roundtrip", ".ptf");
    Files.write(copy.toPath(), text.getBytes());
    jptf_2 file = jptf_2.new_jptf_from_file(copy.getPath());
    assertEquals("say \"hi\" \\ bye", file.get_data_by_path("SYSTEM cpu_sys/WIZARD_SCRIPT_ARGUMENTS/title"));
    // With the copy deleted first, the comparison shows the write rebuilds the whole file from the
    // tree.
    copy.delete();
    // The write goes through a nested section, yet the result must equal the whole original text.
    file.get_child_by_path("SYSTEM cpu_sys/MODULE uart_0").write_ptf_file();
    assertEquals(text, new String(Files.readAllBytes(copy.toPath())));
    copy.delete();
  }

  @Test
  public void paths_find_by_name_and_data_and_make_missing_sections()
  {
    jptf_2 system = jptf_2.new_jptf_from_string("SYSTEM s { MODULE a { x = 1; } MODULE b { x = 2; } }");
    assertEquals("2", system.get_data_by_path("MODULE b/x"));
    // A type with no name takes the first match, MODULE a, so this gives "1".
    assertEquals("1", system.get_data_by_path("MODULE/x"));
    // A missing path gives an empty string rather than null.
    assertEquals("", system.get_data_by_path("MODULE c/x"));
    // Both MODULE c and SYSTEM_BUILDER_INFO are created here, as reading y back shows.
    system.get_section_by_path("MODULE c/SYSTEM_BUILDER_INFO").add_child_data("y", "3");
    assertEquals("3", system.get_data_by_path("MODULE c/SYSTEM_BUILDER_INFO/y"));
  }

  @Test
  public void entries_not_stored_are_left_out_of_the_text()
  {
    jptf_2 config = jptf_2.new_jptf_file("cfg");
    config.add_child_data("kept", "1");
    config.add_child_data("dropped", "2").set_is_stored(false);
    assertEquals("kept = \"1\";\n", config.toStringDeep());
  }

  @Test
  public void a_bad_file_fails_validation_and_reads_as_null() throws Exception
  {
    File bad = File.createTempFile("bad", ".ptf");
    // The closing brace is missing, so the text is incomplete.
    Files.write(bad.toPath(), "SYSTEM s { x = \"1\"".getBytes());
    try
    {
      jptf_2.new_jptf_from_file_validated(bad.getPath());
      assertTrue("no exception", false);
    }
    catch (java.io.IOException e)
    {
    }
    assertNull(jptf_2.new_jptf_from_file(bad.getPath()));
    bad.delete();
  }
}
