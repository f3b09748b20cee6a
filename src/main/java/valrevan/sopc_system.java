package valrevan;

import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import jptf.jptf_2;

import sopc_library.sopc_class;

public class sopc_system extends sopc_element {
  public static final String AVALON_BUS_TYPE_NAME = "avalon",
      AVALON_TRISTATE_BUS_TYPE_NAME = "avalon_tristate";
  boolean m_cached = false;
  int m_visible_master_count = 0;
  int m_system_width;

  CacheVector m_index_modules = new CacheVector(); // sopc_module elements
  Hashtable m_name_modules;

  CacheVector m_index_masters; // sopc_master elements
  Hashtable m_name_masters;

  CacheVector m_index_ports = new CacheVector(); // sopc_port elements
  Hashtable m_name_ports;

  CacheVector m_index_slaves; // sopc_slave elements
  Hashtable m_name_slaves;

  CacheVector m_map_masters; // sorted list of addr maps for each master

  sopc_clock_element clocksElement;
  sopc_element wsaElement;
  sopc_system_default_connector defaultConnector;

  private Hashtable m_address_maps;

  /**
   * The result is null when the file cannot be opened; otherwise it is the file's first system.
   */
  public static sopc_system new_sopc_system(String path) {
    sopc_system system = null;
    sopc_file file = sopc_file.new_sopc_file(path);
    if (file != null) {
      system = file.get_system_by_index(0);
    }
    return system;
  }

  public sopc_system(jptf_2 parent, jptf_2 ptf_section) {
    super(parent, ptf_section);
    m_index_masters = new CacheVector();
    m_index_slaves = new CacheVector();

    m_name_modules = new Hashtable();
    m_name_masters = new Hashtable();
    m_name_ports = new Hashtable();
    m_name_slaves = new Hashtable();

    m_address_maps = new Hashtable();
    m_map_masters = new CacheVector();
    defaultConnector = new sopc_system_default_connector();

    if (null != ptf_section) {
      for (int i = 0; i < ptf_section.get_child_count(); ++i) {
        jptf_2 child = ptf_section.get_child(i);
        // Constructed children are not kept in a variable; they are found later only through the
        // child list.
        if (child.get_name().equals("MODULE")) {
          // Skip modules marked for deletion during load
          if (!child.get_data_by_path("SYSTEM_BUILDER_INFO/Delete_On_Load").equals("1")) {
            new sopc_module(this, child);
          }
        } else if (child.get_name().equals("WIZARD_SCRIPT_ARGUMENTS")) {
          wsaElement = new sopc_element(this, child);
          for (int j = 0; j < child.get_child_count(); ++j) {
            jptf_2 subchild = child.get_child(j);
            if (subchild.get_name().equals("CLOCKS")) {
              process_wsa_clocks_element(subchild);
            } else {
              subchild.copy_ptf(new sopc_element(wsaElement, subchild));
            }
          }
        } else {
          // pass the rest of the PTF through transparently (EDB assignments, etc).
          child.copy_ptf(new sopc_element(this, child));
        }
      }
    }
    if (null == wsaElement) {
      wsaElement = new sopc_element(this, "WIZARD_SCRIPT_ARGUMENTS", "");
      wsaElement.add_child_data("clock_freq", "50000000");
      wsaElement.add_child_data("device_family", "STRATIX");
      wsaElement.add_child_data("board_class", "");
      wsaElement.add_child_data("generate_hdl", "1");
      wsaElement.add_child_data("generate_sdk", "1");
      wsaElement.add_child_data("do_build_sim", "1");
    }
    // This also covers a CLOCKS section that held no clocks; a new CLOCKS element with a default
    // clock is then made.
    sopc_clock clocks[] = get_clocks();
    if (clocks.length <= 0) {
      clocksElement = new sopc_clock_element(this, wsaElement, "CLOCKS", "");
    }
    String language = wsaElement.get_data("hdl_language");
    if (!language.equals("verilog") && !language.equals("vhdl")) {
      wsaElement.set_data("hdl_language", "verilog");
    }
    // This runs after clocks and defaults exist, and its module count also fills the lookup cache.
    update_nodes();
  }

  /**
   * A plain data entry "name = freq" becomes a clock only when no "CLOCK name" section exists.
   * Example: data "clk" together with a section "CLOCK clk" yields a single clock built from the
   * section, whichever comes first.
   */
  protected void process_wsa_clocks_element(jptf_2 clocks) {
    clocksElement = new sopc_clock_element(this, wsaElement, clocks);
    for(int i = 0; i < clocks.get_child_count(); ++i) {
      jptf_2 child = clocks.get_child(i);
      if (child.is_section()) {
        if (child.get_name().equals("CLOCK")) {
          new sopc_clock(clocksElement, child);
        } else {
          child.copy_ptf(new sopc_element(clocksElement, child));
        }
      } else {
        // Expand data clocks into first-class citizens, but clocks listed
        // as both data and a sub-section (above) should only be expanded once.
        String clockName = child.get_name();
        jptf_2 clockSection = clocks.get_child_by_path("CLOCK " + clockName);
        if (null == clockSection) {
          new sopc_clock(clocksElement, clockName, "").set_freq(child.get_data());
        }
      }
    }
  }

  public void set_wsa_section(jptf_2 section) {
    if(wsaElement != null) {
      remove(wsaElement);
    }
    wsaElement = new sopc_element(this, section);
    for (int i = 0; i < section.get_child_count(); ++i) {
      jptf_2 child = section.get_child(i);
      if (child.get_name().equals("CLOCKS")) {
        process_wsa_clocks_element(child);
      } else {
        child.copy_ptf(new sopc_element(wsaElement, child));
      }
    }
  }

  public String get_clock_freq() {
    return get_wsa_assignment("clock_freq");
  }

  /**
   * An unknown clock name falls back to the system-wide clock_freq.
   */
  public String get_clock_freq(String clockName) {
    sopc_clock clockElement = get_sopc_clock(clockName);
    if (clockElement != null) {
      return clockElement.get_freq();
    }
    return get_clock_freq();
  }

  public sopc_clock[] get_clocks() {
    if (null != clocksElement) {
      return clocksElement.getClocks();
    } else {
      return new sopc_clock[0];
    }
  }

  public void set_clock_freq(String clockName, String freq) {
    if (null != clocksElement) {
      clocksElement.setClockFreq(clockName, freq);
    }
  }


  // Get the "default" (first) clock.
  public sopc_clock get_sopc_clock() {
    return get_sopc_clock(null);
  }

  public sopc_clock get_sopc_clock(String name){
    if (null != clocksElement) {
      return clocksElement.getSopc_clock(name);
    }
    return null;
  }

  public sopc_clock add_clock() {
    if (null != clocksElement) {
      return clocksElement.addDefaultClock();
    }
    return null;
  }

  public sopc_clock get_clock(String name) {
    if (null != clocksElement) {
      return clocksElement.getClock(name);
    }
    return null;
  }

  public sopc_clock add_clock(String name	, String freq) {
    if (null == clocksElement) {
      return null;
    }
    return clocksElement.addClock(name, freq);
  }

  public sopc_clock add_clock_source(String name	, String freq) {
    if (null == clocksElement) {
      return null;
    }
    return clocksElement.addClockSource(name, freq);
  }

  public String get_default_clock_name() {
    if(clocksElement != null) {
      return clocksElement.getDefaultClockName();
    }

    return "clk";
  }

  /**
   * Success is reported only when the clock element accepts the change, and only then are all
   * modules told of the rename. An empty new name deletes the clock.
   */
  public boolean rename_clock(String oldName, String newName) {
    if (null == clocksElement) {
      return(false);
    }

    int ret = clocksElement.renameClock(oldName, newName);
    if (sopc_clock_element.MSGID_PASS == ret) {
      for (int i = 0; i < get_module_count(); i++) {
        sopc_module module = get_module_by_index(i);
        module.rename_clock(oldName, newName);
      }
      return(true);
    }
    return(false);
  }

