/*
 * Runs AdConfigUtil over real HTTP against an in-process ConfigServer on loopback. The server
 * decodes each request body into key/value pairs and puts them on a shared queue that the tests
 * wait on. The address reaches the client through the adconfig.server property, which is repointed
 * before every test. Tests that want a dead server override it afterwards. From test c on, the
 * tests depend on the config and UUID that c's init leaves behind.
 */
package com.work.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.nativebridge.NativeConstants;
import com.phone.oaid.OaidService;
import com.work.ad.helper.LogUtil;

import configserver.ConfigServer;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * AdConfigUtil as the game calls it, against the config server stand-in started in-process.
 * AdConfigUtil keeps its state in static fields for the life of this JVM (surefire gives each
 * test class a JVM of its own), so the tests run in name order: first before init, then after.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdConfigUtilTest {
    /**
     * Shared by every test, so a request from an earlier test may still be queued. awaitRequest
     * therefore skips entries until one matches.
     */
    private static final BlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<>();
    /**
     * Started once on port 0, so the system picks a free port, and kept for the rest of the JVM.
     */
    private static ConfigServer server;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtTheServer() throws Exception {
        if (server == null) {
            server = new ConfigServer(0, Path.of("stubs/adconfig.json"), requests::add);
        }
        // Set again every time because pointAtNothing overwrites the property within a test.
        System.setProperty("adconfig.server", "http://127.0.0.1:" + server.port());
    }

    private static void pointAtNothing() throws Exception {
        // Binds a free port and closes it when the try block ends, so the address points at a port
        // with no listener and connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("adconfig.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    /** Runs initAdConfigSdk on a worker thread, as the launcher does, until onSuccess and its return. */
    private static void init(Context context) throws Exception {
        // A latch of one lets the test thread wait for onSuccess, which is called on the worker
        // thread.
        CountDownLatch success = new CountDownLatch(1);
        Thread worker = new Thread(() -> AdConfigUtil.initAdConfigSdk(context, new AdSdkInterface() {
            @Override
            public void onSuccess() {
                success.countDown();
            }

            @Override
            public void onFailed() {
            }
        }));
        worker.start();
        // The 1800 ms timer runs on Robolectric's clock: advance it until onSuccess, within a bound.
        for (long deadline = System.currentTimeMillis() + 15000; !success.await(50, TimeUnit.MILLISECONDS); ) {
            // Each 50 ms wait that misses the latch checks the 15 s wall-clock bound and then
            // moves Robolectric's clock on by 100 ms. About 18 rounds cover the 1800 ms timer.
            assertTrue("onSuccess not called", System.currentTimeMillis() < deadline);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        // If the worker is still alive after a 5 s join, initAdConfigSdk did not return after
        // calling onSuccess.
        worker.join(5000);
        assertFalse("initAdConfigSdk returns after onSuccess", worker.isAlive());
    }

    /** Live threads named as a ThreadPoolExecutor's default factory names them. */
    private static long poolThreads() {
        // Executors.defaultThreadFactory names its threads pool-N-thread-M. Counting them before
        // and after a call shows whether a background task's thread has ended.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches("pool-\\d+-thread-\\d+")).count();
    }

    /** The next request that the server decodes with key=value, within 10 s. */
    private static Map<String, String> awaitRequest(String key, String value) throws InterruptedException {
        // One absolute deadline covers the whole search, so skipping requests that don't match
        // never stretches the wait beyond 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        // With the remaining time as its timeout, poll returns null once that time is used up.
        // That ends the loop and leads to the AssertionError.
        for (Map<String, String> request; (request = requests.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            // value.equals copes with a missing key, for which request.get returns null.
            if (value.equals(request.get(key))) {
                return request;
            }
        }
        throw new AssertionError("no request with " + key + "=" + value);
    }

    @Test
    public void a_nothingIsReadyBeforeInit_andTheBuiltInListServesWhileTheServerIsDown() throws Exception {
        pointAtNothing();
        // With no init and no server, getChannel and getConfig return empty strings. getADInfo
        // instead falls back to a built-in list holding YOUR_AD_UNIT_ID_1.
        assertEquals("", AdConfigUtil.getChannel("97"));
        assertEquals("", AdConfigUtil.getConfig());
        // The baseline is taken just before getADInfo, and the loop then waits up to 5 s for the
        // pool-thread count to drop back to it.
        long pools = poolThreads();
        assertTrue(AdConfigUtil.getADInfo().contains("YOUR_AD_UNIT_ID_1"));
        for (long deadline = System.currentTimeMillis() + 5000; poolThreads() > pools && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(50);
        }
        assertEquals("the download's pool thread ends", pools, poolThreads());
    }

    @Test
    public void b_lookupsWithoutAContextGiveTheDefaults() throws Exception {
        pointAtNothing();
        // init with a null context must still reach onSuccess. Lookups afterwards return default
        // JSON with ISBE=0 and BW=0 instead of empty strings.
        init(null);
        assertEquals("0", new JSONObject(AdConfigUtil.getConfig()).getString("ISBE"));
        assertEquals("0", new JSONObject(AdConfigUtil.getChannel("97")).getString("BW"));
    }

    @Test
    public void c_initReadsTheAppAndDeviceIdsAndDownloadsTheConfig() throws Exception {
        // The proxy properties hold only during init and are cleared in finally, so later tests
        // run with no proxy set.
        System.setProperty("http.proxyHost", "proxy.invalid");
        System.setProperty("http.proxyPort", "3128");
        try {
            init(app);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // The adconf request is awaited from the queue rather than assumed to have arrived when
        // init returned.
        Map<String, String> adconf = awaitRequest("api", "adconf");
        // OaidService returns one id per process, so reading it again gives the value init stored.
        String oaid = OaidService.getOaid(app);
        assertEquals(oaid, AdConfigUtil.returnOaid());
        assertEquals(oaid, adconf.get("mi"));
        assertEquals("2002", adconf.get("cp"));
        assertEquals("1001", adconf.get("ap"));
        assertEquals("292.1.0.3018", adconf.get("ve"));
        assertEquals("2", adconf.get("vp"));
        // si is YYDS followed by 32 lowercase hex digits. The same value is kept in the
        // preferences file, under a key, both named by uuidKey.
        assertTrue(adconf.get("si").matches("YYDS[0-9a-f]{32}"));
        assertEquals(adconf.get("si"), app.getSharedPreferences(NativeConstants.uuidKey(), Context.MODE_PRIVATE)
                .getString(NativeConstants.uuidKey(), ""));

        long start = System.currentTimeMillis();
        // SERVER_AD_UNIT_1 comes from the server's config file, unlike the built-in
        // YOUR_AD_UNIT_ID_1 seen in test a.
        assertTrue(AdConfigUtil.getADInfo().contains("SERVER_AD_UNIT_1"));
        assertTrue("the config is cached", System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void d_getChannelGivesTheSlot_orBw1ForAnIdNotInTheList() throws Exception {
        // Slot 97 is found in the server's list. Id 12345 matches no slot and gives BW=1, unlike
        // the BW=0 default in test b.
        JSONObject slot = new JSONObject(AdConfigUtil.getChannel("97"));
        assertEquals("SERVER_AD_UNIT_1", slot.getJSONArray("IDS").getJSONObject(0).getString("ID"));
        assertEquals("1", new JSONObject(AdConfigUtil.getChannel("12345")).getString("BW"));
    }

    @Test
    public void e_getConfigGivesTheConfObject() throws Exception {
        // ISBE is 1 in the server's conf object, compared with 0 from the defaults in test b.
        assertEquals("1", new JSONObject(AdConfigUtil.getConfig()).getString("ISBE"));
    }

    @Test
    public void f_adEventsSendTheirEtCodes_andOneUuid() throws Exception {
        // The tests don't rely on the order in which events arrive, because each event is keyed by
        // its ak.
        AdConfigUtil.showad("show", "1", "c");
        AdConfigUtil.Clickad("click", "1", "c");
        AdConfigUtil.closead("close", "1", "c");
        AdConfigUtil.failad("fail", "1", "c");
        AdConfigUtil.failad("failmsg", "1", "c", "no fill");
        AdConfigUtil.Getad("get", "1", "c");
        AdConfigUtil.AutoClosead("autoclose", "1", "c");
        Map<String, Map<String, String>> byAd = new HashMap<>();
        // A repeated ak would overwrite an entry, so the loop needs seven distinct names. A
        // missing one fails inside awaitRequest after 10 s.
        while (byAd.size() < 7) {
            Map<String, String> event = awaitRequest("api", "adevent");
            byAd.put(event.get("ak"), event);
        }
        String[] order = {"show", "click", "close", "fail", "failmsg", "get", "autoclose"};
        // failad with or without a message shares code 3. Only the four-argument form adds ms.
        String[] et = {"0", "1", "2", "3", "3", "4", "5"};
        for (int i = 0; i < order.length; i++) {
            Map<String, String> event = byAd.get(order[i]);
            assertEquals(order[i], et[i], event.get("et"));
            assertEquals("1", event.get("so"));
            assertEquals("c", event.get("ci"));
            // Every event carries the UUID that init stored in InfoBean.
            assertEquals(InfoBean.getInstance().getUuid(), event.get("si"));
        }
        assertEquals("no fill", byAd.get("failmsg").get("ms"));
        assertFalse(byAd.get("fail").containsKey("ms"));
    }

    @Test
    public void g_uploadCustomizeLogSendsKeyAndValue() throws Exception {
        AdConfigUtil.uploadCustomizeLog("level", "3");
        // The log is found by its ck key, and the value travels in cv next to the version name.
        Map<String, String> log = awaitRequest("ck", "level");
        assertEquals("logupc", log.get("api"));
        assertEquals("3", log.get("cv"));
        assertEquals("292.1.0.3018", log.get("ve"));
    }

    @Test
    public void h_setContextStartsTheTimerReportsOnce() throws Exception {
        AdConfigUtil.setContext(app);
        // The timer's first report is a new_point log whose cv is Timer_Log_Reporting_0.
        assertEquals("new_point", awaitRequest("cv", "Timer_Log_Reporting_0").get("ck"));
        // timer is a static field. A second setContext must keep the same Timer instead of
        // starting another.
        Timer timer = AdConfigUtil.timer;
        AdConfigUtil.setContext(app);
        assertSame(timer, AdConfigUtil.timer);
    }

    @Test
    public void i_setDebugSwitchesLogging() {
        AdConfigUtil.setDebug(true);
        // Only the message logged while debug was on reaches ShadowLog under the AdConfigUtil tag.
        LogUtil.i("on");
        AdConfigUtil.setDebug(false);
        LogUtil.i("off");
        assertEquals(1, ShadowLog.getLogsForTag("AdConfigUtil").size());
        assertEquals("on", ShadowLog.getLogsForTag("AdConfigUtil").get(0).msg);
    }

    @Test
    public void j_decodeAndHttpPost() throws Exception {
        // The body is built the way the server undoes it: the query is URL-encoded, and its bytes
        // are then Base64-encoded.
        String body = MyBase64Utils.encode(URLEncoder.encode("api=adconf&cp=1", "UTF-8").getBytes(StandardCharsets.UTF_8));
        String url = NativeConstants.urlPrefix() + NativeConstants.urlSuffix();
        assertTrue(AdConfigUtil.decode(AdConfigUtil.httpPost(url, null, body.getBytes(), null)).contains("SERVER_AD_UNIT_1"));
        // Text that is not Base64 makes the server answer 400, and httpPost then returns an empty
        // string instead of throwing.
        assertEquals("400 gives no body", "", AdConfigUtil.httpPost(url, null, "not base64!".getBytes(), null));
        pointAtNothing();
        // A refused connection also makes httpPost return an empty string.
        assertEquals("", AdConfigUtil.httpPost(NativeConstants.urlPrefix() + NativeConstants.urlSuffix(), null, body.getBytes(), null));
    }
}
