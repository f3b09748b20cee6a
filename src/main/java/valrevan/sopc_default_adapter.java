package valrevan;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import jptf.jptf_2;

import sopc_library.sopc_class;

/**
 * Default adapter policy: it walks every slave and its masters, but get_adapter_if_needed returns
 * null, so nothing is inserted unless a subclass supplies adapters.
 */
public class sopc_default_adapter implements sopc_adapter_interface
{
  /* Derived classes should override get_adapter_if_needed to insert a protocol
    specific adapter, if possible. If no adapter is needed, then return null 
    and no adapter is inserted between the master and the slave. 
  */
  public sopc_module get_adapter_if_needed(sopc_system s, sopc_master m, sopc_slave sl, sopc_class c)
  {
    return null;
  }

  /**
   * Convenience for subclasses that build the module returned by get_adapter_if_needed.
   */
  protected sopc_module get_adapter(sopc_system s, sopc_class adapter_class)
  {
    return new sopc_module(s, adapter_class);
  }
  
  /* Insert adapters as needed between all bus-interfaces. Do NOT insert adapters for h/w 
    bridge's like sdram_shared_data or ssram_shared_data, sdram_channel, ssram_channel, etc. 
    An adapter_identical_class_name is supplied which specifies that if an adapter_identical_class_name
    is needed, then skip the insertion since there is already an equivalent adapter inserted there. 
    Adapter cascades emanating from the master port are allowed since 2-different adapter component types 
    can be cascaded adjacent to one another. Derived classes may wish to disallow cascades emanating from the 
    master port. For example, a class of pure Null-Adapters would not be allowed to cascade from the master port
    but rather from each slave port.
  */
  public void insert_adapters(sopc_system system, sopc_class adapter_identical_class)
  {
    // One counter is threaded through all slaves so that each inserted adapter gets a distinct
    // numeric suffix in its module name. For example, adapters on two different slaves become
    // ..._0 and ..._1.
    int adapter_index = 0;
    for(sopc_slave slave : (Collection<sopc_slave>) system.get_truly_enabled_slaves())
    {
      if(is_conventional_insertion_point(slave) == false)
         continue; 

      adapter_index = insert_adapters_between_interfaces(system, adapter_identical_class, slave, adapter_index);
    }
  }
    
  /**
   * Adapters go only on plain Avalon or Avalon tristate ports. Bridge elements, shared-data SDRAM
   * and channel masters are rejected. A channel slave is not rejected by this test. The bus type
   * comparison is exact and case-sensitive.
   */
  public boolean is_conventional_insertion_point(sopc_port port)
  {    
    //no adapters in bridge elements
    if(port.is_bridge_element())
      return false;
      
    if(port.is_shared_data_sdram())
       return false;

    if((port instanceof sopc_master) && port.is_channel())
       return false;
   
    String port_type = port.get_bus_type();     
    if(    port_type.equals("avalon") == false 
        && port_type.equals("avalon_tristate") == false)
       return false;
    
    return true;      
  }
  
  /**
   * For each immediate master of the slave, an adapter may be placed between them. The adapter's
   * first slave port is then treated as a new slave, so a further adapter can cascade toward the
   * master. Returns the next unused index.
   */
  protected int insert_adapters_between_interfaces(sopc_system system, 
                                                   sopc_class adapter_identical_class,
                                                   sopc_slave slave, 
                                                   int adapter_index)
  {   
    for(sopc_master master : (Collection<sopc_master>) get_immediate_masters(slave))
    {  
      sopc_module am = null;
      // No adapter is requested when either end already belongs to adapter_identical_class. This
      // also stops the recursion once the adapter just inserted is of that class. Otherwise
      // recursion stops only when the override returns null.
      boolean is_identical_adapter_ok    =  identicalAdjacentAdapter(adapter_identical_class, slave, master);
      if(is_identical_adapter_ok == false)
        am = get_adapter_if_needed(system, master, slave, adapter_identical_class);
      
      // instanceof is false for null, so a null result means no insertion.
      if(am instanceof sopc_module)    
      {
        add_adapter_module_to_system(system, am, adapter_index);         
        // Adapters are expected to have a slave port and a master port at index 0.
        insert_adapter_connection   (master, am.get_slave_by_index(0), am.get_master_by_index(0), slave);

        //recursively handle all adapters connected to this master_by
        adapter_index = recursively_insert_adapters_between_interfaces(system, adapter_identical_class, am.get_slave_by_index(0), adapter_index);
      }         
    }
    return adapter_index;
  }
  
