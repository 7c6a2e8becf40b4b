package com.garviren.tencentav;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.tencent.ugc.TXVideoEditConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Process-wide singleton holding the editor's docPath, the mappings from JS values to editor SDK
 * values (-1 for any value a mapping does not list) and the JS forms of editor results.
 */
public class RYUGCEditorDataModel {
    public static RYUGCEditorDataModel instance;
    private String docPath;

    public static RYUGCEditorDataModel getInstance(){
        if (instance == null) instance = new RYUGCEditorDataModel();
        return instance;
    }

    /**
     * Later paths, such as those jsImage writes, are built under this directory.
     */
    public void setPath(String path){
        this.docPath = path;
        File file = new File(this.docPath);
        if (!file.exists()) file.mkdirs();
    }

    /**
     * The text between the last '/' and the last '.', e.g. "/a/b/clip.mp4" gives "clip"; null when
     * either is missing or the last '.' comes before the last '/'.
     */
    public String getFileName(String videoPath){
        int lastLine = videoPath.lastIndexOf("/");
        int lastPoint = videoPath.lastIndexOf(".");
        // With no '/', even a dotted name such as "clip.mp4" gives null. "/a/.mp4" gives the empty
        // string.
        if (lastLine == -1 || lastPoint < lastLine) return null;
        return videoPath.substring(lastLine + 1, lastPoint);
    }

    /**
     * Writes the bitmap to docPath/path (png or jpeg by the extension) and gives the "_doc/" path
     * for JS, or "" when it can't be written.
     */
    public String jsImage(Bitmap bitmap, String path){
        // path may name subdirectories, so the parent chain is created first.
        File file = new File(this.docPath + "/" + path);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) parentFile.mkdirs();
        if (file.exists()) file.delete();
        // Only the extension "jpeg", in any case, gives JPEG. "jpg", other extensions and a path
        // with no dot all give PNG.
        String type = path.substring(path.lastIndexOf(".") + 1);
        Bitmap.CompressFormat format = type.equalsIgnoreCase("jpeg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100. PNG ignores the quality value.
            bitmap.compress(format, 100, out);
            return "_doc/" + path;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public JSONObject jsGenerateResult(TXVideoEditConstants.TXGenerateResult result){
        JSONObject jsonObject = new JSONObject();
        // retCode and descMsg are passed on exactly as the SDK gives them.
        jsonObject.put("retCode", result.retCode);
        jsonObject.put("descMsg", result.descMsg);
        return jsonObject;
    }

    public int hyVideoRenderMode(int value){
        // The same preview render modes as the joiner's: 0 gives 2 and 1 gives 1.
        int hyValue = -1;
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

    public int hyTransitionType(int value){
        // The six picture transitions keep their index.
        return value >= 0 && value <= 5 ? value : -1;
    }

    public int hyEffectType(int value){
        // The eleven effects keep their index.
        return value >= 0 && value <= 10 ? value : -1;
    }

    public int hyVideoCompressed(int value){
        // The same compression modes as the joiner's.
        return RYUGCJoinerDataModel.getInstance().hyVideoCompressed(value);
    }
}
