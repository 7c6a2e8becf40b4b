/*
 * Runs RYVodDownloader against a loopback HttpServer with two routes: a fast 200000-byte clip and
 * a slow clip that stalls after 10 bytes until a latch opens. It covers URL downloads into doc/vod
 * with start, progress, finish and stop events, and refusal to delete a file that is still
 * downloading. It also covers a repeated stop, a delete, and fileId downloads staying refused
 * before init, after init and with server auth. The finally block clears the auth property, opens
 * the latch, then stops both servers.
 */
package com.garviren.tencentav;

import static com.garviren.tencentav.Answers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import standin.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class RYVodDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsByUrlAndKeepsFileIdBehindAuth() throws Exception {
        // Holds the slow response open, so that download is still active while delete and stop are
        // tried.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            // The declared length of 200000 is the size the finish event and the saved file must
            // match.
            exchange.sendResponseHeaders(200, 200000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[200000]);
            }
        });
        server.createContext("/slow.mp4", exchange -> {
            // This route declares 1000 bytes but writes only 10, so the download cannot finish on
            // its own and stays in progress until stopped.
            exchange.sendResponseHeaders(200, 1000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[10]);
            out.flush();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        AuthServer auth = new AuthServer(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            RYVodDownloader downloader = new RYVodDownloader();
            downloader.mWXSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
            Answers a = new Answers();
            Answers events = new Answers();
            String doc = tmp.newFolder("doc").getPath();
            // A fileId download before init is refused with the unregistered-sdktoken message.
            downloader.startDownload(json("appId", 1, "fileId", "f1"), a);
            assertEquals("您未注册sdktoken平台应用, 请先开通", a.last().getString("msg"));
            downloader.init(json("docPath", doc), a);
            downloader.setDownloadListener(new JSONObject(), events);
            // "/vod" resolves under docPath, so the file lands at doc/vod/clip.mp4.
            downloader.setDownloadPath(json("path", "/vod"), a);
            downloader.startDownloadUrl(json("url", base + "/clip.mp4"), a);
            assertNotNull(a.last().getString("mediaKey"));
            JSONObject finish = events.await("onDownloadFinish");
            assertEquals(200000, finish.getJSONObject("mediaInfo").getLongValue("size"));
            assertEquals(1.0f, finish.getJSONObject("mediaInfo").getFloatValue("progress"), 0);
            assertEquals(200000, new File(doc, "vod/clip.mp4").length());
            events.await("onDownloadStart");

            downloader.startDownloadUrl(json("url", base + "/slow.mp4"), a);
            String slowKey = a.last().getString("mediaKey");
            // The predicate matches progress for slow.mp4 only, so the fast clip's progress events
            // cannot satisfy the wait.
            events.await(o -> "onDownloadProgress".equals(o.getString("eventType"))
                    && o.getJSONObject("mediaInfo").getString("url").endsWith("slow.mp4"));
            downloader.deleteDownloadFile(json("path", doc + "/vod/slow.mp4"), a);
            // Deleting a file whose download is still running is refused with code 911.
            assertEquals(911, a.last().getIntValue("code"));
            downloader.stopDownload(json("mediaKey", slowKey), a);
            assertEquals(true, a.last().get("status"));
            events.await("onDownloadStop");
            // A second stop with the same key answers 110.
            downloader.stopDownload(json("mediaKey", slowKey), a);
            assertEquals(110, a.last().getIntValue("code"));
            downloader.deleteDownloadFile(json("path", doc + "/vod/clip.mp4"), a);
            assertEquals(true, a.last().get("status"));
            assertFalse(new File(doc, "vod/clip.mp4").exists());

            downloader.startDownload(json("appId", 1, "fileId", "f1"), a);
            assertEquals("您未注册sdktoken平台应用, 请先开通", a.last().getString("msg"));
            System.setProperty("ryav.auth.url", auth.baseUrl());
            // Even with server auth enabled through the property, the fileId request below gets
            // the same refusal.
            downloader.init(json("docPath", doc, "isServerAuth", true, "appId", "1"), a);
            downloader.startDownload(json("appId", 1, "fileId", "f1"), a);
            assertEquals("您未注册sdktoken平台应用, 请先开通", a.last().getString("msg"));
        } finally {
            System.clearProperty("ryav.auth.url");
            // The latch opens before server.stop, so the handler thread blocked in await can
            // return and close its exchange.
            release.countDown();
            server.stop(0);
            auth.stop();
        }
    }
}
