/*
 * Starts and hosts a wizard. Command-line switches go into a root sopc_context. In normal mode,
 * setup_context then loads directories, platform, playback mode, version, configuration, class
 * library, system data, definitions and the wizard node in a fixed order, and each step reads
 * fields or entries that an earlier step set. run builds the wizard from that context and
 * dispatches any queued CMD or EVENTS commands. It then shows the wizard or, without a GUI,
 * replays a SCRIPT tree. As the calvovex_2 controller, the object also serves wizards with jar
 * class loading, UI lookup by path, icons, URL display, logging, persistence and proxy setup.
 */
package calvovex;

import com.torrazo.utilities.AltArgs;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import jptf.jptf_2;

import sopc_library.sopc_class;
import sopc_library.sopc_install;
import sopc_library.sopc_library_2;

import valrevan.sopc_file;

/**
 * Holds the per-run state that the load steps share and the services offered through
 * calvovex_interface.
 */
public class calvovex_standalone implements calvovex_interface
{

  /**
   * Empty means load_UI finds the class through the module's "class" value and then stores that
   * class's path here. get_icon also searches this directory for images.
   */
  public String m_class_directory;

  /**
   * CLASS section whose USER_INTERFACE holds the wizard definition. load_UI sets it.
   */
  public jptf_2 m_class_section;

  /**
   * Context tree of the current run. run and create_frame set it, and close_wizard clears it when
   * an owner frame exists. The mode queries, message methods and setup_proxy return false or do
   * nothing while it is null.
   */
  public sopc_context m_root_context;

  /**
   * Wizard built by run. find_ui_by_path and find_unique_jptf start from it when they are given a
   * null node.
   */
  protected sopc_ui m_root_wizard;

  /**
   * load_SOPC sets this from the quartus_dir argument or from the parent of the sopc directory.
   * load_PLAT builds the binary directory from it.
   */
  protected String m_quartus_dir;

  /**
   * Base directory for bin/calvovex.ptf, version.ptf, the components search path and icon lookup.
   */
  protected String m_sopc_directory;

  protected String m_system_directory;

  protected String m_system_name;

  protected String m_target_module_name;

  protected String m_sopc_lib_path;

  /**
   * load_SYSTEM builds this as "SYSTEM <system>/MODULE <module>", and read_data resolves it, so
   * load_SYSTEM must run first.
   */
  protected String m_target_module_path;

  public String m_project_name;

  /**
   * Names of root arguments, read through get_root_arg.
   */
  public static final String cls_system_directory = "system_directory";

  public static final String cls_system_name = "system_name";

  public static final String cls_target_module = "target_module_name";

  public static final String cls_target_data = "target_module_data";

  public static final String cls_sopc_directory = "sopc_directory";

  public static final String cls_class_directory = "class_directory";

  public static final String cls_class_name = "class_name";

  public static final String cls_sopc_lib_path = "sopc_lib_path";

  public static final String cls_calvovex_name = "calvovex_name";

  /**
   * Static, so run and create_frame parse the arguments of the instance constructed most recently.
   * set_cmdline_args may rewrite its entries in place.
   */
  public static String[] m_argv;

  /**
   * Frame that launched this run, or null when the run is a process of its own. When it is null,
   * close_wizard exits the JVM and load_SCRIPT cannot take SCRIPT from an owner.
   */
  sopc_ui_frame m_owner;

  /**
   * While this is null, get_class_loader falls back to this class's own loader and add_class_url
   * drops URLs.
   */
  sopc_url_class_loader m_class_loader;

  /**
   * load_CFG sets this from sopc_component_path, and load_CLASSES adds it to the library search
   * path, so load_CFG must run first.
   */
  String m_component_path;

  String m_legacy_dir;

  int m_ptf_errors;

  int m_ptf_checks;

  Hashtable m_permsg;

  /**
   * Records argv, applies the system look and feel and tooltip timing when a display exists,
   * resets the run state, and registers this object as the calvovex_2 controller.
   * get_static_root_context and the static directory helpers rely on that registration.
   */
  public calvovex_standalone(String[] argv)
  {
    m_argv = argv;
    // In a headless environment the Swing setup is skipped. Any failure while setting the look and
    // feel is ignored, so startup continues.
    if (!GraphicsEnvironment.isHeadless())
    {
      try
      {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        // 1 << 30 is 1,073,741,824 ms, over twelve days, so a shown tooltip in effect stays up. A
        // reshow delay of 0 shows the next tooltip at once.
        ToolTipManager.sharedInstance().setDismissDelay((1 << 30));
        ToolTipManager.sharedInstance().setReshowDelay(0);
      }
      catch (Exception e)
      {
      }
    }
    m_class_loader = null;
    m_component_path = "";
    m_legacy_dir = "";
    m_ptf_errors = 0;
    m_ptf_checks = 0;
    m_root_context = null;
    m_root_wizard = null;
    m_permsg = null;
    // Registration comes last, after every field has its starting value.
    calvovex_2.set_controller(this);

    m_project_name = "";

  }

  /**
   * Entry point for a run with no owner frame, so close_wizard ends the process with the context's
   * return_code.
   */
  public static void main(String[] argv)
  {
    new calvovex_standalone(argv).run();
  }

  // calvovex_interface
  public void refresh(sopc_context root_context)
  {
    // A null argument falls back to the current root context. Nothing happens before run has built
    // a wizard.
    if (root_context == null)
      root_context = m_root_context;
    if (root_context != null && m_root_wizard != null)
    {
      jptf_2 ui = root_context.get_context("UI");
      m_root_wizard.create_ui(ui, -1);
    }
  }

  // calvovex_interface
  public void run()
  {
    // Runs with no owner frame.
    run(null);
  }

  // CALVOVEX_IFACE
  public sopc_ui run(sopc_ui_frame owner)
  {
    // Builds the root context, loads all data, creates the wizard, runs queued commands, and then
    // shows the wizard or processes scripts headlessly. Returns null when no UI could be created.
    m_owner = owner;
    sopc_ui root_wizard = null;

    /*
     * Create root context
     */
    sopc_context root_context = new sopc_context();
    if (owner != null)
    {
      owner.export_context(root_context);
    }
    // return_code starts at 2, and close_wizard reads it back as the process exit code.
    root_context.add_child_data("return_code", Integer.toString(2));

    /*
     * Set command line args in root context so that context processing can merge them.
     */
    set_cmdline_args(m_argv, root_context);
    // This must be set before setup_context, because load_SCRIPT calls dub_mode_enabled, which
    // reads this field.
    m_root_context = root_context;

    // Extra jars come from the first non-empty value of sopc_jar_file, jars or jar, joined by '+'.
    // For example, a.jar+lib/b.jar gives two URLs, each made from a File relative to the working
    // directory.
    String jar_files = root_context.get_data_by_path("sopc_jar_file");
    if (jar_files.equals("") == true)
    {
      jar_files = root_context.get_data_by_path("jars");
    }
    if (jar_files.equals("") == true)
    {
      jar_files = root_context.get_data_by_path("jar");
    }
    URL[] urlArray = new URL[0];
    if (jar_files.length() > 0)
    {
      try
      {
        String[] jar_array = jar_files.split("\\+");
        urlArray = new URL[jar_array.length];
        for (int i = 0; i < jar_array.length; i++)
        {
          File jar_file = new File(jar_array[i]);
          urlArray[i] = jar_file.toURL();
        }
      }
      catch (Exception e)
      {
        m_class_loader = null;
      }
    }
    // Set the class loader on the root wizard
    m_class_loader = new sopc_url_class_loader(this, urlArray, this);

    /*
     * Preset ptfs from command line or editted data.
     */
    setup_context(root_context);

    /*
     * Create the wizard UI from the ui node in the context.
     */
    root_wizard = root_context.create_ui(owner);
    // When there is no wizard the method returns null before m_root_wizard is replaced.
    if (root_wizard == null)
    {
      return null;
    }
    m_root_wizard = root_wizard;

    // If there's already an initial command, transfer it to the wizard
    jptf_2 cmdNode = root_context.get_var_node("CMD");
    // EVENTS is used only when there is no CMD node. load_SCRIPT sets at most one of the two.
    if (cmdNode == null)
      cmdNode = root_context.get_var_node("EVENTS");
    // The CMD queue comes from the cmd argument in load_SCRIPT, the EVENTS queue from its script
    // argument. Its processor must be set before dispatch, and the queued commands run before the
    // GUI or script branch below.
    if (cmdNode instanceof sopc_event_queue)
    {
      sopc_event_queue cmdQueue = (sopc_event_queue) cmdNode;
      cmdQueue.set_event_processor(root_wizard);
      cmdQueue.dispatch_events();
    }

    // Without a GUI, the refresh hook runs first. Then a SCRIPT tree is replayed by process_script
    // or, in dub mode, by a sopc_ui_wizard root. With a GUI the wizard is only made visible.
    if (!gui_enabled())
    {
      // Process any command line commands
      if (root_context.have_root_arg("refresh") == true)
        process_refresh_cmd(root_context);

      if (script_mode_enabled() == true)
      {
        jptf_2 script_root = root_context.get_var_node("SCRIPT");
        if (script_root != null)
          process_script(script_root);
      }
      else if (dub_mode_enabled() == true)
      {
        jptf_2 script_root = root_context.get_var_node("SCRIPT");
        if (script_root != null && root_wizard instanceof sopc_ui_wizard)
        {
          ((sopc_ui_wizard) root_wizard).process_dub_script(script_root);
        }
      }
    }
    else
    {
      root_wizard.set_visible(true);
    }

    return root_wizard;
  }

