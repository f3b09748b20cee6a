package valrevan;

import com.torrazo.utilities.AltString;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import jptf.jptf_2;

import calvovex.calvovex_2;

/**
 * A slave port whose SBI section holds its mastered-by entries, its IRQ_MASTER sections and its
 * address settings. Lookups either scan that section or use a cache that is switched on at the end
 * of update_nodes.
 */
public class sopc_slave extends sopc_port
{
  //constructor
  public sopc_slave( jptf_2 parent, jptf_2 section )
  {
    // super runs first, and this class's field initializers run only after it, so the loop below
    // sees the cache disabled.
    super( parent, section );

    //check for Master References
    for( int i = 0; i < section.get_child_count(); i++ )
    {
      jptf_2 child = section.get_child( i );

      if( child.get_name().equals( "SYSTEM_BUILDER_INFO" ) )
      {
        //look inside to see if we have any interesting data
        sopc_element sbi_element = new sopc_element( this, child );

        for( int j = 0; j < child.get_child_count(); j++ )
        {
          jptf_2 item = child.get_child( j );
          // Both spellings load the same way: the older Is_Mastered_By name is renamed first, so
          // the next test sees MASTERED_BY.
          if( item.get_name().equals( "Is_Mastered_By" ) )
            item.set_name( "MASTERED_BY" );
          if( item.get_name().equals( "MASTERED_BY" ) )
          {
            String master_path = item.get_data();
            add_mastered_by( sopc_master.get_module_name( master_path ), 
                             sopc_master.get_port_name( master_path ),
                             item.get_data_by_path( "priority" ) );
            // add_mastered_by returns early when the pair is already present, so for a repeated
            // MASTERED_BY only the first priority is kept, while later details still merge into
            // the same entry.
            sopc_master_by master_by = get_master_by_name( sopc_master.get_module_name( master_path ), 
                                                           sopc_master.get_port_name( master_path ) );

            for( int k = 0; k < item.get_child_count(); k++ )
            {
              jptf_2 detail = item.get_child( k );
              // Assignments become plain data on the mastered-by entry. Nested sections are copied
              // as elements under that entry, not under the SBI element.
              if( detail.is_assignment() )
                master_by.add_child_data( detail.get_name(), 
                                          detail.get_data() );
              else if( detail.is_section() )
                detail.copy_ptf( new sopc_element( master_by, detail ) );
            }
              
          }             
          else
            item.copy_ptf( new sopc_element( sbi_element, item ) );
        }
      }

      else if ( !child.get_name().equals( "IRQ_MASTER" ) )
           child.copy_ptf( new sopc_element( this, child ) );
           
    }
  
    //slaves are addressable by default
    set_non_addressable( false );
  }


  //post load cleanup
  void update_nodes()
  {
    int i, j;
    sopc_system system = get_sopc_system();
    if( system == null )
      return;

    jptf_2 SBIInfo = get_sbi_section();
    if( SBIInfo == null )
      return;

    if( get_parent_module() == null || !get_parent_module().is_enabled() )
      return;

    //Load the default irq
    String irq = "";
    // A blank, "N/A" or "--unknown--" value becomes "NC". It is written back only when the
    // attribute exists, and it seeds any IRQ_MASTER section created below.
    jptf_2 IrqNum = SBIInfo.get_child_by_path( "IRQ_Number" );
    if(IrqNum != null)
      irq = IrqNum.get_data();
    if (irq.equals("") || irq.equals("N/A")|| irq.equals("--unknown--"))
    {
      irq = "NC";
      if(IrqNum != null)
        IrqNum.set_data(irq);
    }

    // Remove any duplicate IRQ masters
    for (i = 0; i < SBIInfo.get_child_count(); i++)
    {
      // Only IRQ_MASTER sections start a search. A later child with the same name and the same
      // master path is deleted, and the first one is kept.
      jptf_2 dupe = SBIInfo.get_child(i);
      if (dupe.is_section() && dupe.get_name().equals("IRQ_MASTER"))
        for (j = i + 1; j < SBIInfo.get_child_count(); j++) {
          jptf_2 dupe2 = SBIInfo.get_child(j);
          if (dupe2.get_name().equals(dupe.get_name()) &&
              dupe2.get_data().equals(dupe.get_data()))
          {
             SBIInfo.delete_ptf(dupe2);
             // Deleting shifts the following children down by one, so j is stepped back to examine
             // the child now in slot j. With [A, B (copy of A), C], C moves to slot 1 and is still
             // checked.
             j--;
          }
        }
    }

    // Collects the mastered-by entries seen below. After pruning, each one's master gets an
    // IRQ_MASTER section if it has interrupts.
    Vector connectors = new Vector();
    
    //validate and delete bad masters
    for( i = 0; i < SBIInfo.get_child_count(); i++ )
    {
      jptf_2 child = SBIInfo.get_child( i );
      if( child.is_section() )
      {
        sopc_master master;
        if( child.get_name().equals( "IRQ_MASTER" ) )
        {
          // An IRQ_MASTER is dropped when its path has no port part, the master is unknown, or the
          // master has no IRQ. update_nodes runs first so has_irq sees current state.
          master = system.get_master_by_name( child.get_data() );

          //validate the irq masters, they are broken if they have no port name
          if(sopc_master.get_port_name(child.get_data()).equals(""))
            master = null;
          if(master != null)
            master.update_nodes();
          //validate the IRQ masters point to actual masters
          if(master != null && !master.has_irq())
            master = null;

          //make sure an IRQ_Number attribute exists
          jptf_2 IrqNum2 = child.get_child_by_path("IRQ_Number");
          // Every surviving IRQ_MASTER ends up with an IRQ_Number, "NC" when missing or blank.
          if (IrqNum2 == null || IrqNum2.get_data().equals(""))
            child.add_child_data("IRQ_Number", "NC");
        }
        else if ( child instanceof sopc_master_by )
          {
            //validate the connected to masters
            master = ((sopc_master_by)child).get_sopc_master();
                
            //this will build a list of masters to drive arb
            connectors.add( child );

            //validate the master connect
            if(!system.can_connect(master,this))
              master = null;
            
            //a connection requires that both of the masters in the connection
            //chain can connect regardless of direction
            int connector_count = 0;
            // A master_by with CONNECTION children is dropped only when every one of them was cut.
            // Two connections with both unreachable drops it; with one of two unreachable it
            // stays.
            int orphaned_connectors = 0;
            for(j = 0; j < child.get_child_count(); j++)
            {
              jptf_2 connector = child.get_child(j);
              if(connector.get_name().equals("CONNECTION"))
              {
                sopc_master connector_master = system.get_master_by_name(connector.get_data());
                connector_count++;
                if(!system.can_connect(connector_master,this) )
                {
                  calvovex_2.debug_message("Disconnecting "+connector.toStringUnit());
                  child.delete_ptf(connector);  //kill only the connection to this guy
                  orphaned_connectors++;
                  // Compensates for delete_ptf shifting the next connector into slot j.
                  j--;
                }//end if
              }//end if
            }//end for

            //immediate connector orphaned, child is now invalid
            if(connector_count > 0 && connector_count == orphaned_connectors)
              master = null;
          }
          else
            continue;

        //invalid or no longer reachable masters are removed,
        //disabled masters are left alone
        if(master == null || (!is_ultimately_mastered_by(master, true) && master.is_enabled() && (master.get_parent_module().is_enabled())) )
        {
          // Removed when the master is unknown, or when it is enabled, in an enabled module and no
          // longer reaches this slave. Masters in disabled modules are kept. i is stepped back
          // because the next child moves into slot i.
          SBIInfo.delete_ptf(child);
          i--;
        }

        // Add the Address Group if it isn't explicitly specified
        if (SBIInfo.get_child_by_path("Address_Group") == null)
        {
          // Group 0 when the module has a single slave. Otherwise one past the highest group among
          // its slaves, e.g. siblings at 0 and 2 give 3; a slave without Address_Group reads as -1
          // and raises nothing.
          int group = 0;
          sopc_module module = get_parent_module();
          if (module != null && module.get_slave_count() > 1)
            for (int k = 0; k < module.get_child_count(); k++)
            {
              jptf_2 sibling = module.get_child(k);
              if (sibling instanceof sopc_slave)
              {
                int otherGroup = ((sopc_slave)sibling).get_sbi_int("Address_Group",-1);
                if (otherGroup >= group)
                  group = otherGroup + 1;
              }
            }
          set_sbi_assignment("Address_Group", Integer.toString(group));
        }
        
      }
    }

    //finish building a list of masters to drive arb
    if( irq.length() > 0 )
    for( i = 0; i < connectors.size(); i++ )
    {
      Object thing = connectors.get( i );
      if( thing instanceof sopc_master_by )
      {
        sopc_master_by mb = (sopc_master_by) thing;
        sopc_master m = mb.get_sopc_master();
        if( m != null )
        {
          if(m.is_bridge_element())
          { //if the master is a bridge, update the slave too
            // Behind a bridge, the IRQ sections are made for the masters of the slave the bridge
            // forwards to (named by its Bridges_To), not for the bridge master itself.
            sopc_module master_module = (sopc_module)m.get_parent();
            if(master_module != null)
            {
              sopc_slave bridged_slave = master_module.get_slave_by_name(m.get_sbi_assignment("Bridges_To") );
              for(j = 0; j < bridged_slave.get_master_count(); j++)
              {
                sopc_master_by bridge_master_by = bridged_slave.get_master_by_index(j);
                if(bridge_master_by != null)
                {
                  sopc_master attached_master = bridge_master_by.get_sopc_master();
                  if(attached_master != null)
                  {
                    attached_master.update_nodes();  //this may drive some kind of recursion if not careful
                    if(attached_master.has_irq())
                      get_irq_master_section(attached_master.get_full_name(), irq);
                  }
                }
              }
            }
          }
          else
          {
            m.update_nodes();
            if(m.has_irq())
              get_irq_master_section(m.get_full_name(), irq);
          }
        }
      }
    }

    //delete un needed attributes where they are in use
    if (IrqNum != null)
      SBIInfo.delete_ptf( IrqNum );

    //Invalidate cache because we changed stuff
    enable_cache = true;  //ensures we are using cache even if it wakes up before the system knows connections
    // From here on every lookup goes through update_cache. Invalidating makes the first one
    // rebuild from the pruned section.
    invalidate_cache();
  }

