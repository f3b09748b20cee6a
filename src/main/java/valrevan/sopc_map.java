/*
 * Builds and checks the address map one master sees. The map's window runs from the master's base
 * address for 2 to the power of its address width addresses, capped at 0xFFFFFFFF, minus any
 * invalid ranges the master declares. initialize_map picks the enabled slaves the master reaches
 * and seeds two free-space lists, one carved by each placed slave's compute_range value and one by
 * its specified span. It also builds a child map for each bridge slave whose bridge is not
 * circular. validate_map and assign_addresses then walk the slaves in sorted base order and
 * recurse into the child maps. initialize_map must run before either pass, because it fills the
 * slave lists and child maps both passes read.
 */
package valrevan;

import java.util.Iterator;
import java.util.Vector;

import jptf.jptf_2;

import calvovex.sopc_message;
import calvovex.calvovex_2;

class sopc_map
{
  /**
   * The master whose address space this map describes; every message prefix and the bridge span
   * writes go through it.
   */
  sopc_master m_master;
  int m_address_width;
  /**
   * Inclusive upper bound of the window, never above 0xFFFFFFFF.
   */
  long m_map_end;
  long m_map_base;
  /**
   * Aligned lowest base of the slaves inside the window, or -1 when unknown; find_next_slot first
   * searches free blocks that end above it.
   */
  long m_offset;
  /**
   * Incremented by filter_slaves_by_master and zeroed only by reset_map.
   */
  long m_slave_count;
  long m_locked_slave_count;
  /**
   * Slaves this master addresses; the passes keep it sorted by base address, with unplaced (-1)
   * slaves last.
   */
  Vector my_slaves;
  /**
   * Wider slave set from the second mastering test; used to carve free space and handed to child
   * maps as their candidate list.
   */
  Vector all_slaves;
  /**
   * One child map per bridge slave, found again through get_bridge_map by matching the child's
   * master.
   */
  Vector my_maps;
  /**
   * Inclusive address ranges that remain after the invalid ranges are removed; a child map holds
   * the same Vector object as its parent.
   */
  Vector my_valid_ranges;
  /**
   * Free space where each placed slave removes its compute_range value, so a slot here also leaves
   * room for alignment padding.
   */
  Vector avail_unpacked;
  /**
   * Free space where each placed slave removes only its specified span; unused padding of other
   * slaves stays usable here.
   */
  Vector avail_packed;


  /**
   * Leaves every list null, so reset_map must run before any method that walks the lists.
   */
  public sopc_map()
  {
  }


  public sopc_map(sopc_master master)
  {
    m_master = master;
    m_address_width = m_master.get_address_width();
    m_map_base = m_master.get_base_address();

    // Example: base 0x10000 and width 16 give an end of 0x1FFFF.
    m_map_end = m_map_base + (long) Math.pow(2, m_address_width) - 1;

    if (m_map_end > (long) Math.pow(2, 32) - 1)
    {
      m_map_end = (long) Math.pow(2, 32) - 1;
    }

    // Each invalid range contributes the valid gap before it. Example: base 0, end 0xFFFF and one
    // invalid range at offset 0x1000, span 0x1000 give [0x0, 0xFFF] and [0x2000, 0xFFFF]. The loop
    // assumes the invalid ranges come in ascending order.
    my_valid_ranges = new Vector();
    {
      long base = m_map_base;
      for (int i = 0; i < m_master.get_invalid_range_count(); i ++)
      {
        jptf_2 range = m_master.get_invalid_range(i);
        range_obj this_range = new range_obj(range);
        my_valid_ranges.add(new range_obj(base, this_range.m_base - 1));
        base = this_range.m_end + 1;
      }

      // With no invalid ranges, this adds the whole window as the single valid range.
      if (base < m_map_end)
      {
        my_valid_ranges.add(new range_obj(base, m_map_end));
      }
    }

    reset_map();
  }


  /**
   * Child map for a bridge master. It inherits the width and base of the parent map rather than
   * reading them from the bridge master. It shares the parent's valid ranges by reference.
   */
  public sopc_map(sopc_master master, sopc_map parent_map)
  {
    m_master = master;
    m_address_width = parent_map.m_address_width;
    m_map_base = parent_map.m_map_base;
    m_map_end = m_map_base + (long) Math.pow(2, m_address_width) - 1;

    if (m_map_end > (long) Math.pow(2, 32) - 1)
    {
      m_map_end = (long) Math.pow(2, 32) - 1;
    }

    my_valid_ranges = parent_map.my_valid_ranges;

    reset_map();
  }