  public boolean change_clock_source(sopc_clock clock, String newName){
    if (null == clocksElement) {
      return(false);
    }
    int ret = clocksElement.changeClockSource(clock, newName);
    if (sopc_clock_element.MSGID_PASS == ret) {
      // The clock named as the new source is looked up. When there is none, as with "External",
      // nothing else changes.
      sopc_clock sourceClock = get_clock(newName);
      if (null == sourceClock) {
        return(true);
      }
      for (int i = 0; i < get_module_count(); i++) {
        sopc_module module = get_module_by_index(i);
        if (null != sourceClock.getClockSourceModuleName() &&
            sourceClock.getClockSourceModuleName().equals(module.m_data)) {
          sopc_clock anotherExternalClock = clocksElement.getAnotherExternalClock(clock);
          if (null != clock) {
            module.rename_clock(clock.get_user_name(), anotherExternalClock.get_user_name());
          }
        }
      }
      return(true);
    }
    return(false);
  }

  public void delete_clock(String oldName) {
    this.rename_clock(oldName, "");
  }

  void update_nodes() {
    int count = get_module_count();
    for (int i = 0; i < count; i++) {
      sopc_module module = get_module_by_index(i);
      if (null != module) {
        module.update_nodes();
      }
    }
  }

  public void invalidate_cache() {
    m_cached = false;
    // traverse and invalidate the child modules of this system as well
    for (int i = 0; i < get_child_count(); ++i) {
      jptf_2 child = get_child(i);
      if (child instanceof sopc_module) {
        ((sopc_module) child).invalidate_cache();
      }
    }
  }

  /**
   * The tables are rebuilt only after invalidate_cache. Every structural change must call it, or
   * the lookups return stale entries.
   */
  void update_cache() {
    if (!m_cached) {
      m_visible_master_count = 0;
      m_index_modules.clear();
      m_index_masters.clear();
      m_name_masters.clear();
      m_name_modules.clear();
      m_index_ports.clear();
      m_name_ports.clear();
      m_index_slaves.clear();
      m_name_slaves.clear();
      // The system width is the largest master Data_Width, with unset values counted as 16 and a
      // floor of 16. Example: masters of 32 and 8 give 32, and no masters give 16.
      m_system_width = 16;
      // Walk the PTF tree
      for (int i = 0; i < get_child_count(); ++i) {
        jptf_2 ptf = get_child(i);
        if (ptf instanceof sopc_module) {
          sopc_module module = (sopc_module) ptf;
          module.update_cache();
          m_index_modules.addElement(module);
          m_name_modules.put(module.get_data(), module);

          // now catalog the users ports
          for (int j = 0; j < module.get_port_count(); j++) {
            sopc_port port = module.get_port_by_index(j);
            // Ports are keyed by both user name and full name in one table. When a name repeats,
            // the port cataloged last wins.
            m_name_ports.put(port.get_user_name(), port);
            m_name_ports.put(port.get_full_name(), port); // by username or fullname
            m_index_ports.addElement(port);

            if (port instanceof sopc_master) {
              sopc_master master = (sopc_master) port;
              m_index_masters.addElement(master);
              m_name_masters.put(master.get_user_name(), master);
              m_name_masters.put(master.get_full_name(), master); // by username or fullname
              // Only masters whose module and master are both visible are counted as visible.
              if (module.is_visible() && master.is_visible()) {
                ++m_visible_master_count;
              }
              int data_width = master.get_sbi_int("Data_Width", 16);
              if (data_width > m_system_width) {
                m_system_width = data_width;
              }
            }
          }

          // now catalog the modules slaves
          if (module.get_slave_count() > 0) {
            for (int j = 0; j < module.get_slave_count(); j++) {
              sopc_slave slave = module.get_slave_by_index(j);
              m_index_slaves.addElement(slave);
              m_name_slaves.put(slave.get_user_name(), slave); // by username
              m_name_slaves.put(slave.get_full_name(), slave); // or full name
              // Slaves enter the port table under their user name only, not their full name.
              m_name_ports.put(slave.get_user_name(), slave); // by username
            }
          }
        }
      }
      m_cached = true;
    }
  }

  public int get_module_count() {
    update_cache();
    return m_index_modules.size();
  }

  public sopc_module get_module_by_index(int index) {
    update_cache();
    return (sopc_module) m_index_modules.get(index);
  }

  public sopc_module get_module_by_name(String name) {
    update_cache();
    return (sopc_module) m_name_modules.get(name);
  }

  /**
   * This walks the children directly without the cache, so it also finds modules added since the
   * last rebuild.
   */
  public sopc_module get_any_module_by_name(String name) {
    sopc_module m = null;
    for (int i = 0; i < get_child_count(); ++i) {
      jptf_2 ptf = get_child(i);
      if (ptf instanceof sopc_module) {
        if (ptf.get_data().equals(name)) {
          m = (sopc_module) ptf;
          break;
        }
      }
    }
    return (m);
  }

  /**
   * The index counts visible modules only, and the result is -1 when the module is hidden or
   * absent.
   */
  public int get_visible_module_index(sopc_module chosen) {
    int index = 0;
    int count = get_module_count();
    for (int i = 0; i < count; ++i) {
      sopc_module module = get_module_by_index(i);
      if (module.is_visible()) {
        if (module.equals(chosen)) {
          return (index);
        }
        index++;
      }
    }
    return (-1); // module not in the visible list of modules.
  }

  public int get_module_index(sopc_module chosen) {
    int count = get_module_count();
    for (int i = 0; i < count; ++i) {
      sopc_module module = get_module_by_index(i);
      if (module.equals(chosen)) {
        return (i);
      }
    }
    return (-1); // module not in the list of modules.
  }

  public sopc_module add_module(sopc_class sopc_class, String name) {
    sopc_module new_module = new sopc_module(this, name);
    new_module.init_from_class(sopc_class);
    addElement(new_module);
    invalidate_cache();
    return (new_module);
  }

  public void add_module(sopc_module module) {
    // add a module to the list and dirty some state
    add_child(module);

    invalidate_cache();
  }

  /**
   * With undo false, only the first rename records Last_Good_Name, so the earliest name is kept
   * across repeated renames. With undo true, references in slaves and CPU wizard arguments are
   * rewritten from that recorded name, or the current one, to the new name, and the record is
   * removed.
   */
  public void rename_module(sopc_module module, String name, boolean undo) {
    if (undo) {
      String orig_name;
      jptf_2 last_good_name = module.get_child_by_path("Last_Good_Name");
      if (last_good_name != null) {
        orig_name = last_good_name.get_data();
        module.delete_ptf(last_good_name);
      } else {
        orig_name = module.get_data();
      }
      if (module.get_master_count() > 0) {
        // This walks every slave in the system, not only this module's, because any slave may name
        // this module as its master.
        for (int j = 0; j < get_slave_count(); j++) {
          sopc_slave slave = get_slave_by_index(j);
          if (
              module.is_cpu()
                  && slave.get_bus_type().equalsIgnoreCase("nios_custom_instruction")
                  && slave.is_mastered_by(orig_name, "custom_instruction_master")) {
            // rename the custom instruction module; if we are at the default name (original name...
            // this allows the use of other names
            jptf_2 sn = slave.get_parent();
            String sn_string = sn.get_data();
            // Only the text after the first '_' is compared. Example: with original name "cpu_0"
            // and new name "proc", "ci_cpu_0" becomes "ci_proc", while "my_ci_cpu_0" is left as
            // is.
            int usc = sn_string.indexOf('_');
            if (usc != -1) {
              if (sn_string.substring(usc + 1).equals(orig_name)) {
                sn.set_data(sn_string.substring(0, usc + 1) + name);
              }
            }
          }
          slave.rename_master_module(orig_name, name);
        }
      }
      if (module.get_slave_count() > 0) {
        for (int j = 0; j < get_cpu_count(); ++j) {
          sopc_module cpu = get_cpu_by_index(j);
          jptf_2 wsa = cpu.get_child_by_path("WIZARD_SCRIPT_ARGUMENTS");
          for (int k = 0; null != wsa && k < wsa.get_child_count(); ++k) {
            jptf_2 arg = wsa.get_child(k);
            if (arg.get_name().endsWith("_slave")) {
              String sn = arg.get_data();
              String module_name = sopc_port.get_module_name(sn);
              String port_name = sopc_port.get_port_name(sn);
              if (module_name.equals(orig_name))
                arg.set_data(name + "/" + port_name);
            }
          }
        }
      }
    } else {
      if (module.get_child_by_path("Last_Good_Name") == null) {
        module.add_child_data("Last_Good_Name", module.get_data());
      }
    }
    module.set_data(name);
    invalidate_cache();
  }

