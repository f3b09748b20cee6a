package calvovex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class cmdline_args_Test
{
  /**
   * A switch's value, and "1" for a switch without one, reach the root context.
   */
  @Test
  public void switches_reach_the_root_context()
  {
    sopc_context context = new sopc_context();
    calvovex_standalone.set_cmdline_args(new String[] { "--system_name=cpu_sys", "--refresh" }, context);
    assertEquals("cpu_sys", context.get_root_arg("system_name"));
    assertEquals("1", context.get_root_arg("refresh"));
  }
}
