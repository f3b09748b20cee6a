/*
 * Models one module in the system tree, built from a bare name, from a class's MODULE_DEFAULTS
 * section, or from an existing ptf node. In each non-name case, children pass through init_child,
 * which turns SLAVE, MASTER and CONNECTOR nodes into typed ports and copies everything else as
 * plain elements. Slave lookups go through a lazily built cache of enabled slaves that
 * invalidate_cache marks stale, while master lookups scan the children directly. Flags such as
 * Is_Enabled, Clock_Source and View/Is_Collapsed are kept as SBI string assignments. A clock
 * source change also spreads to the slaves behind a tri-state bridge.
 */
package valrevan;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import jptf.jptf_2;

import sopc_library.sopc_class;
import sopc_library.sopc_library_2;

import calvovex.sopc_message;
import calvovex.calvovex_2;

public class sopc_module extends sopc_element 
{	
	protected sopc_class m_class;
	protected int m_guirow_count;

	/**
	 * Only this factory registers the new module with the system through add_module; the
	 * constructors alone do not.
	 */
	public static sopc_module new_sopc_module(sopc_system parent, String sopc_module_name)
	{
		sopc_module module = new sopc_module(parent, sopc_module_name);
		parent.add_module(module);	
		return module;
	}
	/**
	 * Passes a null ptf, names the node "MODULE" and stores the module name as its data; m_class
	 * stays null until init_from_class is called.
	 */
	public sopc_module(jptf_2 parent, String sopc_module_name)
	{
		super(parent, null);
		m_name = "MODULE";
		set_data(sopc_module_name);
		m_class = null;
	}

	/**
	 * The class's MODULE_DEFAULTS node seeds the base element, then init_from_class walks that
	 * section again to build the typed children.
	 */
	public sopc_module(jptf_2 parent, sopc_class sopc_class)
	{
		super(parent, sopc_class.get_ptf().get_child_by_path("MODULE_DEFAULTS"));
		init_from_class(sopc_class);
	}

	/**
	 * Every child of the source node is routed through init_child before the class is looked up by
	 * the name held in the "class" entry.
	 */
	public sopc_module(jptf_2 parent, jptf_2 ptf)
	{
		super(parent, ptf);
		for (int i = 0; i < ptf.get_child_count(); i++)
			init_child(ptf.get_child(i));
		m_class = sopc_class.get_class_by_name(get_sopc_class_name());
	}
	
	/**
	 * Ports are refreshed first; a default clock is then assigned only when the module takes a
	 * clock and Clock_Source is still empty, through set_clock_source so the change also reaches a
	 * tri-state bridge's slaves.
	 */
	void update_nodes()
	{
		int count = get_child_count();
		for (int i = 0; i < count; i++)
		{
			jptf_2 child = get_child(i);
			if (child instanceof sopc_port)
				((sopc_port)child).update_nodes();
		}

		if (has_clock_source() && get_sbi_assignment("Clock_Source").equals(""))
		{
			set_clock_source(get_sopc_system().get_sopc_clock().get_user_name());
		}
	}


	/**
	 * Selects between the cached lookups and plain child scans in the slave getters.
	 */
	private boolean enable_cache = true;
	private boolean m_cached;
	/**
	 * Enabled slaves in child order; the hashtable below maps each slave's data (its name) to the
	 * slave, so with duplicate names the later child wins there while both stay in this list.
	 */
	private CacheVector m_index_slaves;
	private Hashtable m_name_slaves;

	private CacheVector m_index_masters;
	private Hashtable m_name_masters;

	/**
	 * Clears only the flag; the collections are rebuilt on the next lookup, and the call also
	 * reaches each slave child's own cache.
	 */
	public void invalidate_cache()
	{
		m_cached = false;
		for (int c = 0; c < get_child_count(); c++)
		{
			jptf_2 child = get_child(c);
			if (child instanceof sopc_slave)
				((sopc_slave)child).invalidate_cache();
		}	
	}


