/*
 * Finds peaks in a histogram by repeated greedy extraction: copy the bucket values, take the
 * highest remaining bucket as a mode, and walk outward each way to bound the peak using its
 * estimated half width at half max and a local regression slope. It then records the peak's
 * position (median or mean) and count, and zeroes the walked range so the next pass finds the
 * next-highest peak. Option bits passed to findPeaks tune bounding and the size thresholds that
 * accept a peak. Results are cached in fPeaks until clearPeaks is called. The cap and debug switch
 * are static, so setters affect every instance.
 */
package midarix;

import com.treestar.flowjo.core.histogram.DiscreteFunction;
import com.treestar.flowjo.core.histogram.PeakInfo;
import com.treestar.flowjo.core.histogram.PeakList;
import com.treestar.lib.Debug;
import com.treestar.lib.numeric.MathUtil;

import java.util.Collections;

public class PeakFinderFJ {
    /**
     * Static, so setMaxPeaks changes the cap for every instance, not only the one it is called on.
     */
    static int MaxPeaksToFind = 500;
    static boolean debugPeakFind = false;
    private final DiscreteFunction function;
    private final PeakList fPeaks = new PeakList();


    /**
     * @param func the histogram to search for peaks
     */
    public PeakFinderFJ(DiscreteFunction func) {
        function = func;
    }

    /**
     * Controls maximum number of peaks found by peak finding routines.
     *
     * @param max
     */
    public void setMaxPeaks(int max) {
        MaxPeaksToFind = max;
    }

    public void debugPeakFinder(boolean enabled) {
        debugPeakFind = enabled;
    }

    public void clearPeaks() {
        fPeaks.clear();
    }

    /**
     * Bit values meant to be ORed into the optionFlags argument; findPeaks tests each with a mask,
     * and it never reads PeakFind_ExtraSmoothBottom.
     */
    final static public int
            PeakFind_UseMean = 1,
            PeakFind_UseSmallPeakHeight = 2,
            PeakFind_UseSmallPeakArea = 4,
            PeakFind_IgnoreBottom15Percent = 8,
            PeakFind_ExtraSmoothBottom = 16,            // obsolete
            PeakFind_AllPeaks = 32,
            PeakFind_DropTo10Percent = 64,
            PeakFind_AllowHighShoulders = 128,
            PeakFind_MinOnePercent = 256,
            PeakFind_CompensationTweaks = 512;

    public PeakList findPeaks() {
        return findPeaks(0);
    }

