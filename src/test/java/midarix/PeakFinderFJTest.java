/*
 * Unit tests for PeakFinderFJ that build histograms of rounded Gaussian bumps and check the
 * positions, bounds, counts and heights of the peaks it returns. They also check how option flags,
 * the peak cap, cached results and debug tracing change the result. After each test, a throwaway
 * finder built on null sets the peak cap back to 500 and turns debug off.
 */
package midarix;

import com.treestar.flowjo.core.histogram.DiscreteFunction;
import com.treestar.flowjo.core.histogram.PeakInfo;
import com.treestar.flowjo.core.histogram.PeakList;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.*;

public class PeakFinderFJTest {
    /**
     * 256 buckets holding a Gaussian peak for each {centre, height, sigma}, rounded to whole events.
     */
    private static double[] histogram(double[]... peaks) {
        // The 256 buckets are enough for centres up to 180 with room for several sigmas on either
        // side.
        double[] buckets = new double[256];
        // Overlapping peaks add bucket by bucket, so a shared tail holds the rounded sum of both
        // curves.
        for (double[] peak : peaks)
            for (int i = 0; i < buckets.length; i++)
                buckets[i] += Math.round(peak[1] * Math.exp(-0.5 * Math.pow((i - peak[0]) / peak[2], 2)));
        return buckets;
    }

    /**
     * A peak of height 500 and sigma 8 at bucket 60, and a taller, narrower peak of height 1000
     * and sigma 5 at bucket 180.
     */
    private static final double[] TWO_PEAKS = histogram(new double[]{60, 500, 8}, new double[]{180, 1000, 5});

    @After
    public void restoreSharedSettings() {
        new PeakFinderFJ(null).setMaxPeaks(500);
        new PeakFinderFJ(null).debugPeakFinder(false);
    }

    @Test
    public void findsPeaksSortedByPosition() {
        PeakList peaks = new PeakFinderFJ(new DiscreteFunction(TWO_PEAKS)).findPeaks();
        assertEquals(2, peaks.size());
        PeakInfo first = peaks.get(0), second = peaks.get(1);
        // The median position of bucket i's events is i + 0.5.
        assertEquals(60.5, first.getPosition(), 0.05);
        assertEquals(180.5, second.getPosition(), 0.05);
        assertEquals(500, first.getPeakHeight(), 0);
        assertEquals(1000, second.getPeakHeight(), 0);
        // Each peak spans well over two sigmas on either side, and the first peak's bounds end
        // before the second peak's bounds begin.
        assertTrue(first.getLow() < 45 && first.getHigh() > 75 && first.getHigh() < second.getLow());
        assertTrue(second.getLow() < 170 && second.getHigh() > 190);
        // A symmetric peak gets the same half width, and so the same bound, on each side.
        assertEquals(first.getHigh() - 60, 60 - first.getLow(), 0);
        assertEquals(second.getHigh() - 180, 180 - second.getLow(), 0);
        // A Gaussian's area is height times sigma times sqrt(2π): 500 * 8 * 2.5066 is about 10026
        // events, and 1000 * 5 * 2.5066 is about 12533.
        assertEquals(500 * 8 * Math.sqrt(2 * Math.PI), first.getCount(), 10);
        assertEquals(1000 * 5 * Math.sqrt(2 * Math.PI), second.getCount(), 10);
        // The median of a lone event in bucket 4 lies halfway into the bucket.
        assertEquals(4.5, new PeakFinderFJ(new DiscreteFunction(new double[]{0, 0, 0, 0, 1, 0, 0, 0})).findPeaks().get(0).getPosition(), 0);
    }

    @Test
    public void optionFlagsChangeHowPeaksArePlacedAndKept() {
        double[] buckets = histogram(new double[]{60, 1000, 5}, new double[]{120, 8, 3}, new double[]{180, 500, 8});
        PeakInfo mean = new PeakFinderFJ(new DiscreteFunction(buckets)).findPeaks(PeakFinderFJ.PeakFind_UseMean).get(0);
        double sum = 0, weighted = 0;
        // The loop includes both bound channels, so the expected mean and count cover every
        // channel from low to high.
        for (int chan = (int) mean.getLow(); chan <= mean.getHigh(); chan++) {
            sum += buckets[chan];
            weighted += chan * buckets[chan];
        }
        assertEquals(weighted / sum, mean.getPosition(), 1e-9);
        assertEquals(sum, mean.getCount(), 0);

        // The small peak at 120 is below the height threshold, kept with AllPeaks, and then
        // dropped again by MinOnePercent: its 60 events are under 1% of all events.
        assertEquals(2, new PeakFinderFJ(new DiscreteFunction(buckets)).findPeaks().size());
        PeakList all = new PeakFinderFJ(new DiscreteFunction(buckets)).findPeaks(PeakFinderFJ.PeakFind_AllPeaks);
        assertEquals(3, all.size());
        assertEquals(120.5, all.get(1).getPosition(), 0.05);
        // All events total about 12533 + 60 + 10026, or 22619, so the 1% floor is about 226
        // events.
        assertEquals(2, new PeakFinderFJ(new DiscreteFunction(buckets))
                .findPeaks(PeakFinderFJ.PeakFind_AllPeaks | PeakFinderFJ.PeakFind_MinOnePercent).size());
    }

