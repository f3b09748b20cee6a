/*
 * Builds and manages a tree of sopc_node objects that mirrors a jptf_2 tree, then searches it,
 * forwards events through it and reads or writes values in it. new_from_ptf picks a concrete class
 * for each source node, link_to_ptf copies the source's flags, name and data and attaches the new
 * node to its parent, and build_from_ptf repeats this recursively. build_to_ui then walks the
 * finished tree, so build_from_ptf must run first, as create_ui and insert_ui arrange. Lookups
 * climb the parent chain to find the frame, UI or context, or descend through children matching
 * section data or assignment name and data. Events go to the enclosing frame, while variables,
 * root arguments and messages go to the context.
 */
package calvovex;

import java.util.Hashtable;
import java.util.Vector;

import jptf.jptf_2;

public class sopc_node extends jptf_2 implements sopc_event_processor
{
/**
 * Set to true by defer_update; nothing in this class resets it.
 */
boolean m_defer_update = false;
/**
 * Marks a child whose build_to_ui has already run, so a later build_to_ui on its parent skips it
 * instead of building it twice.
 */
boolean m_swung = false;

public sopc_node()
{
}

public void addElement(Object object)
{
    super.addElement( object );
}    

/**
 * Shared by every instance and filled the first time new_from_ptf meets a section. It maps a
 * section name to a fully qualified class name; the string "null" for REM makes new_from_ptf
 * return null so the section is skipped.
 */
protected static Hashtable m_class_map = null;

/**
 * Returns an unattached node for ptf, or null when ptf should produce no node: comments, REM
 * sections and FUNCTION sections. A section's class comes from its "java" child if non-empty, else
 * from m_class_map, e.g. BUTTON gives calvovex.sopc_ui_button. An unknown name such as FOO, or an
 * instance that is not a sopc_node, falls back to a plain sopc_section. Non-section entries become
 * sopc_assignment.
 */
public sopc_node new_from_ptf(jptf_2 ptf)
{
    sopc_node node;
    String name = ptf.get_name();
    if ( ptf.is_section() )
    {
        if ( m_class_map == null )
        {
            m_class_map = new Hashtable();
            m_class_map.put( "WIZARD_UI", "calvovex.sopc_ui_wizard" );
            m_class_map.put( "GROUP", "calvovex.sopc_ui_group" );
            m_class_map.put( "BUTTON", "calvovex.sopc_ui_button" );
            m_class_map.put( "TEXT", "calvovex.sopc_ui_text" );
            m_class_map.put( "EDIT", "calvovex.sopc_ui_edit" );
            m_class_map.put( "PAGE", "calvovex.sopc_ui_page" );
            m_class_map.put( "PAGES", "calvovex.sopc_ui_pages" );
            m_class_map.put( "IMAGE", "calvovex.sopc_ui_image" );
            m_class_map.put( "RADIO", "calvovex.sopc_ui_radio" );
            m_class_map.put( "COMBO", "calvovex.sopc_ui_combo" );
            m_class_map.put( "LIST", "calvovex.sopc_ui_list" );
            m_class_map.put( "CHECK", "calvovex.sopc_ui_check" );
            m_class_map.put( "SLIDER", "calvovex.sopc_ui_slider" );
            m_class_map.put( "WAVEFORM", "calvovex.sopc_ui_waveform" );
            m_class_map.put( "WAVEFORM2", "calvovex.sopc_ui_waveform2" );
            m_class_map.put( "TABLE", "calvovex.sopc_ui_table" );
            m_class_map.put( "PARAMETER", "calvovex.sopc_parameter" );
            m_class_map.put( "DATA", "calvovex.sopc_data" );
            m_class_map.put( "CONTEXT", "calvovex.sopc_context" );
            m_class_map.put( "ITEM", "calvovex.sopc_item" );
            m_class_map.put( "ACTION", "calvovex.sopc_action" );
            m_class_map.put( "TALLY", "calvovex.sopc_tally" );
            m_class_map.put( "MENU", "calvovex.sopc_menu" );
            m_class_map.put( "HTML", "calvovex.sopc_ui_html" );
            m_class_map.put( "REM", "null" );
        }
        if ( m_class_map != null )
        {
            Object object = null;
            // Read before the FUNCTION test because a FUNCTION section registers this class name
            // with sopc_parser instead of becoming a node.
            String java_class = ptf.get_data_by_path( "java" );
            if ( ptf.get_name().equals("FUNCTION") )
            {
                sopc_parser.add_function_class( ptf.get_data() , java_class );
                return null;
            }
            // An explicit "java" child overrides the name-based mapping.
            if ( java_class == null || java_class.equals("") )
                java_class = ( String ) ( m_class_map.get( name ) );
            if ( java_class != null )
            {
                if ( java_class.equals("null") )
                    return null;
                object = calvovex_2.java_new_class_instance( java_class );
            }
            if ( object != null && object instanceof sopc_node )
                return ( sopc_node ) object;
        }
        node = new sopc_section();
    }
    else
    {
        if ( ptf.is_comment() )
        {
            return null;
        }
        node = new sopc_assignment();
    }
    return node;
}

/**
 * Sets m_parent directly and copies the section and comment flags, name and data from ptf, which
 * may be null to attach only. An index of -1 appends to the parent; any other value inserts at
 * that position.
 */
public void link_to_ptf(sopc_node parent, jptf_2 ptf, int index)
{
    m_parent = parent;
    if ( ptf != null )
    {
        m_is_section = ptf.is_section();
        m_is_comment = ptf.is_comment();
        set_name( ptf.get_name() );
        set_data( ptf.get_data() );
    }
    if ( parent != null )
    {
        if ( index == -1 )
            parent.addElement( this );
        else
        {
            parent.insertElementAt( this, index );
        }
    }
}

/**
 * Hook run after a node is attached; in build_from_ptf it runs once the node's own subtree is
 * built. Empty here.
 */
public void link_to_ptf2()
{
}

public void build_from_ptf(jptf_2 ptf)
{
    build_from_ptf( ptf, -1 );
}

/**
 * Only the first child that yields a node goes to the given index; index is then reset to -1, so
 * all later siblings and all grandchildren are appended. With index 2 and children A and B, A
 * lands at position 2 and B at the end.
 */
public void build_from_ptf(jptf_2 ptf, int index)
{
    for ( int i = 0; i < ptf.get_child_count(); ++i )
    {
        jptf_2 child_ptf = ptf.get_child( i );
        sopc_node child_node = null;
        // A DEBUG section creates no node; it only sets the global debug level from its "level"
        // child, and debugging is on exactly when that level is above 0.
        if ( child_ptf.is_section() && child_ptf.get_name().equals("DEBUG") )
        {
            jptf_2 level_ptf = child_ptf.get_child_by_path( "level" );
            if ( level_ptf != null )
            {
                calvovex_2.m_debug_level = calvovex_2.parse_int( level_ptf.get_data(), calvovex_2.m_debug_level );
                calvovex_2.m_debug = calvovex_2.m_debug_level > 0;
            }
        }
        else
        {
            child_node = new_from_ptf( child_ptf );
            if ( child_node != null )
            {
                child_node.link_to_ptf( this, child_ptf, index );
                index = -1;
                // Each child is linked before its own children are built, so the descendants can
                // already reach this node through the parent chain.
                if ( child_ptf.is_section() )
                    child_node.build_from_ptf( child_ptf, index );
                child_node.link_to_ptf2();
            }
        }
    }
}

/**
 * Visits each direct child once, recursing into children not yet marked. The mark is set after the
 * child's build returns, and this node itself is not marked.
 */
public void build_to_ui()
{
    for ( int i = 0; i < get_child_count(); ++i )
    {
        sopc_node child = get_child_node( i );
        if ( child.m_swung == false )
        {
            child.build_to_ui();
            child.m_swung = true;
        }
    }
}    

public void create_ui(jptf_2 ptf)
{
    create_ui( ptf, -1 );
}

/**
 * Builds the node tree from ptf first, then the UI, since build_to_ui walks only nodes that
 * already exist.
 */
public void create_ui(jptf_2 ptf, int index)
{
    build_from_ptf( ptf, index );
    build_to_ui();
}

/**
 * Detaches the whole subtree depth-first, children before their parent. get_child_node gives null
 * for a child that is not a sopc_node, and such children are skipped.
 */
public void remove_nodes()
{
    if ( is_section() )
    {
        // From the last child, since each child removes itself from this node.
        for ( int i = get_child_count() - 1; i >= 0; --i )
        {
            sopc_node node = get_child_node( i );
            if ( node != null )
                node.remove_nodes();
        }
    }
    remove_node();
}
    
/**
 * When the parent is not a sopc_node, get_parent_node returns null and nothing is detached.
 */
public void remove_node()
{
    sopc_node parent = get_parent_node();
    if ( parent != null )
    {
        parent.remove( this );
        m_parent = null;
    }
}

public boolean has_subsection()
{
    return has_subsection( "", "" );
}

/**
 * A null or empty name or data acts as a wildcard, so has_subsection() is true for any direct
 * child section. Only direct children are checked, and name and data must otherwise match exactly.
 */
public boolean has_subsection(String name, String data)
{
    boolean result = false;
    
    for ( int i = 0; i < get_child_count(); ++i )
    {
        sopc_node node = get_child_node( i );
        if ( node.is_section() )
        {
            if ( ( name == null || name.equals("") || node.get_name().equals( name ) ) &&
                 ( data == null || data.equals("") || node.get_data().equals( data ) ) )
            {
                result = true;
                break;
            }
        }
    }
    return result;
}

public void defer_update()
{
    m_defer_update = true;
}

public sopc_node coerce_to_sopc_node(jptf_2 ptf)
{
    sopc_node node = null;
    if ( ptf instanceof sopc_node )
        node = ( ( sopc_node ) ptf );
    return node;
}

/**
 * Returns null both at the root and when the parent is a jptf_2 that is not a sopc_node.
 */
public sopc_node get_parent_node()
{
    sopc_node parent = null;
    jptf_2 ptf = super.get_parent();
    if ( ptf instanceof sopc_node )
        parent = ( sopc_node ) ptf;
    return parent;
}

public sopc_node get_child_node(int index)
{
    return coerce_to_sopc_node( super.get_child( index ) );
}

public sopc_node get_child_node_by_path(String path)
{
    return coerce_to_sopc_node( super.get_child_by_path( path ) );
}

/**
 * Starts from the parent, so a sopc_ui never returns itself; null when no ancestor is a sopc_ui.
 * Unlike this, get_frame also tests this node.
 */
public sopc_ui get_parent_ui()
{
    sopc_node node = get_parent_node();
    while ( node != null )
    {
        if ( node instanceof sopc_ui )
            break;
        node = node.get_parent_node();
    }
    return ( sopc_ui ) node;
}    

public sopc_ui_frame get_frame()
{
    sopc_ui_frame frame = null;
    sopc_node parent = this;
    while ( parent != null )
    {
        if ( parent instanceof sopc_ui_frame )
        {
            frame = ( sopc_ui_frame ) parent;
            break;
        }
        parent = parent.get_parent_node();
    }
    return frame;
}    

public sopc_event_queue get_event_queue()
{
    sopc_event_queue result = null;
    sopc_ui_frame frame = get_frame();
    if ( frame != null )
        result = frame.get_event_queue();
    return result;
}    

/**
 * Tests ancestors only, nearest first; an empty name or data matches any value.
 */
public boolean is_inside(String name, String data)
{
    boolean result = false;
    
    sopc_node node = get_parent_node();
    while ( node != null )
    {
        boolean name_match = name.equals("") ? true : node.get_name().equals( name );
        boolean data_match = data.equals("") ? true : node.get_data().equals( data );
        if ( name_match && data_match )
        {
            result = true;
            break;
        }
        node = node.get_parent_node();
    }
    return result;
}

/**
 * The action is "select" unless this is a sopc_section, which supplies its own defined action;
 * this node is passed as the event's node.
 */
public void post_event()
{
    Object action = "select";
    if ( this instanceof sopc_section )
        action = ( ( sopc_section ) this ).get_defined_action();
    post_event( ( String ) action, this );
}

public void post_event(String action)
{
    post_event( action, null );
}

public void post_event(String action, sopc_node node)
{
    post_event( new sopc_event( action, node, this ) );
}

/**
 * Without an enclosing frame the event is dropped and only a debug message is written.
 */
public void post_event(sopc_event event)
{
    sopc_ui_frame frame = get_frame();
    if ( frame != null )
        frame.post_event( event );
    else
        calvovex_2.debug_message("sopc_node.post_event(sopc_event): null sopc_ui_frame");
}

public void queue_event(String type)
{
    sopc_ui_frame frame = get_frame();
    // Unlike post_event, this passes the frame itself as the event's node argument and does
    // nothing silently when there is no frame.
    if ( frame != null )
        frame.queue_event( new sopc_event( type, frame, this ) );
}

/**
 * Adapter for sopc_event_processor that always returns null. The chain ends in pass_event, which
 * is empty here, so a base node ignores events unless a subclass overrides one of these methods.
 */
public Object process_event(sopc_event_queue event_queue, sopc_event event)
{
    process_event( event );
    return null;
}

public void process_event(sopc_event event)
{
    pass_event( event );
}    

public void pass_event(sopc_event event)
{
}

/**
 * Defaults for nodes without a value: no value, an empty string, ignored writes and an empty
 * array.
 */
public boolean has_value()
{
    return false;
}

public String get_value()
{
    return "";
}

public void set_value(String value)
{
}

public Object[] get_values()
{
    return new Object[0];
}

/**
 * Strips one leading slash and resolves the rest relative to this node, e.g. "/a/b" looks for a
 * child section whose data is "a", then inside it a section whose data is "b".
 */
public sopc_node get_sopc_node(String path)
{
    if ( path.startsWith("/") )
        path = path.substring( 1, path.length() );
    return get_sopc_node( this, path );
}

/**
 * Segments match section data, not names. A slash at position 0 returns this_node, and a trailing
 * slash as in "a/" ends at the "a" section. If the first section matching a segment fails on the
 * remainder, later sibling sections with the same data are still tried, because the loop runs
 * while node is null.
 */
public sopc_node get_sopc_node(sopc_node this_node, String path)
{
    sopc_node node = null;
    
    String name;
    String remainder;
    int point = path.indexOf( '/' );
    if ( point > 0 )
    {
        name = path.substring( 0, point );
        remainder = path.substring( point + 1 );
    }
    else
    if ( point >= 0 )
    {
        return this_node;
    }
    else
    {
        name = path;
        remainder = "";
    }

    int n = this_node.get_child_count();
    for ( int i = 0; i < n && node == null; ++i )
    {
        sopc_node child = this_node.get_child_node( i );
        if ( child.is_section() )
        {
            if ( child.get_data().equals( name ) )
            {
                if ( remainder.equals("") )
                    node = child;
                else
                    node = get_sopc_node( child, remainder );
            }
        }
    }
    return node;
}

public void set_parameter(String name, String value)
{
    set_parameter( name, value, null );
}

/**
 * Resolves name to a node, then to that node or its nearest UI ancestor, and updates the UI with
 * set_value, update_to_source and queue_event(""). When nothing resolves to a UI, the value is
 * written into ptf if one was given; otherwise only a debug message is written.
 */
public void set_parameter(String name, String value, jptf_2 ptf)
{
    sopc_node node = find_parameter_node( name, this );
    Object ui = node;
    if ( ui instanceof sopc_node && !( ui instanceof sopc_ui) )
        ui = ( ( sopc_node ) ui ).get_parent_ui();
    if ( ui instanceof sopc_ui )
    {
        ( ( sopc_ui ) ui ).set_value( value, node );
        ( ( sopc_ui ) ui ).update_to_source();
        ( ( sopc_ui ) ui ).queue_event("");
    }
    else
    if ( ui != null || ptf == null )
    {
        calvovex_2.debug_message("sopc_node.set_parameter: unresolved parameter [" + name + "]");
    }
    else
    {
        ptf.set_data( name, value );
    }
}

/**
 * Tries three lookups in order: the section holding id = name, then the section holding an
 * assignment with an empty name and data equal to name, then the UI above the section holding
 * action = name.
 */
private sopc_node find_parameter_node(String name, sopc_node this_node)
{
    sopc_node node = this_node.find_section("id", name);
    if ( node == null )
        node = this_node.find_section("", name);
    if ( node == null )
    {
        node = this_node.find_section("action", name );
        if ( node != null )
            node = node.get_parent_ui();
    }
    return node;
}    

/**
 * Returns the section that directly holds the first assignment whose name and data both match
 * exactly, searching depth-first in child order. This node itself is returned when one of its
 * direct children matches, e.g. a child id = "ok" for find_section("id", "ok").
 */
public sopc_node find_section(String name, String data)
{
    sopc_node found = null;
    
    int n = get_child_count();
    for ( int i = 0; i < n && found == null; ++i )
    {
        sopc_node child = get_child_node( i );

        if ( child instanceof sopc_assignment )
        {
            if ( child.get_name().equals( name ) && child.get_data().equals( data ) )
                found = child.get_parent_node();
        }
        else
        if ( child instanceof sopc_section )
        {
            found = child.find_section( name, data );
        }
    }
    return found;
}

public sopc_node get_section_by_id(String id)
{
    return find_section( "id", id );
}

/**
 * Reads this section's "action" assignment and applies the enable flag across the whole frame, or
 * only this subtree when there is no frame.
 */
public void set_action_enable(boolean enable)
{
    if ( this instanceof sopc_section )
    {
        String action = ( ( sopc_section ) this ).get_assignment("action");
        sopc_node node = get_frame();
        if ( node == null )
            node = this;
        node.set_action_enable( action, enable );
    }
}    

public void set_action_enable(String action, boolean enable)
{
    set_action_assignment( action, "enable", enable ? "1" : "0" );
}    

public void set_action_assignment(String action, String name, boolean value)
{
    set_action_assignment( action, name, value ? "1" : "0" );
}

/**
 * Applies to every section in this subtree that directly holds action = action, not just the first
 * one. Such a section gets name = value through add_child_data unless it already has a child at
 * that path that is not an assignment or is an assignment with an expression.
 */
public void set_action_assignment(String action, String name, String value)
{
    for ( int i = 0; i < get_child_count(); ++i )
    {
        sopc_node child = get_child_node( i );
        if ( child instanceof sopc_assignment )
        {
            if ( child.get_name().equals("action") && child.get_data().equals( action ) )
            {
                sopc_node node = ( sopc_node ) get_child_by_path( name );
                if ( node != null )
                {
                    if ( node instanceof sopc_assignment )
                    {
                        if ( !( ( sopc_assignment ) node ).has_expression() )
                            add_child_data( name, value );
                    }
                } 
                else
                    add_child_data( name, value );
            }
        }
        else
        if ( child instanceof sopc_section )
        {
            child.set_action_assignment( action, name, value );
        }
    }
}    

/**
 * Unlike find_section, returns the matching assignment itself; its parent is the section that owns
 * the action.
 */
public sopc_node get_action_node(String action)
{
    sopc_node found = null;
    
    int n = get_child_count();
    for ( int i = 0; i < n; ++i )
    {
        sopc_node child = get_child_node( i );

        if ( child instanceof sopc_assignment )
        {
            if ( child.get_name().equals("action") && child.get_data().equals( action ) )
            {
                found = child;
                break;
            }
        }
        else
        if ( child instanceof sopc_section )
        {
            found = child.get_action_node( action );
            if ( found != null )
                break;
        }
    }
    return found;
}    

/**
 * Always true when the GUI is disabled. Otherwise false when the action is missing, has no parent,
 * or its owning section has enable equal to "0"; any other enable value counts as enabled.
 */
public boolean get_action_enable(String action)
{
    boolean enable = true;
    if ( !sopc_ui.gui_enabled )
        return enable;
    sopc_node node = get_action_node( action );
    if ( node == null )
        enable = false;
    else
    {
        enable = true;
        sopc_node parent = node.get_parent_node();
        if ( parent == null )
            enable = false;
        else
        {
            if ( parent.get_data_by_path("enable").equals("0") )
                enable = false;
        }
    }
    return enable;
}    

/**
 * These variable helpers resolve the name through the nearest context's cache_variable and return
 * null, or do nothing, when no context is found.
 */
public jptf_2 get_var_node(String expression)
{
    jptf_2 result = null;
    sopc_context context = get_context();
    if ( context != null )
        result = context.get_variable( context.cache_variable( expression ), this );
    return result;
}

public String get_var_string(String expression)
{
    String result = null;
    sopc_context context = get_context();
    if ( context != null )
        result = context.get_variable_str( context.cache_variable( expression ), this );
    return result;
}

public void set_var_string(String name, String str)
{
    sopc_context context = get_context();
    if ( context != null )
        context.set_variable( context.cache_variable( name ), this, str );
}

public void set_var_node(String name, jptf_2 node)
{
    sopc_context context = get_context();
    if ( context != null )
        context.add_context(name, node);
}    

public sopc_context get_root_context()
{
    sopc_context context = get_context();
    if ( context == null )
        return null;
    return context.get_root_context();
}

public jptf_2 get_root_data()
{
    sopc_context context = get_context();
    if ( context == null )
        return null;
    return context.get_root_data();
}

public String get_root_arg(String name)
{
    sopc_context context = get_context();
    if ( context == null )
        return null;
    return context.get_root_arg( name );
}

public boolean have_root_arg(String name)
{
    sopc_context context = get_context();
    if ( context == null )
        return false;
    return context.have_root_arg( name );
}

public void set_root_arg(String name, String arg)
{
    sopc_context context = get_context();
    if ( context == null )
        return;
    context.set_root_arg( name, arg );
}    

/**
 * The root context (no parent) yields its EDIT context. Any other context yields its first child,
 * or its second child when the first is named FILE.
 */
public jptf_2 get_default_context_node()
{
    jptf_2 node = null;
    sopc_context context = get_context();
    if ( context != null )
    {
        if ( context.get_parent() == null )
            node = context.get_context("EDIT");
        else
        {
            node = context.get_child( 0 );
            if ( node != null && node.get_name().equals("FILE") )
                node = context.get_child( 1 );
        }
    }
    return node;
}

public String get_default_context_string()
{
    // Returned unchanged when no default context node exists.
    String str = "WIZARD_SCRIPT_ARGUMENTS";
    jptf_2 node = get_default_context_node();
    if ( node != null )
        str = node.get_data();
    return str;
}
    
public jptf_2 get_context_data(String macro)
{
    sopc_context context = get_context();
    if ( context == null )
        return null;
    return context.get_context( macro );
}    

/**
 * Walks from this node upward; at each level a sopc_context node wins, else a section's own
 * attached context, so the nearest one is returned.
 */
public sopc_context get_context()
{
    sopc_context context = null;
    
    sopc_node parent = this;
    while ( parent != null )
    {
        if ( parent instanceof sopc_context )
        {
            context = ( sopc_context ) parent;
            break;
        }
        if ( parent instanceof sopc_section )
        {
            sopc_context child = ( ( sopc_section ) parent ).get_sopc_context();
            if ( child != null )
            {
                context = child;
                break;
            }
        }
        parent = parent.get_parent_node();
    }
    return context;
}

/**
 * Unlike build_from_ptf, link_to_ptf2 runs here before the subtree is built. The new node's
 * children are always appended, and a null result from new_from_ptf, e.g. for a comment or REM
 * section, is only logged.
 */
public void insert_ui(jptf_2 ptf, int index )
{
    sopc_node node = new_from_ptf( ptf );
    if ( node == null)
    {
        calvovex_2.debug_message(1,"sopc_node.insert_ui: failed to create new tree from jptf");
        return;
    }
    node.link_to_ptf( this, ptf, index );
    node.link_to_ptf2();
    node.build_from_ptf( ptf );        
    node.build_to_ui();
    if ( node instanceof sopc_ui )
        ( ( sopc_ui ) node ).get_component().revalidate();
}

/**
 * Only a direct child of this node is removed; any other node leaves the tree unchanged and gives
 * false.
 */
public boolean delete_ui(sopc_node node)
{
    boolean deleted = false;
    if ( node != null )
    {
        if ( node.get_parent() == this )
        {
            node.remove_node();
            deleted = true;
        }
    }
    return deleted;
}

/**
 * Returns true whenever the index holds a sopc_node child, regardless of the inner result.
 */
public boolean delete_ui(int index)
{
    boolean deleted = false;
    sopc_node node = get_child_node( index );
    if ( node != null )
    {
        delete_ui( node );
        deleted = true;
    }
    return deleted;
}

/**
 * Collects direct children that are sopc_section objects with exactly this name, in child order;
 * with no match the result is an empty array.
 */
public sopc_section[] get_sections(String name)
{
    sopc_section[] nodes = new sopc_section[0];
    Vector nodes_vector = new Vector();    
    int count = get_child_count();
    for ( int i = 0; i < count; ++i )
    {
        jptf_2 jptf = get_child( i );
        String jptf_name = jptf.get_name();
        if ( jptf instanceof sopc_section && name.equals( jptf_name ) )
            nodes_vector.add( jptf );
    }
    nodes = ( sopc_section[] ) nodes_vector.toArray( nodes );
    return nodes;
}

/**
 * Messages go to the root context, not the nearest one.
 */
public void set_message(Object owner, Object key, Object message)
{
    sopc_context context = get_root_context();
    if ( context != null )
        context.set_message( owner, key, message );
}

/**
 * Clearing is setting a null message for key, with source as the owner.
 */
public void clear_message(Object key, Object source)
{
    set_message( source, key, null );
}

} // end class sopc_node
