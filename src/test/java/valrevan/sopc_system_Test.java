/*
 * Exercises sopc_system on a private copy of system.ptf in a temporary folder, so write_ptf_file
 * never changes the resource itself. The lib folder is registered once before any test runs. Each
 * test then loads its own copy through load() and changes clocks, modules, connections, addresses,
 * IRQs, adapters or board settings. It checks the model in memory or the file written back.
 */
package valrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jptf.jptf_2;

import sopc_library.sopc_class;
import sopc_library.sopc_library_2;

/**
 * Each job of the system model on test/resources/system.ptf, with the component classes of
 * test/resources/lib.
 */
public class sopc_system_Test
{
  /**
   * JUnit makes a new temporary folder for each test method and removes it afterwards, so copies
   * from earlier tests never clash.
   */
  @Rule
  public TemporaryFolder m_temp = new TemporaryFolder();

  @BeforeClass
  public static void add_library()
  {
    // This lets sopc_class.get_class_by_name find the test classes used below, such as test_uart,
    // test_ram, test_cpu and test_board.
    sopc_library_2.add_path("+" + resource("lib") + "+");
  }

  /**
   * Resources are found relative to the working directory and returned as absolute paths.
   */
  static String resource(String name)
  {
    return new File("src/test/resources", name).getAbsolutePath();
  }

  sopc_system load() throws Exception
  {
    File copy = new File(m_temp.getRoot(), "system.ptf");
    // Files.copy fails if the target already exists; the folder is new for each test, so load() is
    // called at most once per test.
    Files.copy(Paths.get(resource("system.ptf")), copy.toPath());
    return sopc_system.new_sopc_system(copy.getPath());
  }

  sopc_slave slave(sopc_system sys, String name)
  {
    // Slaves are named module/port, as in ram/s1.
    return sys.get_slave_by_name(name);
  }

  /**
   * A module of the class, added and given its default connections.
   */
  sopc_module add_connected(sopc_system sys, String class_name, String name)
  {
    sopc_module module = sys.add_module(sopc_class.get_class_by_name(class_name), name);
    // The address map is generated after the module is added and before its default connections
    // are assigned.
    sys.generate_address_map();
    sys.assign_default_connections(module);
    return module;
  }

  @Test
  public void load_and_write_back() throws Exception
  {
    sopc_system sys = load();
    assertEquals("test_uart", sys.get_module_by_name("uart").get_sopc_class().get_name());
    sys.write_ptf_file();
    // The system is reloaded from the file its parent names, which is the copy that write_ptf_file
    // just rewrote.
    sopc_system again = sopc_system.new_sopc_system(sys.get_parent().get_name());
    assertEquals("test_sys", again.get_data());
    assertEquals(3, again.get_module_count());
    // Base addresses come back as 0x followed by eight hex digits.
    assertEquals("0x00000800", slave(again, "uart/s1").get_base_address());
    assertTrue(slave(again, "ram/s1").is_mastered_by("cpu", "instruction_master"));
    assertEquals("verilog", again.get_wsa_assignment("hdl_language"));
  }

  @Test
  public void clocks() throws Exception
  {
    sopc_system sys = load();
    // The new clock clk_3 starts at 10 MHz.
    sys.add_clock("clk_3", "10000000");
    // Renaming clk_2 also moves the uart, which used it, to the new name uart_clk.
    assertTrue(sys.rename_clock("clk_2", "uart_clk"));
    assertEquals("uart_clk", sys.get_module_by_name("uart").get_clock_source());
    // When clk_3 is switched to source clk, it takes clk's frequency of 50000000.
    assertTrue(sys.change_clock_source(sys.get_clock("clk_3"), "clk"));
    assertEquals("50000000", sys.get_clock("clk_3").get_freq());
    // Setting 75 MHz on clk stores 75000000, which the system then reports as its clock frequency.
    assertTrue(sys.get_clock("clk").set_freq("75", "MHz"));
    assertEquals("75000000", sys.get_clock_freq());
    // Deleting uart_clk moves the uart back to clk.
    sys.delete_clock("uart_clk");
    assertNull(sys.get_clock("uart_clk"));
    assertEquals("clk", sys.get_module_by_name("uart").get_clock_source());
  }

