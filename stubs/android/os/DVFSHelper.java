/*
 * Stand-in for the platform's DVFS service client, which the device firmware provides and
 * this project does not rebuild. It models one device's frequency tables and logs each lock
 * that is taken or dropped under the tag "DVFSHelper", instead of asking the kernel.
 */
package android.os;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class DVFSHelper {
    public static class AppInfo {
        public final String mName;

        AppInfo(String name) {
            mName = name;
        }
    }

    public static final AppInfo[] PACKAGES_FOR_BOOST_ALL_ADJUSTMENT = {
        new AppInfo("com.antutu.ABenchMark"),
        new AppInfo("com.aurorasoftworks.quadrant.ui.standard"),
        new AppInfo("com.aurorasoftworks.quadrant.ui.professional"),
        new AppInfo("com.aurorasoftworks.quadrant.ui.advanced"),
        new AppInfo("gr.androiddev.BenchmarkPi"),
        new AppInfo("com.greenecomputing.linpack"),
    };

    // the modelled device's tables, highest first
    private static final int[] CPU_FREQUENCIES = {1600000, 1400000, 1100000, 800000, 500000, 200000};
    private static final int[] CPU_CORE_NUMS = {4, 3, 2, 1};
    private static final int[] BUS_FREQUENCIES = {400000, 267000, 160000, 133000, 100000};

    private final String mName;
    private final Map<String, Long> mExtraOptions = new LinkedHashMap<>();

    public DVFSHelper(Context context, String name, int type, long timeout) {
        mName = name;
    }

    public void addExtraOption(String option, long value) {
        mExtraOptions.put(option, value);
    }

    public int[] getSupportedCPUFrequencyForSSRM() {
        return CPU_FREQUENCIES.clone();
    }

    public int[] getSupportedCPUCoreNum() {
        return CPU_CORE_NUMS.clone();
    }

    public int[] getSupportedBUSFrequency() {
        return BUS_FREQUENCIES.clone();
    }

    public int getApproximateCPUFrequency(int frequency) {
        int nearest = CPU_FREQUENCIES[0];
        for (int supported : CPU_FREQUENCIES) {
            if (Math.abs(supported - frequency) < Math.abs(nearest - frequency)) {
                nearest = supported;
            }
        }
        return nearest;
    }

    public void acquire() {
        Log.i("DVFSHelper", "acquire " + mName + " " + mExtraOptions);
    }

    public void release() {
        Log.i("DVFSHelper", "release " + mName + " " + mExtraOptions);
    }
}
