package calvovex;

/**
 * A PAGE: one tab of its sopc_ui_pages.
 */
public class sopc_ui_page extends sopc_ui
{
} // end class sopc_ui_page