  /**
   * Empties all lists and sets m_offset back to unknown. init_avail_ranges copies only from these
   * lists, so nothing stale from an earlier pass leaks into a new pass.
   */
  public void reset_map()
  {
    my_slaves = new Vector();
    all_slaves = new Vector();
    my_maps = new Vector();

    avail_unpacked = new Vector();
    avail_packed = new Vector();

    m_offset = -1;
    m_slave_count = 0;
    m_locked_slave_count = 0;
  }


  /**
   * Inclusive address interval; as an inner class it reads the enclosing map's m_map_base.
   */
  public class range_obj
  {
    long m_base;
    long m_end;


    public range_obj(long base, long end)
    {
      m_base = base;
      m_end = end;
    }


    /**
     * Converts an invalid-range record, whose Offset and Span are hex strings relative to the map
     * base, into absolute inclusive bounds; an unparsable field counts as 0.
     */
    public range_obj(jptf_2 range)
    {
      long offset = calvovex_2.parse_long_as_hex(range.get_data_by_path("Offset"), 0);
      long span = calvovex_2.parse_long_as_hex(range.get_data_by_path("Span"), 0);
      m_base = m_map_base + offset;
      m_end = m_base + span - 1;
    }


    public String toString()
    {
      return "[" + calvovex_2.long_to_address(m_base, 32) + " - " + calvovex_2.long_to_address(m_end, 32) + "]";
    }
  }


  /**
   * Filters the slaves, seeds both free lists from the valid ranges and the placed slaves, then
   * builds child maps for bridges. This order matters: a child map's sizing reads its own filtered
   * slaves, and its result is carved out of this map's free lists.
   */
  public void initialize_map(Vector slave_list)
  {
    filter_slaves_by_master(slave_list);

    init_avail_ranges(avail_unpacked, false);
    init_avail_ranges(avail_packed, true);

    if (my_slaves.size() > 0)
    {
      for (int i = 0; i < my_slaves.size(); i ++)
      {
        sopc_slave slave = (sopc_slave) my_slaves.get(i);

        if (slave.is_bridge_element())
        {
          sopc_module bridge = (sopc_module) slave.get_parent();
          if (!bridge.is_circular_bridge(null))
          {
            sopc_master bridge_master = bridge.get_master_by_name(slave.get_sbi_assignment("Bridges_To"));
            if (bridge_master != null)
            {
              // The child is filtered from this map's all_slaves, not from the original list, so
              // it only sees slaves reachable from here.
              sopc_map bridge_map = new sopc_map(bridge_master, this);
              bridge_map.initialize_map(all_slaves);
              // Sizes the bridge from the child's slaves and sets the bridge slave's base; the
              // child's m_offset is set as a side effect and is read on the next line.
              long bridge_span = bridge_map.set_bridge_parameters(slave);

              //Incorporate Bridge range
              long offset = bridge_map.m_offset;

              // An offset of -1 means the child has no placed slave in its window, so nothing is
              // reserved for the bridge yet.
              if (offset != -1)
              {
                update_avail_range(avail_unpacked, offset, offset + bridge_span - 1);
                update_avail_range(avail_packed, offset, offset + bridge_span - 1);
              }

              my_maps.addElement(bridge_map);
            }
          }
        }
      }
    }
  }