  /*
   * CALVOVEX_INTERFACE
   */
  sopc_ui create_frame(sopc_ui_frame parent, jptf_2 ui_root, jptf_2 file)
  {
    // Builds a context straight from a given UI node and file node instead of loading system data.
    // FILE and EDIT both point to file, and UIS points to the UI node's parent.
    m_owner = parent;
    m_root_context = new sopc_context();
    sopc_context this_context = m_root_context;

    /*
     * Set command line args in root context so that context processing can merge them.
     */
    set_cmdline_args(m_argv, this_context);
    if (parent != null)
    {
      parent.export_context(this_context);
    }
    this_context.add_child_data("return_code", Integer.toString(2));
    // Set the class loader on the root wizard
    URL urlArray[] =
    {};
    // The loader starts with no URLs. Jars are added later through add_jar_files_to_class_loader.
    m_class_loader = new sopc_url_class_loader(this, urlArray, this);
    this_context.add_context("FILE", file);
    this_context.set_base_path(".");
    this_context.add_context("EDIT", file);
    this_context.add_context("UI", ui_root);
    this_context.add_context("UIS", ui_root.get_parent());
    return this_context.create_ui(parent);
  }

  private static sopc_context get_static_root_context()
  {
    // Requires the registered controller to be a calvovex_standalone, which the constructor
    // arranges. Returns that instance's current root context, which may be null.
    calvovex_standalone root = (calvovex_standalone) calvovex_2
        .get_controller();
    return (root.m_root_context);
  }

  /*
   * calvovex_iface
   */
  public sopc_context get_root_context()
  {
    return (m_root_context);
  }

  /*
   * calvovex_iface
   */
  public boolean gui_enabled()
  {
    // Reads the static sopc_ui.gui_enabled flag that load_SCRIPT sets, so every instance gets the
    // same answer.
    return (sopc_ui.gui_enabled);
  }

  /*
   * calvovex_iface
   */
  public boolean script_mode_enabled()
  {
    if (m_root_context != null)
    {
      // The match ignores case, so SCRIPT or Script also count. dub_mode_enabled treats "dub" the
      // same way.
      String arg = m_root_context.get_root_arg("playback_mode");
      if (arg.equalsIgnoreCase("script") == true)
      {
        return (true);
      }
    }
    return (false);
  }

  /*
   * calvovex_iface
   */
  public boolean dub_mode_enabled()
  {
    if (m_root_context != null)
    {
      String arg = m_root_context.get_root_arg("playback_mode");
      if (arg.equalsIgnoreCase("dub") == true)
      {
        return (true);
      }
    }
    return (false);
  }

  /*
   * calvovex_iface
   */
  public boolean record_mode_enabled()
  {
    if (m_root_context != null)
    {
      // Any non-empty record_file argument counts, whatever the playback mode.
      String filename = m_root_context.get_root_arg("record_file");
      if (filename.equals("") == false)
      {
        return (true);
      }
    }
    return (false);
  }

  /**
   * Hook that run calls in non-GUI mode when a refresh argument exists. It does nothing here, and
   * as a public method a subclass can override it.
   */
  public void process_refresh_cmd(sopc_context root_context)
  {
    // Do Nothing
  }

  /*
   * CALVOVEX_IFACE
   */
  public void process_script(jptf_2 script_root)
  {
    // Handles each child of the script tree in order. EVENT and DATA nodes are routed to a UI node
    // or posted as events, and LITERAL nodes merge settings into the wizard's module. Other names
    // get only the wait below.
    for (int i = 0; i < script_root.get_child_count(); i++)
    {
      jptf_2 script_node = script_root.get_child(i);
      String node_name = script_node.get_name();
      if (node_name.equals("EVENT") || node_name.equals("DATA"))
      {
        // The current node is stored as SCRIPT in the root context before it is handled, so code
        // reached from the event can read it.
        m_root_context.set_var_node("SCRIPT", script_node);
        String title = script_node.get_data();
        jptf_2 ui_node = null;
        // A node with its own data is handled through that title directly. Only empty data
        // triggers the lookup by pre_path, id or title, and post_path.
        if (title.equals("") == true)
        {
          // Lookup chain: pre_path narrows the search from the root wizard, then a depth-first
          // match on id (or on title when id is empty) runs below that, and the match's parent is
          // taken, then post_path is resolved from the result. For example, id ok finds the child
          // named id with data ok and yields its enclosing node.
          String pre_test = script_node.get_data_by_path("pre_path");
          String post_test = script_node.get_data_by_path("post_path");
          String top_key = "id";
          String top_id = script_node.get_data_by_path(top_key);
          if (top_id.equals("") == true)
          {
            top_key = "title";
            top_id = script_node.get_data_by_path(top_key);
          }
          if (pre_test.equals("") == false)
          {
            // ui_node is null here, so the search starts at m_root_wizard. If this lookup fails,
            // ui_node stays null and the id search also starts from the root.
            ui_node = find_ui_by_path(ui_node, pre_test);
            if (ui_node == null)
            {
              log_message("calvovex_standalone : process_script() ", "Could not find ui node for pre_path " + pre_test);
            }
          }
          if (top_id.equals("") == false)
          {
            /*
             * Recursive search for unique ui node.
             */
            ui_node = find_unique_jptf(ui_node, top_key, top_id);
            if (ui_node != null)
            {
              /*
               * top node is the parent of the object with the matching ID.
               */
              ui_node = ui_node.get_parent();
            }
            else
            {
              log_message("calvovex_standalone : process_script() ", "Could not find ui node for " + top_id);
            }
          }
          if (post_test.equals("") == false)
          {
            // If an earlier step left ui_node null, this path is resolved from the root wizard
            // again.
            ui_node = find_ui_by_path(ui_node, post_test);
            if (ui_node == null)
            {
              log_message("calvovex_standalone : process_script() ", "Could not find ui node for post_path " + post_test);
            }
          }
        }
        // Only a sopc_ui node runs the script node itself. Otherwise the title is posted to the
        // root wizard, or the action value when the title is empty. With neither, nothing is
        // posted.
        if (ui_node instanceof sopc_ui)
        {
          ((sopc_ui) ui_node).process_script(script_node);
        }
        else
        {
          if (title.equals(""))
            title = script_node.get_data_by_path("action");
          if (title.equals("") == false)
          {
            // A frame root receives the whole script node wrapped as a sopc_event. Any other root
            // receives only the title string.
            if (m_root_wizard instanceof sopc_ui_frame)
            {
              sopc_event event = new sopc_event(script_node);

              ((sopc_ui_frame) m_root_wizard).post_event(event);
            }
            else
            {
              m_root_wizard.post_event(title);
            }
          }
        }
      }
      else if (node_name.equals("LITERAL"))
      {
        // LITERAL settings go into the wizard's m_ptf_module. When the root is not a
        // sopc_ui_wizard they are dropped.
        if (m_root_wizard instanceof sopc_ui_wizard)
        {
          ((sopc_ui_wizard) m_root_wizard).merge_literal_settings(script_node, ((sopc_ui_wizard) m_root_wizard).m_ptf_module);
        }
      }
      // After every child, including those that are neither EVENT, DATA nor LITERAL, this blocks
      // until a wizard root reports no pending processing; other roots are not waited on. It polls
      // every 100 ms, and isFirst is true only on the first poll.
      boolean isFirst = true;
      while (m_root_wizard instanceof sopc_ui_wizard && ((sopc_ui_wizard) m_root_wizard).wait_on_process(isFirst))
      {
        isFirst = false;
        try
        {
          Thread.sleep(100);
        }
        catch (Exception e)
        {
          log_message("calvovex_standalone:process_script", "Exception while waiting for process");
        }
      }
    }

  }

