// Stand-in for the host application's MathUtil: only what PeakFinderFJ calls.
package com.treestar.lib.numeric;

public class MathUtil {
    /**
     * @return value clamped to [low, high]
     */
    public static double pin(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    public static int pin(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * @return whether low <= value <= high
     */
    public static boolean inRange(double value, double low, double high) {
        return value >= low && value <= high;
    }

    /**
     * Fits the least-squares line through the points (i, values[i]) for i from start to
     * start + count - 1.
     *
     * @return {slope, intercept}
     */
    public static double[] slopeIntercept(double[] values, int start, int count) {
        double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0;
        for (int i = start; i < start + count; i++) {
            sumX += i;
            sumY += values[i];
            sumXY += i * values[i];
            sumXX += (double) i * i;
        }
        double slope = (count * sumXY - sumX * sumY) / (count * sumXX - sumX * sumX);
        return new double[]{slope, (sumY - slope * sumX) / count};
    }
}
