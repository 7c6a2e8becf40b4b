/*
 * Tests SerialportPlugin against a real pseudo-terminal pair that socat starts once per class, so
 * socat and stty must be on the PATH. Each test opens PORT through the plugin with three
 * callbacks: answers for replies, sent for outgoing data and received for incoming data. tearDown
 * closes PORT so the next test can open it again. Bytes the plugin writes are read back from
 * DEVICE, and bytes written to DEVICE must arrive through the received callback. State, close
 * replies, port listing and permission answers are checked too.
 */
package com.ixlevan.uniplugin.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The device is a socat pty pair: PORT is listed by the finder, DEVICE is the device's end. */
@RunWith(RobolectricTestRunner.class)
public class SerialportPluginTest {
    /**
     * The process id plus nanoTime keeps the link names of concurrent runs apart.
     */
    private static final String ID = ProcessHandle.current().pid() + "-" + System.nanoTime();
    private static final String PORT = "/dev/ttyS-test" + ID;
    private static final File DEVICE = new File(System.getProperty("java.io.tmpdir"), "ttyS-device" + ID);
    private static Process socat;

    private final SerialportPlugin plugin = new SerialportPlugin();
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    private final List<Object> sent = new CopyOnWriteArrayList<>();
    private final List<Object> received = new CopyOnWriteArrayList<>();
    private Activity activity;