  /*
   * CALVOVEX_IFACE
   */
  public jptf_2 find_ui_by_path(jptf_2 ui_node, String ui_path)
  {
    // Path syntax is an optional leading '/' and then, unless the path starts with '#', a first
    // segment "key id" matched anywhere below the start node. Each later '/' segment is either
    // '#n', a child index, or a child path. For example, "WIZARD_UI main/#2/foo" finds key
    // WIZARD_UI with data main, takes its child 2, then that child's "foo".
    if (ui_node == null)
    {
      ui_node = m_root_wizard;
    }

    // Requires a non-empty ui_path. process_script calls this only with non-empty values.
    if (ui_path.substring(0, 1).equals("/"))
    {
      ui_path = ui_path.substring(1);
    }

    if (ui_path.startsWith("#") == false)
    {
      /*
       * find first
       */
      StringBuffer top_buffer = new StringBuffer();
      StringBuffer bot_buffer = new StringBuffer();
      break_string(ui_path, "/", top_buffer, bot_buffer);
      String top_str = top_buffer.toString();
      ui_path = bot_buffer.toString();

      /*
       * split top
       */
      StringBuffer top_key = new StringBuffer();
      StringBuffer top_id = new StringBuffer();
      // The first segment splits at its first space, so "WIZARD_UI main" gives key WIZARD_UI and
      // id main. With no space, the id is empty.
      break_string(top_str, " ", top_key, top_id);

      /*
       * find unique root.
       */
      ui_node = find_unique_jptf(ui_node, top_key.toString(), top_id.toString());
      if (ui_node == null)
      {
        return (null);
      }
    }

    while (ui_path.length() > 0)
    {
      StringBuffer top_buffer = new StringBuffer();
      StringBuffer bot_buffer = new StringBuffer();
      String top_str;
      break_string(ui_path, "/", top_buffer, bot_buffer);
      top_str = top_buffer.toString();
      ui_path = bot_buffer.toString();

      /*
       * find sub-string
       */
      if (top_str.startsWith("#") == true)
      {
        int child_id;
        // A '#' segment must hold a non-negative integer. Text such as "#x" or "#-1" ends the
        // search with null.
        String arg = top_str.substring(1);
        try
        {
          child_id = Integer.parseInt(arg);
        }
        catch (NumberFormatException e)
        {
          child_id = -1;
        }
        if (child_id < 0)
        {
          return (null);
        }
        ui_node = ui_node.get_child(child_id);
      }
      else
      {
        ui_node = ui_node.get_child_by_path(top_str);
      }

      /*
       * Sub path not found!
       */
      if (ui_node == null)
      {
        return (null);
      }
    }
    return (ui_node);
  }

  /*
   * CALVOVEX_IFACE
   */
  public jptf_2 find_unique_jptf(jptf_2 ui_node, String top_key, String top_id)
  {
    // Searches depth-first in child order. Each child is tested before its own section is
    // searched, and the first match is returned. Later matches with the same key and id are never
    // examined, so uniqueness is assumed rather than checked.
    if (ui_node == null)
    {
      ui_node = m_root_wizard;
    }
    for (int i = 0; i < ui_node.get_child_count(); i++)
    {
      jptf_2 child = ui_node.get_child(i);
      if ((child.get_name().equals(top_key) == true) && (child.get_data().equals(top_id) == true))
      {
        return (child);
      }
      // Only section nodes are searched below.
      if (child.is_section() == true)
      {
        jptf_2 grandchild = find_unique_jptf(child, top_key, top_id);
        if (grandchild != null)
        {
          return (grandchild);
        }
      }
    }
    return (null);
  }

  private void set_stringbuffer(StringBuffer sb, String str)
  {
    sb.setLength(0);
    sb.append(str);
  }

  /**
   * Splits str at the first character equal to sep_str, comparing one character at a time, so only
   * a one-character separator can match. For example, "a/b/c" with "/" gives top "a" and sub
   * "b/c", and "abc" gives top "abc" and an empty sub.
   */
  private void break_string(String str, String sep_str, StringBuffer top_str, StringBuffer sub_str)
  {
    int i = 0;
    int str_len = str.length();
    boolean found_sep = false;

    for (i = 0; i < str_len && found_sep == false; i++)
    {
      String substr = str.substring(i, i + 1);
      if (substr.equals(sep_str) == true)
      {
        found_sep = true;
      }
    }
    if (found_sep == true)
    {
      // i is one past the separator here
      set_stringbuffer(top_str, str.substring(0, i - 1));
      set_stringbuffer(sub_str, str.substring(i));
    }
    else
    {
      set_stringbuffer(top_str, str);
      set_stringbuffer(sub_str, "");
    }
  }

  /*
   * CALVOVEX_IFACE
   */
  public ClassLoader get_class_loader()
  {
    // Returns the URL loader that run or create_frame set, or this class's own loader before
    // either has run.
    ClassLoader cl = m_class_loader;
    if (cl == null)
    {
      cl = this.getClass().getClassLoader();
    }
    return (cl);
  }

  public void add_jar_files_to_class_loader(sopc_class sopc_class)
  {
    // Reads the '+'-separated Jar_File list from the class's ASSOCIATED_FILES and resolves it
    // against the class's path.
    add_jar_files_to_class_loader(sopc_class.get_ptf().get_data_by_path("ASSOCIATED_FILES/Jar_File"), sopc_class.get_path());

  }

  /*
   * CALVOVEX_IFACE
   */
  public void add_jar_files_to_class_loader(String jar_dirs, String class_path)
  {
    // Each '+'-separated entry is first tried as given, relative to the working directory, except
    // that a leading "./" makes it relative to class_path. If that file is missing, class_path +
    // "/" + entry is tried. For example, with class_path /c, "lib/a.jar" tries lib/a.jar and then
    // /c/lib/a.jar. Entries with no existing file are skipped without notice.
    if (jar_dirs.length() > 0)
    {
      // Add the classpath to the jars:
      String[] jar_array = jar_dirs.split("\\+");
      for (int i = 0; i < jar_array.length; i++)
      {
        File jar_file = new File(jar_array[i]);
        if (jar_array[i].startsWith("./"))
        {
          jar_file = new File(class_path + "/" + jar_array[i].substring(2));
        }
        if (jar_file.exists() == false)
        {
          jar_file = new File(class_path + "/" + jar_array[i]);
        }
        if (jar_file.exists() == true)
        {
          add_class_url(jar_file);
        }
      }
    }
  }

  /*
   * CALVOVEX_IFACE
   */
  public void add_class_url(File file)
  {
    // A failed URL conversion drops the file without notice. The String overload does the same for
    // a malformed URL.
    try
    {
      add_class_url(file.toURL());
    }
    catch (MalformedURLException e)
    {
    }
  }

  /*
   * CALVOVEX_IFACE
   */
  public void add_class_url(String selected)
  {
    try
    {
      add_class_url(new URL(selected));
    }
    catch (java.net.MalformedURLException e)
    {
    }
  }

  /*
   * CALVOVEX_IFACE
   */
  public void add_class_url(URL selected)
  {
    // Before run or create_frame there is no URL loader, so the URL is dropped.
    if (m_class_loader == null)
    {
      return;
    }
    m_class_loader.add_url(selected);
  }

  /*
   * CALVOVEX_IFACE
   */
  public Class java_load_class(String name)
  {
    // Loads through get_class_loader, so classes in added jars are visible. Any failure, including
    // a missing class, yields null.
    Class ret = null;
    try
    {
      ClassLoader cl = get_class_loader();
      ret = cl.loadClass(name);
    }
    catch (Exception e)
    {
    }
    return ret;
  }

  /*
   * CALVOVEX_IFACE
   */
  public Object java_new_class_instance(String class_id)
  {
    // Needs a public no-argument constructor. A failure to load or construct yields null rather
    // than an exception.
    Object ret = null;
    try
    {
      Class c = java_load_class(class_id);
      if (c != null)
      {
        ret = c.newInstance();
      }
    }
    catch (Exception e)
    {
    }
    return ret;
  }

