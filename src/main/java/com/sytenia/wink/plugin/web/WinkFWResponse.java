/*
 * Holds a list of firmware version entries that can be sorted by their integer version number
 * alone.
 */
package com.sytenia.wink.plugin.web;

import java.util.List;

public class WinkFWResponse {

    public List<Version> versions;

    public class Version implements Comparable<Version> {
        public int version;
        public String versionString;
        public boolean beta;
        public int[] minAndroidVersion;
        public int[] maxAndroidVersion;

        @Override
        public int compareTo(Version anotherVersion) {
            // Only the int version decides order; versionString, beta and the Android bounds are
            // ignored, so entries 3 and 3 compare equal (0).
            return Integer.compare(version, anotherVersion.version);
        }
    }
}
