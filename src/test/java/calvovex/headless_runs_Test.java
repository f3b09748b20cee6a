package calvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jptf.jptf_2;

/**
 * The four ways of running a wizard without a window, each on a copy of test/resources/headless in
 * a temp folder: module hl_0 of system hl_sys, edited by the wizard of its class.ptf.
 */
public class headless_runs_Test
{
  @Rule
  public TemporaryFolder m_temp = new TemporaryFolder();

  private File m_system;

  private File m_home;

  @Before
  public void copy_system() throws Exception
  {
    File bin = m_temp.newFolder("sopc", "bin");
    Files.copy(new File("install/bin/calvovex.ptf").toPath(), new File(bin, "calvovex.ptf").toPath());
    m_system = m_temp.newFolder("system");
    for (File file : new File("src/test/resources/headless").listFiles())
    {
      Files.copy(file.toPath(), new File(m_system, file.getName()).toPath());
    }
  }

  private standalone_run run(String... args) throws Exception
  {
    return run_main("calvovex.calvovex_standalone", args);
  }

  private standalone_run run_main(String main_class, String... args) throws Exception
  {
    m_home = m_temp.newFolder();
    return standalone_run.run_main(main_class, m_home, arguments(args));
  }

  private String[] arguments(String... args)
  {
    List<String> all = new ArrayList<String>(Arrays.asList("--sopc_directory=" + new File(m_temp.getRoot(), "sopc"), "--system_directory=" + m_system,
        "--system_name=hl_sys", "--target_module_name=hl_0", "--class_directory=" + m_system));
    all.addAll(Arrays.asList(args));
    return all.toArray(new String[0]);
  }

  private String argument(String name)
  {
    return argument("hl_0", name);
  }

  private String argument(String module, String name)
  {
    jptf_2 ptf = jptf_2.new_jptf_from_file(new File(m_system, "hl_sys.ptf").getPath());
    return ptf.get_data_by_path("SYSTEM hl_sys/MODULE " + module + "/WIZARD_SCRIPT_ARGUMENTS/" + name);
  }

  /**
   * The menu item carrying toggle_fast flips its value and writes it to its source; the queued
   * wizard_finish writes the module back and exits with return code 0.
   */
  @Test
  public void cmd_runs_its_events_and_writes_the_module() throws Exception
  {
    standalone_run run = run("--cmd='toggle_fast'");
    assertEquals(run.m_output, 0, run.m_exit);
    assertEquals("1", argument("fast"));
  }

  /**
   * The boolean item starts from the module's own value, here "1", not from the
   * description's "0".
   */
  @Test
  public void boolean_item_starts_from_its_source() throws Exception
  {
    standalone_run run = run("--target_module_name=hl_1", "--cmd='toggle_fast'");
    assertEquals(run.m_output, 0, run.m_exit);
    assertEquals("0", argument("hl_1", "fast"));
  }

  /**
   * With --record_file, the menu items chosen become the record's EVENT steps, and the
   * record plays back on a fresh copy of the system to the same module.
   */
  @Test
  public void record_file_records_the_chosen_menu_items() throws Exception
  {
    standalone_run run = run_main("calvovex.menu_choices", "--record_file=rec.ptf", "--choose", "MENU options/ITEM fast", "MENU options/ITEM done");
    assertEquals(run.m_output, 0, run.m_exit);
    jptf_2 record = jptf_2.new_jptf_from_file(new File(m_system, "rec.ptf").getPath());
    assertEquals(2, record.get_child_count());
    assertEquals("toggle_fast", record.get_child(0).get_data_by_path("action"));
    assertEquals("wizard_finish", record.get_child(1).get_data_by_path("action"));
    assertEquals("1", argument("fast"));
    Files.copy(new File("src/test/resources/headless/hl_sys.ptf").toPath(), new File(m_system, "hl_sys.ptf").toPath(), StandardCopyOption.REPLACE_EXISTING);
    assertEquals(0, run("--playback_file=rec").m_exit);
    assertEquals("1", argument("fast"));
  }