  /*
   * CALVOVEX_IFACE
   */
  public ImageIcon get_icon(String filename)
  {
    // Search order: the filename as given, builder/images, common/images, the class directory,
    // <sopc>/bin, then each software class path, and the first existing file wins. After that, an
    // http: name is loaded as a URL, then a resource from the class loader or the system loader,
    // and finally a built-in byte image, so the result is never null.
    String filepath;
    Vector paths = new Vector();
    paths.add("");
    paths.add("builder/images");
    paths.add("common/images");
    paths.add(m_class_directory);
    paths.add(m_sopc_directory + "/bin");
    sopc_class[] classes = sopc_class.get_software_classes("");
    for (int i = 0; i < classes.length; i++)
    {
      paths.add(classes[i].get_path());
    }
    for (int i = 0; i < paths.size(); i++)
    {
      String test = (String) paths.elementAt(i);
      // m_class_directory can still be null before load_SOPC, and null entries are skipped. An
      // empty entry stands for the bare filename.
      if (test != null)
      {
        if (test.length() == 0)
          filepath = filename;
        else
          filepath = test + "/" + filename;
        if (AltFile.isExistingFile(filepath) == true)
        {
          return new ImageIcon(filepath);
        }
      }
    }
    if (filename.startsWith("http:"))
    {
      try
      {
        URL url = new URL(filename);
        ImageIcon image_icon = new ImageIcon(url);
        if (image_icon != null)
        {
          image_icon.getImage();
          return image_icon;
        }
      }
      catch (MalformedURLException m)
      {
      }
    }

    URL image_url = get_class_loader().getResource(filename);
    if (image_url == null)
    {
      image_url = java.lang.ClassLoader.getSystemResource(filename);
    }
    if (image_url != null)
    {
      return new ImageIcon(image_url, filename);
    }

    // Return a default icon
    byte[] default_icon =
    { 0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x0c, 0x00, 0x0c, 0x00, (byte) 0x91, 0x00, 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff,
        (byte) 0xff, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x2c, 0x00, 0x00, 0x00, 0x00, 0x0c, 0x00, 0x0c, 0x00,
        0x00, 0x02, 0x1b, (byte) 0x94, (byte) 0x8f, (byte) 0xa9, 0x19, 0x01, 0x0f, 0x51, 0x73, 0x10, 0x20, 0x30, (byte) 0xeb,
        (byte) 0xc5, 0x2d, 0x1e, (byte) 0x98, 0x59, 0x1f, (byte) 0xd8, 0x6d, 0x64, 0x60, (byte) 0x92, (byte) 0xcb, (byte) 0xca,
        0x1a, 0x05, 0x00, 0x3b };
    return new ImageIcon(default_icon);
  }

  /*
   * CALVOVEX_IFACE
   */
  public void show_url(String url)
  {
    // Attempts in order: the CFG sopc_browser_command with url, then on Windows the shell's
    // file-protocol handler with s, then the wizard's url_dialog with url in tmp_url. The first
    // two stages return as soon as their launch does not throw.
    String file = "file://";
    String s = url;
    int len = file.length();
    if (url.startsWith(file))
    {
      String a = url.substring(0, len);
      String b = url.substring(len);
      if (calvovex_2.on_windows())
      {
        b = b.replace('/', '\\');
        s = a + b;
      }
      else
      {
        url = a + "localhost" + (b.startsWith("/") ? "" : "/") + b;
      }
    }

    if (m_root_wizard != null)
    {
      // The external browser receives url, not s, so on Windows it gets the forward-slash form.
      String browser = m_root_wizard.get_var_string("CFG/sopc_browser_command");
      if (browser.equals("") == false)
      {
        String[] cmd_array =
        { browser, url };
        try
        {
          calvovex_2.debug_message("Launching external browser: " + cmd_array[0] + " " + cmd_array[1]);
          Runtime.getRuntime().exec(cmd_array);
          return;
        }
        catch (Exception e)
        {
        }
      }
    }

    if (calvovex_2.on_windows() == true)
    {
      String[] exec_array =
      { "rundll32", "url.dll,FileProtocolHandler", s };
      try
      {
        Runtime.getRuntime().exec(exec_array);
        return;
      }
      catch (Exception e)
      {
      }
    }

    // The dialog fallback needs a sopc_ui_wizard root and a url_dialog definition under DEF.
    // Without both, nothing is shown.
    if (m_root_context != null && m_root_wizard instanceof sopc_ui_wizard)
    {
      jptf_2 url_dialog = m_root_context.get_var_node("DEF/WIZARD_UI/WIZARD_UI url_dialog");
      if (url_dialog != null)
      {
        m_root_context.set_root_arg("tmp_url", url);
        ((sopc_ui_wizard) m_root_wizard).invoke_dialog(url_dialog);
      }
    }
  }

  /*
   * CALVOVEX_IFACE
   */
  public void debug_message(String caller, Object object)
  {
    // Logs only while calvovex_2.m_debug is set, and load_CFG derives that flag from
    // sopc_ui_debug.
    if (calvovex_2.m_debug)
    {
      log_message(caller, object);
    }
  }

  /*
   * CALVOVEX_IFACE
   */
  public void log_message(String caller, Object object)
  {
    // With a GUI, messages go to jptf_2.dump_message. Without one they print to standard output as
    // "caller: text", and object must not be null because toString is called on it.
    if (gui_enabled())
    {
      jptf_2.dump_message(caller, object);
    }
    else
    {
      System.out.println(caller + ": " + object.toString());
    }
  }

  /*
   * Loads from file specified in CMD line "EDIT" nodes.
   */
  public boolean read_data(sopc_context context)
  {
    // Loads <system_directory>/<system_name>.ptf as the FILE context and selects the target module
    // as EDIT. For example, /p and sys read /p/sys.ptf, using the platform separator. When the
    // file or module is missing, it returns false after close_wizard.
    sopc_file sopc_file = null;
    String path = "";

    if (sopc_file == null)
    {
      String system_dir = context.get_root_arg(cls_system_directory);
      String system_name = context.get_root_arg(cls_system_name);
      if ((system_dir.equals("") != true) && (system_name.equals("") != true))
      {
        path = system_dir + File.separator + system_name + ".ptf";
        jptf_2 file_ptf = jptf_2.new_jptf_from_file(path);
        sopc_file = (file_ptf == null) ? null : new sopc_file(file_ptf);
      }
      // Null when either argument is empty or the file is missing or does not parse.
      if (sopc_file == null)
      {
        log_message("SOPC wizard", "No system PTF found at " + path + calvovex_2.NL + "Check "
            + calvovex_standalone.cls_system_directory + " and " + calvovex_standalone.cls_system_name);
        calvovex_2.close_wizard(context);
        return (false);
      }

      File ptf = new File(path);
      if (ptf != null)
      {
        // ptf_is_writeable is "1" or "0", taken from File.canWrite when the file is loaded.
        context.set_root_arg("ptf_is_writeable", ptf.canWrite() ? "1" : "0");
      }

      /*
       * label the the data.
       */
      sopc_file.set_data(sopc_file.get_name());

      context.add_context("FILE", sopc_file);
    }

    /*
     * Set target data.
     */
    jptf_2 current = sopc_file.get_child_by_path(m_target_module_path);
    // m_target_module_path comes from load_SYSTEM, which sets it just before calling this method.
    if (current == null)
    {
      log_message("calvovex", "Unknown module \"" + m_target_module_name + "\"");
      calvovex_2.close_wizard(context);
      return (false);
    }

    // When target_edit_data names a child below the found node, that child becomes EDIT. Otherwise
    // the node found by the path is used.
    String target_data = context.get_root_arg("target_edit_data");
    if (target_data.equals("") == false)
    {
      jptf_2 edit_data = current.get_child_by_path(target_data);
      if (edit_data != null)
      {
        current = edit_data;
      }
    }

    // Set the 'EDIT' string first.
    context.add_context("EDIT", current);

    return (true);
  }

  /*
   * CALVOVEX_IFACE
   */
  public boolean write_data(sopc_context context)
  {
    /*
     * Persist config.
     */
    write_cfg(context);

    /*
     * Test for write failure.
     */
    if (context.get_root_arg("ptf_is_not_a_file").equals("1") == true)
    {
      // CFG is written before this check, so the configuration is saved even when
      // ptf_is_not_a_file stops the data file from being written.
      return (false);
    }

    /*
     * Save the file to disk.
     */
    jptf_2 file = context.get_context("FILE");
    // Returns true once the FILE node has been written, and false when there is no FILE context.
    if (file != null)
    {
      file.write_ptf_file();
      return (true);
    }
    return (false);
  }

