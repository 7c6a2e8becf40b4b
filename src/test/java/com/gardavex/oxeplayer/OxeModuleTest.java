/*
 * Runs OxeModule under Robolectric against a local HTTP server that serves the files map,
 * recording every global event the module fires. The tests cover video preloading and cache
 * clearing, the HLS download lifecycle with the local playlist server and its encrypt and decrypt
 * on pause and start, argument errors, and DLNA search and casting against a DlnaRenderer. The
 * helpers answers, code and await turn the module's asynchronous callbacks into blocking checks.
 */
package com.gardavex.oxeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.hlsc.m3u8.M3U8Downloader;
import com.gardavex.hlsc.m3u8.server.EncryptM3U8Server;
import com.gardavex.oxeplayer.dlna.manager.IController;
import com.gardavex.oxeplayer.dlna.manager.MultiPointController;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import standin.DlnaRenderer;

@RunWith(RobolectricTestRunner.class)
public class OxeModuleTest {
    /**
     * Request path to response body; any path not in the map gets a 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Every global event, its params plus the event name under "event", in the order fired.
     */
    private final List<JSONObject> events = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Activity activity;
    private OxeModule module;

    /**
     * Collects each callback answer; keep-alive answers are collected the same way.
     */
    static class Answers implements JSCallback {
        final List<JSONObject> list = new ArrayList<>();