	/**
	 * Runs the rebuild only while m_cached is false, reusing and clearing the existing collections
	 * and keeping enabled ports only.
	 */
	void update_cache()
	{
		if (!enable_cache)
			return;
		if (!m_cached)
		{
			if (m_name_slaves == null) m_name_slaves = new Hashtable();
			m_name_slaves.clear();
			if (m_index_slaves == null) m_index_slaves = new CacheVector();
			m_index_slaves.clear();
			if (m_name_masters == null) m_name_masters = new Hashtable();
			m_name_masters.clear();
			if (m_index_masters == null) m_index_masters = new CacheVector();
			m_index_masters.clear();
			for (int c = 0; c < get_child_count(); c++)
			{
				jptf_2 child = get_child(c);
				if (child instanceof sopc_slave)
				{
					sopc_slave slave = (sopc_slave)child;
					if (slave.is_enabled())
					{
						m_index_slaves.add(slave);
						m_name_slaves.put(slave.get_data(), slave);
					}
				}
				else if (child instanceof sopc_master)
				{
					sopc_master master = (sopc_master)child;
					if (master.is_enabled())
					{
						m_index_masters.add(master);
						m_name_masters.put(master.get_data(), master);
					}
				}

			}
			m_cached = true;
		}
		
	}


	/**
	 * m_class is set before anything can throw, so a failure while reading the defaults leaves the
	 * class recorded, the module possibly half built and not enabled, and only a debug message
	 * logged.
	 */
	public void init_from_class(sopc_class cl)
	{
		try 
		{
			m_class = cl;
			jptf_2 defaults = cl.get_ptf().get_section_by_path("MODULE_DEFAULTS");
			for (int i = 0; i < defaults.get_child_count(); i++)
				init_child(defaults.get_child(i));
			set_enabled(true);
		}
		catch (Exception e)
		{
			sopc_library_2.debug_message("sopc_module:  Failed to initialize from class.ptf");
		}
	}

	/**
	 * Picks the port type by the child's node name; a CONNECTOR becomes a master when its source
	 * parent holds "MASTER <Maps_To>", otherwise a slave for "SLAVE <Maps_To>", and is dropped
	 * with a debug message when neither exists.
	 */
	void init_child(jptf_2 child)
	{
		if (child.get_name().equals("SLAVE"))
			new sopc_slave(this, child);
		else if (child.get_name().equals("MASTER"))
			new sopc_master(this, child);	
		else if (child.get_name().equals("CONNECTOR"))
		{
			//  The CONNECTOR element in class.ptf will be a Master or slave element
			//  Reflect this by converting it into a master/slave
			sopc_port port = null;
			String maps_to = child.get_data("SYSTEM_BUILDER_INFO/Maps_To");
			if (child.get_parent().get_child_by_path("MASTER " + maps_to) != null)
				port = new sopc_master(this, child);
			else if (child.get_parent().get_child_by_path("SLAVE " + maps_to) != null)
				port = new sopc_slave(this, child);
			if (port == null)
				calvovex_2.debug_message("Unable to resolve MODULE " + get_user_name() + "CONNECTOR/SBI/Maps_To " + maps_to);
			
		}
		else
		{
			// Any other node becomes a generic element, and its content is copied into it.
			child.copy_ptf(new sopc_element(this, child));			
		}		
	}
	
	public String get_user_name()
	{
		return get_data();
	}
	public sopc_class get_sopc_class()
	{
		return m_class;
	}
	public String get_sopc_class_name()
	{
		return get_data_by_path("class");
	}
	public boolean has_multiple_ports()
	{
		return (get_port_count() > 1);
	}
	/**
	 * Counts enabled ports only, so disabled ones do not affect has_multiple_ports.
	 */
	public int get_port_count()
	{
		int result = 0;

		for (int i = 0; i < get_child_count(); i++)
		{
			jptf_2 child = get_child(i);
			if (child instanceof sopc_port && ((sopc_port)child).is_enabled())
				result++;
		}
		
		return result;	
	}
	/**
	 * The index counts enabled ports only: with children [disabled A, B, C] and index 1, B takes
	 * it to 0 and C to -1, so C is returned; a negative index returns the first enabled port, and
	 * too large an index returns null.
	 */
	public sopc_port get_port_by_index(int index)
	{
		for (int i = 0; i < get_child_count(); i++)
		{
			jptf_2 child = get_child(i);
			if (child instanceof sopc_port)
			{
				sopc_port port = (sopc_port)child;
				if (port.is_enabled()) 
					if (--index < 0)
						return port;
			}
		}
		
		return null;	
	}
	
