/*
 * Converts Tencent VOD downloader objects into fastjson JSONObject trees for the JS side.
 * jsVodDownloadMediaInfo is the public entry point: it nests the data source, which nests the
 * player auth parameters and a remapped quality code. Each converter returns an empty object when
 * its input is null, so a partly filled media info still gives a full, if sparse, JSON tree. One
 * lazily created instance is shared through getInstance.
 */
package com.garviren.tencentav;

import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.TXPlayerAuthBuilder;
import com.tencent.rtmp.downloader.TXVodDownloadDataSource;
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;

public class RYVodDownloaderDataModel {

    public static RYVodDownloaderDataModel instance;
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static RYVodDownloaderDataModel getInstance() {
        if (instance == null) {
            instance = new RYVodDownloaderDataModel();
        }

        return instance;
    }

    private JSONObject jsPlayerAuthParams(TXPlayerAuthBuilder params) {
        JSONObject rs = new JSONObject();
        if (params == null) {
            return rs;
        }
        rs.put("appId", params.getAppId());
        rs.put("fileId", params.getFileId());
        rs.put("timeout", params.getTimeout());
        // The SDK getter is getExper, but the JSON key written is "expr", so JS readers must use
        // that key.
        rs.put("expr", params.getExper());
        rs.put("us", params.getUs());
        rs.put("sign", params.getSign());
        rs.put("https", params.isHttps());

        return rs;
    }

    private JSONObject jsVodDownloadDataSource(TXVodDownloadDataSource dataSource) {
        JSONObject rs = new JSONObject();
        if (dataSource == null) {
            return rs;
        }

        JSONObject auth = jsPlayerAuthParams(dataSource.getAuthBuilder());
        // Quality goes through jsVodQuality, so an SDK value outside its table arrives in the JSON
        // as -1.
        int quality = jsVodQuality(dataSource.getQuality());

        rs.put("auth", auth);
        rs.put("quality", quality);
        rs.put("templateName", dataSource.getTemplateName());
        rs.put("token", dataSource.getToken());
        rs.put("auth", auth);

        return rs;
    }

    public JSONObject jsVodDownloadMediaInfo(TXVodDownloadMediaInfo mediaInfo) {
        JSONObject rs = new JSONObject();
        if (mediaInfo == null) {
            return rs;
        }

        rs.put("dataSource", jsVodDownloadDataSource(mediaInfo.getDataSource()));
        rs.put("url", mediaInfo.getUrl());
        rs.put("duration", mediaInfo.getDuration());
        rs.put("size", mediaInfo.getSize());
        rs.put("downloadSize", mediaInfo.getDownloadSize());
        rs.put("progress", mediaInfo.getProgress());
        rs.put("playPath", mediaInfo.getPlayPath());
        rs.put("taskId", mediaInfo.getTaskId());

        return rs;
    }

    // SDK quality values 0..6 map to themselves, 1000 maps to 7
    private int jsVodQuality(int quality) {
        int to = -1;

        if (0 == quality) {
            to = 0;
        } else  if (1 == quality) {
            to = 1;
        } else  if (2 == quality) {
            to = 2;
        } else  if (3 == quality) {
            to = 3;
        } else  if (4 == quality) {
            to = 4;
        } else  if (5 == quality) {
            to = 5;
        } else  if (6 == quality) {
            to = 6;
        } else  if (1000 == quality) {
            to = 7;
        }

        return to;
    }
}
