package calvovex;

import java.awt.Component;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * PAGES: shows its PAGE children as tabs. Choosing a tab posts this section's action, so that the
 * menus of the pages not shown are disabled.
 */
public class sopc_ui_pages extends sopc_ui
{

public void initialize()
{
    JTabbedPane tabs = new JTabbedPane();
    tabs.addChangeListener( new ChangeListener() {
        public void stateChanged(ChangeEvent e)
        {
            post_event();
        }
    } );
    set_component( tabs );
}

protected void add_child_component(sopc_ui child)
{
    if ( child instanceof sopc_ui_page )
        ( ( JTabbedPane ) get_component() ).addTab( child.get_html_assignment("title"), child.get_component() );
}

public sopc_ui get_selected_page()
{
    Component selected = ( ( JTabbedPane ) get_component() ).getSelectedComponent();
    for ( int i = 0; i < get_child_count(); ++i )
    {
        sopc_node child = get_child_node( i );
        if ( child instanceof sopc_ui_page && ( ( sopc_ui ) child ).get_component() == selected )
            return ( sopc_ui ) child;
    }
    return null;
}

} // end class sopc_ui_pages
