/*
 * Keeps the joiner's shared state and its value conversions. A lazily created singleton stores
 * docPath and creates that directory. It also turns an SDK join result into the JSON sent to
 * JavaScript, and maps small JavaScript index values to the SDK's preview render-mode and
 * compression numbers.
 */
package com.garviren.tencentav;

import com.alibaba.fastjson.JSONObject;
import com.tencent.ugc.TXVideoEditConstants;

import java.io.File;

public class RYUGCJoinerDataModel {
    public static RYUGCJoinerDataModel instance;
    private String docPath;

    /**
     * Created on the first call and reused afterwards, so every init shares one docPath.
     */
    public static RYUGCJoinerDataModel getInstance(){
        if (instance == null) instance = new RYUGCJoinerDataModel();
        return instance;
    }

    /**
     * Creates the directory and any missing parents when it does not exist yet.
     */
    public void setPath(String path){
        this.docPath = path;
        File file = new File(this.docPath);
        if (!file.exists()) file.mkdirs();
    }

    public JSONObject jsJoinerResult(TXVideoEditConstants.TXJoinerResult result){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("retCode", result.retCode);
        jsonObject.put("descMsg", result.descMsg);
        return jsonObject;
    }

    /**
     * 0 maps to 2 and 1 maps to 1; any other value falls through to 0.
     */
    public int hyPreviewRenderMode(int value){
        int hyValue = 0;
        switch (value){
            case 0:
                hyValue = 2;
                break;
            case 1:
                hyValue = 1;
                break;
        }
        return hyValue;
    }

    /**
     * 0–4 map to the 360P, 480P, 540P, 720P and 1080P constants in that order; anything else gives
     * -1.
     */
    public int hyVideoCompressed(int value){
        int hyValue = -1;
        switch (value){
            case 0:
                hyValue = TXVideoEditConstants.VIDEO_COMPRESSED_360P;
                break;
            case 1:
                hyValue = TXVideoEditConstants.VIDEO_COMPRESSED_480P;
                break;
            case 2:
                hyValue = TXVideoEditConstants.VIDEO_COMPRESSED_540P;
                break;
            case 3:
                hyValue = TXVideoEditConstants.VIDEO_COMPRESSED_720P;
                break;
            case 4:
                hyValue = TXVideoEditConstants.VIDEO_COMPRESSED_1080P;
                break;
        }
        return hyValue;
    }
}