  /**
   * Each unit scales by its own factor, and a CLOCK without a source line is written
   * with an empty one.
   */
  @Test
  public void clock_units_and_a_clock_without_source() throws Exception
  {
    sopc_clock clk = load().get_clock("clk");
    clk.set_freq("48000000");
    // 48000000 Hz reads back as 48000 in kHz and 48 in MHz; a delta of 0 demands the exact values.
    assertEquals(48000.0, Double.parseDouble(clk.get_freq("kHz")), 0);
    assertEquals(48000000.0, Double.parseDouble(clk.get_freq("Hz")), 0);
    assertEquals(48.0, Double.parseDouble(clk.get_freq("MHz")), 0);
    // 750 kHz is stored in hertz as 750000.
    assertTrue(clk.set_freq("750", "kHz"));
    assertEquals("750000", clk.get_freq());
    File copy = m_temp.newFile("no_source.ptf");
    // Only the first source line is removed, which is clk's CLOCK section in this resource.
    Files.write(copy.toPath(), new String(Files.readAllBytes(Paths.get(resource("system.ptf")))).replaceFirst("source = \"External\";", "").getBytes());
    sopc_system sys = sopc_system.new_sopc_system(copy.getPath());
    sys.write_ptf_file();
    assertEquals("", jptf_2.new_jptf_from_file(copy.getPath()).get_data_by_path("SYSTEM test_sys/WIZARD_SCRIPT_ARGUMENTS/CLOCKS/CLOCK clk/source"));
  }

  @Test
  public void modules() throws Exception
  {
    sopc_system sys = load();
    // Adding a module of class test_uart gives it that class's slave, s1.
    sopc_module added = sys.add_module(sopc_class.get_class_by_name("test_uart"), "uart_1");
    assertEquals("test_uart", added.get_sopc_class_name());
    assertNotNull(sys.get_slave_by_name("uart_1/s1"));
    sopc_module cpu = sys.get_module_by_name("cpu");
    sys.rename_module(cpu, "proc", false);
    sys.rename_module(cpu, "proc2", false);
    // Only this call passes true. The checks after it expect the cpu's connection to ram/s1 to
    // follow the name proc2, and none to remain under cpu.
    sys.rename_module(cpu, "proc2", true);
    assertTrue(slave(sys, "ram/s1").is_mastered_by("proc2", "data_master"));
    assertFalse(slave(sys, "uart/s1").is_mastered_by("cpu", "data_master"));
    sys.delete_module(sys.get_module_by_name("uart"));
    assertNull(sys.get_module_by_name("uart"));
    // The count stays 3: one module was added and one deleted.
    assertEquals(3, sys.get_module_count());
  }

  @Test
  public void connections() throws Exception
  {
    sopc_system sys = load();
    // The new ram_1 is reached by the cpu's data master through its default connections.
    add_connected(sys, "test_ram", "ram_1");
    assertTrue(slave(sys, "ram_1/s1").is_mastered_by("cpu", "data_master"));
    sopc_module cpu = sys.add_module(sopc_class.get_class_by_name("test_cpu"), "cpu_1");
    // Only the required connections are made here, and they tie cpu_1's debug slave to both of
    // cpu_1's own masters.
    sys.assign_required_connections(cpu);
    assertTrue(slave(sys, "cpu_1/debug").is_mastered_by("cpu_1", "instruction_master"));
    assertTrue(slave(sys, "cpu_1/debug").is_mastered_by("cpu_1", "data_master"));
    sopc_master data = sys.get_master_by_name("cpu/data_master");
    assertTrue(sys.can_connect(data, slave(sys, "ram/s1")));
    // test_connector, the connector of the UART class, refuses instruction masters, so this
    // connection is rejected.
    assertFalse(sys.can_connect(sys.get_master_by_name("cpu/instruction_master"), slave(sys, "uart/s1")));
  }

  @Test
  public void addresses() throws Exception
  {
    sopc_system sys = load();
    sopc_slave ram = slave(sys, "ram/s1");
    sopc_slave uart = slave(sys, "uart/s1");
    // After auto-assignment, each base address is a multiple of its span and the two ranges do not
    // overlap.
    sys.auto_assign_addresses();
    for (sopc_slave s : new sopc_slave[] { ram, uart })
      assertEquals(0, s.get_base_address_value() % s.get_specified_span());
    assertTrue(ram.compute_end_address() < uart.get_base_address_value() || uart.compute_end_address() < ram.get_base_address_value());
    assertTrue(sys.slave_fits_master(uart, sys.get_master_by_name("cpu/data_master")));
    uart.set_base_address("0x100");
    uart.lock_base_address(true);
    ram.set_base_address("0x0");
    ram.lock_base_address(true);
    // Both bases are locked before the map is generated again.
    assertFalse(sys.generate_address_map().isEmpty());
  }

