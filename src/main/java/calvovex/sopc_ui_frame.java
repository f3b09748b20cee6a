package calvovex;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.WindowConstants;

/**
 * A window with its menu bar. It owns the event queue whose processor it is, and the events
 * posted in its tree go through that queue. Without a gui it keeps its content panel but makes no
 * window.
 */
public class sopc_ui_frame extends sopc_ui
{
sopc_event_queue m_event_queue = new sopc_event_queue( this );
JFrame m_frame = null;

public void initialize()
{
    JPanel content = new JPanel();
    content.setLayout( new BoxLayout( content, BoxLayout.Y_AXIS ) );
    set_component( content );
    if ( !gui_enabled )
        return;
    m_frame = new JFrame( get_html_assignment("title") );
    m_frame.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
    // Closing the window closes the wizard with the return code as it is.
    m_frame.addWindowListener( new WindowAdapter() {
        public void windowClosing(WindowEvent e)
        {
            calvovex_2.close_wizard( get_context() );
        }
    } );
    m_frame.setJMenuBar( new JMenuBar() );
    m_frame.getContentPane().add( content, BorderLayout.CENTER );
}

/**
 * A context made for a wizard that this frame starts sits below this frame's context.
 */
public void export_context(sopc_context context)
{
    context.set_parent( get_context() );
}

public void post_event(sopc_event event)
{
    m_event_queue.post_event( event );
}

public void queue_event(sopc_event event)
{
    m_event_queue.queue_event( event );
}

public sopc_event_queue get_event_queue()
{
    return m_event_queue;
}

public JMenuBar get_menu_bar()
{
    return m_frame == null ? null : m_frame.getJMenuBar();
}

public JRootPane get_root_pane()
{
    return m_frame == null ? null : m_frame.getRootPane();
}

/**
 * The first PAGES below the frame.
 */
public sopc_ui_pages get_pages_ui()
{
    return find_pages( this );
}

private static sopc_ui_pages find_pages(sopc_node node)
{
    for ( int i = 0; i < node.get_child_count(); ++i )
    {
        sopc_node child = node.get_child_node( i );
        sopc_ui_pages pages = null;
        if ( child instanceof sopc_ui_pages )
            pages = ( sopc_ui_pages ) child;
        else if ( child instanceof sopc_section )
            pages = find_pages( child );
        if ( pages != null )
            return pages;
    }
    return null;
}

public void process_event(sopc_event event)
{
    super.process_event( event );
    if ( m_frame != null )
        m_frame.getJMenuBar().revalidate();
}

public void set_visible(boolean visible)
{
    if ( m_frame == null )
        return;
    m_frame.pack();
    m_frame.setLocationRelativeTo( null );
    m_frame.setVisible( visible );
}

} // end class sopc_ui_frame