    /**
     * @param optionFlags combination of defined peak options
     */
    public PeakList findPeaks(int optionFlags) {
        // Cached results are returned whatever flags are passed now; call clearPeaks first to
        // search again with different options.
        if (fPeaks.size() > 0)
            return fPeaks;

        int numBuckets = function.getRange().getMax();
        boolean useMean = (optionFlags & PeakFind_UseMean) > 0;
        boolean useSmallHeight = (optionFlags & PeakFind_UseSmallPeakHeight) > 0;
        boolean useSmallArea = (optionFlags & PeakFind_UseSmallPeakArea) > 0;
        boolean ignoreBottom = (optionFlags & PeakFind_IgnoreBottom15Percent) > 0;
        boolean allPeaks = (optionFlags & PeakFind_AllPeaks) > 0;
        boolean peakDrop10Percent = (optionFlags & PeakFind_DropTo10Percent) > 0;
        boolean allowHighShoulderPeaks = (optionFlags & PeakFind_AllowHighShoulders) > 0;
        boolean filterSmallPeaks = (optionFlags & PeakFind_MinOnePercent) > 0;
        boolean compensationTweaks = (optionFlags & PeakFind_CompensationTweaks) > 0;

        double hScale = 1.0;
        int mode = 0;

        // With the bottom-15% option, modes below this bucket are never chosen, e.g. 256 buckets
        // gives 38.
        int peakSearchBottom = ignoreBottom ? (int) (0.15 * numBuckets) : function.getRange().getMin();
        double[] pkBuckets = new double[numBuckets];
        int totalCount = 0;
        for (int i = 0; i < numBuckets; i++)
            totalCount += (pkBuckets[i] = function.getValue(i));

        double maxPeakHeight = 0;
        try {
            double totalPeakHeights = 0;
            int onscalePeaks = 0;

            boolean doneFindingPeaks = false;
            int eventsInAllPeaks = 0;
            while (!doneFindingPeaks && fPeaks.size() < MaxPeaksToFind) {
                if (debugPeakFind)
                    Debug.println("top of loop");
                double modeValue = 0;
                int chan;
                // Strict comparison means the lowest-index bucket wins a tie for the maximum.
                for (chan = peakSearchBottom; chan < numBuckets; chan++) {
                    if (pkBuckets[chan] > modeValue) {
                        modeValue = pkBuckets[chan];
                        mode = chan;
                    }
                }
                if (modeValue == 0) {
                    doneFindingPeaks = true;
                    break;
                }

                if (debugPeakFind)
                    Debug.println("mode " + mode + " mode value: " + modeValue);

                int[] pkBounds = new int[2];
                int[] extendedBounds = new int[2];
                extendedBounds[1] = pkBounds[1] = mode;
                extendedBounds[0] = pkBounds[0] = mode;
                final double halfMax = modeValue / 2;
                final double WIDTHFACTOR = compensationTweaks ? 11 : 1.5;

                int stepSize = -1;
                // Direction 0 walks down with step -1, then direction 1 walks up with step +1.
                for (int direction = 0; direction < 2; direction++, stepSize += 2) {
                    double halfWidthHalfMax = 0;
                    boolean everDroppedBelow75 = false;
                    boolean peakBounded = false;
                    for (chan = mode; chan < numBuckets && chan >= peakSearchBottom && !peakBounded; chan += stepSize) {
                        // The regression window follows the peak's width but is kept between 1/32
                        // and 1/8 of the range, e.g. 8 to 32 buckets for 256.
                        int slopeWidth = (int) MathUtil.pin(halfWidthHalfMax, numBuckets / 32.0, numBuckets / 8.0);
                        int slopeLow = Math.max(0, chan - slopeWidth / 2);
                        int slopeHigh = Math.min(numBuckets - 1, chan + slopeWidth / 2);
                        double[] slopeValues = MathUtil.slopeIntercept(pkBuckets, slopeLow, slopeHigh - slopeLow + 1);
                        double curSlope = slopeValues[0];
                        // Rising means values grow as the walk moves away from the mode, so a
                        // negative slope counts when walking down.
                        boolean rising = direction == 0 ? curSlope < 0 : curSlope > 0;

                        // The half width is known and no bound is set yet. A bucket is treated as
                        // too far out when it lies beyond where a linear drop from the mode would
                        // reach its value, e.g. mode 80, half width 2.5, value 20 predicts width
                        // 3.75.
                        if (halfWidthHalfMax > 0 && pkBounds[direction] == mode) {
                            double curWidth = Math.abs(chan - mode);
                            double predictedWidth = Math.abs(modeValue - pkBuckets[chan]) / halfMax * halfWidthHalfMax;
                            if (pkBuckets[chan] == 0) {
                                pkBounds[direction] = chan;
                                peakBounded = true;
                            } else if (peakDrop10Percent && pkBuckets[chan] > 0.1 * modeValue) {
                                peakBounded = false;
                            } else if (curWidth > WIDTHFACTOR * predictedWidth) {
                                // Sets a bound but keeps walking, so the next branch extends the
                                // cleared range until a zero or rising bucket.
                                pkBounds[direction] = chan;
                            } else if (curWidth > predictedWidth && rising) {
                                pkBounds[direction] = chan;
                                peakBounded = true;
                            }
                        } else if (halfWidthHalfMax > 0) {
                            if (pkBuckets[chan] == 0 || rising) {
                                peakBounded = true;
                            }
                        } else if (pkBuckets[chan] < halfMax) {
                            int prevChan = chan - stepSize;
                            // This estimates the half width at half max, interpolating between
                            // the bucket just passed and chan. For example, with mode 50, halfMax 40,
                            // bucket 53 = 30 and bucket 52 = 60, the value is 3 - 10/20 = 2.5.
                            halfWidthHalfMax = Math.abs(chan - mode) - (halfMax - pkBuckets[chan]) / (pkBuckets[prevChan] - halfMax);
                        } else if (rising && allowHighShoulderPeaks && everDroppedBelow75) {
                            pkBounds[direction] = chan;
                            peakBounded = true;
                        }

                        // halfMax times 1.5 is 75% of the mode height.
                        if (pkBuckets[chan] < halfMax * 75.0 / 50.0)
                            everDroppedBelow75 = true;
                    }

                    // chan is one step past the last bucket visited; pinning keeps the cleared
                    // range inside the array.
                    extendedBounds[direction] = MathUtil.pin(chan, 0, numBuckets - 1);
                    // No bound found means the peak runs to the search edge on that side.
                    if (pkBounds[direction] == mode)
                        pkBounds[direction] = extendedBounds[direction] = (direction == 0) ? peakSearchBottom : numBuckets - 1;

                    if (debugPeakFind)
                        Debug.println("new peak, direction " + direction);
                }

                PeakInfo curPeak = new PeakInfo();

                // A lower bound at or below the search floor is moved to 0, so an ignored bottom
                // region is counted into this peak.
                if (pkBounds[0] <= peakSearchBottom)
                    pkBounds[0] = 0;
                if (extendedBounds[0] <= peakSearchBottom)
                    extendedBounds[0] = 0;
                curPeak.setBounds(pkBounds[0] * hScale, pkBounds[1] * hScale);
                curPeak.setPeakHeight(modeValue);
                if (maxPeakHeight < modeValue)
                    maxPeakHeight = modeValue;
                curPeak.setCount(0);

                if (!useMean) {
                    for (chan = pkBounds[0]; chan <= pkBounds[1]; chan++)
                        curPeak.incCount(pkBuckets[chan]);

                    double seen = 0;
                    // Walks until half the count is reached; for buckets 10, 30, 20 from 0, half
                    // is 30, the loop stops at chan 2 with seen 40.
                    for (chan = pkBounds[0]; chan <= pkBounds[1]; chan++) {
                        if (seen >= (curPeak.getCount() / 2.0))
                            break;
                        seen += pkBuckets[chan];
                    }

                    if (chan == 0) {
                        curPeak.setPosition(chan * hScale);
                    } else {
                        /** this is kind of spooky, not very obvious.  But, what it does is
                         * estimate how far into a channel the half of the count lies; the fraction w/in the channel.
                         * so, we backup one channel to get to the channel where the halfway point is, and look at how
                         * much further into that channel it is, as a fraction of the contents of the channel,
                         *
                         */

                        double eventsInCrossoverChannel = pkBuckets[chan - 1];
                        // Continuing that example, the overshoot 10 over the crossover bucket's 30
                        // gives a fraction of 1/3 and position 2 - 1/3, about 1.67.
                        double eventsIntoChannel = seen - (curPeak.getCount() / 2.0);
                        double frxn = eventsIntoChannel / eventsInCrossoverChannel;
                        curPeak.setPosition((chan - frxn) * hScale);
                    }
                } else {
                    double sumV = 0;
                    double sumC = 0;
                    for (chan = pkBounds[0]; chan <= pkBounds[1]; chan++) {
                        sumC += pkBuckets[chan];
                        sumV += chan * pkBuckets[chan];
                    }
                    curPeak.setPosition(sumV / sumC * hScale);
                    // In mean mode the count is the truncated sum over the bounds.
                    curPeak.setCount((int) sumC);
                }

                // Zeroing the extended range, not just the bounds, keeps this peak's tails from
                // becoming later modes.
                for (chan = extendedBounds[0]; chan <= extendedBounds[1]; chan++) {
                    eventsInAllPeaks += pkBuckets[chan];
                    pkBuckets[chan] = 0;
                }

                // For example, 50,000 events give a count threshold of 100, or 5 with the
                // small-area option.
                double lowCtThreshold = useSmallArea ?
                        Math.min(10, totalCount / 10000.0) :
                        Math.min(100, totalCount / 100.0);
                // Average height of accepted on-scale peaks over 10, or over 100 for small
                // heights; it is never used while no on-scale peak exists, because the test below
                // checks onscalePeaks first.
                double lowHtThreshold = useSmallHeight ?
                        totalPeakHeights / onscalePeaks / 100 :
                        totalPeakHeights / onscalePeaks / 10;

                if (compensationTweaks) {
                    lowCtThreshold /= 15;
                    lowHtThreshold /= 15;
                }

                // Before any on-scale peak, only the count threshold applies.
                if (allPeaks || (curPeak.getCount() >= lowCtThreshold && (onscalePeaks <= 0 || modeValue >= lowHtThreshold))) {
                    fPeaks.add(curPeak);
                    // Only peaks positioned away from the range edges feed the average height used
                    // by the height threshold.
                    if (MathUtil.inRange(curPeak.getPosition(), 2, numBuckets - 2)) {
                        totalPeakHeights += curPeak.getPeakHeight();
                        onscalePeaks++;
                    }
                } else
                    doneFindingPeaks = (double) eventsInAllPeaks / totalCount > 0.95;
            }
        } catch (Throwable ex) {
            // Any failure ends the search; peaks gathered so far are still sorted, filtered and
            // returned.
            Debug.println("exception caught in channelFindPeaks");
            ex.printStackTrace();
        }

        // Ordering comes from PeakInfo's natural ordering.
        Collections.sort(fPeaks);

        // filter tiny peaks
        if (filterSmallPeaks) {
            // Integer 1% of all events; a peak below this is dropped even though it passed the
            // thresholds above.
            int minArea = totalCount / 100;
            // Walking backward lets removal happen without shifting indices still to be visited.
            for (int z = fPeaks.size() - 1; z >= 0; z--) {
                PeakInfo peak = fPeaks.get(z);
                if (peak.getCount() < minArea)
                    fPeaks.remove(z);
            }
        }

        return fPeaks;
    }
}