  public void delete_module(sopc_module module) {
    if (module.get_master_count() > 0) {
      for (int i = 0; i < get_module_count(); i++) {
        sopc_module mod = get_module_by_index(i);
        for (int j = 0; j < mod.get_slave_count(); j++) {
          sopc_slave slave = mod.get_slave_by_index(j);
          if (
              module.is_cpu()
                  && slave.get_bus_type().equalsIgnoreCase("nios_custom_instruction")
                  && slave.is_mastered_by(module.get_data(), "custom_instruction_master")) {
            // delete the custom instruction module; must exactly match the
            // default name for this module.
            String ci_name = mod.get_data();
            int usc = ci_name.indexOf('_');
            if (usc != -1) {
              // The custom-instruction module is deleted only when the text after its first '_'
              // equals this CPU's name. Example: "ci_cpu0" matches CPU "cpu0".
              if (ci_name.substring(usc + 1).equals(module.get_data())) {
                delete_ptf(mod);
                break;
              }
            }
          }
          slave.remove_mastered_by(module.get_data(), null);
        }
      }
    }
    // For non-CPU modules, CPU wizard arguments ending in "_slave" that point at this module are
    // emptied. IRQ map entries naming it become "N/C".
    if (!module.is_cpu()) {
      for (int i = 0; i < get_cpu_count(); i++) {
        sopc_module cpu = get_cpu_by_index(i);
        jptf_2 wsa = cpu.get_child_by_path("WIZARD_SCRIPT_ARGUMENTS");
        if (null != wsa) {
          for (int j = 0; j < wsa.get_child_count(); j++) {
            jptf_2 arg = wsa.get_child(j);
            if (arg.get_name().endsWith("_slave")) {
              String sn = arg.get_data();
              String module_name = sopc_port.get_module_name(sn);
              String port_name = sopc_port.get_port_name(sn);
              if (module_name.equals(module.get_data())) {
                arg.set_data("");
              }
            }
          }
        }
        jptf_2 irqMapSection = cpu.get_child_by_path("MASTER Stripe_PLD_Master/SYSTEM_BUILDER_INFO/IRQ_MAP");
        if (null != irqMapSection) {
          for (int j = 0; j < irqMapSection.get_child_count(); j++) {
            jptf_2 child = irqMapSection.get_child(j);
            String sn = child.get_data();
            String module_name;
            if (!sn.equals("N/C")) {
              module_name = sopc_port.get_module_name(sn);
              if (module_name.equals(module.get_data())) {
                child.set_data("N/C");
              }
            }
          }
        }
      }

      // Check if any clocks listed in the "Deleted" module (which has not
      // yet been deleted) are sources for other modules.
      boolean anyClocksSources = false;
      // Any exception ends the scan quietly with the result found so far. Masters are scanned
      // first, then slaves, stopping at the first enabled one whose Is_Clock_Source is exactly
      // "1".
      try {
        for (int secType = 1; secType <= 2 && (false == anyClocksSources); ++secType) {
          Collection elements = null;
          switch (secType) {
            case 1:
              elements = module.get_masters();
              break;
            case 2:
              elements = module.get_slaves();
              break;
            default:
              // Do nothing
          }
          if (null != elements) {
            Iterator iter = elements.iterator();

            while (iter.hasNext() && (false == anyClocksSources)) {
              jptf_2 sbi = null;
              switch (secType) {
                case 1:
                  sopc_master master = (sopc_master) iter.next();
                  if (!master.is_enabled()) {
                    continue;
                  }   // ignore master signals when module is deleted
                  sbi = master.get_child_by_path("SYSTEM_BUILDER_INFO");
                  break;
                case 2:
                  sopc_slave slave = (sopc_slave) iter.next();
                  if (!slave.is_enabled()) {
                    continue;
                  } // ignore slave signals when module is deleted
                  sbi = slave.get_child_by_path("SYSTEM_BUILDER_INFO");
                  break;
              }
              if (sbi != null) {
                if (sbi.get_child_by_path("Is_Clock_Source") != null) {
                  if (sbi.get_child_by_path("Is_Clock_Source").get_data().equals("1")) {
                    anyClocksSources = true;
                    break;
                  }
                }
              }
            }
          }
        }
      } catch (Exception e) {
        // This should never happen, but we don't want system exceptions
        // popping into the wizard
      }

      if (anyClocksSources) {
        // Our "Deleted" module has has some clock sources (ouputs) assigned
        // to this module (via RTL behavior elements).  We don't want these
        // clock sources (ouputs) to become part of the system clock array
        // but we also don't want to invalidate any corresponding clocks
        // (signals) of other modules.  Therefore we simply re-assign the
        // clock signal for any receivers back to a system clock (e.g. "clk").
        // The net effect is that the user will have to re-assign the interface
        // of these receivers to their intended).
        { // Handle slave pollution
          jptf_2 allClocksArgs = module.get_child_by_path("/WIZARD_SCRIPT_ARGUMENTS/CLOCK_SOURCES");
          String moduleName = module.m_data;

          if (allClocksArgs != null) {
            int kidsCount = allClocksArgs.get_child_count();
            for (int i = 0; i < kidsCount; ++i) {
              jptf_2 clockArg = allClocksArgs.get_child(i);
              StringBuffer keyBuffer = new StringBuffer(clockArg.get_data());
              // Prefix with "ModuleName_"
              if (keyBuffer.indexOf(moduleName) != 0) {
                StringBuffer tmpBuffer = keyBuffer;
                keyBuffer = new StringBuffer(moduleName);
                keyBuffer.append("_");
                keyBuffer.append(tmpBuffer);
              }
              // Deletion goes through rename_clock with an empty name, so a refused deletion
              // leaves the clock in place with no report.
              delete_clock(keyBuffer.toString());
            }
          }
        }
      }
    }

    // The module is removed last so that its name, ports and clock arguments stay readable during
    // the cleanup above.
    delete_ptf(module);
    invalidate_cache();
  }

  public int get_master_count() {
    update_cache();
    return (m_index_masters.size());
  }

  public int get_visible_master_count() {
    update_cache();
    return (m_visible_master_count);
  }

  public sopc_master get_master_by_index(int index) {
    update_cache();
    return (sopc_master) (m_index_masters.get(index));
  }

  /**
   * This returns the cache vector itself. It is emptied and refilled on the next rebuild, so
   * finish iterating before any change that invalidates the cache.
   */
  public Collection get_masters() {
    update_cache();
    return m_index_masters;
  }

  public Collection get_truly_enabled_masters() {
    Iterator iterator = get_masters().iterator();
    Collection enabledMasters = new Vector();

    while (iterator.hasNext()) {
      sopc_master master = (sopc_master) iterator.next();
      if (master.is_enabled() && master.get_parent_module().is_enabled()) {
        enabledMasters.add(master);
      }
    }

    return enabledMasters;
  }

  public sopc_master get_master_by_name(String name) {
    update_cache();
    return (sopc_master) m_name_masters.get(name);
  }

  public sopc_slave get_slave_by_name(String name) {
    update_cache();
    return (sopc_slave) m_name_slaves.get(name);
  }

  public sopc_port get_port_by_name(String name) {
    update_cache();
    return (sopc_port) m_name_ports.get(name);
  }

  public int get_slave_count() {
    update_cache();
    return (m_index_slaves.size());
  }

  public sopc_slave get_slave_by_index(int index) {
    update_cache();
    return (sopc_slave) m_index_slaves.get(index);
  }

  /**
   * Unlike get_masters, this returns only enabled slaves, in a new Vector that callers may modify.
   */
  public Collection get_slaves() {
    Vector result = new Vector();
    int count = get_slave_count();
    for (int i = 0; i < count; ++i) {
      sopc_slave slave = get_slave_by_index(i);

      if (null != slave && slave.is_enabled()) {
        result.add(slave);
      }
    }
    return (result);
  }

