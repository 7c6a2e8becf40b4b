package com.garviren.tencentav;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Server auth of the AV plug-ins. checkAuth posts the params as JSON to the auth server's base URL
 * (the setting "ryav.auth.url") plus the path, and is true only when the server answers 200 with
 * {"auth": true}. A refusal, an error or no server configured is false.
 */
public class RYAVUtils {

    private static RYAVUtils instance;

    public static synchronized RYAVUtils getInstance() {
        if (instance == null) {
            instance = new RYAVUtils();
        }
        return instance;
    }

    public boolean checkAuth(String path, JSONObject params) {
        // A system property. When it is unset or empty, the answer is false and no request is
        // made.
        String baseUrl = System.getProperty("ryav.auth.url");
        if (baseUrl == null || baseUrl.isEmpty()) {
            return false;
        }
        try {
            // path is appended as is, so it needs its own leading '/' unless the base URL ends
            // with one.
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // 5 s for the connect and for each read. A timeout ends in the catch and gives false.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                JSONObject answer = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // A missing "auth" reads as false. A body that is not JSON throws and gives false.
                return answer != null && answer.getBooleanValue("auth");
            }
        } catch (Exception e) {
            return false;
        }
    }
}
