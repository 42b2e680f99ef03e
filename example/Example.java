/*
 * The example host: does what an app with the SDK does to start the module, under Robolectric,
 * against the stand-in server (stubs/LogServer.java) on the port given as example.port.
 * run-example.sh starts the server and runs it with `mvn -Pexample test`.
 */
package example;

import android.app.Application;

import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.authentication.TrackModuleInterface;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.urlhttp.helper.AbsBaseRequest;
import com.galravex.lib.util.deviceutils.SystemInfoUtils;
import com.galravex.tracker.TrackManager;
import com.galravex.tracker.constant.TrackConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Each call goes through the client built with the module's OkHttp listener factory, so it is
     * monitored; closing the response ends the call, which lets callEnd fire.
     */
    private static void post(OkHttpClient client, String url, String body) throws Exception {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(body, MediaType.get("application/json"))).build();
        try (Response response = client.newCall(request).execute()) {
            System.out.println("[example] app request " + url + " answered " + response.code());
        }
    }

    @Test
    public void run() throws Exception {
        // Robolectric sends android.util.Log output to stdout, so the SDK's log lines show up in
        // the run.
        ShadowLog.stream = System.out;
        // Port from the example.port system property, 8443 when unset; this one base URL serves
        // every endpoint below.
        String serverUrl = "https://localhost:" + System.getProperty("example.port", "8443");
        Application app = RuntimeEnvironment.getApplication();

        // Goes first, because TrackLogSql's database and GMAppUtil's callbacks depend on this
        // context.
        SDKContextHolder.setContext(app);
        HttpConstant.appraisalUrl = serverUrl;
        HttpConstant.trackUrl = serverUrl;
        HttpConstant.SDK_PACK_NAME = app.getPackageName();
        SDKConstant.INSTANCE.setSDK_APP_ID("example-app");
        SDKConstant.INSTANCE.setSDK_CHANNEL("");
        TrackManager.setLogEnable(true);

        // Loaded by class name through the interface; a missing class makes Class.forName throw
        // and ends the run.
        TrackModuleInterface module = (TrackModuleInterface) Class.forName("com.galravex.tracker.TrackModuleService")
                .getDeclaredConstructor().newInstance();
        module.trackModulePreInit();
        module.setTrackOptions("user-1", "server-1");
        // Both factories are installed before any request, so even the before-init request below
        // reaches a listener.
        AbsBaseRequest.setEventListenerFactory(module.getURLHttpListener());
        OkHttpClient client = new OkHttpClient.Builder().eventListenerFactory(module.getOkHttpListener()).build();

        SystemInfoUtils.OAIDInit(app, "oaid_cert.pem");
        System.out.println("[example] device id: " + SystemInfoUtils.getDeviceId(app));

        post(client, serverUrl + "/app/before-init", "{\"step\":\"before init\"}");
        System.out.println("[example] init, sample rate 100");
        module.trackModuleInit(app, 1, 100);
        // A fixed pause, since trackModuleInit returns nothing to wait on.
        Thread.sleep(2000);

        post(client, serverUrl + "/track/android", "{\"app\":\"example\"}");
        post(client, serverUrl + "/app/missing", "{\"step\":\"after init\"}");
        TrackConstant.uploadTrack();
        System.out.println("[example] waiting for the uploads");
        // Fixed pause so the uploads started above can run before exit.
        Thread.sleep(3000);

        TrackManager.exit();
        System.out.println("[example] module exited");
    }
}
