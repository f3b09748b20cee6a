package calvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jptf.jptf_2;

import sopc_library.sopc_class;
import sopc_library.sopc_library_2;

/**
 * The wizard runtime run as a user runs it, headless: the description test/resources/wizard/ui.ptf
 * opened with --ui, and the wizard of a module of the system wizard/sys, whose class is in
 * wizard/lib.
 */
public class wizard_runtime_Test
{
  @Rule
  public TemporaryFolder m_temp = new TemporaryFolder();

  static final String m_home = System.getProperty("user.home");

  @After
  public void restore_home()
  {
    System.setProperty("user.home", m_home);
  }

  static String resource(String name)
  {
    return new File("src/test/resources/wizard", name).getAbsolutePath();
  }

  /**
   * The description's wizard, run in this JVM; calvovex_2.get_controller() is its runner.
   */
  static sopc_ui open_ui(String... more)
  {
    return new calvovex_standalone(new String[] { "--ui=" + resource("ui.ptf") + "#uart", "--file=" + resource("data.ptf"), "--offset=16",
        more.length > 0 ? more[0] : "" }).run(null);
  }

  /**
   * A sopc directory with the DEF file, a copy of the system and a home folder whose .sopc_builder
   * holds the settings and names wizard/lib as component path; gives the arguments that open the
   * module's wizard.
   */
  String[] system(String settings, String more) throws Exception
  {
    File bin = m_temp.newFolder("sopc", "bin");
    Files.copy(Paths.get("install/bin/calvovex.ptf"), new File(bin, "calvovex.ptf").toPath());
    File sys = m_temp.newFolder("sys");
    Files.copy(Paths.get(resource("sys/cpu_sys.ptf")), new File(sys, "cpu_sys.ptf").toPath());
    File home = m_temp.newFolder("home");
    Files.write(new File(home, ".sopc_builder").toPath(), ("sopc_component_path = \"" + resource("lib") + "\";\n" + settings).getBytes());
    System.setProperty("user.home", home.getPath());
    return new String[] { "--system_directory=" + sys, "--system_name=cpu_sys", "--target_module_name=greeter_0",
        "--sopc_directory=" + bin.getParent(), more };
  }

  File m_data;

  /**
   * Runs the module's wizard in a JVM of its own, its system file m_data dated 0 beforehand.
   */
  standalone_run run_system(String more) throws Exception
  {
    String[] args = system("", more);
    m_data = new File(m_temp.getRoot(), "sys/cpu_sys.ptf");
    m_data.setLastModified(0);
    return standalone_run.run(new File(m_temp.getRoot(), "home"), args);
  }

  String installed_class_directory()
  {
    return jptf_2.new_jptf_from_file(m_temp.getRoot() + "/sys/.sopc_builder/install.ptf").get_data_by_path("CLASS test_greeter/class_directory");
  }

  static String url(sopc_ui ui)
  {
    return ((sopc_section) ui.get_child_by_path("MENU help/ITEM manual")).get_assignment("url");
  }

  /**
   * The wizard with its title, menus, pages and a waveform of two rows.
   */
  @Test
  public void ui_description_builds_the_wizard()
  {
    sopc_ui ui = open_ui();
    assertTrue(ui instanceof sopc_ui_wizard);
    assertEquals("UART wizard", ui.get_assignment("title"));
    assertTrue(ui.get_child_by_path("MENU file") instanceof sopc_menu);
    assertEquals("wizard_finish", ((sopc_section) ui.get_child_by_path("MENU file/ITEM finish")).get_assignment("action"));
    assertEquals("http://localhost/uart.html", url(ui));
    JTabbedPane tabs = (JTabbedPane) ((sopc_ui) ui.get_child_by_path("PAGES tabs")).get_component();
    assertEquals(2, tabs.getTabCount());
    assertEquals("Options", tabs.getTitleAt(1));
    sopc_node wave = (sopc_node) ui.get_child_by_path("PAGES tabs/PAGE wave/WAVEFORM tx");
    assertTrue(wave instanceof sopc_ui_waveform);
    assertEquals(2, wave.get_sections("ITEM").length);
  }

