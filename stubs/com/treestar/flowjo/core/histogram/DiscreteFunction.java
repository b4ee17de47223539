// Stand-in for the host application's DiscreteFunction: only what PeakFinderFJ calls.
package com.treestar.flowjo.core.histogram;

/**
 * A histogram: one value per bucket, buckets 0 to size - 1.
 */
public class DiscreteFunction {
    private final double[] values;

    public DiscreteFunction(double[] values) {
        this.values = values.clone();
    }

    public Range getRange() {
        return new Range(0, values.length);
    }

    public double getValue(int bucket) {
        return values[bucket];
    }

    /**
     * The buckets' range: from getMin() up to getMax(), the number of buckets.
     */
    public static class Range {
        private final int min, max;

        public Range(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }
}
