package calvovex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

/**
 * Class for a menu in the calvovex tree. Renders the menu and the menu
 * with a menu bar.
 */
public class sopc_menu extends sopc_section {
  
  /**
   * This table is static and keyed by frame and toolbar name, so the menus of a frame share its
   * toolbars, and another frame that asks for the same name gets a toolbar of its own.
   */
  private static Hashtable toolbars = null;
  
  public void process_event(sopc_event event) {
    sopc_ui_frame frame = get_frame();
    if (frame == null) return;
    // update the menu bar
    update_menu(frame);
  }
  
  /**
   * Updates the menu for the specified frame.
   * @param frame is the frame to update.
   */
  public void update_menu(sopc_ui_frame frame) {
    // update all menu items for the specified frame
    for (int i=0; i<get_child_count(); i++) {
      sopc_node node = get_child_node(i);
      if (node instanceof sopc_item)                      // menu item?
        update_menu_item(frame, this, (sopc_item)node);
      else if (node instanceof sopc_menu)                 // sub menu?
        ((sopc_menu)node).update_menu(frame);
    }
  }
  
  /**
   * Updates the menu item for the specified frame.
   * @param frame is the frame to update the menu item in.
   * @param parent_menu is the menu containing the menu item.
   * @param item_def is the item definition which may be copied into
   *        the existing menu item.
   */
  public void update_menu_item(sopc_ui_frame frame, sopc_menu parent_menu, sopc_item item_def) {

    JMenuBar menubar = frame.get_menu_bar();
    if (menubar == null) return;                  // cannot do anything?

    JMenu menu = get_menu(frame, menubar, parent_menu);
    if (menu == null) return;         // cannot do anything?

    JMenuItem item = get_menu_item(frame, menubar, menu, item_def);
    if (item == null) return;         // cannot do anything?

    // enabled?
    boolean enabled = item_def.get_assignment_bool ("enable", true) && frame.get_assignment_bool("enable", true);
    // get the UI page object that this menu is part of
    if (enabled) {
      // turn off the menu if not part of active pages UI page.
      sopc_ui_pages pages_ui = frame.get_pages_ui();
      if (pages_ui != null) {
        // get menu's parent UI page
        sopc_node node = parent_menu.get_parent_node();
        sopc_ui active_page = pages_ui.get_selected_page();
        while (node != null) { 
          // Any sopc_ui_page between the menu and the nearest sopc_ui_pages that is not the
          // selected page disables the item. The walk stops at that sopc_ui_pages, so pages
          // further out are not checked.
          if ((node instanceof sopc_ui_page) && (node != active_page)){
            enabled = false;
            break;
          } else if (node instanceof sopc_ui_pages) {
            break;
          }
          node = node.get_parent_node();
        }
      }
    }
    item.setEnabled(enabled);                                     // set enable state
  }

