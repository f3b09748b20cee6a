package calvovex;

import java.io.File;

import javax.swing.JOptionPane;

import jptf.jptf_2;

/**
 * The root frame of a wizard (WIZARD_UI). m_ptf_module is the data being edited (EDIT).
 * "wizard_finish" saves the data, sets return_code to 0 when that worked, and closes the wizard;
 * any other action reaches the ITEM that carries it, then the ui nodes and menus below.
 */
public class sopc_ui_wizard extends sopc_ui_frame
{
public jptf_2 m_ptf_module;

jptf_2 m_record_ptf = null;

public void initialize()
{
    super.initialize();
    m_ptf_module = get_var_node("EDIT");
}

public void process_event(sopc_event event)
{
    String action = event.get_action();
    if ( action.equals("wizard_finish") )
    {
        sopc_context context = get_root_context();
        if ( calvovex_2.get_controller().write_data( context ) )
            context.set_root_arg( "return_code", "0" );
        calvovex_2.close_wizard( context );
        return;
    }
    sopc_node action_node = get_action_node( action );
    if ( action_node != null && action_node.get_parent_node() instanceof sopc_item )
        action_node.get_parent_node().process_event( event );
    super.process_event( event );
}

/**
 * The window opens with "initialize", which fills the menus.
 */
public void set_visible(boolean visible)
{
    if ( visible )
        post_event( new sopc_event("initialize") );
    super.set_visible( visible );
}

/**
 * Writes the script's steps to the record file, which is placed below system_directory unless its
 * path is absolute, then plays them as a playback does; written first, the record is kept when a
 * step finishes the wizard.
 */
public void process_dub_script(jptf_2 script_root)
{
    jptf_2 record_ptf = new_record_ptf();
    script_root.copy_ptf( record_ptf );
    record_ptf.write_ptf_file();
    calvovex_2.get_controller().process_script( script_root );
}

private jptf_2 new_record_ptf()
{
    File record = new File( get_root_arg("record_file") );
    if ( !record.isAbsolute() )
        record = new File( get_root_arg("system_directory"), record.getPath() );
    return jptf_2.new_jptf_file( record.getPath() );
}

/**
 * In record mode, an action that the user chooses becomes an EVENT step of the record file,
 * which is written at once, so that a step that finishes the wizard is kept. A dub run has
 * recorded its steps already.
 */
public void record_event(String action)
{
    calvovex_interface controller = calvovex_2.get_controller();
    if ( !controller.record_mode_enabled() || controller.dub_mode_enabled() )
        return;
    if ( m_record_ptf == null )
        m_record_ptf = new_record_ptf();
    jptf_2 step = new jptf_2( m_record_ptf, "EVENT", "" );
    step.add_child_data( "action", action );
    m_record_ptf.add_child( step );
    m_record_ptf.write_ptf_file();
}

/**
 * A LITERAL step: its sections and assignments merge into the module.
 */
public void merge_literal_settings(jptf_2 script_node, jptf_2 module)
{
    if ( module != null )
        module.merge_ptf( script_node );
}

/**
 * True while events wait in the queue; the first call dispatches those that a step queued.
 */
public boolean wait_on_process(boolean is_first)
{
    if ( is_first )
        get_event_queue().dispatch_events();
    return get_event_queue().get_child_count() > 0;
}

/**
 * Shows a dialog description: its "title" and its "message", which may be an expression.
 */
public void invoke_dialog(jptf_2 dialog_ptf)
{
    sopc_section dialog = new sopc_section();
    dialog.link_to_ptf( this, dialog_ptf, -1 );
    dialog.build_from_ptf( dialog_ptf );
    String title = dialog.get_assignment("title");
    String message = dialog.get_assignment("message");
    dialog.remove_nodes();
    if ( gui_enabled )
        JOptionPane.showMessageDialog( get_component(), message, title, JOptionPane.INFORMATION_MESSAGE );
    else
        calvovex_2.log_message( title, message );
}

} // end class sopc_ui_wizard
