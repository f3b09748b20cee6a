package calvovex;

import jptf.jptf_2;

/**
 * An event: its text, whose first word is the action, the node it is for and the node that sent
 * it. A sopc_event_queue holds events as its children.
 */
public class sopc_event extends sopc_node
{
sopc_node m_node;
sopc_node m_source;
boolean m_completed = false;

public sopc_event(String text)
{
    this( text, null, null );
}

/**
 * A script step: its title, or its "action" when it has no title.
 */
public sopc_event(jptf_2 script_node)
{
    this( script_node.get_data().equals("") ? script_node.get_data_by_path("action") : script_node.get_data(), null, null );
}

public sopc_event(String action, sopc_node node, sopc_node source)
{
    set_name( "EVENT" );
    set_data( action );
    m_node = node;
    m_source = source;
}

public String get_action()
{
    String text = get_data().trim();
    int space = text.indexOf( ' ' );
    return space < 0 ? text : text.substring( 0, space );
}

/**
 * Every event of this runtime waits its turn in the queue.
 */
public boolean is_immediate()
{
    return false;
}

public void set_completed(boolean completed)
{
    m_completed = completed;
}

/**
 * No handler here leaves a message on its event.
 */
public Object get_message()
{
    return null;
}

} // end class sopc_event