  //Cache the mastered by list
  private boolean enable_cache = false;
  /**
   * The field initializer above runs only after super() returns, so anything reached from the
   * superclass constructor sees the cache as disabled. While enable_cache is false these fields
   * are never filled and every lookup scans the SBI section.
   */
  private boolean m_cached;
  private Vector m_index_masters;
  private Vector m_index_master_bys;
  private Hashtable m_name_masters;
  private Hashtable m_name_master_bys;
  private Hashtable m_name_adapter_masters;

  //mark the cache dirty
  public void invalidate_cache()
  {
    m_cached = false;
  }

  //Attempt to sync the cache every time it is needed
  void update_cache()
  {
    //if this is a non-mature flow do not even try to fetch cache
    if(!enable_cache)
      return;

    //cascade up just in case this changed something else
    sopc_system system = get_sopc_system();
    // The system is synced before the m_cached check, so it is refreshed even when this slave's
    // own cache is still current.
    if(system != null)
      system.update_cache();

    if( m_cached )
      return;
      
    if( m_name_masters == null )
      m_name_masters = new Hashtable();
    m_name_masters.clear();
    if( m_name_master_bys == null )
      m_name_master_bys = new Hashtable();
    m_name_master_bys.clear();
    if( m_name_adapter_masters == null )
      m_name_adapter_masters = new Hashtable();
    m_name_adapter_masters.clear();
    if( m_index_masters == null )
      m_index_masters = new Vector();
    m_index_masters.clear();
    if( m_index_master_bys == null )
      m_index_master_bys = new Vector();
    m_index_master_bys.clear();

    jptf_2 section = get_sbi_section();
    if( section != null )
    for(int i = 0; i < section.get_child_count(); i++ )
    {
      //TODO - find a more granular way to rebuild cache during dirty period.
      jptf_2 child = section.get_child(i);
      if( child instanceof sopc_master_by )
      {
        sopc_master_by master_by = (sopc_master_by)child;
        // Every mastered-by entry is keyed by name here, even one whose master is missing or in a
        // disabled module. The index lists and m_name_masters leave those out, as the count does.
        m_name_master_bys.put( master_by.get_data(), master_by );

        sopc_master master = master_by.get_sopc_master();
        if( master != null )
        {
          //filter out the masters in deleted modules
          if( master.get_parent_module().is_enabled() )
          {
            m_index_masters.add( master );
            m_index_master_bys.add( master_by );
            m_name_masters.put( master.get_full_name(), master );
          }

          for(int j = 0; j < child.get_child_count(); j++ )
          {
            jptf_2 detail = child.get_child(j);
            if( detail.get_name().equals( "ADAPTER_MASTER" ) )
              m_name_adapter_masters.put( detail.get_data(), master_by );
            // Each CONNECTION is keyed to the same entry, so a lookup by the connected master's
            // path (for example an exported port) finds the entry made for its real master.
            if( detail.get_name().equals( "CONNECTION" ) )
              m_name_master_bys.put( detail.get_data(), master_by );
          }
        }
      }
    }
    // Set only after a full rebuild. If anything above throws, the cache stays dirty and is
    // rebuilt on the next call.
    m_cached = true;
  }
  
