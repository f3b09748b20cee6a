package valrevan;

/** Defines the basic interface for connector components.
*/

public interface sopc_connector_interface {

    /**
     * Both methods take the same port pair; the boolean reports success or whether connecting is
     * possible.
     */
    public boolean connect_ports(sopc_port ap, sopc_port ap2);
    public boolean can_connect(sopc_port ap, sopc_port ap2);

}
