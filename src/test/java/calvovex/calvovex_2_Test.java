/*
 * Checks calvovex_2's number helpers: reading decimal or hex text with a fallback default, and
 * writing addresses, span bit counts and frequencies as text.
 */
package calvovex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class calvovex_2_Test
{
  @Test
  public void numbers_read_as_decimal_or_hex_and_fall_back_to_the_default()
  {
    assertEquals(32, calvovex_2.parse_long("0x20", 7L));
    assertEquals(20, calvovex_2.parse_int(" 20 ", 7));
    assertEquals(7, calvovex_2.parse_long("twenty", 7L));
    // Even without a 0x prefix, the text is read as hex, so 20 gives 32.
    assertEquals(32, calvovex_2.parse_long_as_hex("20", -1));
    assertEquals(-1, calvovex_2.parse_long_as_hex("", -1));
  }

  @Test
  public void addresses_spans_and_frequencies_are_written_as_the_model_reads_them()
  {
    assertEquals("0x00001000", calvovex_2.long_to_address(0x1000, 32));
    assertEquals("", calvovex_2.long_to_address(-1, 32));
    // 4096 is exactly 2^12, so it needs 12 bits; 5000 lies between 4096 and 8192, so it needs 13.
    assertEquals(12, calvovex_2.convert_span_to_bits(4096));
    assertEquals(13, calvovex_2.convert_span_to_bits(5000));
    assertEquals("50000000", calvovex_2.double_to_string(Double.valueOf(5.0e7)));
    assertEquals("0.5", calvovex_2.double_to_string(Double.valueOf(0.5)));
  }
}