  public int get_master_count()
  {
    if( enable_cache )
    {
      update_cache();
      return m_index_masters.size();
    }
    else
    {
      // Counts only entries whose master's parent is an enabled module.
      int count = 0;
      jptf_2 section = get_sbi_section();
      if( section == null )
        return 0;
      for( int i = 0; i < section.get_child_count(); i++ )
      {
        jptf_2 child = section.get_child( i );
        if( child instanceof sopc_master_by )
        {
          sopc_master_by master_by = (sopc_master_by)child;
          if( master_by.get_sopc_master() != null )
          {
            sopc_module module = (sopc_module)master_by.get_sopc_master().get_parent();
            if( module != null && module.is_enabled() )
              count++;
          }
        }
      }
      return count;
    }
  }

  public java.util.Collection get_masters()
  {
    if( enable_cache )
    {
      update_cache();
      // Returns the cache's own Vector, not a copy; the next rebuild clears and refills it under
      // the caller.
      return m_index_masters;
    }
    else
    {
        Vector masters = new Vector();
        jptf_2 section = get_sbi_section();
        if( section == null )
          return masters;
        for( int i = 0; i < section.get_child_count(); i++ )
        {
          jptf_2 child = section.get_child( i );
          if( child instanceof sopc_master_by )
          {
            sopc_master master = ((sopc_master_by) child).get_sopc_master();
            if( master != null && master.get_parent_module().is_enabled() )
              masters.add( master );
          }
        }
        return masters;

    }
  }
  
  public java.util.Collection get_adapter_masters()
  {
    Vector masters = new Vector();
    jptf_2 section = get_sbi_section();
    if( section == null )
      return masters;
    for( int i = 0; i < section.get_child_count(); i++ )
    {
      jptf_2 child = section.get_child( i );
      if( child instanceof sopc_master_by )
        for(int j = 0; j < child.get_child_count(); j++ )
        {
          jptf_2 detail = child.get_child(j);
          if( detail.get_name().equals( "ADAPTER_MASTER" ) )
          {
            String path = detail.get_data();
            String module_name = sopc_port.get_module_name(path);
            String port_name = sopc_port.get_port_name(path);
            sopc_module module = get_sopc_system().get_module_by_name( module_name );
            if( module != null && module.is_enabled() )
              masters.add( module.get_master_by_name( port_name ) );
          }
        }
    }
    return masters;
  }

  public sopc_master_by get_master_by_index( int index )
  {
    if( enable_cache )
    {
      update_cache();
      if( index >= 0 && index < m_index_master_bys.size() )
        return (sopc_master_by)m_index_master_bys.get( index );
      else
        return null;
    }
    else
    {

      jptf_2 section = get_sbi_section();
      if( section == null )
        return null;
      for( int i = 0; i < section.get_child_count(); i++ )
      {
        jptf_2 child = section.get_child( i );

        if( child instanceof sopc_master_by )
        {
          sopc_master_by master_by = (sopc_master_by) child;
          if( master_by.get_sopc_master() != null )
          {
            sopc_module module = (sopc_module)master_by.get_sopc_master().get_parent();
            //filter out the un enabled modules
            if( module != null && module.is_enabled() )
            {
              // Index counts down only over entries whose master sits in an enabled module, so
              // index 1 returns the second such entry in section order.
              index--;
              if( index < 0 )
              {
                return (sopc_master_by)child;
              }
            }
          }
        }
      }
      return null;
    }
  }

  //get a master by name without adapter lookup
  public sopc_master_by get_master_by_name(String path)
  {
    return get_master_by_name(path, false);
  }

  //get a master by name without adapter lookup
  public sopc_master_by get_master_by_name(String module_path, String port_path )
  {
    return get_master_by_name(module_path,port_path, false);
  }

  public sopc_master_by get_master_by_name( String path, boolean with_adapters )
  {
    return get_master_by_name( sopc_master.get_module_name(path),
                                           sopc_master.get_port_name(path),
                                           with_adapters );
  }

  //get a master by name including an option for checking adapters
  public sopc_master_by get_master_by_name( String module_path, String port_path, boolean with_adapters )
  {
    if( enable_cache )
    {
      update_cache();
      // Keys are "module/port", matching the data of a master_by and its CONNECTION children. The
      // adapter map is consulted only on a direct miss and only when asked.
      sopc_master_by master_by = (sopc_master_by)m_name_master_bys.get( module_path + "/" + port_path );
      if( master_by == null && with_adapters )
       master_by = (sopc_master_by)m_name_adapter_masters.get( module_path + "/" + port_path );
      return master_by;
    }
    else
    {
      jptf_2 section = get_sbi_section();
      if( section == null )
        return null;
      for(int i = 0; i < section.get_child_count(); i++ )
      {
        jptf_2 child = section.get_child( i );
        if( child instanceof sopc_master_by )
        {

          sopc_master_by master_by = (sopc_master_by)child;
          // Unlike the cached path, this returns the first entry in section order that matches
          // either directly or, when asked, through an adapter.
          if( master_by.is_mastered_by( module_path, port_path ) ) 
            return master_by;
          if( with_adapters && master_by.is_adapter_mastered_by( module_path, port_path ) )
            return master_by;
        }
      }
      return null;
    }
  }

  public boolean is_ultimately_mastered_by( String module_path, String port_path )
  {
    return is_ultimately_mastered_by( module_path, port_path, true );
  }
  
  public boolean is_ultimately_mastered_by( String module_path, String port_path, boolean include_boundrys )
  {
    for( int i = 0; i < get_master_count(); i++ )
    {
      sopc_master_by master_by = get_master_by_index(i);
      if( master_by != null )
      {
        if( master_by.is_mastered_by( module_path, port_path ) )
          return true;
        else
        {
          sopc_master master = master_by.get_sopc_master();
          // With include_boundrys false, only tristate bridges are walked through; other bridges
          // end the search.
          if( master != null && master.is_bridge_element()
            && (include_boundrys || master.is_tristate_bridge_element()) )
          {

            sopc_module module = (sopc_module)master.get_parent();
            // A bridge master whose target slave has the same bus type as this slave's own
            // Bridges_To master is not followed, which stops the walk from turning back through a
            // matching bridge pair.
            if( !is_circular_bustype_bridge( master ) )
              if( module.get_slave_by_name(master.get_sbi_assignment("Bridges_To")).is_ultimately_mastered_by(module_path, port_path, include_boundrys ) )
                return true;
          }
        }
      }
    }
    return false;
  }  
  
  public boolean is_ultimately_mastered_by(sopc_master master, boolean include_boundrys )
  {
    return is_ultimately_mastered_by( master.get_parent().get_data(), master.get_data(), include_boundrys );
  }
  