  public Collection get_truly_enabled_slaves() {
    Vector result = new Vector();

    for (sopc_slave slave : (Collection<sopc_slave>) get_slaves()) {
      if (slave.get_parent_module().is_enabled()) {
        result.add(slave);
      }
    }

    return (result);
  }

  /**
   * This is also the live cache vector, with the same rebuild rule as get_masters.
   */
  public Collection get_modules() {
    update_cache();
    return (m_index_modules);
  }

  /**
   * Only enabled CPU modules are counted, and get_cpu_by_index counts the same way. Any n at or
   * below 0 selects the first such CPU, and an n past the end gives null.
   */
  public int get_cpu_count() {
    int acc = 0;
    int count = get_module_count();
    for (int i = 0; i < count; ++i) {
      sopc_module module = get_module_by_index(i);
      if (module.is_cpu() && module.is_enabled()) {
        acc++;
      }
    }
    return (acc);
  }

  public sopc_module get_cpu_by_index(int n) {
    int count = get_module_count();
    for (int i = 0; i < count; ++i) {
      sopc_module module = get_module_by_index(i);
      if (module.is_cpu() && module.is_enabled()) {
        if (n <= 0) {
          return module;
        }
        n--;
      }
    }
    return null; // the compiler complains if we don't do this
  }

  /**
   * Two masters on different modules with the same bus type, compared case-insensitively, make the
   * system multi-master. Disabled masters count too.
   */
  public boolean is_multi_master() {
    int count = get_master_count();
    for (int i = 0; i < count; ++i) {
      sopc_master mm1 = get_master_by_index(i);
      sopc_module pm1 = (sopc_module) mm1.get_parent();
      for (int j = i + 1; j < count; ++j) {
        sopc_master mm2 = get_master_by_index(j);
        sopc_module pm2 = (sopc_module) mm2.get_parent();
        // Means internal masters don't count as multi-master
        if (mm1.get_bus_type().equalsIgnoreCase(mm2.get_bus_type())
            && pm1 != pm2) {
          return (true);
        }
      }
    }
    return (false);
  }

  // the system width is the maximum widths of all of the masters in the system.
  public int get_system_width() {
    update_cache();
    return m_system_width;
  }

  public String get_board_component() {
    return get_wsa_assignment("board_class");
  }

  /**
   * An empty name or a class without BOARD_DEFAULTS just drops BOARD_INFO. Otherwise BOARD_INFO is
   * replaced and the device family taken from it. board_class is written in both cases.
   */
  public void set_board_component(String board_component_name) {
    if (wsaElement == null) return; // not initialised yet!
    // now initialise the BOARD_INFO from the class
    sopc_class new_board_class = null;
    if (board_component_name.length() > 0) {
      new_board_class = sopc_class.get_class_by_name(board_component_name);
    }
    jptf_2 class_board_defaults = null;
    if (new_board_class != null) {
      class_board_defaults = new_board_class.get_ptf().get_child_by_path("BOARD_DEFAULTS");
    }
    if (class_board_defaults != null) {
      jptf_2 old_board_defaults = wsaElement.get_child_by_path("BOARD_INFO");
      if (old_board_defaults != null) {
        wsaElement.delete_ptf(old_board_defaults);
      }
      class_board_defaults.copy_ptf(wsaElement.get_section_by_path("BOARD_INFO"));
      set_device_family(class_board_defaults.get_data_by_path("device_family"));
    } else {
      jptf_2 old_board_defaults = wsaElement.get_child_by_path("BOARD_INFO");
      if (old_board_defaults != null) {
        wsaElement.delete_ptf(old_board_defaults);
      }
    }
    set_wsa_assignment("board_class", board_component_name);
  }

  public String get_device_family() {
    return get_wsa_assignment("device_family_id");
  }

  /**
   * An empty id becomes "STRATIX". device_family_id keeps the exact id, while device_family maps
   * "CYCLONEII" to "CYCLONE".
   */
  public void set_device_family(String device_family_id) {
    if (device_family_id.length() == 0) {
      device_family_id = "STRATIX";
    }
    set_wsa_assignment("device_family_id", device_family_id);
    if (device_family_id.equals("CYCLONEII")) {
      device_family_id = "CYCLONE";
    }
    set_wsa_assignment("device_family", device_family_id);
  }

  public void clear_adapters() {
    int slave_count = get_slave_count();
    for (int i = 0; i < slave_count; ++i) {
      sopc_slave slave = get_slave_by_index(i);
      slave.clear_adapters();
    }
    // get_adapter_modules returns a fresh Vector, so deleting modules inside this loop does not
    // change the list being iterated.
    for (sopc_module module : (Collection<sopc_module>) get_adapter_modules()) {
      delete_module(module);
    }
  }

  public Collection get_adapter_modules() {
    update_cache();
    Vector results = new Vector();
    for (sopc_module module : (Collection<sopc_module>) get_modules()) {
      if (module.is_adapter()) {
        results.add(module);
      }
    }
    return results;
  }

  public void update_adapters() {
    // Existing adapters are removed first, and read-pending propagation runs last because it walks
    // the adapter modules just inserted.
    clear_adapters();
    // Let every adapter class insert the adapters it needs
    sopc_class[] all_adapters = sopc_class.get_adapter_classes();
    for (int iii = 0; iii < all_adapters.length; ++iii) {
      sopc_class iface = all_adapters[iii];
      Object adapterHandler = iface.get_component_program("Adapter_Program");
      if (adapterHandler instanceof sopc_adapter_interface) {
        ((sopc_adapter_interface) adapterHandler).insert_adapters(this, iface);
      }
    }
    // Now, we propagate Max-pending-read-transaction-Port requirements
    propagate_max_read_pending();
  }

  public void XXXupdate_adapters() {
    clear_adapters();
    for (sopc_slave s1 : (Collection<sopc_slave>) get_slaves()) {
      if (s1.get_parent_module().get_sopc_class() == null) continue;
      for (sopc_master m1 : (Collection<sopc_master>) s1.get_masters()) {
        if (m1.get_parent_module().get_sopc_class() == null) continue;
        if (s1.is_tristate_bridge_element()) {
          // Find the slave sharing a bus with this slave
          for (sopc_slave s2 : (Collection<sopc_slave>) s1.get_bridges_to().get_slaves()) {
            if (s2.get_parent_module().get_sopc_class() == null) continue;
            String clockName = s1.get_clock_source();
            sopc_element tristateClock = s2.has_clock_source() ? s2 : s2.get_parent_module();
            if (tristateClock != null) {
              tristateClock.set_clock_source(clockName);
            }
            update_adapters(m1, s1, s2, 0);
          }
        } else {
          update_adapters(m1, s1, 0); // recursive entry point...
        }
      }
    }
  }

  private void update_adapters(sopc_master m1, sopc_slave s1, int depth) {
    update_adapters(m1, s1, s1, depth);
  }

