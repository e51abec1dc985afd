package brarovia.d_jit.com;

/**
 * Crossing angle of a Poi in radians, smoothed over the last three values pushed so that one noisy
 * fix does not decide a warning.
 */
public class Angle {
	private static final int SIZE = 3;
	private final double[] values = new double[SIZE];
	private int count = 0;
	private int next = 0;

	public void push(double angle) {
		values[next] = angle;
		next = (next + 1) % SIZE;
		if (count < SIZE) count++;
	}

	// Mean of the kept values, 0 before the first push.
	public double get() {
		if (count == 0) return 0;
		double sum = 0;
		for (int i = 0; i < count; i++) sum += values[i];
		return sum / count;
	}
}