  public boolean is_ultimately_mastered_by(sopc_port port, boolean include_boundrys )
  {
    return is_ultimately_mastered_by( port.get_parent().get_data(), port.get_data(), include_boundrys );
  }

  public boolean is_circular_bustype_bridge()
  {
    //only bridges can circle back
    if(is_bridge_element())
      for( int i = 0; i < get_master_count(); i++ )
      {
        sopc_master_by master_by = get_master_by_index(i);
        if( master_by != null )
        {
          sopc_master master = master_by.get_sopc_master();
          if( master != null && master.is_bridge_element())
          {
            if(is_circular_bustype_bridge(master))
              return true;
          }
        }
      }
    return false;
  }

  public sopc_master get_bridges_to()
  {
    sopc_module module = get_parent_module();
    return module.get_master_by_name(get_sbi_assignment("Bridges_To"));
  }

  public boolean is_circular_bustype_bridge(sopc_master master)
  {
    if(is_bridge_element() && master.is_bridge_element())
    {
      sopc_module master_module = (sopc_module)master.get_parent();
      sopc_slave bridges_to = master_module.get_slave_by_name(master.get_sbi_assignment("Bridges_To"));
      // True only when this slave and the master are both bridges and both Bridges_To targets
      // share a bus type.
      sopc_master own_bridges_to = ((sopc_module)get_parent()).get_master_by_name(get_sbi_assignment("Bridges_To"));
      //should be comparing bus_type attributes of ports
      if( own_bridges_to != null && own_bridges_to.get_bus_type().equals(bridges_to.get_bus_type()))
        return true;
    }
    return false;
  }

  //Check to see if this slave is mastered by this particular master
  public boolean is_mastered_by( String module_path, String port_path )
  {
    if( enable_cache )
    {
      update_cache();
      return m_name_master_bys.get( module_path + "/" + port_path ) != null;
    }
    else
    {
    
      jptf_2 section = get_sbi_section();
      if( section == null )
        return false;
      for( int i = 0; i < section.get_child_count(); i++ )
      {
        jptf_2 child = section.get_child( i );
        if( child instanceof sopc_master_by )
          if( ((sopc_master_by) child).is_mastered_by( module_path, port_path ) )
            return true;
      }
      return false;
    }
  }
  
  //Check to see if this slave is mastered by this particular master
  public boolean is_mastered_by( sopc_master smaster )
  {
    if( smaster == null )
      return false;
    return is_mastered_by( smaster.get_parent().get_data(), smaster.get_data() );
  }
  
  public void add_mastered_by( String module_path, String port_path )
  {
    add_mastered_by( module_path, port_path, "1" );
  }
  
  public void add_mastered_by( String module_path, String port_path, String priority )
  {
    // Checked against the path as given, before any export remap below, so an existing direct
    // entry stops the call.
    if( is_mastered_by( module_path, port_path ) )
      return;

    if( get_sbi_section() != null )
    {
      sopc_system system = get_sopc_system();

      // If this is an export master, then we want to connect to its real
      // master rather than to itself.
      jptf_2 module_section = system.get_child_by_path( "MODULE "+module_path );
      // Set only when the named port is an exported master that maps to another master. The entry
      // is then made for the target, and the exported port is recorded as a CONNECTION under it.
      sopc_master real_master = null;
      if (module_section != null)
      {
        jptf_2 maybe_master = module_section.get_child_by_path("MASTER "+port_path);
        if (maybe_master == null)
          maybe_master = module_section.get_child_by_path("CONNECTOR "+port_path);
        if (maybe_master instanceof sopc_master)
        {
          sopc_master port_master = (sopc_master)maybe_master;
          sopc_port maps_to = port_master.get_maps_to_port();
          if (maps_to instanceof sopc_master)
          {
            real_master = port_master;
            sopc_master maps_to_master = (sopc_master)maps_to;
            module_path = maps_to_master.get_module_name();
            port_path = maps_to_master.get_port_name();
          }
        }
      }

      // create_new is true, so an entry is always returned, new or existing.
      sopc_master_by master_by = get_mastered_by( module_path, port_path, true );
      if( master_by != null )
      {
        //Store the arbitration priority host the link
        master_by.add_child_data("priority", priority);
        if (real_master != null)
        {
          // Find the existing connection
          jptf_2 connection = null;
          for(int i = 0; i < master_by.get_child_count(); i++)
          {
            connection = master_by.get_child(i);
            if(connection.get_name().equals("CONNECTION") &&
               connection.get_data().equals(real_master.get_full_name()))
            {
              break;
            }
            // Reset on every non-matching pass, so null after the loop means no CONNECTION names
            // the real master.
            connection = null;
          }
          if (connection == null)
          {
            connection = new sopc_element( master_by, null );
            connection.set_name("CONNECTION");
            connection.set_data(real_master.get_full_name());
          }
          // The priority is stored both on the entry and on the connection for the exported port.
          if (connection != null)
            connection.set_data("priority", priority);
        }
      }
    }

    invalidate_cache();
  }

  //get a list of master bys that mastered this slave
  public java.util.Collection get_mastered_bys()
  {
      Vector mastered_bys = new Vector();
      jptf_2 section = get_sbi_section();


      if( section == null )
        return mastered_bys;

      for( int i = 0; i < section.get_child_count(); i++ )
      {
        jptf_2 child = section.get_child( i );
        if( child instanceof sopc_master_by )
          mastered_bys.add( (sopc_master_by)child );
      }
      return mastered_bys;
  }

  private sopc_master_by get_mastered_by( String module_path, String port_path, boolean create_new )
  {
    if( enable_cache )
    {
      update_cache();
      sopc_master_by master_by = (sopc_master_by)m_name_master_bys.get( module_path + "/" + port_path );
      if( master_by != null )
        return master_by;
    }
    else
    {
      jptf_2 section = get_sbi_section();
      if( section != null )
      {
        for( int i = 0; i < section.get_child_count(); i++ )
        {
          jptf_2 child = section.get_child( i );
          if( child instanceof sopc_master_by )
          {
            sopc_master_by master_by = (sopc_master_by) child;
            if( master_by.is_mastered_by( module_path, port_path ) )
              return master_by;
          }
        }
      }
    }
    // In cached mode a miss on the map falls through to here as well, so with create_new a new
    // entry is made.
    if( !create_new )
        return null;
   
    return new sopc_master_by( get_sbi_section(), module_path, port_path );
  }

