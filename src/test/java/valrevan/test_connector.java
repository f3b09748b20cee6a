package valrevan;

/**
 * The Connector_Program of the test UART class: it refuses instruction masters.
 */
public class test_connector implements sopc_connector_interface
{
  public boolean can_connect(sopc_port master, sopc_port slave)
  {
    return master.is_instruction_master() == false;
  }

  public boolean connect_ports(sopc_port master, sopc_port slave)
  {
    return false;
  }
}
