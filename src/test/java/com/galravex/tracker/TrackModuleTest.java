/*
 * Drives the tracking module only through TrackModuleInterface, as the host app does, against the
 * LogServer stub on loopback HTTPS. Requests made through the OkHttp client or AbsBaseRequest pass
 * the module's listeners and become events queued in TrackLogSql. Init fetches an STS token from
 * the stub, after which queued and new events are uploaded and appear in server.logGroups. The
 * server and its URLs are static and made once for the class. setUp resets init status, the queue
 * table and the recorded groups, so each test starts empty. Results arrive after the calls return,
 * so tests poll with await.
 */
package com.galravex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.authentication.TrackModuleInterface;
import com.galravex.lib.constant.DeviceInfoConstant;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.db.track.TrackLogSql;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.urlhttp.helper.AbsBaseRequest;
import com.galravex.tracker.constant.TrackConstant;
import com.galravex.tracker.util.Constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.LogServer;

/**
 * The module as the host drives it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackModuleTest {

    /**
     * One server serves the whole class: it is started on a free port in the first setUp and
     * stopped after the last test.
     */
    private static LogServer server;
    private static String serverUrl;
    private TrackModuleInterface module;
    private OkHttpClient client;

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Started inside the test, where the JVM's TLS providers are those the module sees.
        if (server == null) {
            server = LogServer.start(0);
            serverUrl = "https://localhost:" + server.getPort();
            // Token requests go to appraisalUrl, so pointing it here makes the stub issue the STS
            // token.
            HttpConstant.appraisalUrl = serverUrl;
            HttpConstant.SDK_PACK_NAME = "com.example.app";
            SDKConstant.INSTANCE.setSDK_APP_ID("app-1");
        }
        SDKContextHolder.setContext(RuntimeEnvironment.getApplication());
        // Each test starts from UNKNOWN, so its own trackModuleInit decides the status.
        TrackManager.setInitStatus(Constants.InitStatus.UNKNOWN);
        TrackLogSql.INSTANCE.delete();
        server.logGroups.clear();
        module = (TrackModuleInterface) Class.forName("com.galravex.tracker.TrackModuleService")
                .getDeclaredConstructor().newInstance();
        module.trackModulePreInit();
        // server-1 is the server_id that every event then carries.
        module.setTrackOptions("", "server-1");
        // Both client kinds are hooked: AbsBaseRequest covers the module's own calls, such as the
        // token request, and the OkHttp listener covers post().
        AbsBaseRequest.setEventListenerFactory(module.getURLHttpListener());
        client = new OkHttpClient.Builder().eventListenerFactory(module.getOkHttpListener()).build();
    }

    @After
    public void tearDown() {
        DeviceInfoConstant.unRegisterBatteryUtil();
    }

    private int post(String path, String body) throws Exception {
        Request request = new Request.Builder().url(serverUrl + path)
                .post(RequestBody.create(body, MediaType.get("text/plain"))).build();
        try (Response response = client.newCall(request).execute()) {
            response.body().string();
            return response.code();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, so about 10 s, then asserts once more so that a late
        // success still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static List<JSONObject> awaitGroup(int index) throws Exception {
        // Index 0 is the first PutLogs group the stub accepted since setUp cleared the list.
        await(() -> server.logGroups.size() > index);
        List<JSONObject> logs = new ArrayList<>();
        for (String log : server.logGroups.get(index)) {
            logs.add(new JSONObject(log));
        }
        return logs;
    }

    private void initAndAwaitToken(int sampleRate) throws Exception {
        // Passes 1, where 0 leads to NO_PERMISSION; a sampleRate of 100 puts every request in the
        // sample and 0 puts none in it.
        module.trackModuleInit(RuntimeEnvironment.getApplication(), 1, sampleRate);
        await(() -> TrackManager.initStatus() == Constants.InitStatus.DONE);
    }

    @Test
    public void initSendsQueuedEventsInOneSignedBatchAfterToken() throws Exception {
        // Before init the 404 is only queued, as one row, and nothing is sent.
        assertEquals(404, post("/app/missing", "before init"));
        assertEquals(1, TrackLogSql.INSTANCE.query().size());

        initAndAwaitToken(100);
        String token = SDKConstant.INSTANCE.getALIYUN_SECURITY_TOKEN();
        // The key id the module now holds is the one the stub issued with that security token.
        assertEquals(server.tokens.get(token)[0], SDKConstant.INSTANCE.getALIYUN_ACCESS_KEY_ID());
        assertEquals("https://" + LogServer.PROJECT + ".cn-local.log.aliyuncs.com:" + server.getPort(), HttpConstant.trackUrl);

        // The queued app request and the token request, which the URL client reported while queuing.
        List<JSONObject> batch = awaitGroup(0);
        assertEquals(2, batch.size());
        JSONObject event = batch.get(0);
        JSONObject content = new JSONObject(event.getString("event_content"));
        assertEquals(serverUrl + "/app/missing", content.getString("url"));
        assertEquals(404, content.getInt("status_code"));
        assertEquals("before init", content.getString("request_body"));
        assertEquals("http_request", event.getString("event_type"));
        // A user id that was never set arrives as the text "null".
        assertEquals("null", event.getString("user_id"));
        assertEquals("server-1", event.getString("server_id"));
        assertEquals("app-1", event.getString("appid"));
        assertTrue(event.getLong("use_time") < 60);
        JSONObject device = new JSONObject(event.getString("device"));
        assertEquals(android.os.Build.MODEL, device.getString("model"));
        assertTrue(device.has("cpu") && device.has("battery"));
        JSONObject tokenRequest = new JSONObject(batch.get(1).getString("event_content"));
        assertEquals(serverUrl + "/api/v1/app/stsToken", tokenRequest.getString("url"));
        assertEquals(200, tokenRequest.getInt("status_code"));
        // A successful upload leaves the queue table empty.
        assertTrue(TrackLogSql.INSTANCE.query().isEmpty());
    }

    @Test
    public void outsideSampleOnlyRequestsFrom404AreSent() throws Exception {
        initAndAwaitToken(0);
        // The queued token request (200) is dropped at the flush, and the table cleared.
        await(() -> TrackLogSql.INSTANCE.query().isEmpty());

        // Outside the sample, a 200 is not sent; only the following 404 makes up the single group.
        assertEquals(200, post("/track/android", "{}"));
        assertEquals(404, post("/app/missing", "after init"));
        List<JSONObject> logs = awaitGroup(0);
        assertEquals(1, server.logGroups.size());
        JSONObject content = new JSONObject(logs.get(0).getString("event_content"));
        assertEquals(serverUrl + "/app/missing", content.getString("url"));
        assertEquals("POST", content.getString("method"));
        assertEquals("127.0.0.1", content.getString("service_ip"));
        // 9 is the length of the stub's "not found" reply.
        assertEquals(9, content.getLong("response_size"));
        assertTrue(content.getString("request_header").contains("Content-Type: text/plain"));
        assertTrue(content.getLong("response_time") >= 0);
    }

    @Test
    public void refusedUploadFetchesNewTokenWithoutReportingIt() throws Exception {
        initAndAwaitToken(100);
        awaitGroup(0);
        int tokens = server.tokens.size();
        // The stub knows no token "expired", so the next upload gets a 401.
        SDKConstant.INSTANCE.setALIYUN_SECURITY_TOKEN("expired");

        assertEquals(404, post("/app/missing", "refused"));
        await(() -> server.tokens.containsKey(SDKConstant.INSTANCE.getALIYUN_SECURITY_TOKEN()));
        // Exactly one new token is issued, and the refresh flag is cleared once it arrives.
        assertEquals(tokens + 1, server.tokens.size());
        assertFalse(ReportDataManager.get().mIsRefreshToken);

        assertEquals(404, post("/app/missing", "after refresh"));
        // The second group holds only the event sent after the refresh. The refused one isn't
        // resent, and the token request that replaced the token isn't reported.
        List<JSONObject> logs = awaitGroup(1);
        assertEquals(2, server.logGroups.size());
        assertEquals(1, logs.size());
        assertEquals("after refresh", new JSONObject(logs.get(0).getString("event_content")).getString("request_body"));
    }

    @Test
    public void initWithoutPermissionEmptiesQueueAndReportsNothing() throws Exception {
        post("/app/missing", "queued");
        // Permission 0 gives NO_PERMISSION and drops the event queued before init.
        module.trackModuleInit(RuntimeEnvironment.getApplication(), 0, 100);
        assertEquals(Constants.InitStatus.NO_PERMISSION, TrackManager.initStatus());
        assertTrue(TrackLogSql.INSTANCE.query().isEmpty());

        // From now on app URLs are filtered, so the next request is neither queued nor uploaded.
        assertTrue(ReportDataManager.get().reportFilter(serverUrl + "/app/missing"));
        post("/app/missing", "filtered");
        assertTrue(TrackLogSql.INSTANCE.query().isEmpty());
        assertTrue(server.logGroups.isEmpty());
    }

    @Test
    public void uploadTrackPostsDeviceReport() throws Exception {
        // The device report goes to trackUrl, so it is pointed straight at the stub, which keeps
        // each body received at /track/android.
        HttpConstant.trackUrl = serverUrl;
        server.reports.clear();
        TrackConstant.uploadTrack();
        await(() -> !server.reports.isEmpty());
        JSONObject report = new JSONObject(server.reports.get(0));
        assertEquals(android.os.Build.BRAND + ":" + android.os.Build.MODEL, report.getString("device"));
        assertEquals(android.os.Build.VERSION.RELEASE, report.getString("os"));
        assertEquals(java.util.Locale.getDefault().getLanguage(), report.getString("lang"));
        assertFalse(report.getString("di").isEmpty());
    }
}
