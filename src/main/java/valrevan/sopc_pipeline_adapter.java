package valrevan;

import java.util.Collection;
import java.util.Vector;

import sopc_library.sopc_class;

/**
 * Inserts a pipeline adapter only between two adapter modules, and only where both ends are
 * clock-pipelined.
 */
public class sopc_pipeline_adapter extends sopc_default_adapter
{
	public sopc_module get_adapter_if_needed(sopc_system sys, 
			sopc_master master, 
			sopc_slave slave, 
			sopc_class cl)
	{
		sopc_module adapter_module = null;
		// Every condition must hold, otherwise null is returned. Evaluation stops at the first
		// failing check.
		if (clock_domain_is_pipelined(master, slave) &&
				true_master_prohibits_insertion(master, cl) == false &&
				true_slave_prohibits_insertion(slave, cl) == false &&
				is_conventional_insertion_point(master) &&
				is_conventional_insertion_point(slave) &&
				acceptable_insertion_point(master, slave, cl))
		{
			adapter_module = get_adapter(sys, cl);
		}
		
		return adapter_module;
	}

	
	private boolean clock_domain_is_pipelined(sopc_master m,sopc_slave s)
	{
		boolean result = true;
		
		if ((m.is_clock_pipelined() == false) || (s.is_clock_pipelined() == false))
		{
			result = false;
		}
		
		return result;
	}

	/**
	 * With both hooks returning false, acceptable_insertion_point is always false and no adapter
	 * is inserted. A subclass must override one of them to enable insertion.
	 */
	protected boolean enablePipelinedSlaveYTree()
	{
		return false;
	}
	protected boolean enablePipelinedMasterYTree()
	{
		return false;
	}
	
	//
	// Extended behavior - Only insert next to an enabled slave or master ytree adapter
	//
	protected boolean acceptable_insertion_point(sopc_master m,sopc_slave s, sopc_class cl)
	{
		boolean result = true;
		String slave_module_class = s.get_parent_module().get_sopc_class_name();
		String master_module_class = m.get_parent_module().get_sopc_class_name();
		// Accepted if the slave side is enabled and the slave's module is a slave Y adapter, or if
		// the master side is enabled and the master's module is a master Y adapter.
		if ((enablePipelinedSlaveYTree() && slave_module_class.equals("altera_avalon_adapter_slave_y")) == false)
		{
			if ((enablePipelinedMasterYTree() && master_module_class.equals("altera_avalon_adapter_master_y")) == false)
				result = false;
		}
		
		return result;
	}

	//
	// Extended behavior - only insert a pipeliner if the master belongs to an adapter
	//
	protected boolean true_master_prohibits_insertion(sopc_master m, sopc_class cl)
	{
		boolean result = false;
		
		sopc_module parent = m.get_parent_module();

		if (parent.is_adapter() == false)
		{
			result = true;
		}
		
		return result;

	}
	
	//
	// Extended behavior - only insert a pipeliner if the slave belongs to an adapter
	//
	protected boolean true_slave_prohibits_insertion(sopc_slave s, sopc_class cl)
	{
		boolean result = false;
		
		sopc_module parent = s.get_parent_module();

		if (parent.is_adapter() == false)
		{
			result = true;
		}
		
		return result;		
	}		
	
	//
	// Extended behavior - override base class in order to disallow
	//	the Maximum_Pending_Read_Transactions assignment.
	//
	protected Collection getDisallowedSlaveSBIAssignments(sopc_slave s)
	{
		// This returns a new list holding only this entry. It is not added to the base class list.
		Collection result = new Vector();
		result.add("Maximum_Pending_Read_Transactions");
		return result;
	}	
	
	
	
}