  private int recursively_insert_adapters_between_interfaces(sopc_system system, 
                                                             sopc_class adapter_identical_class,
                                                             sopc_slave slave, 
                                                             int adapter_index)
  {
    // Advances the index past the adapter just added. An adapter named _3 makes its cascade start
    // at 4.
    return insert_adapters_between_interfaces(system, adapter_identical_class, slave, adapter_index+1);
  }
  
  /* A slave's immediate masters, where an adapter master already inserted
     on a connection takes the place of the master it adapts. 
  */
  protected Collection get_immediate_masters(sopc_slave sl)
  {
    // Each master appears at most once and in MASTERED_BY order. A master with a recorded adapter
    // is replaced by that adapter's master.
    Vector immediate_masters = new Vector();
        
    //true or false - is parent interface a 2-sided tristate bridge?
    boolean is_tristate_slave = sl.is_tristate_slave();
    
    //for 2-sided tristate parent bridge slaves, 
    //the adapters need to be inserted on paths forking from the master port of the readdatavalid slave.
    //Here it is reversed, the readdatavalid master is used instead of the readdatavalid slave    
    sopc_master_by first_master_by = sl.get_master_by_index(0);
    // For a tristate slave with a first master, the connections are read from the slave that
    // master bridges to, not from sl.
    sopc_slave sl_for_master_bys = is_tristate_slave && first_master_by != null ?
                                   first_master_by.get_sopc_master().get_bridges_to() :
                                   sl;                                  
    sopc_master_by[] master_bys = sl_for_master_bys.get_master_bys();
      
    for(int i=0; i < master_bys.length; i++)
    {
      sopc_master_by master_by     = master_bys[i];
      boolean found_adapter_master = false;
      for(int ii=0; ii < master_by.get_child_count(); ii++)
      {
        jptf_2 child = master_by.get_child(ii);
        if(child.is_section() == false)
           continue;
        
        boolean is_useable_master = false;
        // An ADAPTER_MASTER child records an adapter already placed on this connection. Its data
        // is the adapter master's full name.
        if(child.get_name().equals(sopc_element.VALREVAN_ADAPTER_MASTER))
        {
           String adapter_master_name = child.get_data();
           sopc_master adapter_master = sl.get_sopc_system().get_master_by_name(adapter_master_name);
           // The bridged-to slave's entries serve every tristate slave behind it, so only adapters
           // tagged Adapts_To this slave count.
           if(is_tristate_slave)
           {   
             if(adapter_master.get_sbi_assignment("Adapts_To").equals(sl.get_full_name()))
                is_useable_master = true;
           }
           else
             is_useable_master = true;
            
           if(is_useable_master)
           {
             found_adapter_master = true;
             add_once(immediate_masters, adapter_master);
           }
        }              
      }
      // With no usable adapter recorded, the connection's own master is immediate.
      if(found_adapter_master == false)
         add_once(immediate_masters, master_by.get_sopc_master());
    }//for    
    return immediate_masters;
  }
  
  private void add_once(Vector v, sopc_master m)
  {
    if(v.contains(m) == false)
      v.add(m);
  }
  
  /* get all slaves that are connected to master, 2-sided are not included */
  protected Collection get_immediate_slaves_but_not_tristate_bridge_slaves(sopc_system system, sopc_master master)
  {
    // Lists slaves whose immediate masters include master, in the order of the enabled slave list.
    // Bridge elements are skipped.
    Vector sls = new Vector();
    
    Iterator iter = system.get_truly_enabled_slaves().iterator(); 
    
    String fn = master.get_full_name();
    
    while(iter.hasNext())
    {
      sopc_slave slave = (sopc_slave) iter.next();
      fn = slave.get_full_name();
      if(slave.is_bridge_element())
        continue;
        
      //2-sided tristate parent bridge slaves, are not included
      
      for(sopc_master m : (Collection<sopc_master>) get_immediate_masters(slave))
      {
        String mfn = m.get_full_name();
        if(m.equals(master))
        {
          sls.add(slave);
          break;
        }
      }
    }
    return sls;
  }

