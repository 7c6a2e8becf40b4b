/*
 * Returns what its constructor got; templateName and token stay null, as nothing sets them.
 */
package com.tencent.rtmp.downloader;

import com.tencent.rtmp.TXPlayerAuthBuilder;

/** Stand-in for the Tencent media SDK's fileId download source (a media engine): plain data. */
public class TXVodDownloadDataSource {
    private final TXPlayerAuthBuilder authBuilder;
    private final int quality;
    private String templateName;
    private String token;

    public TXVodDownloadDataSource(TXPlayerAuthBuilder authBuilder, int quality) {
        this.authBuilder = authBuilder;
        this.quality = quality;
    }

    public TXPlayerAuthBuilder getAuthBuilder() {
        return authBuilder;
    }

    public int getQuality() {
        return quality;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getToken() {
        return token;
    }
}