        public void invoke(Object data) {
            list.add((JSONObject) data);
        }

        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            try {
                if (exchange.getRequestURI().getPath().endsWith(".ts")) {
                    // Slowing each segment keeps an HLS download running long enough for the test
                    // to pause it.
                    Thread.sleep(150);
                }
            } catch (InterruptedException ignored) {
            }
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new OxeModule();
        // Captures events instead of dispatching them to a JS side.
        module.mWXSDKInstance = new WXSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                events.add(new JSONObject(new HashMap<>(params)).fluentPut("event", eventName));
            }
        };
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void preloadCache() throws Exception {
        // The big file exceeds 512 KiB and the small one is under it, so the sizes asserted below
        // show the preload cut-off.
        files.put("/big.mp4", bytes(600 * 1024));
        files.put("/small.mp4", bytes(1000));
        File videoCache = new File(activity.getCacheDir(), "video-cache");
        // A nested directory checks that clearCache removes the exo cache recursively.
        File exoCache = new File(activity.getCacheDir(), "exo-cache/part");
        exoCache.mkdirs();
        module.startCacheServer();
        JSONArray urls = new JSONArray();
        // The local path sits between the two URLs and must be skipped without blocking the
        // others.
        for (String url : new String[]{base + "/big.mp4", "/sdcard/local.mp4", base + "/small.mp4"}) {
            urls.add(new JSONObject().fluentPut("url", url));
        }
        module.addCacheDatas(urls);
        await(() -> sizes(videoCache).size() == 2);
        // Sorted, the small file is cached whole and the big one cut to 512 * 1024 = 524288 bytes.
        assertEquals(Arrays.asList(1000L, 512 * 1024L), sizes(videoCache));
        module.stopCacheServer();
        module.clearCache();
        assertEquals(0, sizes(videoCache).size());
        assertFalse(exoCache.exists());
    }

    @Test
    public void hlsDownloadServeEncryptAndDelete() throws Exception {
        // A master playlist leads to a variant with a key and three segments given by a relative,
        // a nested relative and an absolute URI.
        files.put("/hls/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nv/index.m3u8\n").getBytes(StandardCharsets.UTF_8));
        files.put("/hls/v/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=AES-128,URI=\"/keys/k.bin\"\n"
                + "#EXTINF:2,\na.ts\n#EXTINF:2,\nseg/b.ts\n#EXTINF:2,\n" + base + "/hls/c.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        files.put("/keys/k.bin", bytes(16));
        files.put("/hls/v/a.ts", bytes(3000));
        files.put("/hls/v/seg/b.ts", bytes(2000));
        files.put("/hls/c.ts", bytes(1000));
        String url = base + "/hls/master.m3u8";
        module.initConfig();
        // Before any start the URL counts as unfinished.
        assertEquals(-1, code(module::isFinish, url));

        assertEquals(0, code(module::hlsStart, url));
        assertEquals(0, code(module::hlsPause, url));
        // After 800 ms the paused download must still not be finished, so the pause held.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, code(module::isFinish, url));
        assertEquals(0, code(module::hlsStart, url));
        // Code 1 marks the end of the download; the event just before it reports progress
        // "100.00".
        await(() -> !events.isEmpty() && last().getIntValue("code") == 1);
        assertEquals("100.00", events.get(events.size() - 2).getString("progress"));
        assertEquals("m3u8Callback", last().getString("event"));
        assertEquals(0, code(module::isFinish, url));

        Answers cache = answers(module::getCacheUrl, url);
        String cacheUrl = cache.list.get(0).getString("cacheUrl");
        assertEquals(last().getString("cacheUrl"), cacheUrl);
        String playlist = new String(get(cacheUrl), StandardCharsets.UTF_8);
        // The local playlist points at the key as key0.key and names the segments by index, so the
        // third becomes 2.ts.
        assertTrue(playlist, playlist.contains("URI=\"key0.key\"") && playlist.contains("\n2.ts\n"));
        assertArrayEquals(files.get("/keys/k.bin"), get(new URL(new URL(cacheUrl), "key0.key").toString()));
        assertArrayEquals(files.get("/hls/v/seg/b.ts"), get(new URL(new URL(cacheUrl), "1.ts").toString()));

        // Segment 0.ts lies beside the local playlist.
        File segment = new File(new File(M3U8Downloader.getInstance().getM3U8Path(url)).getParentFile(), "0.ts");
        // Each call is made twice to check that a repeat leaves the files as one call does:
        // scrambled after pauseServer, the original bytes after startServer.
        module.pauseServer(new Answers());
        module.pauseServer(new Answers());
        assertFalse(Arrays.equals(files.get("/hls/v/a.ts"), Files.readAllBytes(segment.toPath())));
        Field keyFile = EncryptM3U8Server.class.getDeclaredField("keyFile");
        keyFile.setAccessible(true);
        keyFile.set(null, null); // a new process holds no key: it reads the one that pauseServer kept
        module.startServer(new Answers());
        module.startServer(new Answers());
        assertArrayEquals(files.get("/hls/v/a.ts"), Files.readAllBytes(segment.toPath()));

        // Deleting removes the download directory and resets the URL to unfinished.
        assertEquals(0, code(module::delCacheUrl, url));
        assertFalse(segment.getParentFile().exists());
        assertEquals(-1, code(module::isFinish, url));
        assertEquals(0, code(module::hlsStart, url));
        module.stopAllTasks(new Answers());
        Answers cleared = new Answers();
        module.clearCache(cleared);
        assertEquals(0, cleared.list.get(0).getIntValue("code"));
        // clearCache answers 0 and leaves ox_cache empty even after a new start was stopped.
        assertEquals(0, new File(activity.getCacheDir(), "ox_cache").list().length);

        module.destroy();
        await(() -> { // the waiting accept may take one more request before the socket closes
            try {
                get(cacheUrl);
                return false;
            } catch (ConnectException e) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // After destroy, a new download fires no event back into the module.
        int heard = events.size();
        M3U8Downloader.getInstance().download(base + "/missing.m3u8");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heard, events.size());
    }

    @Test
    public void hlsErrors() throws Exception {
        module.initConfig();
        // Each of the five methods must answer -1 for an empty URL and for none at all.
        List<BiConsumer<JSONObject, JSCallback>> methods = Arrays.asList(
                module::hlsStart, module::hlsPause, module::delCacheUrl, module::isFinish, module::getCacheUrl);
        for (BiConsumer<JSONObject, JSCallback> method : methods) {
            assertEquals(-1, code(method, ""));
            assertEquals(-1, code(method, null));
        }
        // The start itself is accepted; the 404 arrives later as an event with code -1 and the
        // exception text.
        assertEquals(0, code(module::hlsStart, base + "/missing.m3u8"));
        await(() -> events.size() > 0);
        assertEquals(-1, last().getIntValue("code"));
        assertTrue(last().getString("text"), last().getString("text").startsWith("java.io.FileNotFoundException"));
    }

    @Test
    public void dlnaSearchAndCast() throws Exception {
        // The last argument sets the renderer's media duration, asserted later as 120; the
        // property points SSDP discovery at the renderer.
        DlnaRenderer renderer = new DlnaRenderer(0, "客厅电视", 120);
        System.setProperty("dlna.ssdp.address", renderer.ssdpAddress());
        try {
            Answers search = new Answers();
            module.startSearch(search);
            await(() -> !search.list.isEmpty());
            module.stopSearch();
            assertEquals(0, search.list.get(0).getIntValue("code"));
            // Each device found is reported by name and uuid only.
            assertEquals("[{\"name\":\"客厅电视\",\"uuid\":\"" + renderer.uuid() + "\"}]",
                    search.list.get(0).getJSONArray("devices").toJSONString());

            JSONObject device = new JSONObject().fluentPut("uuid", renderer.uuid());
            // A push without a URL is refused with an event text.
            module.startPush(new JSONObject().fluentPut("device", device));
            assertEquals("设备或视频地址为空", last().getString("text"));
            events.clear();
            module.startPush(new JSONObject().fluentPut("device", device).fluentPut("url", base + "/movie.mp4"));
            await(() -> codes().contains(0));
            // Casting reports 2 first, then a 0 event carrying the duration.
            assertEquals(2, (int) codes().get(0));
            assertEquals(120, events.get(codes().indexOf(0)).getIntValue("duration"));
            module.pause();
            // Pause, seek, setVolume and stopPush are awaited by the codes they report: 3, 5, 8
            // and 4.
            await(() -> codes().contains(3));
            module.seek(new JSONObject().fluentPut("position", 120));
            await(() -> codes().contains(5));
            module.getPositionInfo();
            await(() -> codes().contains(1)); // the last position equals the total: complete
            module.seek(new JSONObject().fluentPut("position", 60));
            await(() -> codes().contains(5));
            // Clearing makes the next 0 event the answer to this position query.
            events.clear();
            module.getPositionInfo();
            await(() -> codes().contains(0));
            assertEquals(60, events.get(codes().indexOf(0)).getIntValue("position"));
            module.resume();
            // After resume a fresh 0 event must follow the 2, with the position no earlier than
            // the seek to 60.
            await(() -> codes().contains(2) && codes().lastIndexOf(0) > codes().indexOf(2));
            assertTrue(events.get(codes().lastIndexOf(0)).getIntValue("position") >= 60);
            module.setVolume(new JSONObject().fluentPut("volume", 10));
            await(() -> codes().contains(8));
            int[] volume = {-1};
            // A separate controller reads the volume straight from the first device found,
            // bypassing the module.
            IController probe = new MultiPointController();
            probe.setPlayMonitor((IController.PlayerMonitor) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{IController.PlayerMonitor.class}, (proxy, method, args) -> {
                        if (method.getName().equals("onVolumeChanged")) {
                            volume[0] = (int) args[0];
                        }
                        return null;
                    }));
            probe.getVolume(OxDlnaDv.getInstance().getmMultiData().get(0));
            await(() -> volume[0] >= 0);
            assertEquals(50, volume[0]);
            module.stopPush();
            await(() -> codes().contains(4));
        } finally {
            renderer.stop();
            System.clearProperty("dlna.ssdp.address");
        }
    }

    /**
     * fastjson's getIntValue gives 0 for an event without a code.
     */
    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (JSONObject event : events) {
            codes.add(event.getIntValue("code"));
        }
        return codes;
    }

    private JSONObject last() {
        return events.get(events.size() - 1);
    }

    /**
     * A null URL sends params with no url key; waits for the first answer.
     */
    private Answers answers(BiConsumer<JSONObject, JSCallback> method, String url) throws Exception {
        Answers answers = new Answers();
        method.accept(url == null ? new JSONObject() : new JSONObject().fluentPut("url", url), answers);
        await(() -> !answers.list.isEmpty());
        return answers;
    }

    private int code(BiConsumer<JSONObject, JSCallback> method, String url) throws Exception {
        return answers(method, url).list.get(0).getIntValue("code");
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper so posted callbacks run; fails with
     * "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Sorted lengths of the finished files, skipping .download partials; a missing directory gives
     * an empty list.
     */
    private static List<Long> sizes(File dir) {
        List<Long> sizes = new ArrayList<>();
        File[] list = dir.listFiles((d, name) -> !name.endsWith(".download"));
        for (File file : list == null ? new File[0] : list) {
            sizes.add(file.length());
        }
        sizes.sort(null);
        return sizes;
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * A pattern that depends on index and length, so files of different sizes differ.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 31 + length);
        }
        return data;
    }
}
