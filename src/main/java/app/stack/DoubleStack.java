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
		double[] vals = values;
		top = oldTop - 1;
		return vals[oldTop];
	}

	public void push(double item) {
		int newTop = top + 1;
		double[] vals = values;
		if (newTop == vals.length) {
			double[] newVals = new double[(int) (vals.length * 1.2) + 1];
			System.arraycopy(vals, 0, newVals, 0, vals.length);
			values = newVals;
		}
		values[++top] = item;
	}

	int size() {
		return top + 1;
	}
}
