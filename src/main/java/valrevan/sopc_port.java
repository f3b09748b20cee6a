/*
 * Represents one port of a module in a tree of jptf_2 nodes, reading and writing its settings as
 * named string assignments through the inherited sbi helpers. Full names are built as
 * "module/port" from the parent module's data and this node's data, and the static helpers split
 * such names at the first slash. The clock source falls back to the parent module's clock when the
 * port has none of its own, and the containing system is found by walking up the parents. This
 * base port reports itself as not a master and returns an empty slave collection.
 */
package valrevan;

import java.util.Collection;
import java.util.Vector;

import jptf.jptf_2;

import calvovex.calvovex_2;

public
class sopc_port extends sopc_element {
    protected sopc_port m_maps_to = null;
  public sopc_port( jptf_2 parent, jptf_2 source  ) {
    super(parent,source);
  }

  static
    public String get_module_name( String full_port_name ) {
     // Splits at the first slash, so "cpu/data_master" gives "cpu"; a name without a slash is
     // returned whole as the module name.
     int index = full_port_name.indexOf('/');
     if( index != -1 ) return full_port_name.substring( 0, index );
     return full_port_name;
     
    }
  
  public String get_module_name() {
    return get_module_name( get_full_name() );
  }
  public String get_description( String default_description ) {
    // Falls back to the given default when the description is null or empty.
    String description = get_data( "SYSTEM_BUILDER_INFO/View/Description" );
    if( ( null != description ) && ( ! "".equals( description ) ) )
    {
        return description;
    }
    return default_description;
  
  }
  public boolean has_clock_source() {
    return get_sbi_assignment( "Has_Clock" ).equals( "1" );
  }
    
  public int get_data_width() {
      return get_sbi_int ("Data_Width",32);
  }
    public int get_addr_width() {
      return get_sbi_int( "Address_Width", 8 );
    }
  
  static
    public String get_port_name( String full_port_name ) {
    // Unlike get_module_name, a name without a slash gives "" here; "cpu/a/b" gives "a/b" because
    // only the first slash splits.
    int index = full_port_name.indexOf('/');
    if( index != -1 ) return full_port_name.substring( index + 1 );
    return "";
  
    }
  public String get_port_name() {
    return get_port_name( get_full_name() );
  }
  
  void update_nodes() {
    
  }
  
  public void rename_clock( String old_clock_name, String new_clock_name )
    {
    // Compares against the effective clock, which may come from the parent module, so a port
    // without its own assignment whose module clock matches gets one written explicitly.
    if( get_clock_source().equals( old_clock_name ) ) set_clock_source( new_clock_name );
    }
  
  public void set_clock_source( String clock_source_name ) {
    set_sbi_assignment( "Clock_Source", clock_source_name );
  }
  public void set_clock_source( sopc_clock clock ) {
    if( clock == null ) return;
    set_sbi_assignment( "Clock_Source", clock.get_user_name() );
  }
  
  public String get_clock_source() {
    // An empty assignment means the port inherits its module's clock; the module is asked only in
    // that case.
    String clock_name = get_sbi_assignment( "Clock_Source" );
    if( clock_name.length() > 0 ) return clock_name;
    return get_parent_module().get_clock_source();
  }
  public boolean is_clock_pipelined() {
    // Resolves the effective clock name to the system's clock object and reports its pipelining.
    return get_sopc_system().get_clock( get_clock_source() ).is_pipelined();
  }

  public String get_full_name() {
    // The port data is just the port name, not the module/port name
    sopc_module parent_module = get_parent_module();
    // For a module "uart" and port "s1" this gives "uart/s1".
    return parent_module.get_data() + "/" + get_data();
  }

  public String get_user_name() {
    sopc_module parent_module = get_parent_module();
    // With a single port the module name alone identifies it, so "uart" is used instead of
    // "uart/s1".
    if( parent_module.get_port_count() == 1 )
        return parent_module.get_data();
    else
        return get_full_name();
  }
        
  
  public sopc_module get_parent_module() {
    jptf_2 parent = get_parent();
    if( parent instanceof sopc_module )
    {
      return (sopc_module)parent;
    }
    else
    {
      return null;
    }
  }
  
  public sopc_system get_sopc_system() {
    jptf_2 tmp = get_parent();
   
    // Walks up any number of ancestors and returns null when none is a sopc_system.
    while( tmp != null )
    {
      if( tmp instanceof sopc_system ) return (sopc_system)tmp;
      tmp = tmp.get_parent();
    }
    
    return null;
  }
    public boolean is_master() { return false; }
    public boolean is_writable() {
        return get_sbi_boolean("Is_Writable", true);
    }
    public boolean is_big_endian() {
        return get_sbi_boolean("Is_Big_Endian", false);
    }
    public void set_big_endian(boolean value) {
        if (value) {
            this.set_sbi_assignment("Is_Big_Endian", "1");
        } else {
            this.set_sbi_assignment("Is_Big_Endian", "0");
        }
    }
    public boolean has_irq() {
        return get_sbi_boolean("Has_IRQ", false);
    }
  