	/**
	 * Unlike the index lookup, this also matches disabled ports.
	 */
	public sopc_port get_port_by_name(String name)
	{
		for (int i = 0; i < get_child_count(); i++)
		{
			jptf_2 child = get_child(i);
			if (child instanceof sopc_port && child.get_data().equals(name))
				return (sopc_port)child;
		}
		
		return null;	
	}
	public int get_master_count()
	{
		int result = 0;

		for (int i = 0; i < get_child_count(); i++)
		{
			jptf_2 child = get_child(i);
			if (child instanceof sopc_master && ((sopc_port)child).is_enabled())
				result++;
		}
		
		return result;	
	}
	public sopc_master get_master_by_index(int index)
	{
		for (int i = 0; i < get_child_count(); i++)
		{
			jptf_2 child = get_child(i);
			if (child instanceof sopc_master)
			{
				sopc_master master = (sopc_master)child;
				if (master.is_enabled()) 
					if (--index < 0)
						return master;
			}
		}
		
		return null;	
	}
	
	public sopc_master get_master_by_name(String name)
	{
		for (int i = 0; i < get_child_count(); i++)
		{
			jptf_2 child = get_child(i);
			if (child instanceof sopc_master && child.get_data().equals(name))
				return (sopc_master)child;
		}
		
		return null;	
	}
	/**
	 * Prefers the first master flagged as data master, whether enabled or not, then falls back to
	 * the first enabled master, or null when there is none.
	 */
	public sopc_master get_data_master()
	{
		for (int i = 0; i < get_child_count(); i++)
		{
			jptf_2 child = get_child(i);
			if (child instanceof sopc_master)
			{
				if (((sopc_master)child).is_data_master())
					return (sopc_master)child;
			}
		}
		
		return get_master_by_index(0);
	}
	public void add_master(sopc_master master)
	{
		master.set_parent(this);
		addElement(master);
	}
	public int get_slave_count()
	{
		if (enable_cache)
		{
			update_cache();
			return m_index_slaves.size();
		}
		else
		{
			return get_slaves().size();
		}
	}
	/**
	 * Returns a fresh Vector, so callers may change it without touching the cache.
	 */
	public Collection get_slaves()
	{
		Vector result = new Vector();
		
		if (enable_cache)
		{
			update_cache();
			result.addAll(m_index_slaves);
		}
		else
		{			
			for (int i = 0; i < get_child_count(); i++)
			{
				jptf_2 child = get_child(i);
				if (child instanceof sopc_slave)
				{
					sopc_slave slave = (sopc_slave)child;
					if (slave.is_enabled())
						result.add(slave);
				}
			}
		}
		return result;
	}
	/**
	 * Totals the masters connected across enabled slaves, e.g. two slaves with two masters each
	 * give 4.
	 */
	public int get_connected_slave_count()
	{
		int result = 0;
		Iterator iter = get_slaves().iterator();
		while (iter.hasNext())
			result += ((sopc_slave)iter.next()).get_master_count();
		
		return result;
	}

	public sopc_slave get_slave_by_index(int index)
	{
		if (enable_cache)
		{
			update_cache();

			if (index >= 0 && index < get_slave_count())
			{
				return (sopc_slave)m_index_slaves.get(index);
			}
			return null;
		}
		else
		{
			Collection slaves = get_slaves();
			sopc_slave result = null;
			if (index >= 0 && index < slaves.size())
				result = ((sopc_slave[])slaves.toArray(new sopc_slave[0]))[index];
			return result;
		}
		
	}
	/**
	 * The cached path sees only enabled slaves, while the scan below also matches disabled ones.
	 */
	public sopc_slave get_slave_by_name(String name)
	{
		
		if (enable_cache)
		{
			update_cache();
			return (sopc_slave)m_name_slaves.get(name);
		}
		
		for (int i = 0; i < get_child_count(); i++)
		{
			jptf_2 child = get_child(i);
			if (child instanceof sopc_slave && child.get_data().equals(name))
				return (sopc_slave)child;
		}
		
		return null;	
	}
	