  /**
   * Appends error and warning messages for this map and, recursively, for every bridge child map,
   * to report. Slaves are sorted first, so the collision check only needs to look at later slaves.
   */
  public void validate_map(Vector report)
  {
    if (my_slaves.size() > 0)
    {
      sort_my_slaves();

      for (int i = 0; i < my_slaves.size(); i ++)
      {
        sopc_slave slave = (sopc_slave) my_slaves.get(i);

        if (slave.is_bridge_element())
        {
          sopc_map bridge_map = get_bridge_map(slave);
          if (bridge_map != null)
          {
            // Child maps are validated before the bridge slave itself is checked in this map.
            bridge_map.validate_map(report);
          }
        }

        long slave_span = slave.get_specified_span();
        if (slave_span < 0)
        {
          String message = ("<b>" + m_master.get_user_name() + ": </b> Span of <b>" + slave.get_user_name() + "</b> is invalid.");
          report.addElement(new sopc_message(null, slave, "error", message));
        }
        else
        {
          long slave_base = slave.get_base_address_value();
          // A bridge occupies exactly its span, while other slaves occupy their compute_range
          // value, which can exceed the span.
          long slave_range;
          if (slave.is_bridge_element())
          {
            slave_range = slave_span;
          }
          else
          {
            slave_range = slave.compute_range();
          }

          // A base of -1 means the slave is unplaced; such slaves only get the free-space check
          // below.
          if (slave_base != -1)
          {
            // slave_top ends the specified span and slave_end ends the full range. Addresses
            // between them are padding that another slave may occupy only with a packing warning.
            long slave_top = slave_base + slave_span - 1;
            long slave_end = slave_base + slave_range - 1;
            // This flag ends up true when the slave touches an accessible range,
            // wholly or partly. False means no valid range reaches it, which leads to an access
            // error. Only the true case goes on to the alignment and collision checks.
            boolean accessible = false;

            //Look for boundary conflict
            sopc_master current_master = slave.get_master_by_index(0).get_sopc_master();
            // A non-bridge slave is checked against each valid range, and the first range that
            // contains or overlaps it decides the result. For a partial overlap, the message gives
            // the intersection. Example: slave [0xF00, 0x10FF] against range [0x0, 0xFFF] reports
            // 0xF00 - 0xFFF.
            if (!slave.is_bridge_element())
            {
              for (int j = 0; j < my_valid_ranges.size(); j ++)
              {
                range_obj cur_range = (range_obj) my_valid_ranges.get(j);
                if ((slave_base >= cur_range.m_base) && (slave_top <= cur_range.m_end))
                {
                  accessible = true;
                  break;
                }
                else if ((slave_base <= cur_range.m_end) && (slave_top >= cur_range.m_base))
                {
                  long top = slave_base >= cur_range.m_base ? slave_base : cur_range.m_base;
                  long bottom = slave_top <= cur_range.m_end ? slave_top : cur_range.m_end;
                  report.addElement(partial_access_message(slave, top, bottom));
                  accessible = true;
                  break;
                }
              }
            }
            else
            {
              // A bridge is checked against the whole window, not the individual valid ranges.
              if ((slave_base >= m_map_base) && (slave_top <= m_map_end))
              {
                accessible = true;
              }
              else if ((slave_base <= m_map_end) && (slave_top >= m_map_base))
              {
                long top = slave_base >= m_map_base ? slave_base : m_map_base;
                long bottom = slave_top <= m_map_end ? slave_top : m_map_end;
                report.addElement(partial_access_message(slave, top, bottom));
                accessible = true;
              }
            }

            if (!accessible)
            {
              // A slave whose first master is a tri-state bridge element is reported against that
              // bridge instead of this master.
              if ((current_master != null) && (current_master.is_tristate_bridge_element()))
              {
                report.addElement(tsb_access_message((sopc_module) current_master.get_parent(), slave, slave_base));
              }
              else
              {
                report.addElement(master_access_message(slave, slave_base));
              }
            }
            else if ((slave_range != 0) && (slave_base % slave_range != 0))
            {
              report.addElement(address_align_message(slave, slave_range));
            }

            else
            {
              //Look for collision and packing conflicts

              for (int j = i + 1; j < my_slaves.size(); j ++)
              {
                sopc_slave slave2 = (sopc_slave) my_slaves.get(j);
                if (!slave2.is_bridge_element())
                {
                  long slave2_base = slave2.get_base_address_value();
                  if (slave2_base != -1)
                  {
                    if (slave2_base <= slave_top)
                    {
                      //Slaves of the same module are not reported as conflicting
                      if (slave.get_parent_module() != slave2.get_parent_module())
                      {
                        report.addElement(address_conflict_message(slave, slave2));
                      }
                    }
                    else if (slave2_base <= slave_end)
                    {
                      report.addElement(address_pack_message(slave2, slave, slave2_base));
                    }
                  }
                }
              }
            }
          }
          else if (!slave.is_bridge_element())
          {
            // An unplaced slave is reported only if no free packed block is as large as its
            // specified span.
            if (!fits_address_map(slave))
            {
              report.addElement(address_map_message(slave, slave_span));
            }
          }
        }
      }
    }
  }


