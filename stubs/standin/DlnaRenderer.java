/*
 * One object holds all renderer state: the SSDP thread only reads its socket and the fixed uuid,
 * while each HTTP control call is parsed in control and then handled in the synchronized act,
 * which first advances the position by the wall-clock time since the last call.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for a DLNA TV: a small UPnP MediaRenderer on 127.0.0.1. It answers SSDP M-SEARCH on its
 * UDP port, serves its device description and the AVTransport and RenderingControl actions over
 * HTTP, and keeps its state: media URI, transport state, a position that runs while playing (the
 * media stops at its end), volume. Its friendly name and media duration are given at the start;
 * its UUID follows from the name.
 * Start: java -cp target/classes standin.DlnaRenderer [udpPort] [friendlyName] [durationSeconds];
 * then point the setting dlna.ssdp.address at 127.0.0.1:udpPort.
 */
public class DlnaRenderer {
    private static final String TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static boolean verbose;
    private final String uuid;
    private final String friendlyName;
    private final int duration;
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private String uri = "";
    private String state = "NO_MEDIA_PRESENT";
    private long position;
    private long since;
    private int volume = 20;

    public DlnaRenderer(int udpPort, String friendlyName, int durationSeconds) throws IOException {
        this.friendlyName = friendlyName;
        this.uuid = UUID.nameUUIDFromBytes(friendlyName.getBytes(StandardCharsets.UTF_8)).toString();
        this.duration = durationSeconds;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/description.xml", exchange -> reply(exchange, 200, description()));
        http.createContext("/AVTransport/control", this::control);
        http.createContext("/RenderingControl/control", this::control);
        http.start();
        Thread searches = new Thread(this::answerSearches, "ssdp");
        searches.setDaemon(true);
        searches.start();
    }

    public String ssdpAddress() {
        return "127.0.0.1:" + ssdp.getLocalPort();
    }

    public String uuid() {
        return uuid;
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    /**
     * Answers only M-SEARCH packets sent straight to this loopback port; unlike a real UPnP
     * device, it joins no multicast group and sends no NOTIFY announcements.
     */
    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String target = null;
                for (String line : message.split("\r?\n")) {
                    if (line.regionMatches(true, 0, "ST:", 0, 3)) {
                        target = line.substring(3).trim();
                    }
                }
                if (!message.startsWith("M-SEARCH") || !(TYPE.equals(target) || "ssdp:all".equals(target)
                        || "upnp:rootdevice".equals(target) || ("uuid:" + uuid).equals(target))) {
                    continue;
                }
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
                        + http.getAddress().getPort() + "/description.xml\r\nSERVER: Linux UPnP/1.0 standin/1.0\r\nST: "
                        + target + "\r\nUSN: uuid:" + uuid + "::" + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                log("M-SEARCH " + target);
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + TYPE + "</deviceType><friendlyName>" + escape(friendlyName) + "</friendlyName>"
                + "<UDN>uuid:" + uuid + "</UDN><serviceList>"
                + service("AVTransport") + service("RenderingControl") + "</serviceList></device></root>";
    }

    /**
     * The SCPD and event URLs listed here have no handler, so the HTTP server answers them with
     * 404, unlike a real renderer, which serves its service descriptions and event subscriptions.
     */
    private static String service(String name) {
        return "<service><serviceType>urn:schemas-upnp-org:service:" + name + ":1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:" + name + "</serviceId><SCPDURL>/" + name + "/scpd.xml</SCPDURL>"
                + "<controlURL>/" + name + "/control</controlURL><eventSubURL>/" + name + "/event</eventSubURL></service>";
    }

