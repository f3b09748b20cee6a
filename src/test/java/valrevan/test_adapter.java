package valrevan;

import sopc_library.sopc_class;

/**
 * The Adapter_Program of the test adapter class: one adapter in front of each memory slave on a
 * data master.
 */
public class test_adapter extends sopc_default_adapter
{
  public sopc_module get_adapter_if_needed(sopc_system s, sopc_master m, sopc_slave sl, sopc_class c)
  {
    return (sl.is_memory() && m.is_data_master()) ? get_adapter(s, c) : null;
  }
}