  /**
   * Lets memory slaves of one module that share an address group share one base. The function
   * returns the base of the first placed sibling found in my_slaves, or -1 when the slave is not
   * memory or no sibling is placed.
   */
  public long find_existing_memory_address(sopc_slave slave)
  {
    if (!slave.is_memory())
    {
      return -1;
    }

    sopc_module parent = slave.get_parent_module();

    for (sopc_slave existing_slave : (Vector<sopc_slave>) my_slaves)
    {
      if ((existing_slave != slave) && (existing_slave.get_parent_module() == parent))
      {
        long existing_address = existing_slave.get_base_address_value();
        if ((existing_address != -1) && existing_slave.is_memory() && (existing_slave.get_address_group() == slave.get_address_group()))
        {
          return existing_address;
        }
      }
    }

    return -1;
  }


  /**
   * Places each unplaced, addressable slave and recursively sizes and places bridges. The free
   * lists are rebuilt from scratch so that they reflect every base currently set, including locked
   * ones.
   */
  public void assign_addresses()
  {
    sort_my_slaves();
    avail_unpacked.clear();
    avail_packed.clear();

    init_avail_ranges(avail_unpacked, false);
    init_avail_ranges(avail_packed, true);

    for (int i = 0; i < my_slaves.size(); i ++)
    {
      sopc_slave slave = (sopc_slave) my_slaves.get(i);

      long slave_base = slave.get_base_address_value();
      long slave_span = slave.get_specified_span();
      long slave_range;

      if (slave.is_bridge_element())
      {
        slave_range = slave_span;
      }
      else
      {
        slave_range = slave.compute_range();
      }

      // Order of attempts: share a sibling memory base; then find room for the full range, aligned
      // to the range; then fit just the span, still aligned to the range, into space that may
      // overlap other slaves' padding.
      if ((slave_base == -1) && !slave.is_non_addressable())
      {
        long same_mem_base = find_existing_memory_address(slave);
        if (same_mem_base == -1)
        {
          same_mem_base = find_next_slot(slave_range, slave_range, avail_unpacked);
        }
        if (same_mem_base == -1)
        {
          same_mem_base = find_next_slot(slave_span, slave_range, avail_packed);
        }

        if (same_mem_base != -1)
        {
          // Both lists must be carved, each by its own measure, so later searches in either list
          // see this slave.
          update_avail_range(avail_unpacked, same_mem_base, same_mem_base + slave_range - 1);
          update_avail_range(avail_packed, same_mem_base, same_mem_base + slave_span - 1);
          slave.set_base_address_value(same_mem_base);

          //Move this slave to its sorted position among the slaves before it
          for (int j = 0; j < i; j ++)
          {
            sopc_slave next_slave = (sopc_slave) my_slaves.get(j);
            if ((next_slave.get_base_address_value() > same_mem_base) || (next_slave.get_base_address_value() == -1))
            {
              my_slaves.removeElementAt(i);
              my_slaves.insertElementAt(slave, j);

              break;
            }
          }

          if (slave.is_bridge_element())
          {
            sopc_map bridge_map = get_bridge_map(slave);
            if (bridge_map != null)
            {
              // The child map's offset is set to the bridge's new base, so its own slot search
              // prefers space above that base.
              bridge_map.set_offset(same_mem_base);
            }
          }
        }
        else
        {
          // When neither list has room, the slave is marked non-addressable instead of being given
          // a base.
          slave.set_non_addressable(true);
        }
      }

      // This runs for every bridge, placed or not. The child assigns its own slaves first, and
      // only then is the bridge sized and rebased from the child's result and carved out of this
      // map's free lists.
      if (slave.is_bridge_element())
      {
        //assign the available addresses in this bridge
        sopc_map bridge_map = get_bridge_map(slave);
        if (bridge_map != null)
        {
          bridge_map.assign_addresses();
          long bridge_span = bridge_map.set_bridge_parameters(slave);

          //Incorporate Bridge range
          long offset = bridge_map.m_offset;

          if (offset != -1)
          {
            update_avail_range(avail_unpacked, offset, offset + bridge_span - 1);
            update_avail_range(avail_packed, offset, offset + bridge_span - 1);
          }
        }
      }
    }
  }


  /**
   * Copies each valid range into a new range_obj, because update_avail_range edits ranges in place
   * and must not change the shared valid-range list. Bridges are skipped here; their space is
   * carved once their child map is sized.
   */
  public void init_avail_ranges(Vector avail_space, boolean packed)
  {
    for (int i = 0; i < my_valid_ranges.size(); i ++)
    {
      range_obj range = (range_obj) my_valid_ranges.get(i);
      avail_space.add(new range_obj(range.m_base, range.m_end));
    }

    for (int i = 0; i < all_slaves.size(); i ++)
    {
      sopc_slave slave = (sopc_slave) all_slaves.get(i);
      if (!slave.is_bridge_element())
      {
        long addr = slave.get_base_address_value();
        if (addr != -1)
        {
          long range;
          if (packed)
          {
            range = slave.get_specified_span();
          }
          else
          {
            range = slave.compute_range();
          }

          update_avail_range(avail_space, addr, addr + range - 1);
        }
      }
    }
  }


