package calvovex;
// PLACEHOLDER
public class sopc_parser
{
  public static void add_function_class(String name, String java_class) { }
}
