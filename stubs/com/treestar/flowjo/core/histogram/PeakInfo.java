// Stand-in for the host application's PeakInfo: only what PeakFinderFJ calls.
package com.treestar.flowjo.core.histogram;

/**
 * One peak: its position, its bounds, its event count and its height. Peaks sort by position.
 */
public class PeakInfo implements Comparable<PeakInfo> {
    private double low, high, position, peakHeight;
    private int count;

    public void setBounds(double low, double high) {
        this.low = low;
        this.high = high;
    }

    public double getLow() {
        return low;
    }

    public double getHigh() {
        return high;
    }

    public void setPeakHeight(double height) {
        peakHeight = height;
    }

    public double getPeakHeight() {
        return peakHeight;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void incCount(double events) {
        count += events;
    }

    public int getCount() {
        return count;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    public double getPosition() {
        return position;
    }

    public int compareTo(PeakInfo other) {
        return Double.compare(position, other.position);
    }
}
