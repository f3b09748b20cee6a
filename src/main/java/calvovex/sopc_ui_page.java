package calvovex;
// PLACEHOLDER
public class sopc_ui_page extends sopc_ui
{
}
