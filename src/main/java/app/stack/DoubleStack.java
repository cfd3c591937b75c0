/*
 * Keeps doubles in an array, with top indexing the last pushed value and -1 meaning empty; pop
 * throws EmptyStackException when empty, and push grows a full array.
 */
package app.stack;

import java.util.EmptyStackException;

//Stack for values
//Pilha pra valores

public class DoubleStack {
	private double[] values;
	private int top;

	public DoubleStack() {
		this(5);
	}

	DoubleStack(int capacity) {
		if (capacity <= 0)
			throw new IllegalArgumentException("Stack's capacity must be positive");
		values = new double[capacity];
		top = -1;
	}

	public double pop() {
		int oldTop = top;
		if (oldTop == -1)
			throw new EmptyStackException();
		top = oldTop - 1;
		return values[oldTop];
	}

	public void push(double item) {
		int newTop = top + 1;
		if (newTop == values.length) {
			// Grows by about a fifth plus one, so a capacity of 5 becomes (int)(6.0) + 1 = 7.
			double[] newVals = new double[(int) (values.length * 1.2) + 1];
			System.arraycopy(values, 0, newVals, 0, values.length);
			values = newVals;
		}
		values[++top] = item;
	}

	int size() {
		return top + 1;
	}
}
