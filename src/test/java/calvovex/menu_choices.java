package calvovex;

import java.util.Arrays;

import javax.swing.JMenu;

/**
 * Opens the wizard as calvovex_standalone's main does, without a window, then chooses the menu
 * items whose paths follow "--choose", one by one, as a user does in the window.
 */
public class menu_choices
{
  public static void main(String[] args)
  {
    int choose = Arrays.asList(args).indexOf("--choose");
    sopc_ui wizard = new calvovex_standalone(Arrays.copyOf(args, choose)).run(null);
    for (String path : Arrays.copyOfRange(args, choose + 1, args.length))
    {
      sopc_item item = (sopc_item) wizard.get_child_by_path(path);
      ((sopc_menu) item.get_parent()).get_menu_item(wizard.get_frame(), null, new JMenu(), item).doClick();
    }
  }
}
