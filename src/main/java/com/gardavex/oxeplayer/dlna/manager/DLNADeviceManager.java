/*
 * A singleton keeps at most one Search thread: startDiscovery replaces it, and stopDiscovery
 * closes its socket, which wakes the blocked receive and ends run. The thread sends the M-SEARCH
 * and reads answers until a fixed deadline. It takes each new LOCATION through header and
 * describe, then sends growing snapshots and the final onFinished through post.
 */
package com.gardavex.oxeplayer.dlna.manager;

import android.os.Handler;
import android.os.Looper;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Finds media renderers: one SSDP M-SEARCH to the SSDP address (setting dlna.ssdp.address,
 * host:port), answers gathered for SEARCH_SECONDS, each answer's device description read. The
 * listener hears on the main thread: onStarted, the list each time it grows, then onFinished.
 */
public class DLNADeviceManager {
    /**
     * Sent in the ST header, so only MediaRenderer:1 devices are asked to answer.
     */
    private static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1";
    /**
     * Sent as MX, the most seconds a device waits before answering, and also used as the listening
     * window, 3000 ms here.
     */
    private static final int SEARCH_SECONDS = 3;
    private static final DLNADeviceManager INSTANCE = new DLNADeviceManager();
    private Search search;

    public interface MediaRenderDeviceChangeListener {
        void onStarted();

        void onDeviceListChanged(List<Device> devices);

        void onFinished();
    }

    public static DLNADeviceManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new discovery ends the one still running; each ends with its own onFinished.
     */
    public synchronized void startDiscovery(MediaRenderDeviceChangeListener listener) {
        // The old thread posts its own onFinished from its own thread, so that event may reach the
        // main thread after this onStarted.
        stopDiscovery();
        post(listener::onStarted);
        try {
            // Answers come back as unicast to this socket's local port; if the socket cannot open,
            // no thread starts.
            search = new Search(listener, new DatagramSocket());
            search.start();
        } catch (IOException e) {
            post(listener::onFinished);
        }
    }

    public synchronized void stopDiscovery() {
        if (search != null) {
            // The null makes a second stop do nothing.
            search.socket.close();
            search = null;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class Search extends Thread {
        private final MediaRenderDeviceChangeListener listener;
        private final DatagramSocket socket;

        Search(MediaRenderDeviceChangeListener listener, DatagramSocket socket) {
            super("dlna-search");
            setDaemon(true);
            this.listener = listener;
            this.socket = socket;
        }

        @Override
        public void run() {
            List<Device> devices = new ArrayList<>();
            // Each location is described once, even if its device answers again or its description
            // failed.
            Set<String> locations = new HashSet<>();
            try {
                String address = System.getProperty("dlna.ssdp.address", "239.255.255.250:1900");
                // Host and port split at the last colon; a value with no colon or a bad port
                // throws, is caught below, and the search just finishes.
                int colon = address.lastIndexOf(':');
                InetSocketAddress target = new InetSocketAddress(InetAddress.getByName(address.substring(0, colon)),
                        Integer.parseInt(address.substring(colon + 1)));
                byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: "
                        + SEARCH_SECONDS + "\r\nST: " + SEARCH_TARGET + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(request, request.length, target));
                // Each pass waits only for the time that is left: an answer at 1200 ms leaves 1800
                // ms, and time spent in describe counts too.
                long end = System.currentTimeMillis() + SEARCH_SECONDS * 1000L;
                byte[] buffer = new byte[4096];
                for (long left = SEARCH_SECONDS * 1000L; left > 0; left = end - System.currentTimeMillis()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    // left is between 1 and 3000 here, so the cast is exact and the timeout is
                    // never 0, which would block forever.
                    socket.setSoTimeout((int) left);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), "LOCATION");
                    if (location == null || !locations.add(location)) {
                        continue;
                    }
                    try {
                        // Each device can take up to 3 s to connect and 3 s to read, and that time
                        // comes out of the window.
                        devices.add(describe(location));
                    } catch (Exception e) {
                        continue;
                    }
                    // A copy, since this thread goes on adding while the main thread reads.
                    List<Device> found = new ArrayList<>(devices);
                    post(() -> listener.onDeviceListChanged(found));
                }
            } catch (IOException | RuntimeException e) {
                // stopDiscovery closed the socket, or the SSDP address cannot be reached
            } finally {
                socket.close();
                post(listener::onFinished);
            }
        }
    }

    private static String header(String message, String name) {
        // Only the first colon splits, so a URL value keeps its own colons; the name matches in
        // any case.
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static Device describe(String location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        Document document;
        try (InputStream in = connection.getInputStream()) {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            connection.disconnect();
        }
        Element root = document.getDocumentElement();
        String urlBase = text(root, "URLBase");
        // Relative control URLs resolve against URLBase if it is not empty, else against the
        // location; a controlURL starting with / keeps only the base's scheme, host and port.
        URL base = new URL(urlBase != null && !urlBase.isEmpty() ? urlBase : location);
        String avTransport = null;
        String renderingControl = null;
        // Matches services of embedded devices too; when two have one type, the later one wins.
        NodeList services = root.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = text(service, "serviceType");
            String control = new URL(base, text(service, "controlURL")).toString();
            // The prefix accepts any version; a service without serviceType throws here, and the
            // device is skipped.
            if (type.startsWith("urn:schemas-upnp-org:service:AVTransport:")) {
                avTransport = control;
            } else if (type.startsWith("urn:schemas-upnp-org:service:RenderingControl:")) {
                renderingControl = control;
            }
        }
        String udn = text(root, "UDN");
        // A leading uuid: is cut off; a missing UDN skips the device, while a missing name or
        // service stays null.
        return new Device(udn.startsWith("uuid:") ? udn.substring(5) : udn, text(root, "friendlyName"),
                avTransport, renderingControl);
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }
}
