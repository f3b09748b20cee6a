package calvovex;

import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import jptf.jptf_2;

/**
 * A section of the wizard tree that shows itself as a Swing component. initialize builds the
 * component; the components of the ui nodes below it, inside plain sections too, go into its
 * container. A ui with a "collapsed" assignment is a sopc_collapsible_panel. Its value is its
 * "value" assignment, and update_to_source writes it to the path that "source" names below the
 * data being edited.
 */
public class sopc_ui extends sopc_section
{
/**
 * False when headless, and when a script or command runs the wizard; no window is made then.
 */
public static boolean gui_enabled = !GraphicsEnvironment.isHeadless();

public static Font m_font_mono_plain = new Font( "Monospaced", Font.PLAIN, 12 );

JComponent m_component = null;

public void initialize()
{
    JPanel panel;
    if ( get_child_by_path("collapsed") != null )
        panel = new sopc_collapsible_panel( this, get_assignment_bool( "collapsed", false ) );
    else
        panel = new JPanel();
    panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );
    String title = get_html_assignment("title");
    if ( !title.equals("") )
        panel.setBorder( new TitledBorder( title ) );
    set_component( panel );
}

public void build_to_ui()
{
    if ( get_component() == null )
        initialize();
    super.build_to_ui();
    Vector uis = get_child_uis( this, new Vector() );
    for ( int i = 0; i < uis.size(); ++i )
    {
        if ( uis.elementAt( i ) instanceof sopc_ui )
            add_child_component( ( sopc_ui ) uis.elementAt( i ) );
    }
}

/**
 * The ui nodes and menus nearest below the node, looking through plain sections.
 */
static Vector get_child_uis(sopc_node node, Vector uis)
{
    for ( int i = 0; i < node.get_child_count(); ++i )
    {
        sopc_node child = node.get_child_node( i );
        if ( child instanceof sopc_ui || child instanceof sopc_menu )
            uis.add( child );
        else if ( child != null && child.getClass() == sopc_section.class )
            get_child_uis( child, uis );
    }
    return uis;
}

/**
 * Puts a child's component into this ui's container, followed by glue when it needs some.
 */
protected void add_child_component(sopc_ui child)
{
    JComponent component = child.get_component();
    if ( component == null || get_container() == null )
        return;
    if ( child.need_glue() )
    {
        Box row = Box.createHorizontalBox();
        row.add( component );
        row.add( Box.createHorizontalGlue() );
        component = row;
    }
    get_container().add( component );
}

/**
 * Events go on to the ui nodes and menus below.
 */
public void pass_event(sopc_event event)
{
    Vector uis = get_child_uis( this, new Vector() );
    for ( int i = 0; i < uis.size(); ++i )
        ( ( sopc_node ) uis.elementAt( i ) ).process_event( event );
}

public void set_component(JComponent component)
{
    m_component = component;
}

public JComponent get_component()
{
    return m_component;
}

public Container get_container()
{
    return m_component;
}

protected boolean need_glue()
{
    return true;
}

public void set_visible(boolean visible)
{
    if ( m_component != null )
        m_component.setVisible( visible );
}

public String get_value()
{
    return get_assignment("value");
}

public void set_value(String value, sopc_node node)
{
    add_child_data( "value", value );
}

public void update_to_source()
{
    String source = get_assignment("source");
    jptf_2 data = get_default_context_node();
    if ( !source.equals("") && data != null )
        data.set_data( source, get_value() );
}

/**
 * A DATA step sets the value and writes it to its source; an EVENT step posts its action, or
 * this ui's own.
 */
public void process_script(jptf_2 script_node)
{
    if ( script_node.get_name().equals("DATA") )
    {
        set_value( script_node.get_data_by_path("value"), this );
        update_to_source();
        queue_event("");
    }
    else
    {
        String action = script_node.get_data_by_path("action");
        post_event( action.equals("") ? ( String ) get_defined_action() : action, this );
    }
}

public void add_message(sopc_message message)
{
    if ( get_container() == null )
        return;
    get_container().add( new JLabel( message.get_type_string() + ": " + message.get_text() ) );
    get_container().revalidate();
}

} // end class sopc_ui