  public void remove_mastered_by( String module_path, String port_path )
  {
    jptf_2 SBIInfo = get_sbi_section();
    if( SBIInfo != null )
    {
      for(int i = 0; i < SBIInfo.get_child_count(); i++ )
      {
        jptf_2 child = SBIInfo.get_child(i);

        if ( child instanceof sopc_master_by )
        {

          if ( ((sopc_master_by)child).is_mastered_by( module_path, port_path ) )
          {
            SBIInfo.delete_ptf( child );
            i--;
          }
        }
        else if (child.is_section() && child.get_name().equals("IRQ_MASTER"))
        {
          // Remove any IRQ assignment
          if ((port_path != null && child.get_data().equals(module_path + "/" + port_path)) ||
              (port_path == null && sopc_port.get_module_name(child.get_data()).equals(module_path)))
          {
            // An IRQ_MASTER goes when it names exactly module/port, or, with a null port, when its
            // module part equals module_path, so any IRQ line from that module is removed. i is
            // stepped back after each delete.
            SBIInfo.delete_ptf(child);
            i--;
          }
        }

      }
    }

    invalidate_cache();
  }

  
  public void add_mastered_by( sopc_master smaster )
  {
    add_mastered_by( smaster.get_parent().get_data(), smaster.get_data() );
  }

  public void remove_mastered_by( sopc_master smaster )
  {
    remove_mastered_by( smaster.get_parent().get_data(), smaster.get_data() );
  }

  public void connect_master( sopc_master smaster, String priority )
  {
    // A priority of "0" means disconnect. Any other value connects if needed, then overwrites the
    // default priority "1" from add_mastered_by.
    if (priority.equals("0"))
    {
      if (is_mastered_by(smaster))
        remove_mastered_by(smaster);
    }
    else
    {
      if (!is_mastered_by(smaster))
        add_mastered_by(smaster);
      set_arbitration_value(smaster, priority);
    }
  }
  
  public void rename_master_module( String old_name, String new_name )
  {
    String port_path;
    jptf_2 SBIInfo = get_sbi_section();
    if( SBIInfo != null )
    {
      for(int i = 0; i < SBIInfo.get_child_count(); i++ )
      {
        jptf_2 child = SBIInfo.get_child(i);
        //rename the connected to masters
        if ( child instanceof sopc_master_by )
        {

          sopc_master_by master_by = (sopc_master_by)child;
          if ( master_by.is_mastered_by( old_name, null ) )
          {
            master_by.rename_master_module( new_name );
          }//if(is my master
        }//if(master_by)
        //rename the IRQ masters
        else
        if(child != null && child.is_section() && (child.get_name().equals("IRQ_MASTER") ))
        {
          port_path = sopc_master.get_port_name(child.get_data());
          // Keeps the port part and swaps the module, e.g. "cpu/data_master" renamed to cpu2
          // becomes "cpu2/data_master".
          if(sopc_master.get_module_name(child.get_data()).equals(old_name))
            child.set_data(new_name+"/"+port_path);
        }
      
      }//for(the sbi info)
    }//if( SBIInfo)
    
  }
  
  public boolean is_arbitrated()
  {
    // True only with two or more counted masters.
    return get_master_count() > 1;
  }

  //TODO - This should be an exported port
  public String get_arbitration_type( )
  {
    return get_sbi_assignment("Master_Arbitration", "priority");
  }

  public void set_arbitration_type( String type )
  {
    set_sbi_assignment("Master_Arbitration", type);
  }
  
  public String get_arbitration_value( sopc_master master )
  {
    // Return an empty string when it doesn't exist.  That is not the same
    // as a priority of 0.
    sopc_master_by master_by = get_master_by_name(master.get_parent().get_data(),
                                                  master.get_data());
    return master_by != null ? master_by.get_priority() : "";
  }
  
  public void set_arbitration_value( sopc_master master, String value )
  {
    sopc_master_by master_by = get_master_by_name( master.get_parent().get_data(), master.get_data() );
    if( master_by != null )
      master_by.set_priority( value );
  }

  //Every IRQ only terminates in this slave's section if that's the end of the 
  //line.  Generally speaking, if a slave has interrupts but no base address,
  //then it is at the end of the line.
  public boolean is_irq_only()
  {
    if (has_interrupts() && !has_base_address() && !is_bridge_element())
      return true;
    return false;
  }

  public int get_max_pending_read_transactions()
  {
    // A missing value reads as 0 pending reads.
    return AltString.stringToInt(
           get_sbi_assignment("Maximum_Pending_Read_Transactions", "0"));
  }

  public boolean has_interrupts()
  {
    String value = get_sbi_assignment("Has_IRQ", "0");
    // Only an exact "1" enables interrupts.
    if (value.equals("1"))
      return true;
    return false;
  }

  //returns the string value of a connected irq line
  public String get_irq_assignment( String module_path )
  {
    if( !has_interrupts() )
      return "";
      
    return get_irq_assignment_for_master(module_path);
  }

  public jptf_2 get_irq_master_section(int index)
  {
    jptf_2 SBIInfo = get_sbi_section();
    if( SBIInfo == null )
      return null;

    for( int i = 0, n = SBIInfo.get_child_count(); i < n; i++ )
    {
      jptf_2 child = SBIInfo.get_child(i);
      // Counts only IRQ_MASTER children, zero-based: index 0 returns the first. Whether the child
      // is a section is not checked.
      if (child.get_name().equals("IRQ_MASTER") && --index < 0)
        return child;
    }
    return null;
  }

  public jptf_2 get_irq_master_section( String module_path )
  {
    return get_irq_master_section(module_path, null);
  }

  public jptf_2 get_irq_master_section( String module_path, String create_value )
  {
    jptf_2 SBIInfo = get_sbi_section();
    if( SBIInfo == null )
      return null;

    for( int i = 0, n = SBIInfo.get_child_count(); i < n; i++ )
    {
      jptf_2 child = SBIInfo.get_child(i);
      if (child.get_name().equals("IRQ_MASTER") && child.get_data().equals(module_path))
        return child;
    }

    // Auto-create the sbi assignment
    if (create_value == null ||
        create_value.length() == 0 ||
        sopc_master.get_port_name(module_path).equals(""))
      return null;
    // Reached only with a non-empty create_value and a path that has a port part. The section's
    // data is then set to module_path and its IRQ_Number to create_value.
    jptf_2 result = SBIInfo.get_section_by_path("IRQ_MASTER sopc_builder_sopc_slave_new");
    result.set_data(module_path);
    result.add_child_data("IRQ_Number", create_value);
    return result;
  }

  //Get the IRQ assignment for the given master port at the beginning of the
  //connection chain.  The one master may get referenced as a different
  //master elsewhere in the connection chain, so we need to get the assignment
  //using the direct path.
  public String get_irq_assignment_for_master(sopc_master_by master)
  {
    return get_irq_assignment_for_master(master.get_data());
  }
  
