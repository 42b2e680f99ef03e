/*
 * Robolectric tests of tracker state seen from outside: the foreground flag stamped on events,
 * what TrackManager.exit resets, and the log switch. Events are read back from the TrackLogSql
 * table, where they queue before upload. setUp gives the SDK the Robolectric application as its
 * context.
 */
package com.galravex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.db.track.TrackLogEntity;
import com.galravex.lib.db.track.TrackLogSql;
import com.galravex.tracker.util.Constants;
import com.galravex.tracker.util.TrackLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {

    @Before
    public void setUp() {
        SDKContextHolder.setContext(RuntimeEnvironment.getApplication());
    }

    /** Reports an app request and returns the event as the queue holds it. */
    private static JSONObject queueEvent() throws Exception {
        Map<String, Object> request = new HashMap<>();
        request.put(Constants.HTTP_PARAMS_KEY_STATUS_CODE, 200);
        ReportDataManager.get().toTrackUpload(Constants.EVENT_TYPE_HTTP_REQUEST, request);
        List<TrackLogEntity> rows = TrackLogSql.INSTANCE.query();
        return new JSONObject(rows.get(rows.size() - 1).getParamJson());
    }

    @Test
    public void isFrontFollowsActivityStartAndStop() throws Exception {
        // setup() drives the activity through create, start and resume, so events carry is_front
        // 1; after stop they carry 0.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, queueEvent().getInt("is_front"));
        activity.stop();
        assertEquals(0, queueEvent().getInt("is_front"));
    }

    @Test
    public void exitReturnsToQueuingAndClearsFilterList() throws Exception {
        String logServiceUrl = "https://apm.cn-local.log.aliyuncs.com/logstores/apm/shards/lb";
        // Init with permission 0 leaves the module in NO_PERMISSION, where app URLs such as
        // example.com are filtered out and the queue is emptied.
        new TrackModuleService().trackModuleInit(RuntimeEnvironment.getApplication(), 0, 100);
        assertTrue(ReportDataManager.get().reportFilter("https://example.com/"));

        TrackManager.exit();
        assertEquals(Constants.InitStatus.UNKNOWN, TrackManager.initStatus());
        assertFalse(ReportDataManager.get().reportFilter(logServiceUrl));
        // After exit, events queue again. The single row is this event, because the no-permission
        // init had emptied the table.
        queueEvent();
        assertEquals(1, TrackLogSql.INSTANCE.query().size());
    }

    @Test
    public void logSwitchTurnsTrackLogOnAndOff() {
        TrackManager.setLogEnable(false);
        // With the switch off nothing is written, so Track_Log holds only the message logged after
        // it is turned back on.
        TrackLog.i("hidden");
        TrackManager.setLogEnable(true);
        TrackLog.i("shown");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Track_Log");
        assertEquals(1, logs.size());
        assertEquals("shown", logs.get(0).msg);
    }
}
