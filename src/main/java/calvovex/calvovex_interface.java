package calvovex;

import javax.swing.ImageIcon;

import jptf.jptf_2;

/**
 * The calls of the running wizard that calvovex_standalone marks as its interface; calvovex_2
 * reaches the registered controller through it.
 */
public interface calvovex_interface
{
  public void refresh(sopc_context root_context);

  public void run();

  public sopc_context get_root_context();

  public boolean gui_enabled();

  public boolean dub_mode_enabled();

  public boolean record_mode_enabled();

  public void process_script(jptf_2 script_root);

  public ClassLoader get_class_loader();

  public Object java_new_class_instance(String class_id);

  public ImageIcon get_icon(String filename);

  public void show_url(String url);

  public void log_message(String caller, Object object);

  public boolean write_data(sopc_context context);

  public void close_wizard(sopc_context context);
}
