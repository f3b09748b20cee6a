/*
 * Represents a MASTERED_BY section under a slave, whose data names the driving master as
 * "module/port". It is either copied from a source tree or created fresh with priority "1". Its
 * matching methods compare a module/port pair with the data and with CONNECTION or ADAPTER_MASTER
 * children. get_sopc_master resolves the pair to the live master through the system.
 */
package valrevan;

import jptf.jptf_2;

public class sopc_master_by extends sopc_element {

	public sopc_master_by( jptf_2 parent, jptf_2 source ) {
		super( parent, source );

		for(int i=0;i<source.get_child_count();i++) {
			jptf_2 sourceChild = source.get_child(i);
			sourceChild.copy_ptf( new sopc_element(this,sourceChild) );
		}
	}

	public sopc_master_by( jptf_2 parent, String module_name, String port_name ) {
		super( parent, null );
		// The data must keep the "module/port" form, because the name getters and the matching
		// methods split or compare on '/'.
		set_data( module_name + "/" + port_name );
		set_default_settings();
	}

	public sopc_slave get_parent_slave() {
		return (sopc_slave)get_parent();
	}

	protected void set_default_settings() {
		m_name = "MASTERED_BY";
		m_is_section = true;
		add_child_data( "priority", "1" );
	}

	public String get_priority() {
		// Reads the priority child that set_default_settings adds to newly built sections.
		return get_child_by_path("priority").get_data();
	}

	public void set_priority( String priority ) {
		get_child_by_path("priority").set_data( priority );
	}

	public String get_module_name() {
		// Splits at the first '/', so "cpu/data_master" gives module "cpu" and port "data_master";
		// with no slash both getters return "".
		int index = m_data.indexOf('/');
		if( index != -1 )
			return m_data.substring(0,index);
		return "";
	}

	public String get_port_name() {
		int index = m_data.indexOf('/');
		if( index != -1 )
			return m_data.substring(index+1);
		return "";
	}

	public boolean is_adapter_mastered_by( String module_name, String port_name ) {
		String moduleNamePort = module_name + "/" + port_name;
		if( m_data.equals( moduleNamePort ) )
			return true;
		for( int i=0; i<get_child_count(); i++ ) {
			jptf_2 child = get_child(i);
			// Only ADAPTER_MASTER children count here, while is_mastered_by checks CONNECTION
			// children.
			if( child.get_name().equals("ADAPTER_MASTER") ) {
				if( child.get_data().equals(moduleNamePort) )
					return true;
			}
		}
		return false;
	}

	public boolean is_mastered_by( String module_name, String port_name ) {
		if( port_name==null && get_module_name().equals(module_name) ) // a null port matches any port of the module
			return true;
		String moduleNamePort = module_name + "/" + port_name;
		if( m_data.equals( moduleNamePort ) )
			return true;
		for( int i=0; i<get_child_count(); i++ ) {
			jptf_2 child = get_child(i);
			if( child.get_name().equals("CONNECTION") ) {
				if( child.get_data().equals(moduleNamePort) )
					return true;
			}
		}
		return false;
	}

	public void rename_master_module(String newMasterName) {
		String portName = get_port_name();
		// The port part is kept, so "cpu/data_master" renamed to "cpu2" becomes
		// "cpu2/data_master".
		m_data = newMasterName + "/" + portName;
	}

	public sopc_master get_sopc_master() {
		sopc_system sopc_system = get_sopc_system();
		if( sopc_system==null )
			return null;
		// Returns null when the element is not in a system or no module has this name; the master
		// is then looked up by the port part.
		sopc_module sopc_module = sopc_system.get_module_by_name( get_module_name() );
		if( sopc_module==null )
			return null;
		return sopc_module.get_master_by_name( get_port_name() );
	}

	public jptf_2 get_adapter_master_section( sopc_slave slave ) {
		return null;
	}
}