  /**
   * Removes the inclusive interval [start, end] from an ordered free list. A range fully covered
   * is deleted and i steps back. A range overlapped on one side is trimmed. A range with the
   * interval inside it splits in two. Example: [0x0, 0xFFFF] minus [0x1000, 0x1FFF] becomes [0x0,
   * 0xFFF] and [0x2000, 0xFFFF].
   */
  public void update_avail_range(Vector avail_space, long start, long end)
  {
    for (int i = 0; i < avail_space.size(); i ++)
    {
      range_obj range = (range_obj) avail_space.get(i);
      if ((start > range.m_end) || (end < range.m_base))
      {
        continue;
      }
      else if (start <= range.m_base)
      {
        if (end >= range.m_end)
        {
          avail_space.remove(range);
          i --;
        }
        else
        {
          range.m_base = end + 1;
        }
      }
      else
      {
        if (end >= range.m_end)
        {
          range.m_end = start - 1;
        }
        else
        {
          // The new upper piece is inserted right after the current one, which keeps the order. It
          // starts past end, so the next iteration skips it.
          avail_space.insertElementAt(new range_obj(end + 1, range.m_end), i + 1);
          range.m_end =  start - 1;
        }
      }
    }
  }


  /**
   * The bridge span is the child's padded span, raised to the slave's minimum span if needed. It
   * is written to both the bridge master and the slave. The slave's base becomes the child's first
   * in-window base, aligned down to the span, and it stays -1 when no child slave is placed.
   */
  public long set_bridge_parameters(sopc_slave slave)
  {
    long span = get_map_span(true);

    if (span < slave.get_minimum_span())
    {
      span = slave.get_minimum_span();
    }

    m_master.set_address_span(span);
    slave.set_address_span(span);

    long base = calculate_offset(span);
    slave.set_base_address_value(base);

    m_master.set_sbi_assignment("Base_Address", calvovex_2.long_to_address(base, m_address_width));

    return span;
  }


  /**
   * Fills my_slaves and all_slaves from the enabled slaves. When the master has an Address_Group
   * setting or its parent's class matches the one tested here, reaching the slave through any
   * master of the same group counts for both lists. The two calls to is_ultimately_mastered_by
   * differ only in their flag.
   */
  public void filter_slaves_by_master(Vector slaves)
  {
    my_slaves.clear();
    all_slaves.clear();

    for (int i = 0; i < slaves.size(); i ++)
    {
      sopc_slave slave = (sopc_slave) slaves.get(i);

      if (((sopc_module) slave.get_parent()).is_enabled())
      {
        boolean correct_address = false;

        if ((m_master.get_sbi_int("Address_Group", -1) != -1) || m_master.get_parent().get_data("class").equals("altera_nios2"))
        {
          Iterator masters = m_master.get_parent_module().get_masters_in_address_group(m_master.get_address_group()).iterator();
          while (masters.hasNext())
          {
            if (slave.is_ultimately_mastered_by((sopc_master) masters.next(), true))
            {
              correct_address = true;
              break;
            }
          }
        }

        if (correct_address || slave.is_ultimately_mastered_by(m_master, false))
        {
          my_slaves.addElement(slave);
          m_slave_count ++;
          if (slave.is_base_locked())
          {
            m_locked_slave_count ++;
          }
        }

        if (correct_address || slave.is_ultimately_mastered_by(m_master, true))
        {
          all_slaves.addElement(slave);
        }
      }
    }
  }


  /**
   * Resolves the bridge's Bridges_To master by name within its module, then returns the child map
   * whose master is that same object, or null.
   */
  public sopc_map get_bridge_map(sopc_slave bridge_slave)
  {
    String name = bridge_slave.get_sbi_assignment("Bridges_To");
    sopc_master master = ((sopc_module) bridge_slave.get_parent()).get_master_by_name(name);
    if (master != null)
    {
      for (int i = 0; i < my_maps.size(); i ++)
      {
        sopc_map this_map = (sopc_map) my_maps.get(i);
        if (this_map.get_map_master() == master)
        {
          return this_map;
        }
      }
    }

    return null;
  }


