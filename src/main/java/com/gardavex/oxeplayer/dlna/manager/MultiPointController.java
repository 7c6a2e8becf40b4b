/*
 * Each public call wraps its actions in a Step that send queues on the one worker thread, so
 * actions reach the renderer in call order and never overlap. Steps go through avTransport or
 * renderingControl to soap, which posts one SOAP request and returns the answer's out arguments.
 * Results travel to the main thread through tell, and any thrown exception becomes onError. The
 * polling task in progress is started by start and cancelled by unwatch, only ever on the worker
 * thread.
 */
package com.gardavex.oxeplayer.dlna.manager;

import android.os.Handler;
import android.os.Looper;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Sends the UPnP AVTransport and RenderingControl actions one after another on a worker thread.
 * While a renderer plays, its position is asked for every second (onProgressUpdated) until it
 * pauses or stops; a renderer that stops by itself has completed (onComplete).
 */
public class MultiPointController implements IController {
    /**
     * Used as the action's namespace, in SOAPACTION and to find the response element.
     */
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    /**
     * One thread runs every step and every poll, so progress needs no lock and a poll never runs
     * between a step's actions.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dlna-control");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> progress;
    /**
     * Volatile because it may be set on any thread; tell reads it when the event is delivered, so
     * a monitor set before then gets the event.
     */
    private volatile PlayerMonitor monitor;

    /**
     * Lets a step throw checked exceptions, which send turns into onError.
     */
    private interface Step {
        void run() throws Exception;
    }

