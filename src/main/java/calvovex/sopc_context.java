package calvovex;

import java.util.Hashtable;

import jptf.jptf_2;

/**
 * A context of the wizard tree. The root context holds the root arguments as its assignments, the
 * named contexts (FILE, EDIT, UI, CFG, ...), which stay where they are in their own trees, and the
 * message tree. A CONTEXT section of a description is a nested context whose names fall back to
 * the contexts above it.
 *
 * Variables: "$name" is the root argument name; "NAME/path" is the path below the named context
 * NAME; any other path is read below the base path of the FILE context.
 */
public class sopc_context extends sopc_section
{
Hashtable m_contexts = new Hashtable();
String m_base_path = ".";
sopc_message_tree m_message_tree = null;

public jptf_2 get_context(String name)
{
    jptf_2 node = ( jptf_2 ) m_contexts.get( name );
    // The section that holds this context takes it as its own, so the search goes on above it.
    sopc_node above = get_parent_node() == null ? null : get_parent_node().get_parent_node();
    if ( node == null && above != null && above.get_context() != null )
        node = above.get_context().get_context( name );
    return node;
}

public void add_context(String name, jptf_2 node)
{
    if ( node == null )
        m_contexts.remove( name );
    else
        m_contexts.put( name, node );
}

/**
 * The top-most context above this one, or this one.
 */
public sopc_context get_root_context()
{
    sopc_context root = this;
    for ( jptf_2 node = get_parent(); node != null; node = node.get_parent() )
    {
        if ( node instanceof sopc_context )
            root = ( sopc_context ) node;
    }
    return root;
}

public jptf_2 get_root_data()
{
    return get_root_context();
}

public String get_root_arg(String name)
{
    return get_root_context().get_data_by_path( name );
}

public boolean have_root_arg(String name)
{
    return get_root_context().get_child_by_path( name ) != null;
}

public void set_root_arg(String name, String value)
{
    get_root_context().add_child_data( name, value );
}

public String cache_variable(String expression)
{
    return expression;
}

public jptf_2 get_variable(String expression, sopc_node node)
{
    if ( expression.startsWith("$") )
        return get_root_context().get_child_by_path( expression.substring( 1 ) );
    int slash = expression.indexOf( '/' );
    jptf_2 context = get_context( slash < 0 ? expression : expression.substring( 0, slash ) );
    if ( context != null )
        return slash < 0 ? context : context.get_child_by_path( expression.substring( slash + 1 ) );
    jptf_2 base = get_base_node();
    return base == null ? null : base.get_child_by_path( expression );
}

/**
 * "" when there is no such variable.
 */
public String get_variable_str(String expression, sopc_node node)
{
    jptf_2 variable = get_variable( expression, node );
    return variable == null ? "" : variable.get_data();
}

public void set_variable(String expression, sopc_node node, String value)
{
    if ( expression.startsWith("$") )
    {
        set_root_arg( expression.substring( 1 ), value );
        return;
    }
    int slash = expression.indexOf( '/' );
    jptf_2 context = slash < 0 ? null : get_context( expression.substring( 0, slash ) );
    if ( context != null )
        context.set_data( expression.substring( slash + 1 ), value );
    else if ( get_base_node() != null )
        get_base_node().set_data( expression, value );
}

/**
 * The path of the data being edited within FILE; "." is FILE itself.
 */
public void set_base_path(String path)
{
    m_base_path = path;
}

private jptf_2 get_base_node()
{
    jptf_2 file = get_context("FILE");
    if ( file == null || m_base_path.equals(".") )
        return file;
    return file.get_child_by_path( m_base_path );
}

public sopc_message_tree get_message_tree()
{
    sopc_context root = get_root_context();
    if ( root.m_message_tree == null )
        root.m_message_tree = new sopc_message_tree();
    return root.m_message_tree;
}

public void set_message(Object owner, Object key, Object message)
{
    get_message_tree().set_message( owner, key, message );
}

/**
 * Builds the wizard's node tree below this context from the UI context and returns its root,
 * which must be a sopc_ui.
 */
public sopc_ui create_ui(sopc_ui_frame owner)
{
    jptf_2 ui = get_context("UI");
    if ( ui == null )
        return null;
    sopc_node root = new_from_ptf( ui );
    if ( !( root instanceof sopc_ui ) )
        return null;
    root.link_to_ptf( this, ui, -1 );
    root.build_from_ptf( ui );
    root.link_to_ptf2();
    root.build_to_ui();
    return ( sopc_ui ) root;
}

} // end class sopc_context
