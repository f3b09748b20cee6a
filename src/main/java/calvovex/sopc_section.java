package calvovex;

import jptf.jptf_2;

/**
 * A section of the wizard tree. Its assignments are read through get_assignment, which gives an
 * expression's value rather than its text.
 */
public class sopc_section extends sopc_node
{

/**
 * A section that names a "source" starts from the value found there in the data being edited;
 * its own "value" stays only when the data has none.
 */
public void link_to_ptf2()
{
    jptf_2 source = get_assignment("source").equals("") ? null : get_var_node( get_assignment("source") );
    if ( source == null )
        return;
    // A value added here is a node of the wizard tree, as those built from the description are.
    if ( get_child_by_path("value") == null )
        new sopc_assignment().link_to_ptf( this, new jptf_2( null, "value", "" ), -1 );
    add_child_data( "value", source.get_data() );
}

public String get_assignment(String name)
{
    return get_assignment( name, "" );
}

/**
 * The default when there is no such assignment.
 */
public String get_assignment(String name, String default_value)
{
    jptf_2 node = get_child_by_path( name );
    if ( node == null || node.is_section() )
        return default_value;
    if ( node instanceof sopc_assignment )
        return ( ( sopc_assignment ) node ).get_value();
    return node.get_data();
}

/**
 * Only "0" is false; the default when there is no such assignment.
 */
public boolean get_assignment_bool(String name, boolean default_value)
{
    String value = get_assignment( name, default_value ? "1" : "0" );
    return !value.equals("0");
}

public int get_assignment_int(String name, int default_value)
{
    return calvovex_2.parse_int( get_assignment( name ), default_value );
}

public String get_html_assignment(String name)
{
    return get_assignment( name );
}

/**
 * The section's "action", or "select" when it has none.
 */
public Object get_defined_action()
{
    return get_assignment( "action", "select" );
}

/**
 * A CONTEXT section directly inside this section.
 */
public sopc_context get_sopc_context()
{
    for ( int i = 0; i < get_child_count(); ++i )
    {
        if ( get_child( i ) instanceof sopc_context )
            return ( sopc_context ) get_child( i );
    }
    return null;
}

} // end class sopc_section
