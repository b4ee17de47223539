import com.treestar.flowjo.core.histogram.DiscreteFunction;
import com.treestar.flowjo.core.histogram.PeakInfo;
import midarix.PeakFinderFJ;

/**
 * Finds the peaks of the histogram whose bucket counts are given as arguments, and prints one
 * line a peak.
 */
public class FindPeaks {
    public static void main(String[] args) {
        double[] buckets = new double[args.length];
        // Each argument is one bucket's count, in bucket order; an argument that is not a number
        // makes parseDouble throw NumberFormatException.
        for (int i = 0; i < args.length; i++)
            buckets[i] = Double.parseDouble(args[i]);
        for (PeakInfo peak : new PeakFinderFJ(new DiscreteFunction(buckets)).findPeaks())
            System.out.printf("position %.2f, bounds %.0f-%.0f, count %d, height %.0f%n",
                    peak.getPosition(), peak.getLow(), peak.getHigh(), peak.getCount(), peak.getPeakHeight());
    }
}
