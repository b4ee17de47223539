// Stand-in for the host application's PeakList: only what PeakFinderFJ calls.
package com.treestar.flowjo.core.histogram;

import java.util.ArrayList;

/**
 * The peaks found in a histogram.
 */
public class PeakList extends ArrayList<PeakInfo> {
}