	public void add_slave(sopc_slave slave)
	{
		slave.set_parent(this);
		addElement(slave);
	}
	
		
	public boolean is_in_system()
	{
		return get_sbi_boolean("Instantiate_In_System_Module", true);
	}
	
	public boolean is_cpu()
	{
		return get_sbi_boolean("Is_CPU", false);
	}
	public boolean is_bridge()
	{
		return get_sbi_boolean("Is_Bridge", false);
	}
	
	/**
	 * If no enabled slave is a bridge element, the loop leaves the last enabled slave in place and
	 * that slave is checked.
	 */
	public boolean is_circular_bridge(Vector messages)
	{
		boolean result = false;
		if (is_bridge())
		{
			sopc_slave slave = null;
			// find the bridge slave
			for (int i = 0; i < get_slave_count(); i++)
			{
				slave = get_slave_by_index(i);
				if (slave.is_bridge_element())
					break;
			}
			if (slave != null)
			{
				sopc_master master = get_master_by_name(slave.get_sbi_assignment("Bridges_To"));
				if (master != null)
				{
					result = slave.is_ultimately_mastered_by(master, true);
					if (result && messages != null)
					{
						messages.addElement(new sopc_message(
								null, this, "error",  
								"Bridge <b>" + get_data() + "</b> is connected to itself through another bridge." +
								" It is illegal to make circular bridge connections."));
					}
						
				}

				// This bus-type check runs only when a message list is supplied, so with null
				// messages only the Bridges_To check decides the result.
				if (slave.is_circular_bustype_bridge() && messages != null)
				{
					result = true;
					messages.addElement(new sopc_message(
							null, this, "error",  
							"The connections on bridge <b>" + get_data() + "</b> create a circular path." +
							" It is illegal to chain bridges in this manner."));
					return result;
				}
				
			}
		}
		return result;
	}
	public boolean is_adapter()
	{
		return get_sbi_assignment("Is_Adapter", "0").equals("1");
	}
	
	public boolean is_enabled()
	{
		return get_sbi_boolean("Is_Enabled", true);
	}
	
	public void set_enabled(boolean enabled)
	{
		set_sbi_assignment("Is_Enabled", enabled ? "1" : "0");
		
	}

	/**
	 * With no stored choice, a module with at most one enabled slave shows collapsed.
	 */
	public boolean is_collapsed()
	{
		String result = get_sbi_assignment("View/Is_Collapsed", "");
		if (result.equals(""))
		{
			if (get_slave_count() <= 1)
				result = "1";
			else
				result = "0";
		}
		
		return (result.equals("1"));
		
	}
	public void set_collapsed(boolean collapsed)
	{
		set_sbi_assignment("View/Is_Collapsed", collapsed ? "1" : "0");
	}
	/**
	 * Stores an explicit value, so the slave-count default no longer applies afterwards.
	 */
	public void toggle_collapsed()
	{
		if (is_collapsed())
			set_collapsed(false);		
		else
			set_collapsed(true);
		
	}


	public void set_settings_summary(String summary)
	{
		set_sbi_assignment("View/Settings_Summary", summary);
	}
	public String get_settings_summary()
	{
		return get_sbi_assignment("View/Settings_Summary", "");		
	}
	
	/**
	 * Adapters stay hidden whatever Is_Visible says.
	 */
	public boolean is_visible()
	{
		if (is_adapter())
			return false;
		return get_sbi_boolean("Is_Visible", true);
	}

	
	public boolean is_arbitrated()
	{
		for (int i = 0; i < get_slave_count(); i++)
		{
			if (get_slave_by_index(i).is_arbitrated())
				return true;
		}
		return false;
	}

