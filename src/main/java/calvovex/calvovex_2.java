package calvovex;

import java.math.BigDecimal;

import javax.swing.ImageIcon;

/**
 * Static helpers of the wizard runner. Calls that need the running wizard go to the controller
 * that calvovex_standalone registers.
 */
public class calvovex_2
{
  public static final String NL = System.getProperty("line.separator");

  public static boolean m_debug = false;

  public static int m_debug_level = 0;

  public static boolean m_debug_outline = false;

  private static calvovex_interface m_controller = null;

  public static void set_controller(calvovex_interface controller)
  {
    m_controller = controller;
  }

  public static calvovex_interface get_controller()
  {
    return m_controller;
  }

  public static void close_wizard(sopc_context context)
  {
    if (m_controller != null)
    {
      m_controller.close_wizard(context);
    }
  }

  public static void log_message(String caller, String message)
  {
    if (m_controller != null)
    {
      m_controller.log_message(caller, message);
    }
    else
    {
      System.out.println(caller + ": " + message);
    }
  }

  public static void debug_message(String message)
  {
    debug_message(1, message);
  }

  /**
   * Logged only while debugging at this level or above.
   */
  public static void debug_message(int level, String message)
  {
    if (m_debug && level <= m_debug_level)
    {
      log_message("debug", message);
    }
  }

  /**
   * Made through the wizard's class loader when there is a wizard; null on any failure.
   */
  public static Object java_new_class_instance(String class_name)
  {
    if (m_controller != null)
    {
      return m_controller.java_new_class_instance(class_name);
    }
    try
    {
      return Class.forName(class_name).getDeclaredConstructor().newInstance();
    }
    catch (Throwable e)
    {
      return null;
    }
  }

  public static ImageIcon get_icon(String filename)
  {
    return (m_controller != null) ? m_controller.get_icon(filename) : null;
  }

  public static void show_url(String url)
  {
    if (m_controller != null)
    {
      m_controller.show_url(url);
    }
  }

  public static boolean on_windows()
  {
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
  }

  /*************************************************
   * Numbers
   ************************************************/

  public static int parse_int(String value)
  {
    return parse_int(value, 0);
  }

  public static int parse_int(String value, int default_value)
  {
    return (int) parse_long(value, (long) default_value);
  }

  public static long parse_long(String value, int default_value)
  {
    return parse_long(value, (long) default_value);
  }

  /**
   * Decimal, or hex after "0x"; the default when the text is no number.
   */
  public static long parse_long(String value, long default_value)
  {
    if (value == null)
    {
      return default_value;
    }
    String s = value.trim();
    try
    {
      if (s.startsWith("0x") || s.startsWith("0X"))
      {
        return Long.parseLong(s.substring(2), 16);
      }
      return Long.parseLong(s);
    }
    catch (NumberFormatException e)
    {
      return default_value;
    }
  }

  /**
   * Hex whether or not "0x" leads; the default when the text is no hex number.
   */
  public static long parse_long_as_hex(String value, int default_value)
  {
    if (value == null)
    {
      return default_value;
    }
    String s = value.trim();
    if (s.startsWith("0x") || s.startsWith("0X"))
    {
      s = s.substring(2);
    }
    try
    {
      return Long.parseLong(s, 16);
    }
    catch (NumberFormatException e)
    {
      return default_value;
    }
  }

  /**
   * "0x" and the address in as many hex digits as the width needs; "" for a negative address.
   */
  public static String long_to_address(long address, int width)
  {
    if (address < 0)
    {
      return "";
    }
    String hex = Long.toHexString(address);
    StringBuffer buffer = new StringBuffer("0x");
    for (int i = hex.length(); i < (width + 3) / 4; i++)
    {
      buffer.append('0');
    }
    return buffer.append(hex).toString();
  }

  /**
   * The number of address bits that cover the span: 4096 gives 12, 5000 gives 13.
   */
  public static int convert_span_to_bits(long span)
  {
    int bits = 0;
    while (bits < 63 && (1L << bits) < span)
    {
      bits++;
    }
    return bits;
  }

  /**
   * Plain decimal text without a trailing ".0": 5.0E7 gives "50000000".
   */
  public static String double_to_string(Double value)
  {
    return BigDecimal.valueOf(value.doubleValue()).stripTrailingZeros().toPlainString();
  }
}