  @Test
  public void irqs() throws Exception
  {
    sopc_system sys = load();
    add_connected(sys, "test_uart", "uart_1");
    // IRQs are numbered in order, so uart gets 0 and uart_1 gets 1 on cpu/data_master.
    sys.auto_assign_irqs();
    assertEquals(0, slave(sys, "uart/s1").get_irq_assignment_int("cpu/data_master"));
    assertEquals(1, slave(sys, "uart_1/s1").get_irq_assignment_int("cpu/data_master"));
  }

  @Test
  public void adapters() throws Exception
  {
    sopc_system sys = load();
    sys.update_adapters();
    // A second update adds no second adapter; test_adapter only puts one in front of a memory
    // slave on a data master.
    sys.update_adapters();
    assertEquals(1, sys.get_adapter_modules().size());
    sopc_module adapter = (sopc_module) sys.get_adapter_modules().iterator().next();
    // The adapter's first slave carries the SBI value "3" for pending reads.
    assertEquals("3", adapter.get_slave_by_index(0).get_sbi_assignment("Maximum_Pending_Read_Transactions"));
  }

  @Test
  public void board() throws Exception
  {
    sopc_system sys = load();
    // After the board is set, the device family reads CYCLONEII while the wizard argument
    // device_family still holds CYCLONE.
    sys.set_board_component("test_board");
    assertEquals("1", sys.get_wsa_section().get_data_by_path("BOARD_INFO/flash"));
    assertEquals("CYCLONEII", sys.get_device_family());
    assertEquals("CYCLONE", sys.get_wsa_assignment("device_family"));
  }

  /**
   * The index of a slave's masters leaves out those of disabled modules, as the count
   * does.
   */
  @Test
  public void masters_of_disabled_modules_are_not_indexed() throws Exception
  {
    sopc_system sys = load();
    // ram/s1 starts out mastered by the cpu. Once the cpu is disabled, only cpu_1's data master
    // counts, giving a count of 1.
    sys.get_module_by_name("cpu").set_enabled(false);
    sopc_module cpu = sys.add_module(sopc_class.get_class_by_name("test_cpu"), "cpu_1");
    sopc_slave ram = slave(sys, "ram/s1");
    ram.add_mastered_by(cpu.get_master_by_name("data_master"));
    assertEquals(1, ram.get_master_count());
    assertTrue(ram.is_ultimately_mastered_by("cpu_1", "data_master"));
  }

  /**
   * Renaming a module with slaves while the CPU has no wizard arguments, and the port
   * table after it.
   */
  @Test
  public void rename_refreshes_the_port_table() throws Exception
  {
    sopc_system sys = load();
    sys.rename_module(sys.get_module_by_name("uart"), "serial", true);
    // The port table no longer answers to the old module name.
    assertNull(sys.get_port_by_name("uart/s1"));
    assertNotNull(sys.get_port_by_name("serial/s1"));
  }

  /**
   * set_irq_assignment stores the line, and disconnecting one master of a module keeps
   * the IRQ of its other master.
   */
  @Test
  public void irq_assignments_are_kept() throws Exception
  {
    sopc_system sys = load();
    sopc_slave uart = slave(sys, "uart/s1");
    // Without a master name, the line is stored for cpu/data_master, the uart's existing master.
    uart.set_irq_assignment("5");
    assertEquals("5", uart.get_irq_assignment("cpu/data_master"));
    uart.connect_master(sys.get_master_by_name("cpu/instruction_master"), "1");
    uart.set_irq_assignment_for_master("2", "cpu/instruction_master");
    // Per the test's comment, this "0" call is the disconnect of the data master. The IRQ of 2 set
    // for the instruction master must survive it.
    uart.connect_master(sys.get_master_by_name("cpu/data_master"), "0");
    assertEquals("2", uart.get_irq_assignment("cpu/instruction_master"));
  }

  /**
   * A bridge whose slaves straddle a power-of-two boundary gets a window that holds
   * them all.
   */
  @Test
  public void bridge_window_holds_its_slaves() throws Exception
  {
    File copy = new File(m_temp.getRoot(), "bridge.ptf");
    Files.copy(Paths.get(resource("bridge.ptf")), copy.toPath());
    sopc_system sys = sopc_system.new_sopc_system(copy.getPath());
    // The bridge window is computed when the address map is generated from bridge.ptf.
    sys.generate_address_map();
    sopc_slave bridge = slave(sys, "bridge/s1");
    assertTrue(bridge.get_base_address_value() <= 0x1800);
    // The window must start at or below 0x1800 and reach at least the end of ram_b's range.
    assertTrue(bridge.compute_end_address() >= slave(sys, "ram_b/s1").compute_end_address());
  }
}