  /**
   * The module's class is found below the component path of the settings; its wizard's
   * finish writes the system back and exits 0, and the project's install.ptf lists the class.
   */
  @Test
  public void module_wizard_finish_writes_the_system_back() throws Exception
  {
    standalone_run run = run_system("--cmd=wizard_finish");
    assertEquals(run.m_output, 0, run.m_exit);
    assertTrue(m_data.lastModified() > 0);
    assertEquals("hello", jptf_2.new_jptf_from_file(m_data.getPath()).get_data_by_path("SYSTEM cpu_sys/MODULE greeter_0/WIZARD_SCRIPT_ARGUMENTS/greeting"));
    assertEquals(resource("lib/greeter"), installed_class_directory());
  }

  /**
   * update_classes_and_exit writes the install.ptf and its notice, then exits with the
   * return code as it is, before any wizard.
   */
  @Test
  public void update_classes_and_exit_writes_install_ptf() throws Exception
  {
    standalone_run run = run_system("--update_classes_and_exit=1");
    assertEquals(run.m_output, 2, run.m_exit);
    assertEquals(0, m_data.lastModified());
    assertEquals(resource("lib/greeter"), installed_class_directory());
    String notice = new String(Files.readAllBytes(new File(m_temp.getRoot(), "sopc/bin/install.ptf").toPath()));
    assertTrue(notice, notice.contains(m_temp.getRoot() + "/sys/.sopc_builder/install.ptf"));
  }

  /**
   * A sopc directory given as one relative name has the working folder as its parent, the
   * quartus_dir.
   */
  @Test
  public void relative_sopc_directory_gives_the_working_folder_as_quartus_dir()
  {
    sopc_context context = new sopc_context();
    calvovex_standalone.set_cmdline_args(new String[] { "--sopc_directory=sopc_builder" }, context);
    new calvovex_standalone(new String[0]).load_SOPC(context);
    assertEquals(new File("").getAbsolutePath().replace('\\', '/'), context.get_root_arg("quartus_dir"));
  }