  /**
   * Gets the menu for a menu definition from the menu bar, creating it if needed.
   * @param frame is the parent frame of the menu.
   * @param bar is the menubar to get the menu from.
   * @param menu_def is the menu definition.
   * @return the menu found or created, or null if not visible.
   */
  JMenu get_menu (sopc_ui_frame frame, JMenuBar bar, sopc_menu menu_def) {

    if (!get_assignment_bool("visible", true)) return null;
    
    String menu_title = menu_def.get_html_assignment("title");
    int help_menu_index = -1;
    String help_string = "Help";
    if (bar == null) {                                    // no menu bar?
      return null;
    }
    // look for an existing matching menu
    for (int j=0; j<bar.getMenuCount(); j++) {
      JMenu cur_menu = bar.getMenu(j);
      if (cur_menu != null) {
        String cur_menu_name = cur_menu.getText();
        if ( !menu_title.equals(help_string) && cur_menu_name.equals(help_string))
             help_menu_index = j;
        if (menu_title.equals(cur_menu.getText()))
          return cur_menu;
      }
    }
    // create a new menu
    JMenu new_menu = new JMenu(menu_title);
    String mnemonic = menu_def.get_assignment("key", "");
    // The first character of "key" becomes the mnemonic.
    if (!mnemonic.equals(""))
      new_menu.setMnemonic(mnemonic.charAt(0));
    // get optional icon associated with the menu
    String icon_name = menu_def.get_assignment("icon");
    if (icon_name.length()>0) {
      new_menu.setIcon(calvovex_2.get_icon(icon_name));
    }
    // in right aligned? add menu right aligned
    if (menu_def.get_assignment("align").equals("right")) {
      // The glue goes where this menu goes, before the help menu if there is one, and pushes this
      // menu, and any added after it, to the right end of the bar.
      bar.add(Box.createHorizontalGlue(), help_menu_index);
      if (help_menu_index >= 0)
        help_menu_index++;
    }
    // add the menu to a menu bar, before the help menu if there is one
    bar.add(new_menu, help_menu_index); 
    // make sure the toolbar for this menu exists
    String toolbar_name = menu_def.get_assignment("toolbar");
    // The toolbar is fetched only so that it gets created and placed in its container.
    if (toolbar_name.length()>0) {
      get_toolbar(frame, toolbar_name);
    }
    return new_menu;
  }
  
  /**
   * Gets a menu item from a menu to be updated.
   * @param frame is the parent frame of the menu.
   * @param bar is the menubar containing the menu.
   * @param menu is the menu to add the item to.
   * @param item_def is the item definition for the item.
   * @return the new menu item or null if the item is not visible.
   */
  JMenuItem get_menu_item (sopc_ui_frame frame, JMenuBar bar, JMenu menu, sopc_item item_def) {
    if (!item_def.get_assignment_bool("visible", true)) return null;
    
    String item_title = item_def.get_html_assignment("title");
    // look for an existing matching menu item within the menu first
    for (int j=0; j<menu.getItemCount(); j++) {
      JMenuItem cur_item = menu.getItem(j);
      // Existing items are matched by title text. Only the checkbox state is refreshed, so action,
      // icon and other settings apply only when the item is first created.
      if ((cur_item != null) && (cur_item.getText().equals(item_title))) {
        if (cur_item instanceof JCheckBoxMenuItem) {
          JCheckBoxMenuItem checkbox = (JCheckBoxMenuItem) cur_item;
          checkbox.setState(item_def.get_assignment_bool("value", false));
        }
        return cur_item;
      }
    }
    // create a checkbox or normal item based on type parameter
    JMenuItem new_item = null;
    String item_type = item_def.get_assignment("type", "");
    if (item_type.equals("boolean")) {
      new_item = new JCheckBoxMenuItem(item_title);
    } else {
      new_item = new JMenuItem(item_title);
    }
    String mnemonic = item_def.get_assignment("key", "");
    if (!mnemonic.equals(""))
      new_item.setMnemonic(mnemonic.charAt(0));
    // add the action associate with the menu item if it exists
    String action = item_def.get_assignment("action", "");
    if (!action.equals(""))
      new_item.addActionListener(new menu_action(item_def, action));
    // add the way to URL associated with menu item if it exists
    if (!item_def.get_assignment("url").equals(""))
      new_item.addActionListener(new menu_url(item_def));
    // add menu item image
    String image_name = item_def.get_assignment("image", "");
    // "image" takes precedence over "icon".
    if (image_name.equals("")) image_name = item_def.get_assignment("icon", "");
    if (!image_name.equals(""))
      new_item.setIcon(calvovex_2.get_icon(image_name));
    // add tooltip if debugging
    if (calvovex_2.m_debug && (action.length()>0))
        new_item.setToolTipText(action);
    // append the menu item to the menu
    menu.add(new_item);
    // add a separator if specified
    boolean separator = item_def.get_assignment_bool("separator", false);
    if (separator)
      menu.add(new JSeparator());
    // get optional toolbar for the menu item
    String toolbar_name = item_def.get_assignment("toolbar");
    if (toolbar_name.length()>0) {
      // For example, "/main-" uses toolbar "/main" and puts a separator after the button. The
      // item's own "separator" setting also adds one.
      if (toolbar_name.endsWith("-")) {       // trailing '-' adds a separator after the button
        separator = true;
        toolbar_name = toolbar_name.substring(0, toolbar_name.length()-1);
      }
      JToolBar toolbar = get_toolbar(frame, toolbar_name);
      if (toolbar != null) {
        JButton tool_button = new JButton(item_title, calvovex_2.get_icon(image_name));
        // the button does what the item does, and is enabled when the item is
        for (ActionListener listener : new_item.getActionListeners())
          tool_button.addActionListener(listener);
        new_item.addPropertyChangeListener("enabled", e -> tool_button.setEnabled(((Boolean) e.getNewValue()).booleanValue()));
        toolbar.add(tool_button);
        if (separator)
          toolbar.add(new JToolBar.Separator());                                            // add separator
      }
    }
    return new_item;
  }