  /*
   * CALVOVEX_IFACE
   */
  public boolean write_cfg(sopc_context context)
  {
    // Writes the CFG tree to the file named by its node name. Unless the install config sets
    // sopc_single_config to 1, each entry's stored flag is first set: false when its value equals
    // the install value, true when it differs or is absent there. These flags are in place when
    // toStringDeep builds the text.
    jptf_2 config = context.get_context("CFG");
    if (config != null)
    {
      jptf_2 install = read_install_config();
      if (is_single_config(install) == false)
      {
        for (int i = 0; i < config.get_child_count(); i++)
        {
          // test current value.
          jptf_2 current = config.get_child(i);
          jptf_2 reference = install.get_child_by_path(current.get_name());

          // Set persistence value.
          boolean is_match = (reference != null) && (reference.get_data().equals(current.get_data()));
          current.set_is_stored(!is_match);
        }
      }
      File cfg_path = new File(config.get_name());
      // The file is written when it does not exist or is writable. A read-only file is left alone,
      // and the method still returns true.
      if ((cfg_path.exists() == false) || ((cfg_path.exists() == true) && (cfg_path.canWrite() == true)))
      {
        AltFile.writeFile(config.get_name(), config.toStringDeep());
      }

      // Mark everything as stored.
      for (int i = 0; i < config.get_child_count(); i++)
      {
        // Afterwards every entry is flagged stored again, so the comparison flags do not carry
        // over into later use.
        config.get_child(i).set_is_stored(true);
      }

      return (true);
    }

    return (false);
  }

  /*
   * CALVOVEX_IFACE
   */
  public void close_wizard(sopc_context context)
  {
    // The exit code is the return_code argument of the context's root, parsed by
    // calvovex_2.parse_int, or 2 when there is no root context. Only a run without an owner frame
    // exits the JVM. With an owner, the run's context and wizard are cleared and control returns
    // to the caller.
    sopc_context parent_context = context.get_root_context();
    int return_code = 2;
    if (parent_context != null)
    {
      String rc_string = parent_context.get_root_arg("return_code");
      return_code = calvovex_2.parse_int(rc_string);
    }
    if (m_owner == null)
    {
      System.exit(return_code);
    }

    m_root_context = null;
    m_root_wizard = null;
  }

  /*
   * CALVOVEX_IFACE
   */
  public void setup_context(sopc_context context)
  {
    // A ui argument selects direct wizard-definition mode. Without one, the normal chain of load_
    // steps runs.
    String ui_ids = context.get_root_arg("ui");
    if (ui_ids.equals("") == false)
    {
      /*
       * Creating wizard ui in debug mode.
       */
      String ui_main = ui_ids;

      String[] id_array = ui_main.split("#");
      if (id_array.length <= 0)
      {
        return;
      }
      else if (id_array.length > 0)
      {
        ui_main = id_array[0];
      }
      jptf_2 ui_ptf = jptf_2.new_jptf_from_file(ui_main);
      if (ui_ptf != null)
      {
        // This mode turns debug output on at level 1 and clears m_class_directory.
        calvovex_2.m_debug = true;
        calvovex_2.m_debug_level = 1;
        m_class_directory = "";
        context.add_context("DEF", jptf_2.new_jptf_from_url("calvovex.ptf"));
        jptf_2 ptf = null;
        // The edited data comes from the file argument. Without a readable file, an empty
        // WIZARD_SCRIPT_ARGUMENTS section is built and its parent is used as FILE and EDIT.
        String file_path = context.get_root_arg("file");
        if (file_path.equals("") == false)
        {
          ptf = jptf_2.new_jptf_from_file(file_path);
        }
        if (ptf == null)
        {
          ptf = jptf_2.new_jptf_from_string("WIZARD_SCRIPT_ARGUMENTS { }");
          if (ptf != null)
          {
            ptf = ptf.get_parent();
          }
        }
        if (ptf != null)
        {
          ptf.set_data(ptf.get_name());
          context.add_context("FILE", ptf);
          context.set_base_path(".");
          context.add_context("EDIT", ptf);
          jptf_2 root = ui_ptf;
          String ui_path = "";
          if (id_array.length > 1)
          {
            ui_path = id_array[1];
          }
          // An empty path, which arises when there is no '#', is looked up as given. The second
          // try prefixes "WIZARD_UI ".
          jptf_2 uis = root.get_child_by_path(ui_path);
          if (uis == null)
          {
            uis = root.get_child_by_path("WIZARD_UI " + ui_path);
          }
          if (uis == null)
          {
            return;
          }
          context.add_context("UI", uis);
          context.add_context("UIS", uis.get_parent());
          jptf_2 version = null;
          try
          {
            version = jptf_2.new_jptf_from_url("sopc_version.ptf");
          }
          catch (Exception e)
          {

          }
          if (version != null)
          {
            context.add_context("VERSION", version);
          }
        }
        else
        {
          log_message("calvovex", "Unable to run standalone; check --ui and --file parameters.");
          calvovex_2.close_wizard(context);
          return;
        }
      }
      else
      {
        log_message("calvovex", "Unable to run standalone; check --ui and --file parameters.");
        calvovex_2.close_wizard(context);
        return;
      }
    }
    else
    {
      /*
       * Normal Usage
       */
      load_SOPC(context);
      // Order matters here. load_SOPC sets the directory fields that load_PLAT, load_VER,
      // load_CLASSES and load_DEF use, and load_CFG sets m_component_path before load_CLASSES adds
      // it.
      load_PLAT(context);
      load_SCRIPT(context);
      load_VER(context);
      load_CFG(context);
      load_CLASSES(context);

      // The install.ptf is written into the system directory, under ".sopc_builder".
      String sys = context.get_var_string("$system_directory");

      // For example, a system directory of /p gives /p/.sopc_builder/install.ptf.
      String f = sys + "/.sopc_builder/install.ptf";

      sopc_install install = sopc_library_2.get_install();
      // The file named by the install's data is overwritten with a notice that points to the new
      // location and carries a timestamp. The install is then saved to f.
      String s = install.get_data();
      AltFile.writeFile(s, "}} There is no longer an install.ptf at \n"
          + "this location. Each SOPC Builder project has \n" + "its own. The most recent one was written to \n  " + f + ".\n"
          + AltConsole.dateTime());

      // Now, use the new location for writing the install.ptf to.
      AltFile.ensureDirectory(f);
      install.save_to_file(f);
      // A value other than "0" closes the wizard after the install is saved. Without an owner
      // frame, the process exits before system data, DEF and UI are loaded.
      if (context.have_root_arg("update_classes_and_exit") == true)
      {
        String arg = context.get_root_arg("update_classes_and_exit");
        if (arg.equals("0") == false)
        {
          calvovex_2.close_wizard(context);
        }
      }
      // load_SYSTEM sets m_target_module_path and loads EDIT, which load_UI needs.
      load_SYSTEM(context);
      load_DEF(context);
      load_UI(context);
    }
  }

  /*
   * LOCAL
   */
  protected void load_PLAT(sopc_context context)
  {
    // Maps os.name to os: a name starting with windows gives win32, linux gives linux, sun gives
    // solaris, hp gives hp11, and anything else gives "?".
    String platform_name;
    String os_name = System.getProperty("os.name").toLowerCase();
    String os = "?";
    if (os_name.startsWith("windows") == true)
    {
      os = "win32";
    }
    else if (os_name.startsWith("linux") == true)
    {
      os = "linux";
    }
    else if (os_name.startsWith("sun") == true)
    {
      os = "solaris";
    }
    else if (os_name.startsWith("hp") == true)
    {
      os = "hp11";
    }
    context.set_root_arg("os", os);

    // Windows uses the bin directory, other systems the os name. With m_quartus_dir /q on Linux,
    // qbin is linux, quartus_bin_dir is /q/linux and the default sopc_perl is /q/linux/perl561.
    if (os.equals("win32") == true)
    {
      platform_name = "bin";
    }
    else
    {
      platform_name = os;
    }
    String qbin = m_quartus_dir + "/" + platform_name;
    context.set_root_arg("qbin", platform_name);
    context.set_root_arg("quartus_bin_dir", qbin);
    String perl_path = context.get_root_arg("sopc_perl");
    // An explicit sopc_perl argument is kept, and only an empty one gets the default.
    if (perl_path.length() <= 0)
    {
      perl_path = qbin + "/perl561";
      context.set_root_arg("sopc_perl", perl_path);
    }
  }

