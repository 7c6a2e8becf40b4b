/*
 * Holds shared state and conversions for recording. A lazily created singleton stores docPath and
 * creates the directory, turns a recording result into JSON, and writes bitmaps as image files
 * below docPath. It also maps small JavaScript index values to SDK numbers, and every hy* mapper
 * returns -1 for an index it does not list.
 */
package com.garviren.tencentav;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.tencent.ugc.TXRecordCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Single shared instance reached through getInstance; setPath must run before jsImage, which
 * builds paths from docPath.
 */
public class RYUGCRecordDataModel {
    public static RYUGCRecordDataModel instance;
    private String docPath;

    public static RYUGCRecordDataModel getInstance(){
        if (instance == null) instance = new RYUGCRecordDataModel();
        return instance;
    }

    public void setPath(String path){
        this.docPath = path;
        File file = new File(this.docPath);
        if (!file.exists()) file.mkdirs();
    }

    /**
     * Adds the produced video and cover paths to the retCode and descMsg that the joiner result
     * also carries.
     */
    JSONObject jsRecordResult(TXRecordCommon.TXRecordResult result){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("retCode", result.retCode);
        jsonObject.put("descMsg", result.descMsg);
        jsonObject.put("videoPath", result.videoPath);
        jsonObject.put("coverPath", result.coverPath);
        return jsonObject;
    }

