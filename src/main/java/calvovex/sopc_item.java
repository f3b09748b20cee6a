package calvovex;

/**
 * An ITEM: a menu item or a waveform row. Its value is its "value" assignment; a "boolean" item
 * flips that value when its action reaches it, so that its menu check box follows, and writes it
 * to the variable that its "source" names, as a ui writes its value.
 */
public class sopc_item extends sopc_section
{

public String get_value()
{
    return get_assignment("value");
}

public void process_event(sopc_event event)
{
    if ( get_assignment("type").equals("boolean") && event.get_action().equals( get_assignment("action") ) )
    {
        add_child_data( "value", get_assignment_bool( "value", false ) ? "0" : "1" );
        if ( !get_assignment("source").equals("") )
            set_var_string( get_assignment("source"), get_value() );
    }
    super.process_event( event );
}

} // end class sopc_item