  /**
   * Two bubble passes over my_slaves. The first pass orders the slaves by base, moving -1 slaves
   * to the end. The second pass orders slaves with equal bases by descending specified span, so
   * the larger one comes first and is the one checked against later slaves.
   */
  void sort_my_slaves()
  {
    int i, j;
    sopc_slave slave1, slave2;

    for (i = my_slaves.size(); --i >= 0;)
    {
      for (j = 0; j < i; j ++)
      {
        slave1 = (sopc_slave) my_slaves.get(j);
        slave2 = (sopc_slave) my_slaves.get(j + 1);

        long value1 = slave1.get_base_address_value();
        long value2 = slave2.get_base_address_value();

        if ((value2 != -1) && (value1 > value2 || value1 == -1))
        {
          my_slaves.removeElementAt(j);
          my_slaves.insertElementAt(slave1, j + 1);
        }
      }
    }

    for (i = my_slaves.size(); --i >= 0;)
    {
      for (j = 0; j < i; j ++)
      {
        slave1 = (sopc_slave) my_slaves.get(j);
        slave2 = (sopc_slave) my_slaves.get(j + 1);

        long base1 = slave1.get_base_address_value();
        long base2 = slave2.get_base_address_value();

        if (base1 == base2)
        {
          long span1 = slave1.get_specified_span();
          long span2 = slave2.get_specified_span();

          if (span1 < span2)
          {
            my_slaves.removeElementAt(j);
            my_slaves.insertElementAt(slave1, j + 1);
          }
        }
      }
    }
  }


  /**
   * Spans from the lowest to the highest address used by the slaves, clipping slaves that only
   * partly overlap the window. With pad_power set, the span is rounded by convert_power_2 and the
   * start is aligned to it. The result is 0 when no slave contributes.
   */
  long get_map_span(boolean pad_power)
  {
    long end_min;
    long end_max;
    long base;
    long end;
    long span = 0;

    if (my_slaves.size() > 0)
    {
      end_min = m_map_end;
      end_max = 0;
      sort_my_slaves();

      for (int i = 0; i < my_slaves.size(); i ++)
      {
        sopc_slave slave = (sopc_slave) my_slaves.get(i);
        base = slave.get_base_address_value();

        if (base != -1)
        {
          end = slave.compute_end_address();

          if ((base >= m_map_base) && (end <= m_map_end))
          {
            if (base < end_min)
            {
              end_min = base;
            }

            if (end > end_max)
            {
              end_max = end;
            }
          }
          else if ((base <= m_map_end) && (end >= m_map_base))
          {
            // The slave partially overlaps this master's range
            // Calculate the span from the overlapping portion
            long top = (base < m_map_base) ? m_map_base : base;
            long bottom = (end > m_map_end) ? m_map_end : end;

            if (top < end_min)
            {
              end_min = top;
            }

            if (bottom > end_max)
            {
              end_max = bottom;
            }
          }
        }
        else
        {
          // Unplaced slaves sort last. If no in-window placed slave was seen, the span starts at
          // the map base; each unplaced slave's size is then added to end_max.
          if (end_min == m_map_end)
          {
            end_min = m_map_base;
            end_max = end_min;
          }

          if (slave.is_bridge_element())
          {
            end_max += slave.get_specified_span() - 1;
          }
          else
          {
            end_max += slave.compute_range() - 1;
          }
        }
      }

      if (end_max >= end_min)
      {
        span = end_max - end_min + 1;

        if (pad_power)
        {
          span = convert_power_2(span);
          // After padding, the start is pulled down to a multiple of the span and the size is
          // recomputed, until the start is aligned to the span. Example: lowest base 0x1800,
          // highest end 0x27FF and a padded span of 0x1000 give align 0x800 and end_min 0x1000,
          // so the size before rounding again is 0x1800; the span 0x2000 then pulls end_min down
          // to 0 and the span becomes 0x4000.
          long align = end_min % span;

          while (align != 0)
          {
            end_min -= align;
            span = convert_power_2(end_max - end_min + 1);
            align = end_min % span;
          }
        }
      }
    }

    return span;
  }


  /**
   * Returns 2 raised to the bit count calvovex_2.convert_span_to_bits gives for span.
   */
  long convert_power_2(long span)
  {
    return (long) Math.pow(2, calvovex_2.convert_span_to_bits(span));
  }


