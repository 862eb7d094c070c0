/*
 * Tests the DVFS broadcast receiver under Robolectric by sending it foreground-app and SSRM status
 * broadcasts. Each test then checks two things: the lock calls that DVFSHelper logged under its
 * tag, and the BenchmarkBooster broadcasts the app sent back. Both helpers that read these results
 * also clear them, so each assertion sees only what happened since the previous one.
 */
package com.sec.android.app.twdvfs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The receiver keeps its boosts in static fields: each test leaves them off.
@RunWith(RobolectricTestRunner.class)
public class TwDVFSBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are queued on the main looper, so idling it makes the receiver run before the
        // caller asserts anything; without this the lists would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void foreground(String packageName, String processState, Integer id) {
        Intent intent = new Intent("com.sec.android.intent.action.DVFS_FG_PROCESS_CHANGED")
                .putExtra("PACKAGE", packageName)
                .putExtra("PROCESS_STATE", processState);
        // A null id leaves the ID extra out entirely, which is how the ignored-broadcast test
        // sends a foreground change without an ID.
        if (id != null) {
            intent.putExtra("ID", id);
        }
        send(intent);
    }

    private void status(String name, boolean value) {
        send(new Intent("com.sec.android.intent.action.SSRM_REQUEST")
                .putExtra("SSRM_STATUS_NAME", name)
                .putExtra("SSRM_STATUS_VALUE", value));
    }

    /** What the DVFS stand-in was asked since the last call. */
    private List<String> locks() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DVFSHelper")) {
            messages.add(item.msg);
        }
        // Clearing the log here makes each locks() call report only the calls made since the
        // previous one.
        ShadowLog.clear();
        return messages;
    }

    /** The BenchmarkBooster values that the app itself broadcast since the last call. */
    private List<Boolean> benchmarkStatuses() {
        List<Boolean> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only intents whose PackageName is the app's own package, so the status()
            // broadcasts the test sends itself, which carry no PackageName, are not counted.
            if ("com.sec.android.app.twdvfs".equals(intent.getStringExtra("PackageName"))) {
                assertEquals("com.sec.android.intent.action.SSRM_REQUEST", intent.getAction());
                assertEquals("BenchmarkBooster", intent.getStringExtra("SSRM_STATUS_NAME"));
                values.add(intent.getBooleanExtra("SSRM_STATUS_VALUE", false));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return values;
    }

    @Test
    public void benchmarkInFrontBoostsUntilAnotherAppComes() {
        // 1600000 is the highest entry in the CPU table, so this benchmark boost runs at the top
        // frequency.
        foreground("com.antutu.ABenchMark", "FOREGROUND", 1);
        assertEquals(Arrays.asList("acquire SSRM_BENCHMARK {CPU=1600000}"), locks());
        assertEquals(Arrays.asList(true), benchmarkStatuses());

        // A second benchmark is expected to release the current lock and then acquire it again, so
        // the app broadcasts false and then true.
        foreground("com.greenecomputing.linpack", "FOREGROUND", 2);
        assertEquals(Arrays.asList("release SSRM_BENCHMARK {CPU=1600000}",
                "acquire SSRM_BENCHMARK {CPU=1600000}"), locks());
        assertEquals(Arrays.asList(false, true), benchmarkStatuses());

        foreground("com.android.launcher", "FOREGROUND", 3);
        assertEquals(Arrays.asList("release SSRM_BENCHMARK {CPU=1600000}"), locks());
        assertEquals(Arrays.asList(false), benchmarkStatuses());
    }

    @Test
    public void ignoredBroadcastsChangeNothing() {
        foreground("com.android.launcher", "FOREGROUND", 1);
        // A process name with a suffix, a background state, a missing ID and an outside
        // BenchmarkBooster request are each expected to change nothing.
        foreground("com.antutu.ABenchMark:benchmark", "FOREGROUND", 1);
        foreground("com.antutu.ABenchMark", "BACKGROUND", 1);
        foreground("com.antutu.ABenchMark", "FOREGROUND", null);
        status("BenchmarkBooster", true);
        assertEquals(Arrays.asList(), locks());
        assertEquals(Arrays.asList(), benchmarkStatuses());
    }

    @Test
    public void transferBoostHoldsWhileEitherTransferRuns() {
        status("MTP_fileTransfer", true);
        assertEquals(Arrays.asList("acquire MTP_BOOSTER {CPU=1400000}"), locks());

        // The transfer boost is shared: turning MTP off while OBEX still runs must neither release
        // the lock nor take it again.
        status("OBEX_dataTransfer", true);
        status("MTP_fileTransfer", false);
        assertEquals(Arrays.asList(), locks());

        status("OBEX_dataTransfer", false);
        assertEquals(Arrays.asList("release MTP_BOOSTER {CPU=1400000}"), locks());
    }

    @Test
    public void busBoosterFollowsTransferOnExynos4() {
        // On the exynos4 platform, a bus lock at 400000, the top bus entry, is expected to follow
        // the CPU lock, and it is released after it in the same order.
        ShadowSystemProperties.override("ro.board.platform", "exynos4");
        status("OBEX_dataTransfer", true);
        assertEquals(Arrays.asList("acquire MTP_BOOSTER {CPU=1400000}",
                "acquire MTP_BUS_BOOSTER {BUS=400000}"), locks());

        status("OBEX_dataTransfer", false);
        assertEquals(Arrays.asList("release MTP_BOOSTER {CPU=1400000}",
                "release MTP_BUS_BOOSTER {BUS=400000}"), locks());
    }
}
