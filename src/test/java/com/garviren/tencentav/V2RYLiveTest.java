/*
 * Exercises V2RYLive's pusher and player JS methods on a component attached to a Robolectric
 * activity. Every answer and event goes through one callback into the answers list. last() and
 * event() first idle the main looper so work posted there has delivered its answers. last() then
 * reads the newest entry, and event() reads the newest entry with a given eventType. The tests
 * cover init argument checks and the licence gate against auth servers, camera, push, snapshot and
 * rotation checks, and play status, debug view, fill mode and player teardown. The ryav.auth.url
 * property is cleared after each test.
 */
package com.garviren.tencentav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import standin.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class V2RYLiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<JSONObject> answers = new ArrayList<>();
    /**
     * Both one-shot and keep-alive invocations are collected and cast to JSONObject, so any other
     * data type would fail with a ClassCastException.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) {
            answers.add((JSONObject) data);
        }

        public void invokeAndKeepAlive(Object data) {
            answers.add((JSONObject) data);
        }
    };
    private V2RYLive live;
    private ViewGroup container;
    private String init;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        live = new V2RYLive(new UniSDKInstance(activity), new AbsVContainer(), new AbsComponentData());
        live.createView();
        activity.setContentView(live.getHostView());
        // Camera and player views are added to this container, and the tests check its child
        // count.
        container = live.getHostView().findViewById(R.id.container);
        // The options use relaxed single-quoted JSON, which fastjson parses. docPath points at the
        // temporary folder, so snapshots land there.
        init = "{licence: {url: 'https://127.0.0.1/licence', key: 'k'}, docPath: '" + tmp.getRoot() + "'}";
    }

    @After
    public void tearDown() {
        System.clearProperty("ryav.auth.url");
    }

    private JSONObject o(String json) {
        return JSON.parseObject(json);
    }

    private JSONObject last() {
        // Idling runs the main-thread tasks the component posted, so their answers are in the list
        // before reading.
        ShadowLooper.idleMainLooper();
        return answers.get(answers.size() - 1);
    }

    private JSONObject event(String type) {
        ShadowLooper.idleMainLooper();
        // The scan runs from the newest entry, so the latest matching event wins. After stopPush,
        // for example, it finds status 0 rather than the earlier status 2.
        for (int i = answers.size() - 1; i >= 0; i--) {
            if (type.equals(answers.get(i).getString("eventType"))) return answers.get(i);
        }
        throw new AssertionError("no " + type + " in " + answers);
    }

    @Test
    public void initRefusalsAndLicenceGate() throws Exception {
        // The checks run in order: a missing licence first, then a missing key when isServerAuth
        // is on, then a missing docPath. A pusher call before any init answers 110.
        live.initPusher(o("{}"), callback);
        assertEquals("licence参数为必填", last().getString("msg"));
        live.setBeautyStyle(o("{mode: 1}"), callback);
        assertEquals(110, last().getIntValue("code"));
        live.initPusher(o("{licence: {url: 'u', key: 'k'}, isServerAuth: true}"), callback);
        assertEquals("启用isServerAuth时key参数为必填", last().getString("msg"));
        live.initPusher(o("{licence: {url: 'u', key: 'k'}}"), callback);
        assertEquals("docPath参数为必填", last().getString("msg"));

        AuthServer server = new AuthServer(0);
        System.setProperty("ryav.auth.url", server.baseUrl());
        JSONObject options = o(init);
        options.put("isServerAuth", true);
        options.put("key", "app-key");
        live.initPusher(options, callback);
        assertEquals(true, last().get("status"));
        server.stop();
        // These pusher calls answer 110 and music gets the unregistered-sdktoken message, even
        // though init answered status true.
        live.setBeautyStyle(o("{mode: 1}"), callback);
        assertEquals(110, last().getIntValue("code"));
        live.enableVoiceEarMonitor(o("{enable: true}"), callback);
        assertEquals(110, last().getIntValue("code"));
        live.setVoiceCaptureVolume(o("{volume: 50}"), callback);
        assertEquals(110, last().getIntValue("code"));
        live.startPlayMusic(o("{id: 1, path: '/m.mp3'}"), callback);
        assertEquals("您未注册sdktoken平台应用, 请先开通", last().getString("msg"));
    }

    @Test
    public void pusher() {
        live.initPusher(o(init), callback);
        live.setLivePusherListener(o("{}"), callback);
        assertEquals(true, last().get("status"));

        // The rect is given in dip, so a width of 100 is checked against dipToPix(100) on the
        // added view.
        live.startCamera(o("{rect: {x: 10, y: 20, w: 100, h: 80}, isFront: false}"), callback);
        assertEquals(true, last().get("status"));
        assertEquals(1, container.getChildCount());
        assertEquals(live.dipToPix(100), container.getChildAt(0).getLayoutParams().width);
        live.isFrontCamera(o("{}"), callback);
        assertEquals(false, last().get("isFront"));
        live.enableCameraTorch(o("{enable: true}"), callback);
        assertEquals(true, last().get("status"));
        live.switchCamera(o("{isFront: true}"), callback);
        live.isFrontCamera(o("{}"), callback);
        assertEquals(true, last().get("isFront"));

        // A trtc URL is rejected as invalid. An rtmp URL starts pushing and raises push status 2.
        live.startPush(o("{url: 'trtc://127.0.0.1/live/s1'}"), callback);
        assertEquals("url不合法", last().getString("msg"));
        live.startPush(o("{url: 'rtmp://127.0.0.1/live/s1'}"), callback);
        assertEquals(2, event("onPushStatusUpdate").getIntValue("status"));
        live.isPushing(o("{}"), callback);
        assertEquals(true, last().get("isPushing"));
        live.stopPush(o("{}"), callback);
        assertEquals(0, event("onPushStatusUpdate").getIntValue("status"));
        live.isPushing(o("{}"), callback);
        assertEquals(false, last().get("isPushing"));

        live.snapshotPusher(o("{}"), callback);
        String image = event("onSnapshotComplete").getString("image");
        assertTrue(image.startsWith("_doc/tencentLivePusherRTC/"));
        assertTrue(new File(tmp.getRoot(), image.substring(5)).length() > 0);
        Bitmap shot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertEquals("_doc/shot.jpg", V2RYLiveDataModel.getInstance().jsImage(shot, "shot.jpg"));

        // Rotation 7 is outside the accepted values and answers code -2.
        live.setPusherRenderRotation(o("{rotation: 7}"), callback);
        assertEquals(-2, last().getIntValue("code"));
        live.setMixTranscodingConfig(o("{mixStreamList: [{userId: 'a', x: 0}]}"), callback);
        assertEquals(110, last().getIntValue("code"));

        // stopCamera removes the preview view. Starting camera and push again, then destroying the
        // pusher, ends the push with status 0 and also empties the container.
        live.stopCamera(o("{}"), callback);
        assertEquals(0, container.getChildCount());
        live.startCamera(o("{rect: {x: 0, y: 0, w: 10, h: 10}}"), callback);
        live.startPush(o("{url: 'rtmp://127.0.0.1/live/s1'}"), callback);
        live.destroyPusher(o("{}"), callback);
        assertEquals(0, event("onPushStatusUpdate").getIntValue("status"));
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void player() throws Exception {
        List<String> paths = new ArrayList<>();
        HttpServer auth = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The auth endpoint records every request path and answers 403 with no body; -1 means no
        // response body.
        auth.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        auth.start();
        System.setProperty("ryav.auth.url", "http://127.0.0.1:" + auth.getAddress().getPort());
        JSONObject options = o(init);
        options.put("isServerAuth", true);
        options.put("key", "app-key");
        options.put("authPath", "/player/auth");
        live.initPlayer(options, callback);
        auth.stop(0);
        // Init sends exactly one request, to the given authPath, and still answers status true
        // despite the 403.
        assertEquals(List.of("/player/auth"), paths);
        assertEquals(true, last().get("status"));

        live.setLivePlayerListener(o("{}"), callback);
        // startPlay without a rect is refused with code 110.
        live.startPlay(o("{url: 'rtmp://127.0.0.1/live/s1'}"), callback);
        assertEquals(110, last().getIntValue("code"));
        live.startPlay(o("{url: 'rtmp://127.0.0.1/live/s1', rect: {x: 0, y: 0, w: 120, h: 90}}"), callback);
        JSONObject status = event("onVideoPlayStatusUpdate");
        // Starting play reports video status 1 with reason 3.
        assertEquals(1, status.getIntValue("status"));
        assertEquals(3, status.getIntValue("reason"));
        live.isPlaying(o("{}"), callback);
        assertEquals(1, last().getIntValue("isPlaying"));

        live.showPlayerDebugView(o("{isShow: true}"), callback);
        // The debug view is added inside the player view, which is the container's first child.
        assertEquals(1, ((ViewGroup) container.getChildAt(0)).getChildCount());
        live.snapshotPlayer(o("{}"), callback);
        String image = event("onSnapshotComplete").getString("image");
        assertTrue(new File(tmp.getRoot(), image.substring(5)).length() > 0);
        // Fill mode 5 is out of range and answers -2.
        live.setRenderFillMode(o("{mode: 5}"), callback);
        assertEquals(-2, last().getIntValue("code"));

        live.stopPlay(o("{}"), callback);
        // stopPlay reports audio status reason 4.
        assertEquals(4, event("onAudioPlayStatusUpdate").getIntValue("reason"));
        live.isPlaying(o("{}"), callback);
        assertEquals(0, last().getIntValue("isPlaying"));
        live.startPlay(o("{url: 'rtmp://127.0.0.1/live/s1', rect: {x: 0, y: 0, w: 120, h: 90}}"), callback);
        // Destroying while playing reports video status 0 and removes the player view.
        live.destroyPlayer(o("{}"), callback);
        assertEquals(0, event("onVideoPlayStatusUpdate").getIntValue("status"));
        assertEquals(0, container.getChildCount());
    }
}
