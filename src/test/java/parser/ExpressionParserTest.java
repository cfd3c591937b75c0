/*
 * Checks ExpressionParser through getValue: precedence, left grouping of - and /, parentheses,
 * unary minus even after an operator, and IllegalArgumentException on malformed input.
 */
package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExpressionParserTest {

	private static double eval(String input) {
		return new ExpressionParser(input).parse().getValue();
	}

	@Test
	public void precedenceAndLeftAssociativity() {
		assertEquals(14, eval("2+3*4"), 0);
		// 10-4-3 = (10-4)-3 = 3, whereas right grouping would give 9.
		assertEquals(3, eval("10-4-3"), 0);
		assertEquals(1, eval("8/4/2"), 0);
		assertEquals(3, eval("1.5*2"), 0);
	}

	@Test
	public void parenthesesAndUnaryMinus() {
		assertEquals(20, eval("(2+3)*4"), 0);
		assertEquals(-6, eval("-2*3"), 0);
		assertEquals(-6, eval("2*-3"), 0);
		assertEquals(5, eval("2--3"), 0);
		assertEquals(-3, eval("-(1+2)"), 0);
	}

	@Test
	public void malformedInputThrows() {
		// fail throws AssertionError, which the catch does not take, so any accepted input fails
		// the test.
		for (String bad : new String[] { "", "2+", "*2", "(2", "2)", "2 3", "1.2.3", "2a" }) {
			try {
				eval(bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
