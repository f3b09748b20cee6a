package sopc_builder;
// PLACEHOLDER
public class sopc_builder_2
{
  public static String get_version() { return ""; }
}