  /**
   * Rewires master -> slave into master -> am_slave and am_master -> slave. The original priority
   * is kept on both new links.
   */
  protected void insert_adapter_connection(sopc_master master, sopc_slave am_slave, sopc_master am_master, sopc_slave sl)
  {
    sopc_slave insertion_point = sl;
    // For a tristate slave, the connection lives on the bridged-to slave. The Adapts_To tag lets
    // get_immediate_masters tell which tristate slave the adapter serves.
    if(sl.is_tristate_slave())
    {
      insertion_point = sl.get_master_by_index(0).get_sopc_master().get_bridges_to();
      //insert here
      am_master.set_sbi_assignment("Adapts_To", sl.get_full_name());      
    }
      
    String master_full_name = master.get_full_name();
    String insertion_slave_full_name = insertion_point.get_full_name();
    String am_master_full_name = am_master.get_full_name();
    String am_slave_full_name = am_slave.get_full_name();
    sopc_master_by insertion_master_by   = insertion_point.get_master_by_name(master_full_name, true);
    // Priority is read before any rewiring so the new connections inherit it.
    String priority = insertion_master_by.get_data_by_path("priority");
    String debug_data = insertion_master_by.get_data();          
    if(insertion_point.get_parent_module().is_adapter() == false)
    {      
      sopc_master_by existing_mby = insertion_point.get_master_by_name(master_full_name, false);
      // When no MASTERED_BY entry is found for the master, references to it as a recorded
      // ADAPTER_MASTER are repointed to the new adapter master.
      if(existing_mby == null)
        replaceMasterBy(insertion_point, master_full_name, am_master_full_name);
      else
      {
        for(int ii=0; ii < existing_mby.get_child_count(); ii++)
        {
          jptf_2 child = existing_mby.get_child(ii);
          if(child.is_section() == false)
             continue;
          if(child.get_name().equals(sopc_element.VALREVAN_ADAPTER_MASTER))
             continue;
        }
        // The original MASTERED_BY stays in place. A child ADAPTER_MASTER with the same priority
        // makes get_immediate_masters report am_master instead.
        sopc_element adapter_master_cp = new sopc_element(existing_mby, null);
        adapter_master_cp.set_name(sopc_element.VALREVAN_ADAPTER_MASTER);
        adapter_master_cp.set_data(am_master.get_full_name());
        adapter_master_cp.add_child_data("priority", priority);

      }
    }
    else
    {
      //get current connection
      sopc_master_by existing_master_by = insertion_point.get_master_by_name(master_full_name, false);
      if(existing_master_by != null)
      {          
        // When the insertion point is itself an adapter, its entry is retargeted. If it is already
        // mastered by am_master, the entry is removed instead, since it would duplicate that
        // connection.
        if(insertion_point.is_mastered_by(am_master) == false)
          existing_master_by.set_data(am_master_full_name);
        else
          insertion_point.get_sbi_section().delete_ptf(existing_master_by);//remove duplicated implied connection
      }
    }
    am_slave.add_mastered_by(sopc_slave.get_module_name(master_full_name), 
                             sopc_slave.get_port_name(master_full_name), 
                             priority);      
  
    propagate_interface_assignments(master, am_slave, am_master, sl);
    // Runs after propagation; the tag now belongs to am_master, which may have been set above, and
    // master, possibly an earlier adapter, drops its own.
    master.set_sbi_assignment("Adapts_To", "");
  }