  public String getQuartusDir()
  {
    return m_quartus_dir;
  }

  /*
   * LOCAL
   */
  protected void load_SOPC(sopc_context context)
  {
    // sopc_directory is taken from the sopc_directory argument, then from -d, then from
    // <quartus_dir>/sopc_builder. When none of these is available it stays empty.
    m_quartus_dir = context.get_root_arg("quartus_dir");
    m_sopc_directory = context.get_root_arg("sopc_directory");
    if (m_sopc_directory.length() <= 0)
    {
      m_sopc_directory = context.get_root_arg("-d");
      if (m_sopc_directory.length() <= 0)
      {
        if (m_quartus_dir.length() > 0)
        {
          m_sopc_directory = m_quartus_dir + "/sopc_builder";
        }
      }
    }
    context.set_root_arg("sopc_directory", m_sopc_directory);
    // Without quartus_dir, it becomes the parent of the absolute sopc directory with backslashes
    // turned into '/'. For example, C:\q\sopc_builder gives C:/q.
    if (m_quartus_dir.length() <= 0)
    {
      File file = new File(m_sopc_directory);
      if (file.getAbsoluteFile().getParent() != null)
      {
        m_quartus_dir = file.getAbsoluteFile().getParent().replace('\\', '/');
      }
      context.set_root_arg("quartus_dir", m_quartus_dir);
    }

    // Normal parameters.
    m_class_directory = context.get_root_arg(cls_class_directory);
    m_system_directory = context.get_root_arg(cls_system_directory);
    m_system_name = context.get_root_arg(cls_system_name);

    // get new project name
    if (context.have_root_arg("projectname"))
    {
      m_project_name = context.get_root_arg("projectname");
    }
  }

  /**
   * check command line for valid script file.
   * 
   * @param context
   */
  protected void load_SCRIPT(sopc_context context)
  {
    // Check GUI status first.

    boolean gui_disabled = !sopc_ui.gui_enabled;
    // Decides the run mode and GUI state by checking, in priority order: playback modes, then
    // refresh, pre-script or post-script, then cmd, then script. Only the first that applies takes
    // effect, and it may set SCRIPT, CMD or EVENTS.
    String pb_mode = context.get_root_arg("playback_mode");
    String pb_file = context.get_root_arg("playback_file");
    String rc_file = context.get_root_arg("record_file");

    /*
     * If playback_mode is empty, indentify the PB mode based on PB / RC file.
     */
    if (pb_mode.equals("") == true)
    {
      // With no playback_mode, a playback file alone means script and both files together mean
      // dub. A record file alone leaves the mode empty.
      if ((pb_file.length() > 0) || (rc_file.length() > 0))
      {
        boolean have_pb_file = (pb_file.length() > 0);
        boolean have_rc_file = (rc_file.length() > 0);
        if (have_pb_file && (have_rc_file == false))
        {
          pb_mode = "script";
        }
        else if (have_pb_file && have_rc_file)
        {
          pb_mode = "dub";
        }
        context.set_root_arg("playback_mode", pb_mode);
      }
    }

    /*
     * Test for valid script modes.
     */
    if (pb_mode.equalsIgnoreCase("script") || pb_mode.equalsIgnoreCase("dub"))
    {
      // In the playback modes the GUI state stays as it already was.
      gui_disabled = (sopc_ui.gui_enabled) ? false : true;

      if (pb_file.equals("") == false)
      {
        // GUI disabled state is set above.
        String script_path = context.get_root_arg("system_directory") + File.separator + pb_file;

        // The file is relative to system_directory, and .ptf is appended unless it is already
        // there in any case. For example, run1 becomes <system_directory>/run1.ptf, and RUN1.PTF
        // is kept as it is.
        if (script_path.toLowerCase().endsWith(".ptf") == false)
        {
          script_path += ".ptf";
        }

        jptf_2 root_ptf = null;
        if (new File(script_path).exists() == true)
        {
          root_ptf = jptf_2.new_jptf_from_file(script_path);
        }
        if (root_ptf != null)
        {
          root_ptf.set_is_file(false);
          root_ptf.set_is_stored(false);
          context.set_var_node("SCRIPT", root_ptf);
        }
        else
        {
          log_message("load_SCRIPT", "Playback_file " + script_path + " not found");
          calvovex_2.close_wizard(context);
        }
      }
      else if (m_owner != null)
      {
        // Here we pull the SCRIPT tree from the caller context.
        jptf_2 script_root = m_owner.get_var_node("SCRIPT");
        // With no playback file, an owner frame's SCRIPT node is used, and that node may be null.
        context.set_var_node("SCRIPT", script_root);
      }
    }
    // If script or refresh found on command line, set some flags.
    else if (context.have_root_arg("refresh") == true || context.have_root_arg("pre-script") == true
        || context.have_root_arg("post-script") == true)
    {
      gui_disabled = true;
    }
    // If 'cmd' is found on command line, set some flags.
    else if (context.have_root_arg("cmd"))
    {
      gui_disabled = true;

      // Process cmd into an event queue. Allow separator to be ";".
      sopc_event_queue equeue = new sopc_event_queue(null);
      // For example, cmd 'set a; go' has its quotes stripped and becomes the queue initialize, set
      // a, go, wizard_finish. Each token is trimmed, and a backslash before a quote is removed.
      String cmd = context.get_root_arg("cmd");

      /*
       * cmd parameters with semi-colons may be wrapped in single quotes.
       */
      if (cmd.startsWith("'"))
      {
        cmd = cmd.substring(1);
      }
      if ((cmd.length() > 0) && (cmd.endsWith("'")))
      {
        cmd = cmd.substring(0, cmd.length() - 1);
      }

      String tokens[] = cmd.split(";");

      // Add initialize event at the first.
      sopc_event event = new sopc_event("initialize");
      equeue.add_child(event);

      for (int argi = 0; argi < tokens.length; argi++)
      {
        event = new sopc_event(tokens[argi].trim().replaceAll("\\\\\"", "\""));
        equeue.add_child(event);
      }
      event = new sopc_event("wizard_finish");
      equeue.add_child(event);
      context.set_var_node("CMD", equeue);
    }
    // If SCRIPT found on command line, set some flags.
    else if (context.have_root_arg("script") == true)
    {
      gui_disabled = true;
      // define an event queue and parse the named script file into it
      sopc_event_queue EQ = new sopc_event_queue(null);
      // The script path is tried as given and then under system_directory. If no readable file is
      // found, EVENTS is still set, as an empty queue.
      String f = context.get_root_arg("script");

      File fTest = new File(f);
      if (fTest == null || !fTest.exists())
        fTest = new File(context.get_root_arg("system_directory") + "/" + f);

      if (fTest != null && fTest.exists() && fTest.canRead())
        try
        {
          EQ.queue_events(new FileInputStream(fTest));
        }
        catch (FileNotFoundException e)
        {
          calvovex_2.debug_message("ERROR: unable to read " + fTest.getAbsolutePath() + "\n");
        }

      context.set_var_node("EVENTS", EQ);
    }
    /*
     * Set GUI flags.
     */
    context.set_root_arg("gui_disabled", gui_disabled ? "1" : "0");
    // The global sopc_ui.gui_enabled flag is updated here, and gui_enabled() reads it.
    sopc_ui.gui_enabled = (gui_disabled) ? false : true;

    // Dub mode needs a record file. dub_mode_enabled reads m_root_context, which run sets before
    // calling setup_context.
    if ((dub_mode_enabled() == true) && (rc_file.length() <= 0))
    {
      log_message("DUB Mode Error", "Record file must be specifed to execute in DUB Mode.");
      calvovex_2.close_wizard(context);
    }
  }

  /*
   * MODEL
   */
  protected void load_SYSTEM(sopc_context context)
  {
    // For example, system_name sys, target_module_name cpu and target_edit_data WIZ give the base
    // path "SYSTEM sys/MODULE cpu/WIZ".
    m_target_module_name = context.get_root_arg(cls_target_module);
    m_target_module_path = "SYSTEM " + m_system_name + "/MODULE " + m_target_module_name;
    String target_data = context.get_root_arg("target_edit_data");
    if (target_data.equals("") == false)
    {
      m_target_module_path += "/" + target_data;
    }
    context.set_base_path(m_target_module_path);
    /*
     * Load system data
     */
    if (read_data(context) == false)
    {
      log_message("calvovex", "Failed to load data file");
      calvovex_2.close_wizard(context);
    }
  }