  /**
   * <b>Please note that this is internal method is recursive, so that
   * when the tail of the chain can be associated with the correct pulic
   * name (which may be different than the internal name) as the chain
   * continues to collect adapter type.
   * </b>
   */
  private void update_adapters(sopc_master m1, sopc_slave s1, sopc_slave s2, int depth) {
    // automatically call any no-arg adapters, one by one, and
    // recursively handle them

    // automatically add adapters, based on our knowledge of bus types
    sopc_class[] all_adapters = sopc_class.get_adapter_classes();
    // The name is "<master>_X_<slave>", using user names with '/' turned into '_'. Example:
    // "cpu/data_master" and "ram/s1" give "cpu_data_master_X_ram_s1". Deeper in the chain, when s2
    // is s1, only the slave's user name is used.
    String preamble = "";
    String adaptername =
        (s2 == s1 && depth > 0) ? preamble + s1.get_user_name() : preamble + m1.get_user_name() + "_X_" + s2.get_user_name();
    adaptername = adaptername.replace('/', '_');
    String priority = (s1.get_master_by_name(m1.get_full_name()).get_data_by_path("priority"));
    // The scan starts at index depth, so each level considers only adapter classes from its own
    // depth onward. At most one adapter is added per level because of the break below.
    for (int iii = depth; iii < all_adapters.length; ++iii) {
      sopc_class iface = all_adapters[iii];
      Object adapterHandler = iface.get_component_program("Adapter_Program");
      if (adapterHandler instanceof sopc_adapter_interface) {
        sopc_module adapterModule =
            ((sopc_adapter_interface) adapterHandler).get_adapter_if_needed(this, m1, s2, iface);
        if (adapterModule != null) {
          //this is pretty gross, but seems to work
          String adapterTypeName = adapterModule.get_data("class");
          adapterTypeName = adapterTypeName.replaceAll("^altera_avalon_", "");
          adapterTypeName = adapterTypeName.replaceAll("_adapter$", "");
          // The module gets the name plus the class name without the "altera_avalon_" prefix and
          // "_adapter" suffix, then the class index and depth run together. Example: class
          // "altera_avalon_foo_adapter" at index 2, depth 0 becomes "<name>_foo_20".
          adapterModule.set_data(adaptername + "_" + adapterTypeName + "_" + Integer.toString(iii) + Integer.toString(depth));
          adapterModule.set_name("MODULE"); // protect case

          add_module(adapterModule);
          // add a mastership between the adapter master and s1
          sopc_slave adapterSlave = adapterModule.get_slave_by_index(0);
          sopc_master adapterMaster = adapterModule.get_master_by_index(0);

          // cannot depend on get_elaborated_element to be right, since we call
          // with adapters wrapping adapters which are not in the system yet
          // and depth processing.
          if (adapterSlave != null && adapterMaster != null) {
            adapterSlave.add_mastered_by(m1);
            // make a note in the mastership's dictionary,
            // which adapter module it is connected to
            sopc_master_by slave_mastership = s1.get_master_by_name(m1.get_full_name());
            // slave and adapter connect.  write down how to get to the adapter slave.
            // Since elaborated connections do not collapse correctly, write down the master
            // which was used to connect adapters to adapters in order to get indirectly to
            // external slaves.
            slave_mastership.add_child_data("Adapter_Master", adapterMaster.get_full_name());
            sopc_element adapterMasterElement = new sopc_element(slave_mastership, null);
            if (adapterMasterElement != null) {
              adapterMasterElement.set_name("ADAPTER_MASTER");
              adapterMasterElement.set_data(adapterMaster.get_full_name());
              adapterMasterElement.add_child_data("priority", priority); // slave immaterial
            }
            slave_mastership
                .set_priority(priority); //carry the priority of the master through the chain on master->adapter side
            // morphing away from direct relationship
            adapterMaster.set_sbi_assignment("Adapts_To", s2.get_full_name());

            // recursively call with the adapter module until
            // all recursive adapters are put in place.
            update_adapters(m1, adapterSlave, depth + 1);
            break;
          }
        }
      }
    }
  }

  /**
   * get an accepting agent for the links to the system
   */
  public sopc_connector_interface
  get_connector_program(sopc_element se) {
    // This never returns null; the default connector is used when the element is null or has no
    // usable program.
    Object connectorHandler = (null == se) ? null : se.get_module_program("Connector_Program");
    // make sure that a valid connector always exists:
    if (!(connectorHandler instanceof sopc_connector_interface)) {
      connectorHandler = defaultConnector;
    }
    return (sopc_connector_interface) connectorHandler;
  }

  /**
   * Ask the connector programs of both ports whether a slave
   * can be connected to a master.
   */
  public boolean can_connect(sopc_port first, sopc_port second) {
    if (null == first || null == second) {
      return (false);
    }
    if (!(first instanceof sopc_master)) { // only masters can connect to slaves
      return (false);
    }
    if (!(second instanceof sopc_slave)) { // only slaves should get connected
      return (false);
    }
    // both must be allowed to connect
    sopc_connector_interface aProg = get_connector_program(first);
    sopc_connector_interface bProg = get_connector_program(second);
    // Both ports' programs must agree. With no programs of their own, the default connector is
    // simply asked twice.
    if (aProg.can_connect(first, second) && bProg.can_connect(first, second)) {
      return (true);
    }
    return (false);
  }

  /**
   * Not supported at the system level; always returns false.
   */
  public boolean connect_ports(sopc_port specific_master, sopc_port specific_slave) {
    return false;
  }

  // This function walks the system tree, visiting all connected masters and
  // slaves, adding any "max-pending-read-transaction"s (no. of posted reads)
  // of slave to outgoing master's "maximum-pending-read-transaction" (no of
  // posted reads)
  protected void propagate_max_read_pending() {
    for (sopc_slave slave : (Collection<sopc_slave>) get_slaves()) {
      // for each slave
      //          - Calculate its largest read-pending-transaction and read latency, and
      //              propagate these values to its connected masters
      // ignore the slaves that are adapter modules; their internal connections
      // set their masters correctly; connections to external slaves are not correct.
      if (slave.is_enabled() && !(slave.get_parent_module().is_adapter())) {
        // The starting value is the slave's pending reads plus its Read_Latency, which defaults to
        // 0. Example: 4 pending reads and latency 2 start the walk at 6.
        propagate_max_read_pending_recur(slave, slave.get_max_pending_read_transactions() +
            slave.get_sbi_int("Read_Latency", 0));
      }
    }
  }

  // max_pending_read = maximum_potential_pending_read_transaction + latency(if any)
  // of the current slave
  protected void propagate_max_read_pending_recur(sopc_slave slave, int max_pending_read) {
    // for each slave...
    // propagate it's number of pending reads
    // propagate the max latency through the connectivity
    String readLog = slave.get_full_name();

    // Note: all is well (usually) in terms of using the collated
    // data for slave and masters, unless this is a slave crossing over
    // to a different clock domain.
    //
    Collection masters = slave.get_adapter_masters(); // Remove ambiguity
    // Adapter masters are preferred when present; the slave's own masters are used only when the
    // slave has none.
    if (masters.isEmpty()) {
      masters = slave.get_masters();
    }
    for (sopc_master master : (Collection<sopc_master>) masters) {
      // for each very masters[master] connected to slave interface; these all
      // list slave as the connected interface, not the adapter
      readLog = master.get_full_name();
      sopc_module adaptermodule = master.get_parent_module();
      if (adaptermodule.is_adapter()
          || adaptermodule.is_tristate_bridge()) {
        // will be nested
        // walk slaves of adapter
        for (int j = 0; j < adaptermodule.get_slave_count(); ++j) {
          // slave->master link is the internal mapping, which we need to traverse
          // to do an adapters max_read coercion.
          sopc_slave aslave = adaptermodule.get_slave_by_index(j);
          readLog = aslave.get_full_name();
          // get adapter's maxPendingReads...
          int pendingReadAddend = AltString.stringToInt(adaptermodule.get_sbi_assignment("Maximum_Pending_Read_Transactions_Addend", "0"));
          // The pending-read count grows by the adapter's factors, which default to multiplicand 1
          // and addend 0. Example: multiplicand 2, addend 1 and an incoming 6 give 2*6+1 = 13.
          // Negative results are raised to 0.
          int integralMaxPendingReads = AltString.stringToInt(adaptermodule.get_sbi_assignment("Maximum_Pending_Read_Transactions_Multiplicand", "1")) * max_pending_read + pendingReadAddend;
          if (integralMaxPendingReads < 0) {
            integralMaxPendingReads = 0;
          }
          // Special handling for Tristate Split bridges, which delay sloving the slave-slave link problem
          // until after the bridges are connected (in some GUI modes, automatically the bridges
          //      * connect to each other.
          if (adaptermodule.is_tristate_bridge()) {
            // A tristate bridge adds 2 to the count it passes on but never stores it on its own
            // slave.
            int tristateLatencyWithStall = 2; // wait for ready = 1.  This can be optimized.
            integralMaxPendingReads += tristateLatencyWithStall; // the effect is to keep the bus closed between these registers or between the bank and the register depending on switch sides...
          } else if (integralMaxPendingReads > aslave.get_max_pending_read_transactions()) {
            aslave.set_sbi_assignment("Maximum_Pending_Read_Transactions", Integer.toString(integralMaxPendingReads));
          }
          readLog = aslave.get_full_name();
          propagate_max_read_pending_recur(aslave, integralMaxPendingReads); // recursively propagate
        }
      }
    }
  }