  /**
   * A url item runs the browser command of the settings with its URL.
   */
  @Test
  public void url_item_runs_the_browser_command() throws Exception
  {
    File browser = m_temp.newFile("browser.sh");
    File opened = new File(m_temp.getRoot(), "opened.txt");
    Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" > " + opened + "\n").getBytes());
    browser.setExecutable(true);
    sopc_ui ui = new calvovex_standalone(system("sopc_browser_command = \"" + browser + "\";\n", "")).run(null);
    calvovex_2.show_url(url(ui));
    for (int i = 0; i < 100 && opened.length() == 0; i++)
    {
      Thread.sleep(100);
    }
    assertEquals("http://localhost/greeter.html\n", new String(Files.readAllBytes(opened.toPath())));
  }

  /**
   * Without a browser command the url dialog of DEF shows the URL.
   */
  @Test
  public void url_item_without_browser_opens_the_url_dialog()
  {
    sopc_ui ui = open_ui();
    String out = printed(() -> calvovex_2.show_url(url(ui)));
    assertTrue(out, out.contains("Open this address in a browser: http://localhost/uart.html"));
  }

  /**
   * What the step prints.
   */
  static String printed(Runnable step)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try
    {
      step.run();
    }
    finally
    {
      System.setOut(stdout);
    }
    return out.toString();
  }

  /**
   * In each of two wizards the url item's toolbar button sits in that wizard's own
   * toolbar, opens the item's URL and is enabled with the item.
   */
  @Test
  public void toolbar_button_does_what_its_item_does_in_its_own_wizard()
  {
    sopc_ui[] uis = { open_ui(), open_ui() };
    JMenuItem item = null;
    for (sopc_ui ui : uis)
    {
      sopc_item item_def = (sopc_item) ui.get_child_by_path("MENU help/ITEM manual");
      item = ((sopc_menu) item_def.get_parent()).get_menu_item(ui.get_frame(), null, new JMenu(), item_def);
    }
    Container container = uis[1].get_container();
    JButton button = (JButton) ((JToolBar) container.getComponent(container.getComponentCount() - 1)).getComponent(0);
    String out = printed(() -> button.doClick());
    assertTrue(out, out.contains("Open this address in a browser: http://localhost/uart.html"));
    item.setEnabled(false);
    assertFalse(button.isEnabled());
  }

  /**
   * After an event whose handling fails on the UI thread, the queue takes an action that
   * it has taken before.
   */
  @Test
  public void event_queue_takes_actions_again_after_a_failed_event() throws Exception
  {
    List<String> done = new ArrayList<String>();
    sopc_event_queue queue = new sopc_event_queue(event -> {
      if (event.get_action().equals("fail"))
        throw new IllegalStateException("fail");
      done.add(event.get_action());
    });
    SwingUtilities.invokeAndWait(() -> {
      try
      {
        queue.post_event(new sopc_event("fail"));
      }
      catch (IllegalStateException e)
      {
      }
      queue.post_event(new sopc_event("select"));
      queue.post_event(new sopc_event("select"));
    });
    assertEquals(Arrays.asList("select", "select"), done);
  }

  /**
   * A section inserted at an index takes its own children in order, remove_nodes takes
   * out every child, and a node outside any context takes a message without failing.
   */
  @Test
  public void nodes_are_inserted_and_removed_with_their_children()
  {
    sopc_section section = new sopc_section();
    jptf_2 outer = jptf_2.new_jptf_from_string("GROUP outer\n{\n   a = \"1\";\n   b = \"2\";\n}\n");
    section.link_to_ptf(null, outer, -1);
    section.build_from_ptf(outer);
    section.insert_ui(jptf_2.new_jptf_from_string("GROUP inner\n{\n   c = \"3\";\n   d = \"4\";\n}\n"), 1);
    sopc_section inner = (sopc_section) section.get_child_node(1);
    assertEquals("inner", inner.get_data());
    assertEquals("4", inner.get_child(1).get_data());
    section.remove_nodes();
    assertEquals(0, section.get_child_count());
    assertEquals(0, inner.get_child_count());
    inner.set_message("key", "text", "source");
  }

  /**
   * A message that a node of the wizard sets for an owner is gone once it is cleared.
   */
  @Test
  public void cleared_message_is_gone()
  {
    sopc_ui ui = open_ui();
    ui.set_message(ui, "key", "text");
    assertEquals("text", ui.get_root_context().get_message_tree().get_message(ui, "key"));
    ui.clear_message("key", ui);
    assertNull(ui.get_root_context().get_message_tree().get_message(ui, "key"));
  }

  /**
   * {{ "0x60" - $offset }} with --offset=16 is 80, and the waveform is that high. A decimal
   * $offset is a number, and a hex $base stays a string that subtracts as one.
   */
  @Test
  public void expression_assignment_evaluates()
  {
    sopc_ui ui = open_ui("--base=0x1000");
    sopc_ui wave = (sopc_ui) ui.get_child_by_path("PAGES tabs/PAGE wave/WAVEFORM tx");
    assertEquals("80", wave.get_assignment("height"));
    assertEquals(80, wave.get_component().getPreferredSize().height);
    assertEquals("32", ui.get_assignment("scaled"));
    assertEquals("32", ui.get_assignment("summed"));
    assertEquals("16", ui.get_assignment("based"));
  }

  /**
   * The FUNCTION class twice loads from the jar that --jars names; without it the function
   * is missing until a class's Jar_File is added to the wizard's class loader.
   */
  @Test
  public void function_classes_load_from_jars() throws Exception
  {
    File lib = m_temp.newFolder("fnlib", "functions");
    File jar = function_jar(new File(lib, "fn.jar"));
    assertEquals("42", open_ui("--jars=" + jar).get_assignment("doubled"));
    sopc_ui ui = open_ui();
    assertEquals("", ui.get_assignment("doubled"));
    Files.write(new File(lib, "class.ptf").toPath(), "CLASS test_functions\n{\n   ASSOCIATED_FILES\n   {\n      Jar_File = \"./fn.jar\";\n   }\n}\n".getBytes());
    sopc_library_2.add_path(lib.getParent());
    ((calvovex_standalone) calvovex_2.get_controller()).add_jar_files_to_class_loader(sopc_class.get_class_by_name("test_functions"));
    assertEquals("42", ui.get_assignment("doubled"));
  }

  /**
   * The JEP function wizfn.twice, compiled now into a jar.
   */
  static File function_jar(File jar) throws Exception
  {
    File src = new File(jar.getParentFile(), "twice.java");
    File classes = new File(jar.getParentFile(), "classes");
    Files.write(src.toPath(), ("package wizfn;\npublic class twice extends org.nfunk.jep.function.PostfixMathCommand\n{\n"
        + "  public twice() { numberOfParameters = 1; }\n"
        + "  public void run(java.util.Stack s) { s.push(Double.valueOf(2 * ((Number) s.pop()).doubleValue())); }\n}\n").getBytes());
    classes.mkdir();
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    assertEquals(log.toString(), 0, ToolProvider.getSystemJavaCompiler().run(null, log, log, "-cp", System.getProperty("java.class.path"), "-d",
        classes.getPath(), src.getPath()));
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
    {
      out.putNextEntry(new JarEntry("wizfn/twice.class"));
      out.write(Files.readAllBytes(new File(classes, "wizfn/twice.class").toPath()));
    }
    return jar;
  }

  /**
   * A persistent message shows in the wizard as "<type>: <text>".
   */
  @Test
  public void persistent_message_shows_in_the_wizard()
  {
    sopc_ui ui = open_ui();
    calvovex_standalone standalone = (calvovex_standalone) calvovex_2.get_controller();
    standalone.set_persistent_message("WAVEFORM tx", new sopc_message(ui, "error", "baud too high"));
    standalone.add_persistent_messages(ui);
    Container container = ui.get_container();
    assertEquals("error: baud too high", ((JLabel) container.getComponent(container.getComponentCount() - 1)).getText());
  }

  /**
   * The button of a collapsible page hides its contents and records collapsed = 1.
   */
  @Test
  public void collapsible_panel_button_hides_its_contents()
  {
    sopc_ui page = (sopc_ui) open_ui().get_child_by_path("PAGES tabs/PAGE options");
    JComponent panel = page.get_component();
    assertTrue(panel instanceof sopc_collapsible_panel);
    ((JButton) panel.getComponent(1)).doClick();
    assertFalse(panel.getComponent(3).isVisible());
    assertEquals("1", page.get_assignment("collapsed"));
  }

  /**
   * An embedded wizard whose module's class is not in the library, or whose
   * class_directory holds no class.ptf, closes without a wizard.
   */
  @Test
  public void embedded_wizard_without_its_class_closes() throws Exception
  {
    String[] args = system("", "--target_module_name=lost_0");
    assertNull(new calvovex_standalone(args).run(new sopc_ui_frame()));
    args[args.length - 1] = "--class_directory=" + m_temp.getRoot();
    assertNull(new calvovex_standalone(args).run(new sopc_ui_frame()));
  }

  /**
   * setup_proxy takes the proxy settings, here for a wizard read from --class_directory.
   */
  @Test
  public void setup_proxy_takes_the_proxy_settings() throws Exception
  {
    String settings = "sopc_proxy_set = \"1\";\nsopc_proxy_host = \"localhost\";\nsopc_proxy_port = \"3128\";\n";
    calvovex_standalone standalone = new calvovex_standalone(system(settings, "--class_directory=" + resource("lib/greeter")));
    assertNotNull(standalone.run(null));
    try
    {
      assertTrue(standalone.setup_proxy());
      assertEquals("localhost", System.getProperty("proxyHost"));
      assertEquals("3128", System.getProperty("proxyPort"));
    }
    finally
    {
      System.clearProperty("proxyHost");
      System.clearProperty("proxyPort");
    }
  }
}