  /**
   * Only ADAPTER_MASTER children whose data equals the old name change; everything else is
   * untouched.
   */
  private void replaceMasterBy(sopc_slave slave, String original_master_full_name, String new_adapter_master_full_name)
  {    
    sopc_master_by[] mbys = slave.get_master_bys();      
    for(int i=0; i < mbys.length; i++)
    {
      sopc_master_by mby = mbys[i];
      for(int ii=0; ii < mby.get_child_count(); ii++)
      {
        jptf_2 child = mby.get_child(ii);
        if(child.is_section() && child.get_name().equals(sopc_element.VALREVAN_ADAPTER_MASTER))
          if(child.get_data().equals(original_master_full_name))
             child.set_data(new_adapter_master_full_name);
      }      
    }    
  }

  /**
   * The module's data becomes the class name with the fixed prefix and the _adapter suffix
   * stripped, plus the index. For example, class x_y_adapter with index 2 gives x_y_2.
   */
  protected void add_adapter_module_to_system(sopc_system system, sopc_module am, int adapter_index)
  {      
    String class_name = am.get_data("class");
    class_name = class_name.replaceAll("^altera_avalon_", "");
    class_name = class_name.replaceAll("_adapter$", "");       
    am.set_data(class_name + "_" + Integer.toString(adapter_index));
    am.set_name(sopc_element.VALREVAN_MODULE);
    system.add_module(am);
  }

  /**********************************************************************************************************
  * Propagates the SBI settings from the slave sl to am_slave and am_slave to am_master and 
  * and master to am_master.
  **********************************************************************************************************/ 
  protected void propagate_interface_assignments(sopc_master master, sopc_slave am_slave, sopc_master am_master, sopc_slave sl)
  {      
    //setup the am_slave's SBI where needed
    setup_slave_SBI(sl, am_slave);
    
    //setup the am_master's SBI where needed
    setup_master_SBI(sl, am_master);
    //setup the master's SBI where needed
    setup_master_SBI(master, am_master);
  }

  protected void setup_slave_SBI(sopc_slave sl, sopc_slave am_slave)
  {
    jptf_2 sl_sbi = sl.get_sbi_section();
    Collection allowed_as = getAllowedSlaveSBIAssignments(am_slave);
    for(String assignment : (Collection<String>)allowed_as)
    {
      jptf_2 asn = sl_sbi.get_child_by_path(assignment);
      if(asn == null)
         continue;
      am_slave.set_sbi_assignment(assignment, asn.get_data());
    }      

    // Data width is rounded for the adapter slave, e.g. 12 gives 16 and 4 gives 8.
    int am_slave_data_width = roundUpToMasterAcceptableDataWidth(sl.get_data_width());
    //setup these if needed
    if(allowed_as.contains("Data_Width"))
       am_slave.set_sbi_assignment("Data_Width", Integer.toString(am_slave_data_width));      
        
    //transfer input system clock source 
    am_slave.set_clock_source(sl.get_clock_source());
    // The port and its module both take sl's clock.
    am_slave.get_parent_module().set_clock_source(sl.get_clock_source());
    
    if(allowed_as.contains("Maximum_Pending_Read_Transactions"))
    {
      // A nonzero Read_Latency becomes the pending-read limit. Otherwise the value copied from sl
      // stays.
      String read_latency_str = am_slave.get_sbi_assignment("Read_Latency", "0");
      if(read_latency_str.equals("0") == false)
         am_slave.set_sbi_assignment("Maximum_Pending_Read_Transactions", read_latency_str);
    }
  
    //set up address-width as the difference between old and new datawidths
    if(allowed_as.contains("Address_Width"))
    {          
      int address_width = sl.get_addr_width();
      
      // A non-adapter slave's word address width is converted to byte addressing; 10 address bits
      // at 32-bit data give 12. An adapter's slave is copied as is.
      if(!sl.get_parent_module().is_adapter())//convert to byte-addressing                    
        address_width = slaveAddressWidthToByteAddressWidth(address_width, am_slave_data_width);      
      am_slave.set_sbi_assignment("Address_Width", Integer.toString(address_width));      
    }
  }
  