  /*
   * MODEL
   */
  protected void load_DEF(sopc_context context)
  {
    // With sopc directory /s the file is /s/bin/calvovex.ptf, using the platform separator.
    String cfg_f = m_sopc_directory;
    if (cfg_f.equals("") != true)
    {
      // With an empty sopc directory, calvovex.ptf is read from the working directory.
      cfg_f += File.separator + "bin" + File.separator;
    }
    jptf_2 def_ptf = jptf_2.new_jptf_from_file(cfg_f + "calvovex.ptf");
    if (def_ptf == null)
    {
      log_message("calvovex", "Can't find calvovex.ptf in sopc_builder/bin");
      calvovex_2.close_wizard(context);
    }
    context.add_context("DEF", def_ptf);
  }

  /*
   * MODEL
   */
  protected void load_CLASSES(sopc_context context)
  {
    // Library paths are added in this order: the system directory, the component path from CFG,
    // the sopc_lib_path argument, <sopc>/components, and the legacy directory, which the
    // constructor initialises as empty.
    if (calvovex_2.m_debug == true)
    {
      sopc_library_2.set_debug_out(System.out);
    }
    context.add_context("LIBRARY", sopc_library_2.get_library());
    context.add_context("CLASSES", sopc_library_2.get_install());

    m_sopc_lib_path = context.get_root_arg(cls_sopc_lib_path);
    sopc_library_2.add_path(context.get_root_arg("system_directory"));
    sopc_library_2.add_path(m_component_path);
    sopc_library_2.add_path(m_sopc_lib_path);
    sopc_library_2.add_path(m_sopc_directory + File.separator + "components");
    sopc_library_2.add_path(m_legacy_dir);
  }

  /*
   * VIEW
   */
  protected void load_VER(sopc_context context)
  {
    // Uses version.ptf from the sopc directory. If that file is missing, invalid or has no number,
    // a VERSION node with zeroed fields (number 0.0, build 0) is used instead. Shared
    // sopc_version.ptf definitions are then merged into whichever node is kept.
    String version_string = sopc_version.get_version_text(m_sopc_directory);
    context.get_root_data().add_child_data("version_string", version_string);
    jptf_2 version_ptf = null;
    try
    {
      version_ptf = jptf_2.new_jptf_from_file_validated(m_sopc_directory + "/version.ptf");
    }
    catch (Exception e)
    {
    }
    if ((version_ptf == null) || (version_ptf.get_data_by_path("number").equals("") == true))
    {
      version_ptf = new jptf_2(null, "VERSION", "");
      version_ptf.add_child_data("number", "0.0");
      version_ptf.add_child_data("major", "0");
      version_ptf.add_child_data("minor", "0");
      version_ptf.add_child_data("level", "");
      version_ptf.add_child_data("build", "0");
      version_ptf.add_child_data("date", "1970.01.01");
      version_ptf.add_child_data("time", "00:00");
    }
    context.add_context("VERSION", version_ptf);
    /*
     * merge in shared version definitions.
     */
    jptf_2 shared_version_ptf = null;
    try
    {
      shared_version_ptf = jptf_2.new_jptf_from_url("sopc_version.ptf");
    }
    catch (Exception e)
    {
    }
    if (shared_version_ptf != null)
    {
      version_ptf.merge_ptf(shared_version_ptf);
    }

  }

  protected jptf_2 read_install_config()
  {
    jptf_2 config = null;
    // Reads <install dir>/.sopc_builder, where the install dir is the sopc_directory argument or
    // ".". A missing or invalid file is replaced by a new tree made through jptf_2.new_jptf_file
    // for that path.
    String s = get_install_dir() + File.separator + ".sopc_builder";

    try
    {
      config = jptf_2.new_jptf_from_file_validated(s);
    }
    catch (Exception e)
    {
    }
    if (config == null)
    {
      config = jptf_2.new_jptf_file(s);
    }
    return (config);
  }

  protected jptf_2 read_local_config()
  {
    jptf_2 config = null;
    // Works like read_install_config, but in the local directory that sopc_library_2 reports.
    String s = get_local_dir() + File.separator + ".sopc_builder";
    try
    {
      config = jptf_2.new_jptf_from_file_validated(s);
    }
    catch (Exception e)
    {
    }
    if (config == null)
    {
      config = jptf_2.new_jptf_file(s);
    }
    return (config);
  }

  protected boolean is_single_config(jptf_2 config)
  {
    // Only the exact value "1" counts. "true" or an empty value do not.
    String flag = config.get_data_by_path("sopc_single_config");
    return (flag.equals("1"));
  }

  /*
   * LOCAL
   */
  protected void load_CFG(sopc_context context)
  {
    /*
     * Load the users preference settings. Use the local directory if available.
     */
    jptf_2 cfg = context.get_context("CFG");
    // A CFG already in the context, for example one an owner frame exported, is used as it is.
    // Otherwise the single install config is used, or else the local config plus every non-comment
    // install entry it lacks, with local values taking precedence. For example, install
    // sopc_ui_debug=0 and local sopc_ui_debug=2 keep 2.
    if (cfg == null)
    {
      jptf_2 install = read_install_config();
      if (is_single_config(install) == true)
      {
        cfg = install;
      }
      else
      {
        // load local config
        cfg = read_local_config();
        // add system defaults
        int child_count = install.get_child_count();
        for (int i = 0; i < child_count; i++)
        {
          jptf_2 install_child = install.get_child(i);
          String n = install_child.get_name();
          jptf_2 local_reference = cfg.get_child_by_path(n);
          if (local_reference == null && install_child.is_comment() == false)
          {
            cfg.add_child_data(n, install_child.get_data());
          }
        }
      }
      context.add_context("CFG", cfg);
    }

    /*
     * Configure the debugger.
     */
    calvovex_2.m_debug_level = calvovex_2.parse_int(cfg.get_data_by_path("sopc_ui_debug"), 0);
    // Any non-zero sopc_ui_debug level turns debug on. Outline mode needs exactly "1".
    calvovex_2.m_debug = ((calvovex_2.m_debug_level == 0) ? false : true);
    calvovex_2.m_debug_outline = ((cfg.get_data_by_path("sopc_ui_outline").equals("1") == true) ? true : false);
    // The two-character text \n in sopc_component_path becomes '+', so a\nb yields a+b.
    m_component_path = (cfg.get_data_by_path("sopc_component_path")).replaceAll("\\\\n", "+");
  }

  public void set_persistent_message(String target_path, sopc_message message)
  {
    // Without a root context the message is dropped.
    if (m_root_context == null)
    {
      return;
    }
    m_root_context.set_message(this, target_path, message);
  }

  public void add_persistent_messages(sopc_ui owner)
  {
    if (m_root_context == null)
    {
      return;
    }
    // Only entries of class sopc_message are passed to owner. The new instance only supplies that
    // class.
    Object children[] = m_root_context.get_message_tree().get_messages(this, new sopc_message().getClass()).toArray();
    for (Object child : children)
    {
      if (child instanceof sopc_message)
      {
        owner.add_message((sopc_message) child);
      }
    }
  }