    private void control(HttpExchange exchange) throws IOException {
        String service;
        String action;
        Map<String, String> in = new LinkedHashMap<>();
        try (InputStream body = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element call = firstElement(factory.newDocumentBuilder().parse(body)
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getChildNodes());
            service = call.getNamespaceURI();
            action = call.getLocalName();
            NodeList arguments = call.getChildNodes();
            for (int i = 0; i < arguments.getLength(); i++) {
                if (arguments.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    in.put(arguments.item(i).getLocalName(), arguments.item(i).getTextContent());
                }
            }
        } catch (Exception e) {
            reply(exchange, 400, "");
            return;
        }
        log(action + " " + in);
        StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        try {
            answer.append("<u:").append(action).append("Response xmlns:u=\"").append(service).append("\">");
            for (Map.Entry<String, String> out : act(action, in).entrySet()) {
                answer.append('<').append(out.getKey()).append('>').append(escape(out.getValue()))
                        .append("</").append(out.getKey()).append('>');
            }
            reply(exchange, 200, answer.append("</u:").append(action).append("Response></s:Body></s:Envelope>").toString());
        } catch (IllegalStateException e) {
            reply(exchange, 500, "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">" + e.getMessage() + "</UPnPError>"
                    + "</detail></s:Fault></s:Body></s:Envelope>");
        }
    }

    /**
     * No action here checks InstanceID or Channel, and Play ignores its Speed argument, whereas a
     * real renderer takes these into account.
     */
    private synchronized Map<String, String> act(String action, Map<String, String> in) {
        Map<String, String> out = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        long at = position(now);
        switch (action) {
            case "SetAVTransportURI":
                uri = in.getOrDefault("CurrentURI", "");
                state = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
                position = 0;
                break;
            case "Play":
                requireMedia();
                state = "PLAYING";
                since = now;
                break;
            case "Pause":
                if (!"PLAYING".equals(state)) {
                    throw new IllegalStateException(fault(701, "Transition not available"));
                }
                state = "PAUSED_PLAYBACK";
                position = at;
                break;
            case "Stop":
                requireMedia();
                state = "STOPPED";
                position = 0;
                break;
            // Seek ignores the Unit argument and always reads Target as h:mm:ss, clamped to the
            // duration. It leaves the transport state as it was, while a real renderer accepts
            // other seek units.
            case "Seek":
                requireMedia();
                position = Math.min(seconds(in.get("Target")), duration) * 1000L;
                since = now;
                break;
            case "GetPositionInfo":
                out.put("Track", "1");
                out.put("TrackDuration", time(duration));
                out.put("TrackMetaData", "");
                out.put("TrackURI", uri);
                out.put("RelTime", time((int) (at / 1000)));
                out.put("AbsTime", time((int) (at / 1000)));
                out.put("RelCount", "2147483647");
                out.put("AbsCount", "2147483647");
                break;
            case "GetMediaInfo":
                out.put("NrTracks", uri.isEmpty() ? "0" : "1");
                out.put("MediaDuration", time(uri.isEmpty() ? 0 : duration));
                out.put("CurrentURI", uri);
                break;
            case "GetTransportInfo":
                out.put("CurrentTransportState", state);
                out.put("CurrentTransportStatus", "OK");
                out.put("CurrentSpeed", "1");
                break;
            case "SetVolume":
                volume = Integer.parseInt(in.get("DesiredVolume").trim());
                break;
            case "GetVolume":
                out.put("CurrentVolume", String.valueOf(volume));
                break;
            default:
                throw new IllegalStateException(fault(401, "Invalid Action"));
        }
        return out;
    }

    /**
     * The position in ms at that time; reaching the media's end stops the media.
     */
    private long position(long now) {
        if (!"PLAYING".equals(state)) {
            return position;
        }
        position += now - since;
        since = now;
        if (position >= duration * 1000L) {
            state = "STOPPED";
            position = 0;
        }
        return position;
    }

    private void requireMedia() {
        if (uri.isEmpty()) {
            throw new IllegalStateException(fault(701, "Transition not available"));
        }
    }

    private static String fault(int code, String description) {
        return "<errorCode>" + code + "</errorCode><errorDescription>" + description + "</errorDescription>";
    }

    private static Element firstElement(NodeList nodes) {
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return (Element) nodes.item(i);
            }
        }
        throw new IllegalArgumentException("no element");
    }

    private static String time(int seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static int seconds(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Double.parseDouble(parts[2]);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }

    public static void main(String[] args) throws IOException {
        verbose = true;
        DlnaRenderer renderer = new DlnaRenderer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "Stand-in TV", args.length > 2 ? Integer.parseInt(args[2]) : 120);
        System.out.println("dlna.ssdp.address=" + renderer.ssdpAddress() + " uuid=" + renderer.uuid());
    }
}