  //Get the IRQ assignment for the given master port name at this slave port.
  //The given master port name should correspond to the {modulename}/{port}
  //of an immediately-connected master.
  public String get_irq_assignment_for_master(String module_path)
  {
    jptf_2 irq_master_section = get_irq_master_section( module_path );
    if (irq_master_section != null)
      return get_valid_irq_string( irq_master_section.get_data_by_path("IRQ_Number") );    
    else
    { //auto-create the connection
      // A missing section is created with "NC", so this getter can add an IRQ_MASTER section. "NC"
      // is returned when none can be made.
      irq_master_section = get_irq_master_section(module_path, "NC");
      if (irq_master_section != null)
        return irq_master_section.get_data_by_path("IRQ_Number");
      else
        return "NC";
    }
  }

  public int get_irq_assignment_int( String module_path )
  {
    String irq_assignment = get_irq_assignment( module_path );
    // -1 when the assignment does not parse as an integer, e.g. "NC" or the "" returned when the
    // slave has no interrupts.
    return calvovex_2.parse_int(irq_assignment, -1);
  }
  
  public void set_irq_assignment( String irq_string )
  {
    // Without a master name, the line is set for every master that has an IRQ_MASTER section.
    for( int index = 0; get_irq_master_section(index) != null; index++ )
      set_irq_assignment_for_master(irq_string, get_irq_master_section(index).get_data());
  }

  //normalizes the spellings of an unconnected irq line to NC
  public String get_valid_irq_string(String irq)
  {
    // Empty and any capitalisation of "nc" map to "NC". Other values pass through unchanged, and a
    // null argument throws NullPointerException.
    if (irq.equals("") ||
        irq.equals("nc") ||
        irq.equals("Nc") ||
        irq.equals("nC"))
    {
      irq = "NC";
    }
    return irq;
  }

  //set the value of a connected irq line.
  //id can include module name for bridging
  public void set_irq_assignment_for_master( String irq, String master_name )
  {
    if( !has_interrupts() )
      return;

    String valid_irq = get_valid_irq_string( irq );
    // Does nothing without Has_IRQ. A missing section is created with the value; an existing one
    // gets its IRQ_Number set again.
    jptf_2 irq_master_section = get_irq_master_section(master_name, valid_irq);
    if (irq_master_section != null)
      irq_master_section.add_child_data("IRQ_Number", valid_irq);
  }

  //use all available irq lines to automatically connect up the masters
  public void auto_assign_irq()
  {
    int tmp_irq;
    
    //no private sections, just ask each irq master for the next irq
    int index = 0;
    // The loop ends only through the break, once the index passes the last IRQ_MASTER section.
    while (index >= 0)
    {
      jptf_2 irq_master_section = get_irq_master_section(index++);
      if (irq_master_section == null)
        break;
        
      String module_path = irq_master_section.get_data();
      sopc_master master = get_sopc_system().get_master_by_name(module_path);

      //TODO - is this right for all kinds of topologies???
      if( master != null && is_ultimately_mastered_by( master, true ))
      {
        tmp_irq = master.get_next_irq();
        // -1 from get_next_irq means no line is free; the current assignment is left as is.
        if( tmp_irq != -1 )
          set_irq_assignment_for_master( Integer.toString( tmp_irq ), module_path );    
      }
    }    
  }

  //use all available irq lines to automatically connect up the masters
  //also, mate with lower edge irq generators like ext irq slaves
  public void assign_default_irq()
  {
    int i,j;

    //get irq assignments for anything that bridges in here
    if(is_bridge_element())
    {
      sopc_module parent_module = (sopc_module)get_parent();
      if(parent_module != null)
      {
        sopc_system system = get_sopc_system();
        sopc_master bridged_master = parent_module.get_master_by_name(get_sbi_assignment("Bridges_To"));
        if(bridged_master != null)
          for(i = 0; i < system.get_slave_count(); i++)
          {
            sopc_slave attached_slave = system.get_slave_by_index(i);
            // Skipping this slave keeps the bridge from recursing straight back into itself.
            if(attached_slave != null && attached_slave != this)  //confused on lib element should avoid this
              if(attached_slave.is_mastered_by(bridged_master))
                attached_slave.assign_default_irq();
          }
      }
    }
    
    if( !has_interrupts() )
      return;

    jptf_2 SBIInfo = get_sbi_section();

    if( SBIInfo == null )
      return;

    for( i = 0; i < SBIInfo.get_child_count(); i++ )
    {
      jptf_2 child = SBIInfo.get_child(i);
      if( child instanceof sopc_master_by )
      {
        sopc_master master = ((sopc_master_by)child).get_sopc_master();
        if( master != null )
        {
          if( master.is_bridge_element() )
          {
            sopc_module parent_module = (sopc_module)master.get_parent();
            if(parent_module != null)
            {
              sopc_slave mapped_slave = parent_module.get_slave_by_name(master.get_sbi_assignment("Bridges_To"));
              for(j = 0; j < mapped_slave.get_master_count(); j++)
              {
                sopc_master_by bridged_master_by = mapped_slave.get_master_by_index(j);
                if(bridged_master_by != null)
                {
                  sopc_master attached_master = bridged_master_by.get_sopc_master();
                  if(attached_master != null)
                  {
                    attached_master.update_nodes();  //this may drive some kind of recursion if not careful
                    if(attached_master.has_irq())
                    {
                      int next_irq = attached_master.get_next_irq();
                      // get_irq_master_section only creates when no section exists for that
                      // master, so lines already assigned keep their value.
                      get_irq_master_section( attached_master.get_full_name(), next_irq != -1 ? Integer.toString(next_irq) : "NC" );
                    }
                  }
                }
              }
            }
          }
          else
          {
            master.update_nodes();
            if( master.has_irq() )
            {
              int next_irq = master.get_next_irq();
              get_irq_master_section( master.get_full_name(), next_irq != -1 ? Integer.toString(next_irq) : "NC" );
            }
          }
        }
      }
    }
  }

  public Vector validate_irqs()
  {
    Vector messages = new Vector();
    String message;
    int index = 0;

    while (index >= 0)
    {
      jptf_2 irq_master_section = get_irq_master_section(index++);
      if (irq_master_section == null)
        break;

      String module_path = irq_master_section.get_data();
      sopc_master master = get_sopc_system().get_master_by_name(module_path);
      // A section whose master is no longer in the system is skipped, not reported.
      if( master == null )
        continue;
        
      String irq_assignment = get_irq_assignment_for_master( module_path );
      
      message = master.validate_irq( irq_assignment, this );
      if( message != null && message.length() > 0 )
        messages.add( message );
    }

    return messages;
  }
  
  protected int get_system_width()
  {
    // The grandparent is the system when the module sits directly in it; otherwise 16 is assumed.
    jptf_2 parent = get_parent().get_parent();
    if ( parent instanceof sopc_system )
    {
      sopc_system system = (sopc_system) parent;
      return system.get_system_width();
    }
    return 16;
  }