    /**
     * Writes the bitmap to docPath plus path. It returns "_doc/" plus path on success, and "" when
     * the target is outside docPath or writing throws.
     */
    public String jsImage(Bitmap bitmap, String path){
        String fullPath = this.docPath + "/" + path;
        File newImageFile =   new File(fullPath);
        // Returns "" for a path such as "../a.png" that resolves outside docPath, before anything
        // is created.
        if (!isInsideDocPath(newImageFile)) return "";

        File parentFile = newImageFile.getParentFile();
        if (!parentFile.exists()) parentFile.mkdirs();
        // Any existing file is deleted first, so the new image replaces it.
        if (newImageFile.exists()) newImageFile.delete();

        try (FileOutputStream out = new FileOutputStream(newImageFile)) {
            // Only the extension after the last dot picks the format: "jpeg" or "jpg" gives JPEG,
            // any other extension PNG.
            String type = path.substring(path.lastIndexOf(".") + 1);
            // A path with no dot gives lastIndexOf -1, so the whole path is taken as the type and
            // PNG is chosen.
            Bitmap.CompressFormat fType = null;
            if (type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("jpg")) fType = Bitmap.CompressFormat.JPEG;
            else fType = Bitmap.CompressFormat.PNG;

            // Quality 100 applies to JPEG; PNG is lossless and ignores it.
            bitmap.compress(fType, 100, out);
            out.flush();
            // The returned path is relative to the _doc root; "img/a.jpg" returns
            // "_doc/img/a.jpg".
            return "_doc/" + path;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same canonical-path check as the joiner's: the base gets a trailing separator, so
     * "/data/doc2" does not count as inside "/data/doc", and resolution errors count as outside.
     */
    private boolean isInsideDocPath(File file){
        try {
            String base = new File(this.docPath + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Index to sample rate in Hz; for example 3 gives 44100.
     */
    int hyAudioSampleRate(int value){
        int hyValue = -1;
        switch (value){
            case 0:
                hyValue = 8000;
                break;
            case 1:
                hyValue = 16000;
                break;
            case 2:
                hyValue = 32000;
                break;
            case 3:
                hyValue = 44100;
                break;
            case 4:
                hyValue = 48000;
                break;
        }
        return hyValue;
    }

    /**
     * 0 and 1 pass through unchanged, and 2 maps to 3, so 2 is never produced.
     */
    int hyBeautyStyle(int value){
        int hyValue = -1;
        switch (value){
            case 0:
                hyValue = 0;
                break;
            case 1:
                hyValue = 1;
                break;
            case 2:
                hyValue = 3;
                break;
        }
        return hyValue;
    }

    /**
     * Indices 0–4 pass through unchanged.
     */
    int hyRecordSpeed(int value){
        int hyValue = -1;
        switch (value){
            case 0:
                hyValue = 0;
                break;
            case 1:
                hyValue = 1;
                break;
            case 2:
                hyValue = 2;
                break;
            case 3:
                hyValue = 3;
                break;
            case 4:
                hyValue = 4;
                break;
        }
        return hyValue;
    }

    /**
     * Index times 90, so 0–3 give 0, 90, 180 and 270.
     */
    int hyRenderRotation(int value){
        int hyValue = -1;
        switch (value){
            case 0:
                hyValue = 0;
                break;
            case 1:
                hyValue = 90;
                break;
            case 2:
                hyValue = 180;
                break;
            case 3:
                hyValue = 270;
                break;
        }
        return hyValue;
    }

    /**
     * Indices 0–7 pass through unchanged.
     */
    int hyReverbType(int value){
        int hyValue = -1;
        switch (value){
            case 0:
                hyValue = 0;
                break;
            case 1:
                hyValue = 1;
                break;
            case 2:
                hyValue = 2;
                break;
            case 3:
                hyValue = 3;
                break;
            case 4:
                hyValue = 4;
                break;
            case 5:
                hyValue = 5;
                break;
            case 6:
                hyValue = 6;
                break;
            case 7:
                hyValue = 7;
                break;
        }
        return hyValue;
    }

    /**
     * Indices 0–4 pass through unchanged.
     */
    int hyVideoAspectRatio(int value){
        int hyValue = -1;
        switch (value){
            case 0:
                hyValue = 0;
                break;
            case 1:
                hyValue = 1;
                break;
            case 2:
                hyValue = 2;
                break;
            case 3:
                hyValue = 3;
                break;
            case 4:
                hyValue = 4;
                break;
        }
        return hyValue;
    }

    /**
     * Indices 0–3 pass through unchanged.
     */
    int hyVideoHomeOrientation(int value){
        int hyValue = -1;
        switch (value){
            case 0:
                hyValue = 0;
                break;
            case 1:
                hyValue = 1;
                break;
            case 2:
                hyValue = 2;
                break;
            case 3:
                hyValue = 3;
                break;
        }
        return hyValue;
    }

    /**
     * 0 stays 0, 1 maps to 2 and 2 maps to 3, so 1 is never produced.
     */
    int hyVideoQuality(int value){
        int hyValue = -1;
        switch (value){
            case 0:
                hyValue = 0;
                break;
            case 1:
                hyValue = 2;
                break;
            case 2:
                hyValue = 3;
                break;
        }
        return hyValue;
    }

    /**
     * Only 0 and 1 are accepted, and both pass through unchanged.
     */
    int hyVideoRenderMode(int value){
        int hyValue = -1;
        switch (value){
            case 0:
                hyValue = 0;
                break;
            case 1:
                hyValue = 1;
                break;
        }
        return hyValue;
    }

    /**
     * 0 stays 0 and 1–3 map to 2–4, so 1 is never produced.
     */
    int hyVideoResolution(int value){
        int hyValue = -1;
        switch (value){
            case 0:
                hyValue = 0;
                break;
            case 1:
                hyValue = 2;
                break;
            case 2:
                hyValue = 3;
                break;
            case 3:
                hyValue = 4;
                break;
        }
        return hyValue;
    }

    /**
     * 0–4 pass through unchanged and 5–10 shift up by one to 6–11, so 5 is never produced.
     */
    int hyVoiceChangerType(int value){
        int hyValue = -1;
        switch (value){
            case 0:
                hyValue = 0;
                break;
            case 1:
                hyValue = 1;
                break;
            case 2:
                hyValue = 2;
                break;
            case 3:
                hyValue = 3;
                break;
            case 4:
                hyValue = 4;
                break;
            case 5:
                hyValue = 6;
                break;
            case 6:
                hyValue = 7;
                break;
            case 7:
                hyValue = 8;
                break;
            case 8:
                hyValue = 9;
                break;
            case 9:
                hyValue = 10;
                break;
            case 10:
                hyValue = 11;
                break;
        }
        return hyValue;
    }

}
