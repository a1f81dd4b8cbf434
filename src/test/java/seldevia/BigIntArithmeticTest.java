/*
 * Checks the string-based big integer helpers: powers including exponent zero, multiplication, and
 * additions whose carry lengthens the result.
 */
package seldevia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BigIntArithmeticTest
{
  @Test
  public void powMultiplyAndAddCarry()
  {
    assertEquals("18446744073709551616", BigIntArithmetic.pow("2", 64));
    assertEquals("1", BigIntArithmetic.pow("7", 0));
    assertEquals("9801", BigIntArithmetic.multiply("99", "99"));
    assertEquals("102", BigIntArithmetic.add("95", "7"));
    assertEquals("1000", BigIntArithmetic.add("1", "999"));
  }
}