  /**
   * The parent must be a sopc_file, or the cast throws ClassCastException.
   */
  public void save_system_file() {
    ((sopc_file) get_parent()).write_ptf_file();
  }

  public void write_ptf_file() {
    save_system_file();
  }

  /**
   * Base -1 marks a slave for automatic placement, which generate_address_map then performs.
   * Locked and non-editable bases are kept unless the slave is a bridge element.
   */
  public void auto_assign_addresses() {
    for (int i = 0; i < get_slave_count(); ++i) {
      sopc_slave ss = get_slave_by_index(i);
      if (ss.has_base_address() && ss.is_visible()
          && ((sopc_module) ss.get_parent()).is_enabled() &&
          ss.has_base_address() && (ss.is_base_editable() || ss.is_bridge_element())
          && !ss.is_base_locked()) {
        ss.set_base_address_value(-1);
      }
    }
    generate_address_map();
  }

  public void auto_assign_irqs() {
    // IRQ arrays of all masters are reset, including those of disabled modules, but only enabled
    // modules reassign.
    reset_master_irqs();

    for (int i = 0; i < get_module_count(); ++i) {
      sopc_module sm = get_module_by_index(i);
      if (sm != null && sm.is_enabled()) {
        sm.auto_assign_irqs();
      }
    }
  }

  public void reset_master_irqs() {
    for (int i = 0; i < get_master_count(); ++i) {
      sopc_master smt = get_master_by_index(i);
      smt.reset_irq_array();
    }
  }

  // Looks up the address map generated for the master
  public boolean slave_fits_master(sopc_slave slave, sopc_master master) {
    // Maps exist only for masters seen by the last generate_address_map. Before that, or for any
    // other master, the answer is false.
    Object map = m_address_maps.get(master);
    if (map instanceof sopc_map) {
      return ((sopc_map) map).fits_address_map(slave);
    }
    return (false);
  }

  public Vector generate_address_map() {
    Vector warnings = new Vector();

    m_address_maps.clear();
    m_map_masters.clear();

    Vector addressable_slaves = new Vector();

    // Slaves of adapter modules and of disabled modules never enter an address map, so
    // slave_fits_master is false for them.
    for (int j = 0; j < get_slave_count(); ++j) {
      sopc_slave slave = get_slave_by_index(j);
      if (slave.has_base_address()) {
        sopc_module parent = (sopc_module) slave.get_parent();
        if (parent.is_enabled()) {
          if (!parent.is_adapter()) {
            if (slave.has_base_address()) {
              slave.set_non_addressable(false);
              addressable_slaves.addElement(slave);
            }
          }
        }
      }
    }

    for (sopc_module parent : (Collection<sopc_module>) get_modules()) {
      /*empty group for adapter*/
      if (parent.is_adapter()) {
        continue;
      }

      // Address groups 0 and 1 are always tried, and from group 2 on the scan stops at the first
      // empty group. Example: if groups 0, 1 and 3 have masters and group 2 is empty, group 3 is
      // never reached.
      for (int j = 0; j < 100; j++) {
        sopc_map map = null;
        for (sopc_master master : (Collection<sopc_master>) parent.get_masters_in_address_group(j)) {
          map = new sopc_map(master);
          map.initialize_map(addressable_slaves);
          add_master_map(master, map);
        }
        // stop at the first empty address group after group 1
        if (map == null && j > 1) {
          break;
        }
      }
    }

    // Every map assigns its addresses before any map is validated, so the warnings describe the
    // final addresses. Maps run in the order add_master_map built.
    for (int k = 0; k < m_map_masters.size(); ++k) {
      sopc_map map = (sopc_map) m_map_masters.get(k);
      // now that we have the list of slaves and their locks,
      // assign every free slave
      map.assign_addresses();
    }

    for (int k = 0; k < m_map_masters.size(); ++k) {
      sopc_map map = (sopc_map) m_map_masters.get(k);
      // collect the warnings of each address map
      map.validate_map(warnings);
    }
    return (warnings);
  }

  private void add_master_map(sopc_master master, sopc_map map) {
    m_address_maps.put(master, map);
    int l = 0;
    for (l = 0; l < m_map_masters.size(); ++l) {
      sopc_map dest = (sopc_map) m_map_masters.get(l);
      // A new map goes in front of the first existing map that has fewer locked slaves or fewer
      // slaves, and otherwise after all maps. A tie goes after the maps already listed. Example:
      // with A (2 locked, 3 slaves) listed, B (1 locked, 5 slaves) goes before A because 5 > 3.
      if (map.m_locked_slave_count > dest.m_locked_slave_count) {
        break;
      } else if (map.m_slave_count > dest.m_slave_count) {
        break;
      }
    }
    if (l < m_map_masters.size()) {
      m_map_masters.insertElementAt(map, l);
    } else {
      m_map_masters.add(map);
    }
  }

  /**
   * Each internal master the slave requires gets connected. A slave with an empty base address
   * gets -1 so that address assignment places it, and the cache is invalidated whenever a required
   * master was found.
   */
  public void assign_required_connections(sopc_module module) {
    boolean add_connections = true; // for now, always add connections
    boolean change = false;

    for (int i = 0; i < module.get_slave_count(); ++i) {
      sopc_slave slave = module.get_slave_by_index(i);
      String[] rmastering = slave.get_required_internal_connections();
      if (rmastering != null) {
        for (int j = 0; j < rmastering.length; j++) {
          sopc_master master = module.get_master_by_name(rmastering[j]);
          if (master != null) {
            boolean already = slave.is_mastered_by(master);
            if (add_connections) {
              if (!already) {
                slave.add_mastered_by(master);
              }
              if ((slave.get_base_address()).equals("")) {
                slave.set_base_address_value(-1); //-1 for auto assign addresses
              }
              change = true;
            } else if (!add_connections) {
              if (already) {
                slave.remove_mastered_by(master);
                change = true;
              }
            }
          }
        }
      }
    }
    if (change) {
      invalidate_cache();
    }
  }

  public void assign_default_connections(sopc_module module) {
    assign_default_master_connections(module);
    assign_default_slave_connections(module);
  }

  // Uses the avalon specific attributes to make the default
  // avalon based connections
  void assign_default_master_connections(sopc_module module) {
    // connect each master that is tagged for default assignment to every
    // visible, still unconnected slave of the same bus type that accepts
    // external connections

    // walk the masters of this module
    for (sopc_master master : (Collection<sopc_master>) module.get_masters()) {
      if (!master.interface_should_assign_default_connections()) {
        continue;
      }
      if (master.is_channel()) continue;
      // get_slaves gives a fresh list, so adding masterships while iterating does not disturb it.
      Iterator slaves = get_slaves().iterator();
      if (master.is_bridge_element()) {
        generate_address_map();
      }
      while (slaves.hasNext()) {
        sopc_slave slave = (sopc_slave) slaves.next();
        if (!slave.is_visible()) continue; // skip on program_only pins hidden
        if (!slave.get_bus_type().equalsIgnoreCase(master.get_bus_type())) continue;
        if (slave.get_parent() == master.get_parent()) continue;
        if (!slave.accepts_external_connections()) continue; // only internal connects, eg., CPUS have no exported slaves.
        // Slaves that already have any master are left alone, so existing connections are never
        // replaced.
        if (slave.get_master_count() > 0) continue; // don't override existing connections, just add new ones.
        if (master.is_bridge_element()) {
          // don't make circular links
          if (!slave.is_circular_bustype_bridge(master)) {
            slave.add_mastered_by(master); // this may fail if the slave should not accept the connection.
            slave.assign_default_irq();
          }
          continue;
        }

        // if the slave is the first slave mastered by the module, pick one slave mastered by another module
        // except for the below procedural rules
        int masterCount = slave.get_master_count();
        String modName = master.get_parent().get_data();
        String firstMasterModName = "";
        sopc_master_by firstMasteredBy = slave.get_master_by_index(0);
        if (firstMasteredBy != null) {
          firstMasterModName = firstMasteredBy.get_sopc_master().get_parent().get_data();
        }
        if ((masterCount == 0) || ((masterCount == 1) && (firstMasterModName.equals(modName)))) {
          // an instruction master only connects to memories and bridges
          if (master.is_instruction_master()) {
            if (!slave.is_memory() && !slave.is_bridge_element()) {
              continue;
            }
            slave.add_mastered_by(master); // this may fail if the slave should not accept the connection.
            slave.assign_default_irq();
            continue;
          }
          slave.add_mastered_by(master); // this may fail if the slave should not accept the connection.
          slave.assign_default_irq();
        }
      }
    }
  }

