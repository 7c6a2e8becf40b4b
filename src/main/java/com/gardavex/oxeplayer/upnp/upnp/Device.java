package com.gardavex.oxeplayer.upnp.upnp;

/**
 * A media renderer found by discovery: its name and UUID from the device description, and the
 * control URLs of its AVTransport and RenderingControl services.
 */
public class Device {
    private final String uuid;
    private final String friendlyName;
    private final String avTransportUrl;
    private final String renderingControlUrl;

    /**
     * The values are kept as given, and none is checked for null or form.
     */
    public Device(String uuid, String friendlyName, String avTransportUrl, String renderingControlUrl) {
        this.uuid = uuid;
        this.friendlyName = friendlyName;
        this.avTransportUrl = avTransportUrl;
        this.renderingControlUrl = renderingControlUrl;
    }

    public String getUUID() {
        return uuid;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getAVTransportControlURL() {
        return avTransportUrl;
    }

    public String getRenderingControlURL() {
        return renderingControlUrl;
    }
}
