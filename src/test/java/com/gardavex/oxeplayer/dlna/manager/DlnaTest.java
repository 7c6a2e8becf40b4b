/*
 * Tests device discovery through DLNADeviceManager and playback control through
 * MultiPointController against a local DlnaRenderer. Before each search, the test aims SSDP at
 * that renderer through the "dlna.ssdp.address" system property. Discovery listener callbacks and
 * every PlayerMonitor call are appended as strings to the shared events list, and the tests assert
 * on their order. await consumes events up to the first match, so each later wait sees only newer
 * events. discover, await and idle all spin the Robolectric main looper so that posted callbacks
 * run, and tearDown stops any renderer a test started.
 */
package com.gardavex.oxeplayer.dlna.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.DlnaRenderer;

@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
    /**
     * Filled by both the discovery listener and the monitor proxy; controller() clears it so
     * control assertions do not see leftover discovery events.
     */
    private final List<String> events = new ArrayList<>();
    private DlnaRenderer renderer;

    @After
    public void tearDown() {
        if (renderer != null) {
            renderer.stop();
        }
    }

    @Test
    public void discoveryFindsTheRenderer() throws Exception {
        renderer = new DlnaRenderer(0, "客厅电视", 120);
        List<Device> found = discover(renderer.ssdpAddress());
        // A single answering renderer yields exactly one device-list change between start and
        // finish.
        assertEquals(Arrays.asList("onStarted", "onDeviceListChanged", "onFinished"), events);
        assertEquals(1, found.size());
        assertEquals("客厅电视", found.get(0).getFriendlyName());
        assertEquals(renderer.uuid(), found.get(0).getUUID());
    }

    @Test
    public void discoveryWithNoAnswerFinishesEmptyAndStopEndsIt() throws Exception {
        // An unused loopback UDP socket receives the search but never answers, so discovery has to
        // finish with no devices.
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            String address = "127.0.0.1:" + silent.getLocalPort();
            assertTrue(discover(address).isEmpty());
            assertEquals(Arrays.asList("onStarted", "onFinished"), events);

            events.clear();
            // The silent address is reused here: calling stopDiscovery right after startDiscovery
            // must bring onFinished within 2000 ms.
            System.setProperty("dlna.ssdp.address", address);
            long start = System.currentTimeMillis();
            DLNADeviceManager.getInstance().startDiscovery(listener(new ArrayList<>()));
            DLNADeviceManager.getInstance().stopDiscovery();
            await(e -> e.equals("onFinished"));
            assertTrue(System.currentTimeMillis() - start < 2000);
        }
    }

    @Test
    public void controlReachesTheRenderer() throws Exception {
        renderer = new DlnaRenderer(0, "TV", 120);
        Device device = discover(renderer.ssdpAddress()).get(0);
        // controller() clears events, so the first waits below see only monitor calls.
        IController controller = controller();

        controller.play(device, "http://127.0.0.1/v.mp4?a=1&b=2");
        await(e -> e.equals("onPlay"));
        controller.getMediaDuration(device);
        // The renderer's third constructor argument, 120, comes back as the reported media
        // duration.
        assertEquals("onGetMediaDuration[120]", await(e -> e.startsWith("onGetMediaDuration")));
        // Progress updates follow play; this drops the first one so later position reads are
        // fresh.
        await(e -> e.startsWith("onProgressUpdated"));

        controller.seek(device, 60);
        await(e -> e.equals("onSeekComplete"));
        controller.getPositionInfo(device);
        // All non-digits are stripped from the event, so it must carry a single number; 60 to 62
        // allows a couple of seconds of playback after the seek.
        int at = Integer.parseInt(await(e -> e.startsWith("onProgressUpdated")).replaceAll("\\D", ""));
        assertTrue(at >= 60 && at <= 62);

        controller.pause(device);
        await(e -> e.equals("onPause"));
        controller.getTransportState(device);
        // getTransportState reports a paused renderer through the same onPause callback.
        await(e -> e.equals("onPause"));

        controller.setVolume(device, 50);
        assertEquals("onVolumeChanged[50]", await(e -> e.startsWith("onVolumeChanged")));
        controller.getVolume(device);
        assertEquals("onVolumeChanged[50]", await(e -> e.startsWith("onVolumeChanged")));

        // resume with 10 shows up as a seek followed by play, so the position afterwards lands
        // between 10 and 12.
        controller.resume(device, 10);
        await(e -> e.equals("onSeekComplete"));
        await(e -> e.equals("onPlay"));
        controller.getPositionInfo(device);
        at = Integer.parseInt(await(e -> e.startsWith("onProgressUpdated")).replaceAll("\\D", ""));
        assertTrue(at >= 10 && at <= 12);

        controller.stop(device);
        await(e -> e.equals("onStop"));
        controller.getTransportState(device);
        await(e -> e.equals("onStop"));
        // Each event so far has been waited for and consumed, so no unexpected callback arrived in
        // between.
        assertTrue(events.isEmpty());
    }

    @Test
    public void failuresReachOnErrorAndTheEndCompletes() throws Exception {
        // A 2-second duration lets the clip end inside await's 10-second window and raise
        // onComplete.
        renderer = new DlnaRenderer(0, "TV", 2);
        Device device = discover(renderer.ssdpAddress()).get(0);
        IController controller = controller();

        // Pausing before anything has been played must surface as onError.
        controller.pause(device);
        await(e -> e.equals("onError"));

        controller.play(device, "http://127.0.0.1/short.mp4");
        await(e -> e.equals("onPlay"));
        await(e -> e.equals("onComplete"));

        // Once the renderer is gone, the volume request fails and is reported through onError.
        renderer.stop();
        controller.getVolume(device);
        await(e -> e.equals("onError"));
    }

    /**
     * Aims discovery at the address, then idles until onFinished arrives or 10 seconds pass;
     * returns the device list from the last onDeviceListChanged, which stays empty if none came.
     * It does not clear events.
     */
    private List<Device> discover(String address) {
        System.setProperty("dlna.ssdp.address", address);
        List<Device> found = new ArrayList<>();
        DLNADeviceManager.getInstance().startDiscovery(listener(found));
        long deadline = System.currentTimeMillis() + 10000;
        while (!events.contains("onFinished") && System.currentTimeMillis() < deadline) {
            idle();
        }
        return found;
    }

    private DLNADeviceManager.MediaRenderDeviceChangeListener listener(List<Device> found) {
        return new DLNADeviceManager.MediaRenderDeviceChangeListener() {
            @Override
            public void onStarted() {
                events.add("onStarted");
            }

            @Override
            public void onDeviceListChanged(List<Device> devices) {
                events.add("onDeviceListChanged");
                // Each callback replaces the list, so found always holds the latest full device
                // list.
                found.clear();
                found.addAll(devices);
            }

            @Override
            public void onFinished() {
                events.add("onFinished");
            }
        };
    }

    private IController controller() {
        events.clear();
        IController controller = new MultiPointController();
        // A dynamic proxy records each monitor call as its method name plus Arrays.toString of its
        // arguments, for example "onVolumeChanged[50]", or the bare name when there are no
        // arguments; returning null suits void callbacks.
        controller.setPlayMonitor((IController.PlayerMonitor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IController.PlayerMonitor.class},
                (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));
        return controller;
    }

    /**
     * Waits for the first event that matches and drops it with every event before it.
     */
    private String await(Predicate<String> match) {
        // Each pass scans from the oldest event; after 10 seconds the AssertionError lists
        // whatever events are left.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (int i = 0; i < events.size(); i++) {
                if (match.test(events.get(i))) {
                    String event = events.get(i);
                    // Clearing the subList view removes the match and every earlier event from
                    // events itself.
                    events.subList(0, i + 1).clear();
                    return event;
                }
            }
            idle();
        }
        throw new AssertionError("not heard; events: " + events);
    }

    private static void idle() {
        // Advances the main looper's clock by 10 ms and runs the tasks that come due, then sleeps
        // so that socket threads get real time to answer.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked because the callers' loops cannot handle it.
            throw new RuntimeException(e);
        }
    }
}