  /**
   * CPU masters are tried first. The search stops after the first CPU that connected anything,
   * though that CPU may connect several of its masters up to the slave's connection limit. Other
   * masters connect at most one.
   */
  void assign_default_slave_connections(sopc_module module) {
    // walk the unterminated slaves of this module.
    // If the slave is unterminated, connect it to the masters which can
    // cleanly connect to it, with priority for the CPU masters
    //
    for (sopc_slave slave : (Collection<sopc_slave>) module.get_slaves()) {
      // don't make slave connections for exported, or exported
      // slaves only.
      if (!slave.interface_should_assign_default_connections() || !slave.is_visible()) continue;
      boolean connectedMaster = slave.get_master_count() != 0;
      if (connectedMaster) continue;
      // find a master that may be reached
      // First walk the masters of the CPUs
      for (int mn = 0; mn < get_cpu_count(); ++mn) {
        for (sopc_master master : (Collection<sopc_master>) get_cpu_by_index(mn).get_masters()) {
          if (!master.is_visible()) continue; // skip on program_only pins hidden
          if (master.is_channel()) continue;
          if (!slave.get_bus_type().equalsIgnoreCase(master.get_bus_type())) continue;
          // The fit test uses the address maps from the last generate_address_map, so a slave
          // outside every map never gets a CPU master here.
          if (!slave_fits_master(slave, master)) continue;
          int connection_limit = slave.get_connection_limit();
          if (connection_limit > 0 && slave.get_master_count() >= connection_limit) {
            continue;
          }
          boolean masterInternal = slave.get_parent() == master.get_parent();
          if (!((masterInternal && slave.accepts_internal_connections()) ||
              (!masterInternal && slave.accepts_external_connections())))
            continue;

          if (!(!master.is_instruction_master() || (slave.is_memory() ||
              slave.is_bridge_element())))
            continue;

          slave.add_mastered_by(master); // this may fail if the slave should not accept the connection.
          slave.assign_default_irq();
          connectedMaster = true;
        }
        if (connectedMaster) {
          break;
        }
      }
      // look at the other modules' masters next
      if (!connectedMaster) {
        for (sopc_master master : (Collection<sopc_master>) get_masters()) {
          if (!master.is_visible()) continue; // skip on program_only pins hidden
          if (!master.get_parent_module().is_enabled()) continue; // skip on elements hidden
          if (master.is_cpu_element()) continue;
          if (!slave.get_bus_type().equalsIgnoreCase(master.get_bus_type())) continue;
          // by the time we get here, we should handle both orderings of internal vs external connectivity
          // here, we check fit
          boolean masterInternal = slave.get_parent() == master.get_parent();
          if (!((masterInternal && slave.accepts_internal_connections()) ||
              (!masterInternal && slave.accepts_external_connections())))
            continue;
          if (master.is_bridge_element()) {
            if (!slave.is_circular_bustype_bridge(master)) {
              // don't make circular links
              slave.add_mastered_by(master); // this may fail if the slave should not accept the connection.
              slave.assign_default_irq();
              connectedMaster = true;
              break; // one master is enough
            }
          } else if (slave_fits_master(slave, master)) {
            slave.add_mastered_by(master); // this may fail if the slave should not accept the connection.
            slave.assign_default_irq();
            connectedMaster = true;
            break; // one master is enough
          }
        }
      }
    }
  }

  class sopc_system_default_connector implements sopc_connector_interface {
    /* Determine if a master/slave pair can be linked */
    @Override
    public boolean can_connect(sopc_port master, sopc_port slave) {
      // Bus types are compared case-sensitively here, unlike the case-insensitive checks used when
      // assigning default connections.
      sopc_master m = (master instanceof sopc_master) ? (sopc_master) master : null;
      sopc_slave s = (sopc_slave) slave;
      if (m == null || s == null) {
        return (false);
      }
      sopc_module mod = (m.get_parent_module());
      sopc_module slv = (s.get_parent_module());
      if (!(mod.is_enabled() && slv.is_enabled())) {
        return (false);
      }
      if (!master.get_bus_type().equals(slave.get_bus_type())) {
        return (false);
      }
      // also disallow simply illegal links; keeps the interface clean
      // at a small performance cost
      if (!((m.is_readable() && s.is_readable()) ||
          (m.is_writable() && s.is_writable()) ||
          (m.has_irq() && s.has_irq()))) {
        return (false);
      }
      // internal after here
      if (master.get_parent() != slave.get_parent()) {
        if (!slave.accepts_external_connections()) {
          return (false);
        }
      } else if (!slave.accepts_internal_connections()) {
        return (false);
      }
      // don't make circular links
      if (m != null && s.is_circular_bustype_bridge(m)) {
        return (false);
      }
      // An instruction master may reach a non-memory, non-bridge slave on an "altera_nios" module
      // only when that slave's Is_Instruction_Slave is "1".
      if ((master.is_instruction_master() &&
          !slave.is_memory() &&
          !slave.is_bridge_element() &&
          slave.get_parent_module().get_data("class").equals("altera_nios")
      ) &&
          !slave.get_sbi_assignment("Is_Instruction_Slave").equals("1")) {
        return (false);
      }

      // A channel master needs a channel slave of equal data width with zero read wait states and
      // read latency exactly 1. If the master writes, the slave also needs zero write wait states
      // and write latency.
      if (master.is_channel()) {
        if (!(
                slave.is_channel() &&
                    (slave.get_sbi_int("Read_Wait_States", 0) == 0) &&
                    (!master.is_writable() || (slave.get_sbi_int("Write_Wait_States",
                        0) == 0)) &&
                    (slave.get_sbi_int("Read_Latency", 0) == 1) &&
                    (!master.is_writable() || (slave.get_sbi_int("Write_Latency", 0) == 0)) &&
                    (slave.get_data_width() == master.get_data_width())
            )) {
          return (false);
        }
      }
      return (true);
    }

    public boolean connect_ports(sopc_port master, sopc_port slave) {
      return (false);
    }
  }

  /**
   * inner class for handling the single call from the system
   */
  static class sopc_clock_element extends sopc_element {
    private static final int MSGID_PASS = 0,
        MSGID_CLOCK_NOT_FOUND = 1,
        MSGID_SAME_NAME = 2,
        MSGID_NO_EXTERNAL = 3,
        MSGID_LAST_CLOCK = 4,
        MSGID_DUPLICATE_NAME = 5,
        MSGID_CLOCK_IS_CLOCKSOURCE = 6,   // Clock is clocksource may not be changed to clocksource member
        MSGID_NO_EXTERNALCLOCK = 7;       // 2nd external clock to be added to system before clock source can be changed

    public sopc_clock_element(sopc_system owner, jptf_2 parent, jptf_2 elem) {
      super(parent, elem);
      system = owner;
    }

    /**
     * This constructor always creates one default clock, so a system built without clocks still
     * has at least one.
     */
    public sopc_clock_element(sopc_system owner, jptf_2 parent, String name, String value) {
      super(parent, name, value);
      system = owner;
      addDefaultClock();
    }

    /**
     * Only a source of exactly "External" counts. The result is null when except is the only such
     * clock.
     */
    public sopc_clock getAnotherExternalClock(sopc_clock except) {
      sopc_clock[] clocks = system.get_clocks();
      for (int i = 0; i < clocks.length; ++i) {
        sopc_clock clock = clocks[i];
        if ("External".equals(clock.get_clock_source())) {
          if (clock != except) {
            return clock;
          }
        }
      }
      return null;
    }