  //is the base address locked
  public boolean is_base_locked()
  {
    return get_sbi_assignment("Is_Base_Locked", "0").equals("1");
  }

  // lock the base address
  public void lock_base_address( boolean isLocked )
  {
    set_sbi_assignment("Is_Base_Locked", isLocked ? "1" : "0");
  }

  //toggle the lock value
  public void toggle_base_address()
  {
    if (is_base_locked())
    {
      set_sbi_assignment("Is_Base_Locked", "0");
    }
    else
    {
      set_sbi_assignment("Is_Base_Locked", "1");
    }
  }

  //does this slave need an address in the memory map
  public boolean has_base_address()
  {
    // Default is that a slave has an address, except for bridges.
    String default_value = "1";
    // Only an exact "1" counts. A missing value means addressable, except for bridges.
    if (is_bridge_element())
      default_value = "0";

    return get_sbi_assignment("Has_Base_Address", default_value).equals("1");
  }

  //is this slave able to move in the memory map
  public boolean is_base_editable()
  {
    if (!has_base_address())
      return false;
    // A slave whose Match_Slave_Address is set follows another slave's base and cannot be moved on
    // its own.
    if (!get_sbi_assignment("Match_Slave_Address").equals(""))
      return false;
    if (get_sbi_assignment("Is_Base_Editable", "1").equals("0"))
      return false;
    return true;
  }

  //get the base address as HEX
  public String get_base_address()
  {
    String base_address = "";

    if( !has_base_address() )
      return base_address;
    
    long address_value = get_base_address_value();

    // "" when Base_Address is missing or does not parse as hex, since both give -1.
    if(address_value != -1)
      base_address = calvovex_2.long_to_address( address_value, 32 );
 
    return base_address;
  }

  public long get_base_address_value()
  {
    //base address
    return calvovex_2.parse_long_as_hex( get_sbi_assignment("Base_Address", ""), -1 );
  }

  public void set_base_address( String value )
  {
    // Input that does not parse as hex becomes -1, which clears the address and unlocks it.
    long nval = calvovex_2.parse_long_as_hex( value, -1 );
    set_base_address_value(nval);
  }

  //set the address of this slave
  //TODO check alignment ( ie address length is correct )
  //TODO make sure this didn't just push into another slave
  //TODO use the slave's format for presenting the data
  public void set_base_address_value(long address)
  {
    // An unset address can not stay locked.
    if (address == -1 && is_base_locked())
      lock_base_address( false );

    String id = calvovex_2.long_to_address(address, 32);
    set_sbi_assignment("Base_Address", id);
    
    //if this slave is slaved by another slave then find it and update it too
    //TODO - Only slaves using dynamic addressing should do this.
    if( get_sbi_assignment("Match_Slave_Address").equals("") )
    {
      // Every slave in the module whose Match_Slave_Address names this slave takes the same
      // address. Such a slave does not pass it on further, since its own Match_Slave_Address is
      // not empty.
      String sname = get_data();  //self name
      for( sopc_slave s : (java.util.Collection<sopc_slave>)get_parent_module().get_slaves() )
      {
        if( sname.equals( s.get_sbi_assignment("Match_Slave_Address") ) )
        {
          s.set_base_address( id );
        }
      }
    }
  }

  //compute the last memory address (using the slave's base address)
  public long compute_end_address()
  {
    long result = -1; //ret value

    long nval = get_base_address_value();
    if(nval >= 0)
    {
      // End is base + span - 1, e.g. base 0x1000 with span 0x100 gives 0x10FF. Both an unset base
      // and a negative span give -1.
      long size = get_specified_span();
      if(size >= 0)
        result = nval + size - 1;
    }

    return result;
  }

  //get the end address as a HEX String
  public String get_end_address()
  {
    String id = "";

    long end_addr = compute_end_address();
    if(end_addr >= 0)
      id = calvovex_2.long_to_address( end_addr, 32 );

    return id;
  }

  //get the minimum span of the slave
  public long get_minimum_span()
  {
    String span = get_sbi_assignment("Minimum_Span", "");
    return span.equals( "" ) ? 0 : calvovex_2.parse_long( span, 0 );
  }

  //get the configured size of the slave
  public long get_specified_span()
  {
    String span = get_sbi_assignment("Address_Span", "");

    //if we do not have a configured value use the computed value
    return span.equals( "" ) ? compute_range() : calvovex_2.parse_long( span, 0 );
  }

  private String width_to_addr_type( int width)
  {
    // Widths up to 8 are byte, up to 16 halfword, up to 32 word, up to 64 dword and up to 128
    // quad. Wider gives "", which addr_type_to_bits maps to 0.
    return width > 128 ? "" //TODO - non power 2 use default
    : width > 64 ? "quad"
    : width > 32 ? "dword"
    : width > 16 ? "word"
    : width > 8 ? "halfword"
    : "byte";
  }

  private int addr_type_to_bits( String type)
  {
    int alignment_bits = 0;
    // Accepts a type name or a byte count; the result is log2 of the bytes. word and halfword
    // match any case, quad and dword only lowercase. Anything else means byte alignment.
    if( type.equals("quad")||type.equals("16") )
      alignment_bits = 4;
    else if( type.equals("dword")||type.equals("8") )
      alignment_bits = 3;
    else if( type.equalsIgnoreCase("word")||type.equals("4") )
      alignment_bits = 2;
    else if( type.equalsIgnoreCase("halfword")||type.equals("2") )
      alignment_bits = 1;
    else
      alignment_bits = 0;
      
    return alignment_bits;
  }
    
  //determine if the address assignment for this device is based on the devices data width
  public boolean is_dynamic_alignment()
  {
    return get_sbi_assignment("Address_Alignment","native").equalsIgnoreCase("dynamic");
  }

  private int get_alignment_adjust()
  {
    String temp_string = "";
    
    //determine how this slave should be aligned, from the "Address_Alignment" assignment:
    //value "dynamic" - aligned to the data width of this slave
    //value "native" - aligned to the system width
    //any other value is used as the alignment type as is
    temp_string = get_sbi_assignment("Address_Alignment","native");
    if(temp_string.equalsIgnoreCase("dynamic"))
      temp_string = width_to_addr_type(get_data_width());
    else if(temp_string.equalsIgnoreCase("native"))
      temp_string = width_to_addr_type(get_system_width());
    // else use the string as is

    return addr_type_to_bits( temp_string );
  }

  public long compute_range()
  {
    // Span is 2^(Address_Width + alignment bits) for non-AHB slaves, e.g. width 10 with word
    // alignment gives 2^12 = 4096. AHB uses Address_Width alone.
    int bits = get_addr_width();
    
    //if this is not AHB support the address alignment
    if(!get_bus_type().equalsIgnoreCase("AHB"))
    {
      bits += get_alignment_adjust();
    }
    // The cast from double saturates, so 63 bits or more give Long.MAX_VALUE.
    return (long)Math.pow( 2, bits );
  }

