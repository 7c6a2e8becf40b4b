/*
 * Translates between the JS layer and the Tencent VOD player. The hy-prefixed methods turn JS
 * integer codes into SDK integers, and each returns -1 for a code outside its table. The
 * js-prefixed methods turn SDK data into fastjson arrays or image files. setPath must run before
 * jsImage, because jsImage builds its file path from docPath, which stays null until then.
 */
package com.garviren.tencentav;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.TXBitrateItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class RYVodPlayerDataModel {

    public static RYVodPlayerDataModel instance;

    public static RYVodPlayerDataModel getInstance() {
        if (instance == null) {
            instance = new RYVodPlayerDataModel();
        }

        return instance;
    }

    private String docPath;
    /**
     * Stores the directory that images are written under, and creates it along with any missing
     * parents if it is absent.
     */
    public void setPath(String path) {
        this.docPath = path;

        File docFile = new File(docPath);
        if (!docFile.exists()) {
            docFile.mkdirs();
        }
    }

    public int hyPlayerType(int type) {

        int to = -1;
        if (type == 0) {
            to = 0;
        } else if (type == 1) {
            to = 1;
        }

        return to;
    }

    // The SDK's render mode values are swapped relative to the JS side
    public int hyRenderMode(int mode) {
        int to = -1;
        if (mode == 0) {
            to = 1;
        } else if (mode == 1) {
            to = 0;
        }

        return to;
    }

    // Maps the rotation index to degrees
    public int hyRenderRotation(int rotation) {
        int to = -1;
        if (rotation == 0) {
            to = 0;
        } else if (rotation == 1) {
            to = 90;
        } else if (rotation == 2) {
            to = 180;
        } else if (rotation == 3) {
            to = 270;
        }

        return to;
    }

    public JSONArray jsBitrateItemList(List<TXBitrateItem> items) {
        JSONArray rs = new JSONArray();

        // A null list and an empty list both give an empty array. A null element inside the list
        // becomes an empty object through jsBitrateItem, so positions stay aligned with the input.
        if (items == null || items.size() == 0) {
            return rs;
        }

        for (TXBitrateItem item : items) {
            rs.add(jsBitrateItem(item));
        }

        return rs;
    }

    private JSONObject jsBitrateItem(TXBitrateItem item) {
        JSONObject rs = new JSONObject();
        if (item == null) {
            return rs;
        }

        rs.put("index", item.index);
        rs.put("width", item.width);
        rs.put("height", item.height);
        rs.put("bitrate", item.bitrate);

        return rs;
    }

    // 保存图片
    public String jsImage(Bitmap img, String name) {
        // The name may contain slashes, so the parent directory is created here; for example,
        // "shots/a.png" creates docPath/shots.
        String path = docPath + "/" + name;
        File file = new File(path);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // An earlier file with the same name is removed so that the new image replaces it.
        if (file.exists()) {
            file.delete();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Format comes from the text after the last dot, compared case-insensitively, so
            // "a.JPG" gives JPEG; any name that is not .jpeg or .jpg gives PNG.
            String ex = name.substring(name.lastIndexOf(".")+1);
            // If the name has no dot, lastIndexOf gives -1 and the whole name becomes the
            // extension, so "shot" is saved as PNG.
            Bitmap.CompressFormat format = null;
            if (ex.equalsIgnoreCase("jpeg") || ex.equalsIgnoreCase("jpg")) {
                format = Bitmap.CompressFormat.JPEG;
            } else {
                format = Bitmap.CompressFormat.PNG;
            }
            img.compress(format, 100, out);
            out.flush();

            // The path returned is relative ("_doc/" plus the name), not the absolute docPath
            // location. On an IOException the method returns an empty string instead.
            return "_doc/" + name;
        } catch (IOException e) {
            e.printStackTrace();

            return "";
        }
    }

}