  /**
   * Builds a fresh list on each call, narrowed by getDisallowedSlaveSBIAssignments.
   */
  protected Collection getAllowedSlaveSBIAssignments(sopc_slave am_slave)
  {
    Collection allowed_assignments = new Vector();
    allowed_assignments.add("Address_Alignment");
    allowed_assignments.add("Address_Span");
    allowed_assignments.add("Base_Address");
    allowed_assignments.add("Maximum_Pending_Read_Transactions");
    allowed_assignments.add("Address_Width");
    allowed_assignments.add("Data_Width");
    allowed_assignments.add("Maximum_Burst_Size");
    //remove disallowed assignments for this slave
    allowed_assignments.removeAll(getDisallowedSlaveSBIAssignments(am_slave));
    return allowed_assignments;
  }
  
  //get assignments that will not be set
  //ok to override
  protected Collection getDisallowedSlaveSBIAssignments(sopc_slave am_slave)
  {
    // The default allows everything.
    return new Vector();
  }
  
  /**
   * am_master gets sl's byte address width and rounded data width. Address width 10 with data
   * width 16 gives 11 and 16.
   */
  protected void setup_master_SBI(sopc_slave sl, sopc_master am_master)
  {
    int datawidth = get_master_SBI_Data_Width(sl);
    am_master.set_sbi_assignment("Address_Width", Integer.toString(slaveAddressWidthToByteAddressWidth(sl.get_addr_width(), datawidth)));
    am_master.set_sbi_assignment("Data_Width", Integer.toString(datawidth));
  }
  
  private int get_master_SBI_Data_Width(sopc_slave sl)
  {
    return roundUpToMasterAcceptableDataWidth(sl.get_data_width());
  }

  /**
   * Only assignments present on master are copied. Absent ones leave am_master unchanged.
   */
  protected void setup_master_SBI(sopc_master master, sopc_master am_master)
  {
    String[] sbi_assignments = new String[]
    {
      "Base_Address",
      "Do_Stream_Reads",
      "Do_Stream_Writes",
      "Do_Stream_Reads",
      "Is_Readable",
      "Is_Writable",
      "Maximum_Burst_Size"
    };
    jptf_2 master_sbi = master.get_sbi_section();
    for(int i=0; i < sbi_assignments.length; i++)
    {
      jptf_2 asn = master_sbi.get_child_by_path(sbi_assignments[i]);
      if(asn == null)
         continue;
      am_master.set_sbi_assignment(sbi_assignments[i], asn.get_data());
    }
  }
  
  //might come in as zero, avoid an invalid log in calculations with masters that are non-power of 2
  int roundUpToMasterAcceptableDataWidth(int w)
  {
    // Zero or negative widths become 1 so the logarithm is defined; the result is then raised to
    // 8.
    if(w <= 0)
      w = 1;
    // Rounds up to the next power of two, with a minimum of 8; 5 gives 8, and 24 gives 32.
    return Math.max(8, (int)Math.pow(2.0, Math.ceil(Math.log(w)/Math.log(2.0)))); 
  }
  int slaveAddressWidthToByteAddressWidth(int slaveAddressWidth, int dataWidth)
  {
    // Adds log2(rounded width / 8) bits: +0 for 8-bit data, +2 for 32-bit data, +3 for 64-bit
    // data.
    return slaveAddressWidth+(int)(Math.log(roundUpToMasterAcceptableDataWidth(dataWidth)/8)/Math.log(2.0));
  }
  protected boolean enablePipelinedSlaveYTree()
  {
    return true;
  }
  
  /**
   * True when the module on either side is of adapter_identical_class, which must not be null.
   */
  protected boolean identicalAdjacentAdapter(sopc_class adapter_identical_class, sopc_slave slave, sopc_master master)
  {
    //does the adapter_identical_class equal the adjacent adapter class name like another_adapter?
    //is not ok in this case if adjacent sequence a different adapter component of the same type
    String master_class_name = master.get_parent_module().get_sopc_class_name();
    String slave_class_name = slave.get_parent_module().get_sopc_class_name();
    boolean is_ok = false;
    if(    master_class_name.equals(adapter_identical_class.get_name()) == true
        || slave_class_name.equals(adapter_identical_class.get_name()) == true )    
      is_ok = true;
      
    return is_ok;
  }
}