  public boolean is_readable() { 
    return get_sbi_boolean( "Is_Readable", true );
  }
  
  
  public boolean is_bridge_element() {
    // Is Bridge-end port ( Bridges_To on Slave-side )
    String bridge_to_port = get_sbi_assignment( "Bridges_To" );
      // Any non-empty Bridges_To value marks this port as a bridge end.
      return !( bridge_to_port.equals( "" ) );
  }
  public boolean is_cpu_element() {
    return get_parent_module().is_cpu();
  }
  public boolean is_tristate_bridge_element() {
    sopc_module module = get_parent_module();
    return module.is_tristate_bridge();
  }
  public boolean is_channel() {
    String is_channel_str = get_sbi_assignment( "Is_Channel", "0" );
    return is_channel_str.equals( "1" );
  }
  public String get_bus_type() {
    return get_sbi_assignment( "Bus_Type", "avalon" );
  }
  public boolean is_instruction_master() { return get_sbi_boolean( "Is_Instruction_Master", false ); }
  /**
   * Defaults to the opposite of the instruction-master flag, so a port with neither assignment
   * counts as a data master.
   */
  public boolean is_data_master() { return get_sbi_boolean( "Is_Data_Master", ! is_instruction_master() ); }
  
  public boolean accepts_internal_connections() { 
    return get_sbi_boolean( "Accepts_Internal_Connections", false ); 
  }
    
  public boolean requires_internal_connections() { 
    String required_connections = get_sbi_assignment( "Requires_Internal_Connections" );
    return ! required_connections.equals( "" );
  }
  
  public String[] get_required_internal_connections() {
    String required_connections = get_sbi_assignment( "Requires_Internal_Connections" );
    // The list is comma-separated; an empty assignment yields a one-element array holding "",
    // which is why requires_internal_connections checks for "" separately.
    return required_connections.split( "," );
    
  }
  
  public boolean accepts_external_connections() { 
    return get_sbi_boolean( "Accepts_External_Connections", true );
  }
  public boolean is_memory() { 
    return get_sbi_assignment( "Is_Memory_Device" ).equals( "1" );
  }
  public boolean is_enabled() {
    return get_sbi_boolean( "Is_Enabled", true );
  }
  public boolean is_visible() {
    // Ports of adapter modules are hidden whatever Is_Visible says.
    if (get_parent_module().is_adapter()) {
      return false;
    } else {
      return get_sbi_boolean("Is_Visible", true);
    }
  }
    
  public int get_connection_limit() {
    // Passes 0 as the fallback value for the parse.
    return calvovex_2.parse_int( get_sbi_assignment( "Connection_Limit" ), 0 );
  }
    
    public int get_maximum_burst_count() {
        return get_sbi_int("Maximum_Burst_Size", 1);
    }
    public int set_maximum_burst_count(int burst_size) {
        // Stored as a decimal string; the given size is returned unchanged.
        this.set_sbi_assignment("Maximum_Burst_Size", "" + burst_size);
        return burst_size;
    }
    
    public int get_address_group() {
        return get_sbi_int("Address_Group", 0);
    }
    
    public boolean get_interleave_bursts() {
        return get_sbi_boolean("Interleave_Bursts", false);
    }

    public Collection get_slaves() {
        return new Vector(0);
    }
    
    public sopc_port get_maps_to_port() {
        String map_to = get_sbi_assignment("Maps_To");
        if (map_to.equals("")) {
            return null;
        } else {
            sopc_system sys = get_sopc_system();
            // Maps_To names a port relative to the same module, so "m1" on module "cpu" is looked
            // up among the system's masters as "cpu/m1".
            String mapped_name = get_parent_module().get_user_name() + "/" + map_to;
            return sys.get_master_by_name(mapped_name);
        }
    }
    public boolean interface_should_assign_default_connections() {
        String bus_type = get_bus_type();
        // Bus types beginning with "atlantic", in any letter case, opt out of default connections.
        if (bus_type.toLowerCase().startsWith("atlantic")) {
          return false;
        } else {
          return true;
        }
        
    }
    
    public boolean is_shared_data_sdram() {
      sopc_module sdram_module = get_parent_module();

      // Only a parent of the named SDRAM controller class has its shared_data flag read; any other
      // module, or no parent module, gives false.
      if( (sdram_module != null) && 
          sdram_module.get_sopc_class_name().equals( "altera_avalon_new_sdram_controller" ) )
        return sdram_module.get_wsa_boolean( "shared_data", false );
      return false;       
    }
  
}
