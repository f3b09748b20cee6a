package calvovex;
// PLACEHOLDER
public class sopc_ui_pages extends sopc_ui
{
  public sopc_ui get_selected_page() { return null; }
}