  /**
   * Finds the first slave in sorted order whose extent meets the window, clamps its base up to the
   * map base, and aligns it down to span. Example: first base 0x1800 and span 0x1000 give 0x1000.
   * The result is -1, and m_offset is -1, when no slave meets the window.
   */
  long calculate_offset(long span)
  {
    m_offset = -1;

    if (my_slaves.size() > 0)
    {
      sort_my_slaves();

      for (int i = 0; i < my_slaves.size(); i ++)
      {
        sopc_slave slave = (sopc_slave) my_slaves.get(i);
        long base = slave.get_base_address_value();
        long end = slave.compute_end_address();

        if ((base != -1) && (base <= m_map_end) && (end >= m_map_base))
        {
          if (base >= m_map_base)
          {
            m_offset = base;
            break;
          }
          else
          {
            m_offset = m_map_base;
            break;
          }
        }
      }
    }

    if (m_offset != -1)
    {
      long align = m_offset % span;

      if (align != 0)
      {
        m_offset -= align;
      }
    }

    return m_offset;
  }


  /**
   * Returns the first address where span bytes fit and the start is a multiple of range, or -1.
   * Only the first aligned address of each block is tried. Example: block [0x1200, 0x3FFF], span
   * 0x800 and range 0x1000 have alignment 0x200; 0x800 + 0x1000 - 0x200 fits in 0x2E00, so 0x2000
   * is returned.
   */
  long find_next_slot(long span, long range, Vector avail_space)
  {
    // A range of 0 returns -1 at once, which keeps the modulo below from dividing by zero.
    if (range == 0)
    {
      return -1;
    }

    // When an offset is known, blocks that end above it are searched first. If none fits, the
    // unrestricted pass below searches the whole list again.
    if (m_offset != -1)
    {
      for (int i = 0; i < avail_space.size(); i ++)
      {
        range_obj this_range = (range_obj) avail_space.get(i);

        if (this_range.m_end > m_offset)
        {
          long available = this_range.m_end - this_range.m_base + 1;
          if (available >= span)
          {
            long align = this_range.m_base % range;
            if (align == 0)
            {
              return this_range.m_base;
            }
            else if (span + range - align <= available)
            {
              return this_range.m_base + range - align;
            }
          }
        }
      }
    }

    for (int i = 0; i < avail_space.size(); i ++)
    {
      range_obj this_range = (range_obj) avail_space.get(i);
      long available = this_range.m_end - this_range.m_base + 1;
      if (available >= span)
      {
        long align = this_range.m_base % range;
        if (align == 0)
        {
          return this_range.m_base;
        }
        else if (span + range - align <= available)
        {
          return this_range.m_base + range - align;
        }
      }
    }

    return -1;
  }


  void set_offset(long offset)
  {
    m_offset = offset;
  }


  sopc_master get_map_master()
  {
    return m_master;
  }


  /**
   * Totals the free packed space. With exact set, it also subtracts the spans of slaves still
   * unplaced and clamps at zero.
   */
  long get_available_space(boolean exact)
  {
    long result = 0;

    for (int i = 0; i < avail_packed.size(); i ++)
    {
      range_obj this_range = (range_obj) avail_packed.get(i);
      result += this_range.m_end - this_range.m_base + 1;
    }

    if (exact)
    {
      for (int i = 0; i < my_slaves.size(); i ++)
      {
        sopc_slave slave = (sopc_slave) my_slaves.get(i);
        if (slave.get_base_address_value() == -1)
        {
          result -= slave.get_specified_span();
        }
      }

      if (result < 0)
      {
        result = 0;
      }
    }

    return result;
  }


  /**
   * Returns the free packed block with the greatest extent, keeping the earlier block on ties. An
   * empty list returns the [0, 0] placeholder, which fits_address_map counts as one address.
   */
  public range_obj get_largest_block()
  {
    range_obj largest_block = new range_obj(0, 0);

    for (int i = 0; i < avail_packed.size(); i ++)
    {
      range_obj this_range = (range_obj) avail_packed.get(i);
      if (this_range.m_end - this_range.m_base > largest_block.m_end - largest_block.m_base)
      {
        largest_block = this_range;
      }
    }

    return largest_block;
  }


  /**
   * Compares the slave's specified span against the inclusive size of the largest free packed
   * block only, so the slave must fit in a single block.
   */
  public boolean fits_address_map(sopc_slave slave)
  {
    range_obj r = get_largest_block();
    if (r.m_end - r.m_base + 1 >= slave.get_specified_span())
    {
      return true;
    }

    return false;
  }