  /**
   * events.txt, found under system_directory, holds toggle_fast and wizard_finish between comments
   * and blank lines.
   */
  @Test
  public void script_file_events_run_as_cmd_does() throws Exception
  {
    standalone_run run = run("--script=events.txt");
    assertEquals(run.m_output, 0, run.m_exit);
    assertEquals("1", argument("fast"));
  }

  /**
   * play.ptf: a DATA step found by id writes the ui's source, a LITERAL step merges into the
   * module, an EVENT step posts wizard_finish.
   */
  @Test
  public void playback_plays_data_literal_and_event_steps() throws Exception
  {
    standalone_run run = run("--playback_file=play");
    assertEquals(run.m_output, 0, run.m_exit);
    assertEquals("20", argument("speed"));
    assertEquals("turbo", argument("mode"));
  }

  /**
   * The playback goes on when the class's wizard is a plain frame, run in this JVM since
   * a frame has no wizard_finish; the DATA step sets the module's speed.
   */
  @Test
  public void playback_plays_on_a_frame() throws Exception
  {
    String home = System.getProperty("user.home");
    System.setProperty("user.home", m_temp.newFolder().getPath());
    try
    {
      sopc_ui frame = new calvovex_standalone(arguments("--calvovex_name=frame", "--playback_file=play")).run(null);
      assertEquals("20", frame.get_var_string("EDIT/WIZARD_SCRIPT_ARGUMENTS/speed"));
    }
    finally
    {
      System.setProperty("user.home", home);
    }
  }

  @Test
  public void missing_playback_file_closes_the_wizard() throws Exception
  {
    standalone_run run = run("--playback_file=none");
    assertEquals(2, run.m_exit);
    assertTrue(run.m_output, run.m_output.contains("Playback_file " + new File(m_system, "none.ptf") + " not found"));
  }

  /**
   * dub.ptf: a DATA step found by pre_path, then wizard_finish; the record holds both steps.
   */
  @Test
  public void dub_plays_the_steps_and_records_them() throws Exception
  {
    standalone_run run = run("--playback_file=dub", "--record_file=record.ptf");
    assertEquals(run.m_output, 0, run.m_exit);
    assertEquals("30", argument("speed"));
    jptf_2 record = jptf_2.new_jptf_from_file(new File(m_system, "record.ptf").getPath());
    assertEquals("GROUP speed", record.get_data_by_path("DATA/pre_path"));
    assertEquals("wizard_finish", record.get_data_by_path("EVENT/action"));
  }

  @Test
  public void dub_without_record_file_closes_the_wizard() throws Exception
  {
    standalone_run run = run("--playback_file=dub", "--playback_mode=dub");
    assertEquals(2, run.m_exit);
    assertTrue(run.m_output, run.m_output.contains("Record file must be specifed to execute in DUB Mode."));
  }

  /**
   * A comment of the install settings is not copied into the user's settings.
   */
  @Test
  public void install_settings_comment_stays_out_of_the_user_settings() throws Exception
  {
    Files.write(new File(m_temp.getRoot(), "sopc/.sopc_builder").toPath(), "# install settings\nsopc_ui_outline = \"0\";\n".getBytes());
    standalone_run run = run("--cmd='toggle_fast'");
    assertEquals(run.m_output, 0, run.m_exit);
    String settings = new String(Files.readAllBytes(new File(m_home, ".sopc_builder").toPath()));
    assertFalse(settings, settings.contains("install settings"));
  }

  @Test
  public void missing_system_file_closes_the_wizard() throws Exception
  {
    standalone_run run = run("--system_name=hl_sy");
    assertEquals(2, run.m_exit);
    assertTrue(run.m_output, run.m_output.contains("No system PTF found at " + new File(m_system, "hl_sy.ptf")));
  }
}
