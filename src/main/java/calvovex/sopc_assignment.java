package calvovex;
// PLACEHOLDER
public class sopc_assignment extends sopc_node
{
  public boolean has_expression() { return false; }
}