    @Test
    public void maxPeaksCapsTheSearch() {
        PeakFinderFJ finder = new PeakFinderFJ(new DiscreteFunction(TWO_PEAKS));
        finder.setMaxPeaks(1);
        PeakList peaks = finder.findPeaks();
        assertEquals(1, peaks.size());
        // With a cap of one, only the peak at 180 is kept, because the search starts at the
        // tallest bucket, as the debug trace below also shows.
        assertEquals(180.5, peaks.get(0).getPosition(), 0.05);
    }

    @Test
    public void resultIsKeptUntilCleared() {
        PeakFinderFJ finder = new PeakFinderFJ(new DiscreteFunction(TWO_PEAKS));
        double median = finder.findPeaks().get(0).getPosition();
        // The second call passes UseMean but gets the median position back, because the first
        // result is returned until clearPeaks runs.
        assertEquals(median, finder.findPeaks(PeakFinderFJ.PeakFind_UseMean).get(0).getPosition(), 0);
        finder.clearPeaks();
        // The mean position of bucket i's events is i.
        assertEquals(60, finder.findPeaks(PeakFinderFJ.PeakFind_UseMean).get(0).getPosition(), 0.05);
    }

    @Test
    public void countIncludesTheUpperBoundChannel() {
        // A pile-up rising to the last bucket, whose events the upper bound channel holds most of.
        double[] buckets = histogram(new double[]{60, 1000, 5});
        // Buckets 250 to 255 get 25, 50, 75, 100, 125 and 150, which sum to 25 * 21, or 525
        // events.
        for (int i = 250; i < 256; i++)
            buckets[i] = 25 * (i - 249);
        PeakInfo median = new PeakFinderFJ(new DiscreteFunction(buckets)).findPeaks().get(1);
        PeakInfo mean = new PeakFinderFJ(new DiscreteFunction(buckets)).findPeaks(PeakFinderFJ.PeakFind_UseMean).get(1);
        assertEquals(255, median.getHigh(), 0);
        assertEquals(525, mean.getCount());
        // The median and mean paths must agree on the count that includes the channel at the upper
        // bound.
        assertEquals(mean.getCount(), median.getCount());
    }

    @Test
    public void heightThresholdIsAShareOfTheMeanPeakHeight() {
        // After one peak of height 1000, the threshold is 100, or 10 with UseSmallPeakHeight.
        double[] buckets = histogram(new double[]{60, 1000, 5}, new double[]{180, 70, 8});
        // The peak of height 70 falls below a threshold of 100, so only the peak at 60 is found.
        assertEquals(1, new PeakFinderFJ(new DiscreteFunction(buckets)).findPeaks().size());
        assertEquals(2, new PeakFinderFJ(new DiscreteFunction(buckets))
                .findPeaks(PeakFinderFJ.PeakFind_UseSmallPeakHeight).size());
    }

    @Test
    public void debugTracesTheSearch() {
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Autoflush keeps each traced line in the buffer as it is written, and the finally block
        // restores standard error even when the search throws.
        System.setErr(new PrintStream(trace, true));
        try {
            PeakFinderFJ finder = new PeakFinderFJ(new DiscreteFunction(TWO_PEAKS));
            finder.debugPeakFinder(true);
            finder.findPeaks();
        } finally {
            System.setErr(err);
        }
        String n = System.lineSeparator();
        // The trace starts at the tallest mode, follows each peak in direction 0 and then
        // direction 1, and ends with one more loop start that finds nothing further.
        assertEquals("top of loop" + n + "mode 180 mode value: 1000.0" + n + "new peak, direction 0" + n
                + "new peak, direction 1" + n + "top of loop" + n + "mode 60 mode value: 500.0" + n
                + "new peak, direction 0" + n + "new peak, direction 1" + n + "top of loop" + n, trace.toString());
    }
}