  //save off the configured span
  public void set_address_span( long span )
  {
    //this ensures we are using the system specified slave size instead of this possibly edited hex value
    int addr_width = calvovex_2.convert_span_to_bits( span );
    
    if(!get_bus_type().equalsIgnoreCase("AHB"))
    {
      // Subtracting the alignment bits keeps Address_Width consistent with compute_range: 12 bits
      // of span under word alignment store width 10.
      addr_width -= get_alignment_adjust();
    }

    set_sbi_assignment("Address_Span",  Long.toString(span));
    set_sbi_assignment("Address_Width", Integer.toString(addr_width) );
    
  }

  //this sorts the slaves by range, largest first.
  public static Vector sort_by_span( Vector some )
  {
    long this_range, that_range;
    int i, z = some.size();
    
    // An in-place bubble sort on compute_range, largest first. Slaves are swapped only when
    // strictly smaller, so equal spans keep their order. The same Vector is returned.
    while(--z >= 0)
    {
      i = 0;
      while(i < z)
      {
        sopc_slave this_sopc_slave = (sopc_slave) some.get(i++);
        sopc_slave that_sopc_slave = (sopc_slave) some.get(i);

        this_range = this_sopc_slave.compute_range();
        that_range = that_sopc_slave.compute_range();

        if(this_range < that_range)
        {
          some.removeElementAt(i-1);
          some.insertElementAt(this_sopc_slave, i);
        }
      }
    }
    return some;
  }

  //non addressable slaves must not be included in address map
  boolean m_not_addressable;
  
  public void set_non_addressable( boolean non_addressable )
  {
    // The parameter is stored as is: true means the slave is left out of the address map.
    m_not_addressable = non_addressable;
  }
  
  public boolean is_non_addressable()
  {
    return m_not_addressable;
  }

  //For the few cases where something needs to be connected together to
  //validate
  public boolean must_connect_to(sopc_master m)
  {
    //both must be from the same module
    if(m.get_parent_module() != get_parent_module())
      return false;

    // Matches by port name and only within the same module.
    String[] required_connections = get_required_internal_connections();
    for(int i = 0; i < required_connections.length ; i++)
      if(required_connections[i].equals(m.get_data()))
        return true;
    return false;
  }
  
  public sopc_master_by[] get_master_bys()
  {
    Vector master_by_list = new Vector();
    for(int i = 0;;i++)
    {
      sopc_master_by master_by = get_master_by_index( i );
      // Stops at the first null index, so the array holds entries up to the first gap.
      if( master_by == null )
        break;
      master_by_list.add( master_by );
    }
    return (sopc_master_by[]) master_by_list.toArray(new sopc_master_by[0]);
  }

  public boolean is_tristate_slave()
  {
    return get_bus_type().equals("avalon_tristate");
  }

  // Finds a series of pass throughs that connects a master
  public Vector get_adapters_for_master( sopc_master master )
  {
    Vector result = new Vector();
    sopc_slave s = this;
    sopc_system sys = s.get_sopc_system();
    if (s.is_tristate_slave())
    {
      // A tristate slave is examined through the bridge target of its first master.
      s = s.get_master_by_index(0).get_sopc_master().get_bridges_to();
    }
    sopc_master_by mb = s.get_master_by_name(master.get_full_name());
    if (mb != null)
    {
      jptf_2 adapt = mb.get_child_by_path("ADAPTER_MASTER");
      if (adapt != null)
      {
        sopc_master m = sys.get_master_by_name(adapt.get_data());
        while (m != null)
        {
          sopc_module mod = m.get_parent_module();
          result.add(mod);
          // Each adapter module is followed through its first slave's first master entry. The
          // chain ends when no ADAPTER_MASTER is left or its master is unknown, and modules are
          // listed nearest first.
          adapt = mod.get_slave_by_index( 0 ).get_master_by_index(0).get_child_by_path("ADAPTER_MASTER");
          if (adapt == null)
          {
            break;
          }
          m = sys.get_master_by_name(adapt.get_data());
        }
      }
    }
    return result;
  }

  // Get the ultimate end address if this slave were the top-most bridge.
  // Useful for determining the memory map when a bridge is present.
  // For bridged slaves, just use the compute_end_address() function.
  public long get_ultimate_end_address()
  {
    sopc_module parent_module = (sopc_module)get_parent();
    String bridges_to = get_sbi_assignment("Bridges_To");
    if (bridges_to.equals(""))
    {
      return compute_end_address();
    }
    else
    {
      sopc_master bridges_to_master = parent_module.get_master_by_name(bridges_to);
      Vector slaves = bridges_to_master.get_connected_slaves();
      // The largest ultimate end among slaves behind the bridge, found recursively; 0 when none is
      // connected.
      long largest = 0;
      for (int i = 0; i < slaves.size(); ++i)
      {
        sopc_slave s = (sopc_slave)slaves.get(i);
        long size = s.get_ultimate_end_address();
        if (size > largest)
          largest = size;
      }
      return largest;
    }
  }

  public int get_widest_data_width()
  {
    sopc_module parent_module = (sopc_module)get_parent();
    String bridges_to = get_sbi_assignment("Bridges_To");
    if (bridges_to.equals(""))
    {
      return get_data_width();
    }
    else
    {
      sopc_master bridges_to_master = parent_module.get_master_by_name(bridges_to);
      Vector slaves = bridges_to_master.get_connected_slaves();
      // The widest data width behind the bridge, found recursively; 0 when none is connected.
      int widest = 0;
      for (int i = 0; i < slaves.size(); ++i)
      {
        sopc_slave s = (sopc_slave)slaves.get(i);
        int size = s.get_widest_data_width();
        if (size > widest)
          widest = size;
      }
      return widest;
    }
  }

  // Remove the adapter entries of all masters
  public void clear_adapters()
  {
    for (int i = 0; i < get_master_count(); ++i)
    {
      clear_adapter(get_master_by_index(i));
    }
  }

  // Remove the adapter entries of one master
  public void clear_adapter( sopc_master_by mb )
  {
    if (null == mb)
      throw new NullPointerException("null mb in clear_adapter");
    // A single mixed-case Adapter_Master attribute is removed, then every ADAPTER_MASTER child.
    jptf_2 attr = mb.get_child_by_path("Adapter_Master");

    if (attr != null)
    {
      mb.delete_ptf(attr);
    }

    while ((attr = mb.get_child_by_path("ADAPTER_MASTER")) != null)
    {
      mb.delete_ptf(attr);
    }
  }
};
