package calvovex;
// PLACEHOLDER
public class sopc_item extends sopc_section
{
}