  /**
   * Gets or creates a toolbar to use for toolbars.
   */
  JToolBar get_toolbar (sopc_ui_frame frame, String toolbar_id) {
    if (toolbars == null)                            // toolbar table not intialized yet?
      toolbars = new Hashtable();
    // get the toolbar paired with the frame and the name
    Object key = Arrays.asList(frame, toolbar_id);
    Object obj = toolbars.get(key);
    if (obj instanceof JToolBar)                    // existing toolbar?
      return (JToolBar) obj;
    // create a toolbar and add to root indicated in name
    JToolBar new_toolbar = new JToolBar(toolbar_id);
    JRootPane root_pane = frame.get_root_pane();
    Container container;
    // The prefix picks the container: "//" is the menu bar, "/" is the root content pane, and
    // anything else is the parent UI's container. "//" must be tested first because it also starts
    // with "/".
    if (toolbar_id.startsWith("//"))              // under menu?
      container = frame.get_menu_bar();
    else if (toolbar_id.startsWith("/"))         // root toolbar?
      container = root_pane.getContentPane();
    else                                        // pane toolbar?
      container = get_parent_ui().get_container();
    // insert the toolbar into the container with the border layout
    if (container instanceof JSplitPane) {   // if split pane, add to into left container if it exists
      Component left_container = ((JSplitPane) container).getLeftComponent();
      if (left_container instanceof Container)
        container = (Container) left_container;
    }
    LayoutManager manager = container.getLayout();
    // With a BorderLayout the toolbar goes on the top edge. A container without a layout manager
    // gets no toolbar, yet the name is still registered below.
    if (manager instanceof BorderLayout)
      container.add(new_toolbar, BorderLayout.PAGE_START);
    else if (manager != null)
      container.add(new_toolbar);
    // add the new toolbar to the toolbar list
    toolbars.put(key, new_toolbar);
    return new_toolbar;
  }
  
  /**
   * Internal class for issuing a menu action.
   */
  class menu_action implements ActionListener {
    sopc_node m_me;
    String m_action;
    public menu_action(sopc_node me, String action) {
      m_me = me;
      m_action = action;
    }
    public void actionPerformed(ActionEvent e) {
        // The action string is fixed when the item is created. It is recorded before it runs,
        // since wizard_finish ends the program.
        if (m_me.get_frame() instanceof sopc_ui_wizard)
          ((sopc_ui_wizard) m_me.get_frame()).record_event(m_action);
        m_me.post_event(m_action);
    }
  }
  
  /**
   * Internal class for issuing an URL.
   */
  class menu_url implements ActionListener {
    sopc_section m_me;
    public menu_url(sopc_section me) {
      m_me = me;
    }
    public void actionPerformed(ActionEvent e) {
        // The URL is read at click time, so later changes to "url" take effect.
        String url = m_me.get_assignment ("url");
        if (!url.equals(""))
          calvovex_2.show_url(url);
    }
  }
}
