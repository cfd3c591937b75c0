/*
 * Evaluates an arithmetic string in one left-to-right pass using two stacks. Numbers go on values,
 * while operators and open parentheses go on operators. A pending operator is applied when an
 * operator of equal or lower precedence arrives, at a closing parenthesis, or at the end. The
 * expectOperand flag decides how each character is read, which is how unary minus is told apart
 * from subtraction. Neither stack is reset by parse, so each instance serves one input.
 */
package parser;

import app.stack.DoubleStack;

import java.util.ArrayDeque;

/**
 * Avalia expressoes aritmeticas da calculadora: numeros com ponto decimal, + - * /, parenteses e
 * menos unario. Entrada mal formada lanca IllegalArgumentException.
 */
public class ExpressionParser {

	/** Resultado da avaliacao */
	public static class Expression {
		private final double value;

		Expression(double value) {
			this.value = value;
		}

		public double getValue() {
			return value;
		}
	}

	/**
	 * Marks unary minus on the operator stack; precedence 3 binds it tighter than * and /, so
	 * "-2*3" negates 2 first and gives -6.
	 */
	private static final char NEGATE = 'u';

	private final String input;
	private final DoubleStack values = new DoubleStack();
	private final ArrayDeque<Character> operators = new ArrayDeque<Character>();

	public ExpressionParser(String input) {
		this.input = input;
	}

	public Expression parse() {
		boolean expectOperand = true;
		int i = 0;
		while (i < input.length()) {
			char ch = input.charAt(i);
			if (Character.isWhitespace(ch)) {
				i++;
			} else if (Character.isDigit(ch) || ch == '.') {
				if (!expectOperand)
					throw error(i);
				int start = i;
				// Digits and dots are gathered greedily; Double.parseDouble then throws
				// NumberFormatException, itself an IllegalArgumentException, for runs such as
				// "1.2.3" or ".".
				while (i < input.length() && (Character.isDigit(input.charAt(i)) || input.charAt(i) == '.'))
					i++;
				values.push(Double.parseDouble(input.substring(start, i)));
				expectOperand = false;
			} else if (ch == '(' && expectOperand) {
				operators.push(ch);
				i++;
			} else if (ch == ')' && !expectOperand) {
				while (!operators.isEmpty() && operators.peek() != '(')
					apply(operators.pop());
				if (operators.isEmpty())
					throw error(i);
				operators.pop();
				i++;
			} else if (ch == '-' && expectOperand) {
				// A minus where an operand is expected is unary; "--2" stacks two markers and
				// yields 2.
				operators.push(NEGATE);
				i++;
			} else if ("+-*/".indexOf(ch) != -1 && !expectOperand) {
				// Popping on equal precedence makes binary operators left-associative: "8-3-2"
				// computes 8-3 first and gives 3.
				while (!operators.isEmpty() && operators.peek() != '(' && precedence(operators.peek()) >= precedence(ch))
					apply(operators.pop());
				operators.push(ch);
				expectOperand = true;
				i++;
			} else {
				throw error(i);
			}
		}
		// Catches empty input and a trailing operator such as "1+".
		if (expectOperand)
			throw error(i);
		while (!operators.isEmpty()) {
			char op = operators.pop();
			if (op == '(')
				throw error(i);
			apply(op);
		}
		return new Expression(values.pop());
	}

	private static int precedence(char op) {
		switch (op) {
		case NEGATE:
			return 3;
		case '*':
		case '/':
			return 2;
		default:
			return 1;
		}
	}

	private void apply(char op) {
		if (op == NEGATE) {
			values.push(-values.pop());
			return;
		}
		// The right operand was pushed last, so it comes off first: "7-2" gives a=7, b=2.
		double b = values.pop();
		double a = values.pop();
		switch (op) {
		case '+':
			values.push(a + b);
			break;
		case '-':
			values.push(a - b);
			break;
		case '*':
			values.push(a * b);
			break;
		default:
			values.push(a / b);
			break;
		}
	}

	private IllegalArgumentException error(int pos) {
		return new IllegalArgumentException("Expressao invalida na posicao " + pos + ": " + input);
	}
}