  /*
   * Initialization Method: Loads wizard raw instructions from a SW ptf.
   */
  protected void load_UI(sopc_context context)
  {
    /*
     * Load the wizard layout, notice if the EDIT node is null.
     */
    jptf_2 editable_data = context.get_context("EDIT");

    // Make sure we got what we need to create the wizard.
    if (editable_data == null)
    {
      // Without an EDIT node nothing is loaded, and no UI or CLASS context is added.
      return;
    }

    // An empty class directory means the module's class value names the class. It is looked up in
    // the library, and if that fails, looked up again after discover_sopc_components. Otherwise
    // <class_directory>/class.ptf is read, and its CLASS section is used, or CLASS <class_name>
    // when class_name is given.
    if (m_class_directory.equals("") == true)
    {
      String class_name = editable_data.get_data_by_path("class");

      if (class_name.equals("") == true)
      {
        log_message("calvovex", "No wizard class specified in module.");
        calvovex_2.close_wizard(context);
      }

      context.set_root_arg(calvovex_standalone.cls_class_name, class_name);

      /*
       * Find the designated class in the library search path.
       */
      sopc_class software_class = sopc_class.get_class_by_name(class_name);

      /*
       * Did not find the class in the search path.
       */
      if (software_class == null)
      {
        sopc_class.discover_sopc_components(class_name);
        software_class = sopc_class.get_class_by_name(class_name);
      }

      if (software_class == null)
      {
        log_message("calvovex", "Unable to locate class\"" + class_name + "\".");
        calvovex_2.close_wizard(context);
        return;
      }

      /*
       * We found the class! Read it's ptf's.
       */
      m_class_section = software_class.get_ptf();
      m_class_section.get_parent();

      // From here on m_class_directory is the found class's path, which jar resolution and
      // get_icon also use.
      m_class_directory = software_class.get_path();
    }
    else
    {

      /*
       * Check for class_directory parameter.
       */
      if (m_class_directory.equals("") == true)
      {
        log_message("calvovex", "No wizard class specified in class_directory parameter.");
        calvovex_2.close_wizard(context);
      }

      /*
       * Test for valid starting ptf.
       */
      String cls_ptf_path = m_class_directory + File.separator + "class.ptf";
      jptf_2 class_ptf = jptf_2.new_jptf_from_file(cls_ptf_path);
      if (class_ptf == null)
      {
        log_message("calvovex", "No class.ptf found at " + m_class_directory);
        calvovex_2.close_wizard(context);
        return;
      }

      /*
       * We found the class ptf. Extract the class section.
       */
      m_class_section = null;
      String class_name = context.get_root_arg("class_name");
      if (class_name.equals(""))
      {
        m_class_section = class_ptf.get_child_by_path("CLASS");
      }
      else
      {
        m_class_section = class_ptf.get_child_by_path("CLASS " + class_name);
      }
      if (m_class_section == null)
      {
        log_message("calvovex", "No CLASS section \"" + class_name + "\" in " + m_class_directory + "class.ptf");
        calvovex_2.close_wizard(context);
        return;
      }

    }

    /*
     * Extract the wizard definition. Given the wizard name, lookup the wizard definition.
     */
    String wizard_name = context.get_root_arg(cls_calvovex_name);
    // For example, calvovex_name main looks up USER_INTERFACE/WIZARD_UI main. The result may be a
    // node named WIZARD_UI itself or a section that holds one.
    jptf_2 wizard = m_class_section.get_child_by_path("USER_INTERFACE/WIZARD_UI " + wizard_name);

    if (wizard == null)
    {
      log_message("calvovex", "No WIZARD_UI section found in " + m_class_directory + File.separator + "class.ptf");
      calvovex_2.close_wizard(context);
      return;
    }

    /*
     * If we got back a section here, use the wizard_ui data node.
     */
    if (wizard.get_name().equals("WIZARD_UI") == false)
    {
      wizard = wizard.get_child_by_path("WIZARD_UI");
    }
    if (wizard == null)
    {
      log_message("calvovex", "No WIZARD_UI section found in " + m_class_directory + File.separator + "class.ptf");
      calvovex_2.close_wizard(context);
    }

    // The class's jars hold the Java classes that its wizard names, FUNCTION classes among them.
    add_jar_files_to_class_loader(m_class_section.get_data_by_path("ASSOCIATED_FILES/Jar_File"), m_class_directory);
    context.add_context("UI", wizard);
    context.add_context("CLASS", m_class_section);
  }

  private static void fix_up_clever_quartus_args(String[] values)
  {
    // Rewrites switches in place when a value starts with a listed parameter and has no '=' right
    // after it. Such a value becomes "-" + parameter + "=" + rest, so -projectnamefoo becomes
    // --projectname=foo and a bare -debug becomes --debug=. The first matching parameter in list
    // order wins.
    String[] params =
    { "-devicefamily", "-projectname", "-projectpath", "-symbol",

    "-debug", "-d", };
    for (int values_cntr = 0; values_cntr < values.length; values_cntr++)
    {
      String value = values[values_cntr];
      int equals_index = value.indexOf('=');
      for (int params_cntr = 0; params_cntr < params.length; params_cntr++)
      {
        String param = params[params_cntr];
        int length = param.length();
        if ((value.startsWith(param)) && (equals_index != length))
        {
          String new_value = value.substring(length);
          values[values_cntr] = "-" + param + "=" + new_value;
          break;
        }
      }
    }
  }

  /*
   * CALVOVEX_IFACE
   */
  public static void set_cmdline_args(String[] argv, jptf_2 args_root)
  {
    // argv is changed in place before parsing. Each switch is then stored as data of args_root
    // under its name, and a value of "_" is stored as "1".
    fix_up_clever_quartus_args(argv);
    AltArgs aa = new AltArgs(argv);
    for (int i = 0, n = aa.getSwitchCount(); i < n; i++)
    {

      String name = aa.getSwitchName(i);
      String value = aa.getSwitchValue(i);

      if (value.equals("_"))
      {
        value = "1";
      }

      args_root.set_data(name, value);
    }
  }

  /* calvovex_iface */
  private static boolean setAuth = false;

  public boolean setup_proxy()
  {
    // Needs both a root context and a wizard, and otherwise returns false without touching system
    // properties.
    if (m_root_context == null || m_root_wizard == null)
    {
      return false;
    }
    // The authenticator is installed once per JVM, which the static setAuth flag tracks.
    if (setAuth == false)
    {
      Authenticator.setDefault(new StandardAuthenticator());
      setAuth = true;
    }
    boolean active_proxy = m_root_wizard.get_var_string("CFG/sopc_proxy_set").equals("1");

    // proxyHost and proxyPort get the CFG values when sopc_proxy_set is "1", and empty strings
    // otherwise, which also overwrites an earlier setting.
    Properties p = System.getProperties();
    p.put("proxyHost", active_proxy == false ? "" : m_root_wizard.get_var_string("CFG/sopc_proxy_host"));
    p.put("proxyPort", active_proxy == false ? "" : m_root_wizard.get_var_string("CFG/sopc_proxy_port"));

    return active_proxy;
  }

  private static class StandardAuthenticator extends Authenticator
  {
    /**
     * Shows a modal OK/Cancel dialog with the requesting host and prompt. OK returns the typed
     * user name and password, while Cancel or closing the dialog returns null, meaning no
     * credentials are supplied.
     */
    protected PasswordAuthentication getPasswordAuthentication()
    {

      // Prompt the user for a user name and password.
      JTextField jtfUserName = new JTextField(10);
      JTextField jpfPassword = new JPasswordField(10);

      JPanel panel = new JPanel(new GridLayout(2, 2, 8, 8));
      JLabel jlabel = new JLabel("User");
      jlabel.setHorizontalAlignment(SwingConstants.RIGHT);
      panel.add(jlabel);
      panel.add(jtfUserName);
      jlabel = new JLabel("Password");
      jlabel.setHorizontalAlignment(SwingConstants.RIGHT);
      panel.add(jlabel);
      panel.add(jpfPassword);
      Object[] msgs =
      { "Host: " + this.getRequestingHost(), "Realm: " + this.getRequestingPrompt(), "\n", panel, "\n" };

      if (JOptionPane.showConfirmDialog(null, msgs, "Authorization Required", JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
      {
        return new PasswordAuthentication(jtfUserName.getText(), jpfPassword.getText().toCharArray());
      }
      else
      {
        return null;
      }

    }
  }

  /**
   * URLClassLoader whose parent is the loader of o's class, so under the standard parent-first
   * delegation that loader is asked first. add_url lets calvovex_standalone call the protected
   * addURL.
   */
  static class sopc_url_class_loader extends URLClassLoader
  {
    private final calvovex_standalone m_wizard;

    sopc_url_class_loader(calvovex_standalone wizard, URL[] urls, Object o)
    {
      super(urls, o.getClass().getClassLoader());
      m_wizard = wizard;
    }

    public void add_url(URL url)
    {
      super.addURL(url);
    }
  }

  public static String get_install_dir()
  {
    // Uses the registered controller's root context. Returns the sopc_directory argument when it
    // is set, and "." otherwise.
    sopc_context root_context = get_static_root_context();

    if (root_context != null)
    {
      String install_dir = root_context.get_root_arg("sopc_directory");
      if (install_dir.equals("") == false)
      {
        return (install_dir);
      }
    }
    return ".";
  }

  public static String get_local_dir()
  {
    return sopc_library_2.get_local_dir();
  }

  public static String get_local_filename(String fileName)
  {
    return sopc_library_2.get_local_filename(fileName);
  }

}