    /**
     * A clock that is itself a source cannot change, and neither can the only clock with an
     * "External" source. A non-external source copies its current frequency once, and later
     * changes reach it only through setClockFreq.
     */
    public int changeClockSource(sopc_clock oldClock, String newClockSource) {
      if (oldClock.isClockSource()) {
        return MSGID_CLOCK_IS_CLOCKSOURCE;
      }
      if (getAnotherExternalClock(oldClock) == null) {
        return MSGID_NO_EXTERNALCLOCK;
      }
      if (!"External".equals(newClockSource) && null == system.get_clock(newClockSource)) {
        return MSGID_CLOCK_NOT_FOUND;
      }
      oldClock.set_clock_source(newClockSource);
      if (!"External".equals(newClockSource)) {
        oldClock.set_freq(system.get_clock(newClockSource).get_freq());
      }
      return MSGID_PASS;
    }

    public sopc_clock getClock(String user_name) {
      if (null != this) {
        jptf_2 clockElement = get_child_by_path("CLOCK " + user_name);
        if (clockElement instanceof sopc_clock) {
          return (sopc_clock) clockElement;
        }
      }
      return null;
    }

    /**
     * For an existing clock only the frequency changes. A new clock gets a null source here and
     * "External" in addClock.
     */
    public sopc_clock addClockSource(String name, String freq) {
      sopc_clock clock = system.get_clock(name);
      if (clock == null) {
        clock = new sopc_clock(this, name, freq, null);
      } else {
        clock.set_freq(freq);
      }
      return clock;
    }

    public sopc_clock addClock(String name, String freq) {
      sopc_clock clock = system.get_clock(name);
      if (clock == null) {
        clock = new sopc_clock(this, name, freq, "External");
      } else {
        clock.set_freq(freq);
      }
      return clock;
    }

    public sopc_clock[] getClocks() {
      ArrayList result = new ArrayList(this.get_child_count() + 1);
      for (int i = 0; i < this.get_child_count(); ++i) {
        jptf_2 child = this.get_child(i);
        if (child instanceof sopc_clock) {
          result.add(child);
        }
      }
      return (sopc_clock[]) result.toArray(new sopc_clock[0]);
    }

    /**
     * A null or empty name selects the first clock child, which is also the "default" clock.
     */
    public sopc_clock getSopc_clock(String user_name) {
      sopc_clock clock = null;
      if (null != this) {
        if (null == user_name || 0 >= user_name.length()) {
          for (int i = 0; i < this.get_child_count(); ++i) {
            jptf_2 child = this.get_child(i);
            if (child instanceof sopc_clock) {
              return (sopc_clock) child;
            }
          }
        } else {
          clock = (sopc_clock) this.get_child_by_path("CLOCK " + user_name);
        }
      }
      return clock;
    }

    /**
     * An unknown name is ignored. A clock source pushes its new frequency to the clocks it feeds,
     * and if this clock is the first child of its parent, the system clock_freq is updated too.
     */
    public void setClockFreq(String user_name, String freq) {
      jptf_2 clockElement = get_child_by_path("CLOCK " + user_name);
      if (clockElement instanceof sopc_clock) {
        sopc_clock clock = (sopc_clock) clockElement;
        clock.set_freq(freq);
        if (clock.isClockSource()) {
          sopc_clock clocks[] = getClocks();
          for (int i = 0; i < clocks.length; ++i) {
            sopc_clock curClock = clocks[i];
            if (curClock.get_clock_source() != null &&
                curClock.get_clock_source().equals(clock.get_user_name())) {
              curClock.set_freq(clock.get_freq());
            }
          }
        }
        if (clock.get_parent().get_child(0) == clock) {
          system.set_wsa_assignment("clock_freq", freq);
        }
      }
    }

    private static final int MAX_AUTONAME = 1111;

    /**
     * The candidates are "clk", "clk_1", up to "clk_1110", and the loop leaves the last candidate
     * when every name is taken. The frequency is the system clock_freq, or 50000000 when that is
     * empty.
     */
    private sopc_clock addDefaultClock() {
      String defaultName = "clk";
      String auto = "";
      for (int i = 0; i < MAX_AUTONAME; ++i) {
        auto = defaultName;
        if (i > 0) {
          auto += "_" + i;
        }
        if (system.get_clock(auto) == null) {
          break;
        }
      }
      String freq = system.get_wsa_assignment("clock_freq");
      if (freq.equals("")) {
        freq = "50000000";
      }
      return new sopc_clock(this, auto, freq);
    }

    /**
     * Checks run in this order: unknown clock, same name, then either the delete rules or the
     * duplicate-name rule. The caller treats only MSGID_PASS (0) as success.
     */
    public int renameClock(String oldName, String newName) {
      sopc_clock clock = getClock(oldName);
      if (null == clock) {
        return (MSGID_CLOCK_NOT_FOUND);
      }
      if (oldName.equals(newName)) {
        return (MSGID_SAME_NAME);
      }
      // An empty new name means delete. It is refused when no other non-source clock would remain,
      // or when no other clock has an "External" source.
      if ("".equals(newName)) {
        // deleting a clock; need to handle this differently from renaming.
        // if this is the last clock that is not a clock source, can not delete it...
        int count = 0;
        sopc_clock[] clocks = system.get_clocks();
        for (int i = 0; i < clocks.length; ++i) {
          sopc_clock aClock = clocks[i];
          if (aClock != clock && !aClock.isClockSource()) {
            ++count;
          }
        }
        if (count < 1) {
          return (MSGID_LAST_CLOCK);
        }

        if (getAnotherExternalClock(clock) == null) {
          return MSGID_NO_EXTERNAL;
        }
        delete_ptf(clock);
        // but continue with where we are going...

        // Since you may have deleted the current clock, make sure that
        // we don't have a dangling
        sopc_clock[] clksv = getClocks();
        for (int i = 0; i < clksv.length; ++i) {
          sopc_clock nclk = clksv[i];
          if (nclk.isClockSource()) {
            continue;
          }
          newName = nclk.get_user_name();
          break;
        }
        // take care of interfaces on other clocks
        sopc_clock[] clksc = getClocks();
        for (int i = 0; i < clksc.length; ++i) {
          sopc_clock nextClock = clksc[i];
          if (null != nextClock) {
            nextClock.rename_clock_source(oldName, "External");
          }
        }
      } else {
        if (!isClockNameUnique(newName)) {
          return (MSGID_DUPLICATE_NAME);
        }
        // take care of interfaces on other clocks
        sopc_clock[] clksc = getClocks();
        for (int i = 0; i < clksc.length; ++i) {
          sopc_clock nextClock = clksc[i];
          if (null != nextClock) {
            nextClock.rename_clock_source(oldName, newName);
          }
        }
      }
      clock.set_user_name(newName);
      return (MSGID_PASS);
    }

    public String getMessage(int msgid) {
      String result = null;
      switch (msgid) {
        case MSGID_CLOCK_NOT_FOUND:
          result = "Intended clock is not found in the system";
          break;
        case MSGID_SAME_NAME:
          result = "New name of the clock is the same as the current name";
          break;
        case MSGID_NO_EXTERNAL:
          result = "System requires at least 1 clock with external clock source";
          break;
        case MSGID_LAST_CLOCK:
          result = "System requires at least 1 clock";
          break;
        case MSGID_DUPLICATE_NAME:
          result = "New name of the clock is not a unique clock name";
        case MSGID_PASS:
        default:
          break;
      }
      return (result);
    }

    private boolean isClockNameUnique(String name) {
      return getClock(name) == null;
    }

    /**
     * The first clock that is not a clock source is the default, with "clk" when none exists.
     */
    public String getDefaultClockName() {
      sopc_clock clocks[] = system.get_clocks();
      if (clocks != null && clocks.length > 0) {
        for (int i = 0; i < clocks.length; ++i) {
          sopc_clock clock = clocks[i];
          if (!clock.isClockSource()) {
            return clock.get_user_name();
          }
        }
      } else { // No clocks known to the system, search the PTF section...
        int nKids = get_child_count();
        for (int i = 0; i < nKids; ++i) {
          jptf_2 obj = get_child(i);
          if (obj instanceof sopc_clock) {
            sopc_clock clk = (sopc_clock) obj;
            if (!clk.isClockSource()) {
              return clk.get_user_name();
            }
          }
        }
      }
      return "clk";
    }

    private final sopc_system system;
  }
}