	public boolean is_tristate_bridge()
	{
		boolean result = false;
		sopc_class cl = get_sopc_class();
		if (cl != null && cl.get_name().equals("altera_avalon_tri_state_bridge"))
		{
			result = true;
		}
		
		return result;
	}
	
	
	/**
	 * Requires equal module names before deferring to the base comparison.
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof sopc_module)
		{
			sopc_module module = (sopc_module)obj;
			if (get_data().equals(module.get_data()))
				result = super.equals(obj);
		}
		return result;
			
	}

	/**
	 * Only visible slaves that have interrupts get a default IRQ.
	 */
	public void assign_default_irqs()
	{
		for (int i = 0; i < get_slave_count(); i++)
		{
			sopc_slave slave = get_slave_by_index(i);
			if (slave.has_interrupts() && slave.is_visible())
			{
				slave.assign_default_irq();
			}
		}

	}

	
	public void auto_assign_irqs()
	{
		for (int i = 0; i < get_slave_count(); i++)
		{
			sopc_slave slave = get_slave_by_index(i);
			if (slave.is_visible() && slave.has_interrupts())
			{
				slave.auto_assign_irq();
			}
		}

	}
	/**
	 * Returns "" when the module takes no clock or the named clock is not found in the system.
	 */
	public String get_clock_freq()
	{
		if (has_clock_source())
		{
			sopc_clock clock = get_sopc_system().get_clock(get_clock_source());
			if (clock != null)
				return clock.get_freq();
		}
		return "";		
	}

	/**
	 * Reading has a side effect: an empty source is replaced by the system clock's name and
	 * written back.
	 */
	public String get_clock_source()
	{
		String source = get_sbi_assignment("Clock_Source");
		if (source.length() <= 0)
		{
			source = get_sopc_system().get_sopc_clock().get_user_name();
			set_sbi_assignment("Clock_Source", source);
		}
		return source;
	}

	/**
	 * A tri-state slave means no clock whatever Has_Clock says; otherwise any value except "0",
	 * empty included, counts as having a clock.
	 */
	public boolean has_clock_source()
	{
		String has_clock = get_sbi_assignment("Has_Clock");
		Iterator iter = get_slaves().iterator();
		while (iter.hasNext())
		{
			if (((sopc_slave)iter.next()).is_tristate_slave())
				return false;
		}
		return (!has_clock.equals("0"));
	}

	/**
	 * On a bridge whose first enabled master is tri-state, each slave behind it, or that slave's
	 * module when the slave takes no clock itself, receives the same source, and the call can
	 * repeat through further bridges.
	 */
	public void set_clock_source(String clock_source)
	{
		set_sbi_assignment("Clock_Source", clock_source);

		if (is_bridge())
		{
			sopc_master master = get_master_by_index(0);
			if (master != null && master.is_tristate_master())
			{
				Iterator iter = master.get_slaves().iterator();
				while (iter.hasNext())
				{
					sopc_slave slave = (sopc_slave)iter.next();
					sopc_element element = (slave.has_clock_source()) ? slave : slave.get_parent_module();
					if (element != null)
						element.set_clock_source(clock_source);
				}
			}
				
		}
	}
	/**
	 * The module's own source is renamed first, then each enabled port renames its own references.
	 */
	public void rename_clock(String old, String _new)
	{
		if (get_clock_source().equals(old))
		{
			set_clock_source(_new);	
		}	
		
		for (int i = 0; i < get_port_count(); i++)
		{
			get_port_by_index(i).rename_clock(old, _new);
		}
	}
	
	public void prepare_adapter(sopc_master master, sopc_slave slave)
	{
	}
	
	/**
	 * The index loop already skips disabled masters, so the check here mainly drops hidden ones.
	 */
	public Collection get_masters()
	{
		Vector result = new Vector();
		for (int i = 0; i < get_master_count(); i++)
		{
			sopc_master master = get_master_by_index(i);
			if (master == null || !master.is_enabled() || !master.is_visible())
				continue;
			
			result.add(master);
		}
		return result;
	}
	/**
	 * Keeps enabled, visible masters whose address group equals the argument.
	 */
	public Collection get_masters_in_address_group(int address_group)
	{
		Vector result = new Vector();
		for (int i = 0; i < get_master_count(); i++)
		{
			sopc_master master = get_master_by_index(i);
			if (master == null || !master.is_enabled() || !master.is_visible() || address_group != master.get_address_group())
				continue;
			
			result.add(master);
		}
		return result;
	}
}