    @BeforeClass
    public static void startDevice() throws Exception {
        // raw with echo=0 on both ends passes bytes unchanged and keeps the pty from echoing
        // writes back into the reader.
        socat = new ProcessBuilder("socat", "pty,link=" + PORT + ",raw,echo=0",
                "pty,link=" + DEVICE + ",raw,echo=0,min=0,time=1").inheritIO().start();
        // This waits up to 5 seconds for both links. If they never appear, nothing fails here, and
        // the tests fail later.
        long end = System.currentTimeMillis() + 5000;
        while (!(new File(PORT).exists() && DEVICE.exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        socat.destroy();
        // waitFor blocks until socat has exited.
        socat.waitFor();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.mUniSDKInstance = new UniSDKInstance(activity);
        // Both SDK instance fields get the same instance.
        plugin.mWXSDKInstance = plugin.mUniSDKInstance;
    }

    @After
    public void tearDown() {
        // close is called with a null callback, so it must tolerate that.
        plugin.close(param("{}"), null);
    }

    private UniJSCallback into(List<Object> list) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                list.add(data);
            }

            public void invokeAndKeepAlive(Object data) {
                list.add(data);
            }
        };
    }

    private JSONObject param(String json) {
        JSONObject p = JSON.parseObject(json);
        // putIfAbsent keeps a path the test supplies and fills in PORT otherwise.
        p.putIfAbsent("path", PORT);
        return p;
    }

    private void open() {
        // This opens at 115200 baud, 8 data bits, no parity and 1 stop bit, which the stty check
        // relies on.
        plugin.open(param("{baudRate:115200,dataBits:8,parity:0,stopBits:1}"), into(answers), into(sent), into(received));
    }

    private static byte[] readDevice(int count) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(DEVICE)) {
            long end = System.currentTimeMillis() + 5000;
            byte[] buffer = new byte[64];
            while (got.size() < count && System.currentTimeMillis() < end) {
                // The device end reads with a timeout (min=0,time=1): no data gives -1.
                int n = in.read(buffer);
                // Math.max turns a -1 into an empty write, so the loop keeps trying until count
                // bytes arrive or 5 seconds pass.
                got.write(buffer, 0, Math.max(n, 0));
            }
        }
        return got.toByteArray();
    }

    @Test
    public void listsStandInPort() {
        JSONObject port = null;
        // If PORT is not listed, port stays null and the getString below throws.
        for (Object d : plugin.getAllSerialport().getJSONArray("devices")) {
            if (PORT.equals(((JSONObject) d).getString("path"))) {
                port = (JSONObject) d;
            }
        }
        assertEquals(new File(PORT).getName(), port.getString("name"));
        assertEquals("serial", port.getString("root"));
    }

    @Test
    public void opensAndRefuses() throws Exception {
        // The five opens in order: no path, an unknown path, 9 data bits giving OPEN_FAIL, a
        // success whose msg is the path, and a second open refused because PORT is already open.
        plugin.open(new JSONObject(), into(answers), null, null);
        plugin.open(param("{path:'/dev/ttyS-none" + ID + "'}"), into(answers), null, null);
        plugin.open(param("{dataBits:9}"), into(answers), null, null);
        open();
        open();
        assertEquals("[{\"msg\":\"Path is NULL\",\"flag\":false},"
                + "{\"msg\":\"Cann't not find SerialPort Path Named /dev/ttyS-none" + ID + "\",\"flag\":false},"
                + "{\"msg\":\"OPEN_FAIL\",\"flag\":false},"
                + "{\"msg\":\"" + PORT + "\",\"flag\":true},"
                + "{\"msg\":\"SerialPort Named " + PORT + " is opened, please close before open\",\"flag\":false}]",
                JSON.toJSONString(answers));
        // stty -a on PORT checks the line settings. The output is split on whitespace and
        // semicolons, and must contain 115200, cs8, no parity, one stop bit and no hardware flow
        // control.
        Process stty = new ProcessBuilder("stty", "-F", PORT, "-a").redirectErrorStream(true).start();
        String settings = new String(stty.getInputStream().readAllBytes());
        assertTrue(settings, Arrays.asList(settings.split("[\\s;]+")).containsAll(Arrays.asList("115200", "cs8", "-parenb", "-cstopb", "-crtscts")));
    }

    @Test
    public void sendsHexBytesAndAscii() throws Exception {
        open();
        // The hex text decodes to the bytes of "Hello", and 255 in the byte list arrives as signed
        // -1.
        plugin.sendHex(param("{data:'48656C6C6F'}"));
        plugin.sendBytes(param("{data:[1,2,255]}"));
        plugin.sendASCII(param("{data:'hi'}"));
        assertArrayEquals(new byte[]{'H', 'e', 'l', 'l', 'o', 1, 2, -1, 'h', 'i'}, readDevice(10));
        // Each send call reports once on the sent callback, with its bytes under "data".
        assertEquals(3, sent.size());
        assertArrayEquals("Hello".getBytes(), (byte[]) ((Map<?, ?>) sent.get(0)).get("data"));
        assertArrayEquals(new byte[]{1, 2, -1}, (byte[]) ((Map<?, ?>) sent.get(1)).get("data"));
        assertArrayEquals("hi".getBytes(), (byte[]) ((Map<?, ?>) sent.get(2)).get("data"));
    }

    @Test
    public void receivesDeviceBytes() throws Exception {
        open();
        try (FileOutputStream out = new FileOutputStream(DEVICE)) {
            out.write("ping\n".getBytes());
        }
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 5000;
        // Incoming bytes can be split over several callbacks. Each pass rebuilds the text from all
        // chunks received so far, until 5 bytes or 5 seconds.
        while (got.size() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            got.reset();
            for (Object r : received) {
                got.write((byte[]) ((Map<?, ?>) r).get("data"));
            }
        }
        assertEquals("ping\n", got.toString());
    }

    @Test
    public void reportsState() {
        // State is 0 before open, 1 while open and 0 again after close.
        assertEquals(0, plugin.getSerialportState(param("{}")).getIntValue("state"));
        open();
        assertEquals(1, plugin.getSerialportState(param("{}")).getIntValue("state"));
        plugin.close(param("{}"), null);
        assertEquals(0, plugin.getSerialportState(param("{}")).getIntValue("state"));
    }

    @Test
    public void closesAndAnswersEveryClose() {
        open();
        plugin.close(param("{}"), into(answers));
        plugin.close(param("{}"), into(answers));
        // Opening an unknown path with null callbacks adds no answer. The list then holds the open
        // success, the first close echoing the path without a flag, and an empty object for the
        // repeated close and for the close of the never-opened path.
        plugin.open(param("{path:'/dev/ttyS-none" + ID + "'}"), null, null, null);
        plugin.close(param("{path:'/dev/ttyS-none" + ID + "'}"), into(answers));
        assertEquals("[{\"msg\":\"" + PORT + "\",\"flag\":true},{\"msg\":\"" + PORT + "\"},{},{}]",
                JSON.toJSONString(answers));
    }

    @Test
    public void answersEachPermission() {
        plugin.checkPermission(into(answers));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        // Request code 1 is ignored. Code 323 is answered even with only two results: the third
        // permission has no grantResults entry.
        plugin.onRequestPermissionsResult(1, asked, new int[]{0, 0, 0});
        assertTrue(answers.isEmpty());
        plugin.onRequestPermissionsResult(323, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // Once all three are granted, checkPermission answers right away with result 0 for each.
        plugin.checkPermission(into(answers));
        assertEquals("[{\"permissions\":[{\"grantResults\":0,\"permission\":\"" + asked[0] + "\"},"
                + "{\"grantResults\":-1,\"permission\":\"" + asked[1] + "\"},{\"permission\":\"" + asked[2] + "\"}]},"
                + "{\"permissions\":[{\"grantResults\":0,\"permission\":\"" + asked[0] + "\"},"
                + "{\"grantResults\":0,\"permission\":\"" + asked[1] + "\"},{\"grantResults\":0,\"permission\":\"" + asked[2] + "\"}]}]",
                JSON.toJSONString(answers));
        // With an application context instead of an activity, checkPermission still adds exactly
        // one answer, making three.
        plugin.mUniSDKInstance = new UniSDKInstance(activity.getApplication());
        plugin.checkPermission(into(answers));
        assertEquals(3, answers.size());
    }
}
