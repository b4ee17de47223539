// Stand-in for the host application's Debug: only what PeakFinderFJ calls.
package com.treestar.lib;

public class Debug {
    /**
     * Writes one line of debug output to standard error.
     */
    public static void println(String line) {
        System.err.println(line);
    }
}