    @Override
    public void setPlayMonitor(PlayerMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void play(Device device, String url) {
        send(() -> {
            // If setting the URI fails, Play is never sent and only onError follows; the metadata
            // is left empty.
            avTransport(device, "SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", "");
            tell(PlayerMonitor::onPreparing);
            start(device);
        });
    }

    @Override
    public void pause(Device device) {
        send(() -> {
            avTransport(device, "Pause");
            // Polling stops only after the renderer accepted Pause; a failed Pause leaves it
            // running.
            unwatch();
            tell(PlayerMonitor::onPause);
        });
    }

    @Override
    public void stop(Device device) {
        send(() -> {
            // Because the worker is a single thread, no poll runs between Stop and unwatch, so a
            // user stop reports onStop, not onComplete.
            avTransport(device, "Stop");
            unwatch();
            tell(PlayerMonitor::onStop);
        });
    }

    @Override
    public void seek(Device device, int seconds) {
        send(() -> {
            // onSeekComplete follows as soon as the renderer answers the Seek.
            avTransport(device, "Seek", "Unit", "REL_TIME", "Target", time(seconds));
            tell(PlayerMonitor::onSeekComplete);
        });
    }

    @Override
    public void resume(Device device, int seconds) {
        send(() -> {
            // Seeks, then plays from there and restarts polling.
            avTransport(device, "Seek", "Unit", "REL_TIME", "Target", time(seconds));
            tell(PlayerMonitor::onSeekComplete);
            start(device);
        });
    }

    @Override
    public void setVolume(Device device, int volume) {
        send(() -> {
            renderingControl(device, "SetVolume", "Channel", "Master", "DesiredVolume", String.valueOf(volume));
            // Reports the requested volume, not one read back.
            tell(m -> m.onVolumeChanged(volume));
        });
    }

    @Override
    public void getVolume(Device device) {
        send(() -> {
            // A missing CurrentVolume makes parseInt throw, which is reported as onError.
            int volume = Integer.parseInt(renderingControl(device, "GetVolume", "Channel", "Master").get("CurrentVolume"));
            tell(m -> m.onVolumeChanged(volume));
        });
    }

    @Override
    public void getPositionInfo(Device device) {
        send(() -> {
            int position = seconds(avTransport(device, "GetPositionInfo").get("RelTime"));
            tell(m -> m.onProgressUpdated(position));
        });
    }

    @Override
    public void getMediaDuration(Device device) {
        send(() -> {
            int duration = seconds(avTransport(device, "GetMediaInfo").get("MediaDuration"));
            tell(m -> m.onGetMediaDuration(duration));
        });
    }

    /**
     * The renderer's state goes to the monitor as the matching event.
     */
    @Override
    public void getTransportState(Device device) {
        send(() -> {
            // valueOf turns a missing state into "null", since a switch on a null string throws;
            // that and other states such as NO_MEDIA_PRESENT send no event.
            String state = String.valueOf(avTransport(device, "GetTransportInfo").get("CurrentTransportState"));
            switch (state) {
                case "PLAYING":
                    tell(PlayerMonitor::onPlay);
                    break;
                case "PAUSED_PLAYBACK":
                    tell(PlayerMonitor::onPause);
                    break;
                case "STOPPED":
                    tell(PlayerMonitor::onStop);
                    break;
                case "TRANSITIONING":
                    tell(PlayerMonitor::onPreparing);
                    break;
                default:
            }
        });
    }

    private void start(Device device) throws Exception {
        avTransport(device, "Play", "Speed", "1");
        tell(PlayerMonitor::onPlay);
        unwatch();
        // Any older poll is cancelled first. The first poll comes 1 s after Play is accepted, and
        // each next one 1 s after the last ends, so a slow request delays polls instead of
        // stacking them.
        progress = worker.scheduleWithFixedDelay(() -> {
            try {
                String state = avTransport(device, "GetTransportInfo").get("CurrentTransportState");
                // PAUSED_PLAYBACK and TRANSITIONING send nothing, and polling goes on.
                if ("PLAYING".equals(state)) {
                    int position = seconds(avTransport(device, "GetPositionInfo").get("RelTime"));
                    tell(m -> m.onProgressUpdated(position));
                } else if ("STOPPED".equals(state) || "NO_MEDIA_PRESENT".equals(state)) {
                    unwatch();
                    tell(PlayerMonitor::onComplete);
                }
            } catch (Exception e) {
                // Caught here, because an escaping exception would end the repeating task without
                // any event.
                unwatch();
                tell(PlayerMonitor::onError);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void unwatch() {
        if (progress != null) {
            // false means no interrupt; on the worker thread a running poll is the caller itself.
            progress.cancel(false);
            progress = null;
        }
    }

    private void send(Step step) {
        worker.execute(() -> {
            try {
                step.run();
            } catch (Exception e) {
                // Events posted before the failure stay, so a failed Play after SetAVTransportURI
                // gives onPreparing, then onError.
                tell(PlayerMonitor::onError);
            }
        });
    }

    private void tell(Consumer<PlayerMonitor> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            PlayerMonitor current = monitor;
            // With no monitor, the event is dropped.
            if (current != null) {
                event.accept(current);
            }
        });
    }

    private static Map<String, String> avTransport(Device device, String action, String... arguments) throws Exception {
        // A device without this control URL makes the call throw, which is reported as onError.
        return soap(device.getAVTransportControlURL(), AV_TRANSPORT, action, arguments);
    }

    private static Map<String, String> renderingControl(Device device, String action, String... arguments) throws Exception {
        return soap(device.getRenderingControlURL(), RENDERING_CONTROL, action, arguments);
    }

    /**
     * Sends one action (InstanceID 0 and the given name/value pairs) and gives the answer's out
     * arguments; a fault or any other failure throws.
     */
    private static Map<String, String> soap(String controlUrl, String service, String action, String... arguments) throws Exception {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + service + "\"><InstanceID>0</InstanceID>");
        // Arguments come as name, value pairs, and only values are escaped. The & is escaped first
        // so the entities added after it are not escaped again: a=1&b=2 becomes a=1&amp;b=2.
        for (int i = 0; i < arguments.length; i += 2) {
            String value = arguments[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            body.append('<').append(arguments[i]).append('>').append(value).append("</").append(arguments[i]).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        HttpURLConnection connection = (HttpURLConnection) new URL(controlUrl).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The header is service#action in quotes, for example the AVTransport:1 type followed by
        // #Play.
        connection.setRequestProperty("SOAPACTION", "\"" + service + "#" + action + "\"");
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Anything but 200 fails, including the 500 status a UPnP fault comes with.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(action + " failed: HTTP " + connection.getResponseCode());
            }
            Node response;
            try (InputStream in = connection.getInputStream()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Namespace-aware, so the action's Response element, such as GetVolumeResponse, is
                // found by service namespace and local name whatever prefix the renderer uses.
                factory.setNamespaceAware(true);
                response = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(service, action + "Response").item(0);
            }
            if (response == null) {
                throw new IOException(action + " failed: no " + action + "Response");
            }
            Map<String, String> out = new HashMap<>();
            NodeList children = response.getChildNodes();
            // Only element children count, keyed by local name with trimmed text; an empty element
            // gives an empty string.
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    out.put(children.item(i).getLocalName(), children.item(i).getTextContent().trim());
                }
            }
            return out;
        } finally {
            connection.disconnect();
        }
    }

    private static String time(int seconds) {
        // Hours have no cap: 3725 gives 1:02:05 and 90000 gives 25:00:00.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Seconds of an H+:MM:SS[.F] time; NOT_IMPLEMENTED or an empty time is 0.
     */
    private static int seconds(String time) {
        if (time == null || !time.matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d*)?")) {
            return 0;
        }
        String[] parts = time.split(":");
        // The fraction is cut: 0:01:30.500 gives 60 + 30 = 90.
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Double.parseDouble(parts[2]);
    }
}
