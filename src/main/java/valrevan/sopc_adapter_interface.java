/*
 * Contract for supplying an adapter module between a master and slave when needed, and inserting
 * adapters system-wide.
 */
package valrevan;

import sopc_library.sopc_class;

public interface sopc_adapter_interface  {
    public sopc_module get_adapter_if_needed(sopc_system current_system,
					   sopc_master m, sopc_slave s,
					     sopc_class adapter_class);
    
    // used to auto-insert adapters for special cases...
    
    public void insert_adapters(sopc_system current_system, 
				sopc_class adapter_class);
}