  private String get_message_prefix()
  {
    return "<b>" + m_master.get_user_name() + ": </b>";
  }


  private sopc_message get_error_message(sopc_slave slave, String text)
  {
    return new sopc_message(null, slave, "error", get_message_prefix() + text);
  }


  public sopc_message data_width_message(sopc_slave slave)
  {
    // Reports the slave's Data_Width, or 16 when it is unassigned, against m_address_width as the
    // stated maximum.
    String message = "Data width for <b>" + slave.get_user_name() + "</b> is " + slave.get_sbi_assignment("Data_Width", "16") + ". The maximum data width is " + Integer.toString(m_address_width) + ".";

    return get_error_message(slave, message);
  }


  public sopc_message address_map_message(sopc_slave slave, long span)
  {
    String prefix = get_message_prefix();
    String message;
    range_obj r = get_largest_block();
    // A block whose end equals its base, including the placeholder from an empty list, is treated
    // as no free space.
    if (r.m_end - r.m_base == 0)
    {
      message = ". There is no unused space available for this master.";
    }
    else
    {
      message = ". Partial access may be possible by manually setting the base address.";
    }
    message = prefix + "Cannot accomodate <b>" + slave.get_user_name() + "</b> with span 0x" + Long.toHexString(span).toUpperCase() + message;
    
    return new sopc_message(null, slave, "error", message);
  }


  public sopc_message master_access_message(sopc_slave slave, long base)
  {
    String message = "<b>" + m_master.get_user_name() + ": </b>Cannot access <b>" + slave.get_user_name() + "</b> at base address 0x" + Long.toHexString(base).toUpperCase() + ".";

    // With more than one valid range, every range is listed, and the trailing comma is replaced by
    // a period. Otherwise the whole window is given.
    if (my_valid_ranges.size() > 1)
    {
      message += " Allowed ranges are";

      for (int i = 0; i < my_valid_ranges.size(); i ++)
      {
        range_obj r = (range_obj) my_valid_ranges.get(i);
        message += " 0x" + Long.toHexString(r.m_base).toUpperCase() + " to 0x" + Long.toHexString(r.m_end).toUpperCase() + ",";
      }
      message = message.substring(0, message.length() - 1) + ".";

      return new sopc_message(null, slave, "error", message);
    }
    else
    {
      message += " Allowed range is 0x" + Long.toHexString(m_map_base).toUpperCase() + " to 0x" + Long.toHexString(m_map_end).toUpperCase() + ".";

      return new sopc_message(null, slave, "error", message);
    }
  }


  public sopc_message tsb_access_message(sopc_module bridge, sopc_slave slave, long base)
  {
    String message = "Cannot access <b>" + slave.get_user_name() + "</b> on tri-state bridge <b>" + bridge.get_data() + ".";
    return get_error_message(slave, message);
  }


  public sopc_message partial_access_message(sopc_slave slave, long top, long bottom)
  {
    String message = "Cannot access the entire range of <b>" + slave.get_user_name() + "</b>. It is accessible in the region 0x" + Long.toHexString(top).toUpperCase() + " - 0x" + Long.toHexString(bottom).toUpperCase() + ".";
    return get_error_message(slave, message);
  }


  public sopc_message address_align_message(sopc_slave slave, long range)
  {
    String message = "Base Address for <b>" + slave.get_user_name() + "</b> must be a multiple of its span 0x" + Long.toHexString(range).toUpperCase() + ".";
    return get_error_message(slave, message);
  }


  /**
   * The message is attached to the first slave, while the text names the later slave as the one
   * conflicting.
   */
  public sopc_message address_conflict_message(sopc_slave slave, sopc_slave collide)
  {
    String message = "Base Address for <b>" + collide.get_user_name() + "</b> conflicts with <b>" + slave.get_user_name() + "</b>.";
    return get_error_message(slave, message);
  }


  /**
   * A warning rather than an error, attached to the slave whose base falls in the other slave's
   * padding.
   */
  public sopc_message address_pack_message(sopc_slave collide, sopc_slave slave, long collide_base)
  {
    String message = get_message_prefix() + "Base Address for <b>" + collide.get_user_name() + "</b> occupies the unused address range of <b>" + slave.get_user_name() + "</b>. Extra logic will be required to decode addresses in this range.";
    return new sopc_message(null, collide, "warning", message);
  }

}
