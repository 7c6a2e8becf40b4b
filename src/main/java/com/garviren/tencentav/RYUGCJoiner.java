/*
 * Exposes a video-joining component to a uni-app page: each JavaScript call arrives as an
 * annotated method that takes a JSON argument and answers through a callback. init must run first.
 * It sets the licence, adds a TXCloudVideoView preview inside the inflated container, creates the
 * TXVideoJoiner and stores docPath, and every later method uses that joiner. A typical order is
 * setVideoPathList, then optional volumes or a split-screen layout, then preview control, then a
 * join. Join progress and results reach JavaScript only through the kept-alive callback stored by
 * setJoinerListener. Successful calls answer {status: true}, and failed ones answer {code, msg}.
 */
package com.garviren.tencentav;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXUGCBase;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoJoiner;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class RYUGCJoiner extends UniComponent {

    /**
     * Shared RYUGCJoinerDataModel singleton, fetched in init; it holds docPath and converts values
     * between JavaScript and the SDK.
     */
    private RYUGCJoinerDataModel dataModel;
    /**
     * Created in init and set to null in destroy; every playback and join method calls it
     * directly.
     */
    private TXVideoJoiner joiner;
    /**
     * Kept-alive callback that receives listener events; null means events are dropped.
     */
    private UniJSCallback joinerListenCallback;
    /**
     * Preview surface made in init and removed in destroy.
     */
    private TXCloudVideoView mJoinerView;
    /**
     * Layout inside the inflated host view that the preview is added to.
     */
    private RelativeLayout mContainer;
    private View mMainViewLayout;
    /**
     * Base directory for join outputs; joinVideo and splitJoinVideo prefix every relative path
     * with it and refuse paths that resolve outside it.
     */
    private String docPath;

    public RYUGCJoiner(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        // Only the host layout is built here; the preview view is added later by init, once its
        // rect is known.
        mMainViewLayout = View.inflate(getContext(), R.layout.joiner, null);
        mContainer = mMainViewLayout.findViewById(R.id.container);
        return mMainViewLayout;
    }

    /**
     * 示例：{
     *      licence: { url: 'https://license.vod2.myqcloud.com/license/v1/<LICENCE_ID>/TXUgcSDK.licence', key: '<LICENCE_KEY>' },
     *      rect: { x: 0, y: 0, w: 100, h: 200 },
     *      docPath: plus.io.convertLocalFileSystemURL('_doc'),
     *      renderMode: 0
     * }
     * 返回{status: true}
     * @param jsonObject
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void init(JSONObject jsonObject, UniJSCallback callback) {
        // Requests any missing permissions, but init carries on whatever checkPermission returns.
        checkPermission();
        // All three keys must be present; otherwise the caller gets code 110 and nothing is set
        // up.
        if (!jsonObject.containsKey("licence") || !jsonObject.containsKey("rect") || !jsonObject.containsKey("docPath")){
            callbackParam(callback, "licence、rect和docPath参数为必填");
            return;
        }

        // The same instance is returned on every init, so docPath set below is shared with any
        // other user of the singleton.
        dataModel = RYUGCJoinerDataModel.getInstance();

        // 设置licence
        JSONObject licenceJson = jsonObject.getJSONObject("licence");
        // The licence is registered on the global TXUGCBase instance with this component's
        // context.
        setLicenceUrl(licenceJson.getString("url"), licenceJson.getString("key"));

        // 设置TXCloudVideoView的rect
        JSONObject rectJson = jsonObject.getJSONObject("rect");
        // Rect values are in dp and become pixels; on a 440 dpi screen x = 100 gives 275.
        // fastjson's getIntValue yields 0 for a missing field.
        int x = rectJson.getIntValue("x");
        x = dipToPix(x);
        int y = rectJson.getIntValue("y");
        y = dipToPix(y);
        int w = rectJson.getIntValue("w");
        w = dipToPix(w);
        int h = rectJson.getIntValue("h");
        h = dipToPix(h);
        // Width and height size the view, and x and y become left and top margins, which places it
        // at that offset inside the RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        layoutParams.setMargins(x, y,0,0);
        // Each call to init adds a fresh preview view to the container.
        mJoinerView = new TXCloudVideoView(getContext());
        mContainer.addView(mJoinerView, layoutParams);

        // 设置joiner的参数
        TXVideoEditConstants.TXPreviewParam param = new TXVideoEditConstants.TXPreviewParam();
        param.videoView     = mJoinerView;
        // renderMode is optional; 0 maps to 2, 1 maps to 1, and any other value maps to 0. Without
        // the key the param keeps its default.
        if (jsonObject.containsKey("renderMode")){
            int rm = jsonObject.getIntValue("renderMode");
            rm = dataModel.hyPreviewRenderMode(rm);
            param.renderMode    = rm;
        }

        // The joiner is bound to the preview param, so startPlay and the other preview calls draw
        // into mJoinerView.
        joiner = new TXVideoJoiner(getContext());
        joiner.initWithPreview(param);

        // 设置docPath
        if (jsonObject.containsKey("docPath")){
            String docPath = jsonObject.getString("docPath");
            this.docPath = docPath;
            // setPath also creates the directory if it does not exist.
            dataModel.setPath(docPath);
            callbackSucc(callback);
        }else{
            callbackParam(callback, "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
            return;
        }

    }

    /**
     * 设置拼接监听器，会持续收到监听
     * 示例：无
     * 返回：
     * 进度回调返回{eventType: 'onJoinProgresss',  progress: 0.5}
     * 结束回调返回{eventType: 'onJoinComplete', result: {retCode: 0, descMsg: 'success'}}
     * @param jsonObject
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setJoinerListener(JSONObject jsonObject, UniJSCallback callback){
        // The callback is stored before it is used, so listener events can reach it from this
        // point on.
        this.joinerListenCallback = callback;
        joiner.setVideoJoinerListener(getVideoJoinerListener());
        JSONObject result = new JSONObject();
        result.put("status", true);
        // invokeAndKeepAlive answers {status: true} and leaves the callback open for the progress
        // and completion events that follow.
        this.joinerListenCallback.invokeAndKeepAlive(result);
    }

    /**
     * Progress events pass the SDK's float straight through; completion events wrap the retCode
     * and descMsg produced by dataModel.jsJoinerResult.
     */
    private TXVideoJoiner.TXVideoJoinerListener getVideoJoinerListener(){
        return new TXVideoJoiner.TXVideoJoinerListener() {
            @Override
            public void onJoinProgress(float progress) {
                // Drops the event once removeJoinerListener has cleared the callback.
                if (joinerListenCallback == null) return;
                JSONObject result = new JSONObject();
                result.put("eventType", "onJoinProgresss");
                result.put("progress", progress);
                joinerListenCallback.invokeAndKeepAlive(result);
            }

            @Override
            public void onJoinComplete(TXVideoEditConstants.TXJoinerResult result) {
                if (joinerListenCallback == null) return;
                JSONObject resultJs = dataModel.jsJoinerResult(result);
                JSONObject jsObject = new JSONObject();
                jsObject.put("eventType", "onJoinComplete");
                jsObject.put("result", resultJs);
                joinerListenCallback.invokeAndKeepAlive(jsObject);
            }
        };
    }

    /**
     * 移除拼接监听器
     * 示例：无
     * 返回：
     * {status: true}
     * @param jsonObject
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void removeJoinerListener(JSONObject jsonObject, UniJSCallback callback){
        // Clears both the stored callback and the joiner's listener, so no further events are
        // sent.
        joinerListenCallback = null;
        joiner.setVideoJoinerListener(null);
        callbackSucc(callback);
    }


    /**
     * 销毁拼接器
     * @param jsonObject
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void destroy(JSONObject jsonObject, UniJSCallback callback) {
        // Removes and releases the preview, then drops the joiner. Any later joiner method needs
        // init to run again first.
        mContainer.removeView(mJoinerView);
        mJoinerView.onDestroy();
        if (joiner != null) joiner = null;
        callbackSucc(callback);
    }

    /**
     * 设置需要拼接的视频列表
     * @param jsonObject 示例：{pathList: []}
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setVideoPathList(JSONObject jsonObject, UniJSCallback callback) {
        // Only the key's presence is checked; an empty array is still passed to the joiner.
        if (!jsonObject.containsKey("pathList")){
            callbackParam(callback, "pathList参数为必填");
            return;
        }
        JSONArray videoPathList = jsonObject.getJSONArray("pathList");
        List<String> videoPath = new ArrayList<>();
        // Each element is read as a string, and the list order is passed on unchanged.
        for (int i = 0; i < videoPathList.size(); i++) {
            videoPath.add(videoPathList.getString(i));
        }

        // A return of 0 means success. -1, -2 and -3 each get their own message, and any other
        // code gets a generic one; the raw code is returned as code.
        int ret = joiner.setVideoPathList(videoPath);
        if (ret == 0) callbackSucc(callback);
        else callbackFail(callback, ret, ret == -1 ? "视频列表文件不存在" : ret == -2 ? "视频列表里面有一个或则几个视频不存在" : ret == -3 ? "视频列表里面有不支持合成的视频" : "拼接失败");
    }


    /**
     * 设置需要拼接视频的音量
     * @param jsonObject 示例：{volumeList: []}
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setVideoVolumes(JSONObject jsonObject, UniJSCallback callback) {
        // fastjson returns null when the key is missing, which is treated as a parameter error
        // with code 110.
        JSONArray volumeList = jsonObject.getJSONArray("volumeList");
        if (volumeList == null){
            callbackParam(callback, "volumeList参数为必填");
            return;
        }
        List<Float> list = new ArrayList<>();
        for (int i = 0; i < volumeList.size(); i++) {
            // Volumes are read as floats, one per entry, in array order.
            list.add(volumeList.getFloat(i));
        }
        joiner.setVideoVolumes(list);
            callbackSucc(callback);
    }

    /**
     * 开始预览所有拼接的视频
     */
    @UniJSMethod(uiThread = true)
    public void startPlay(JSONObject jsonObject, UniJSCallback callback) {
        // Preview plays in the mJoinerView given to the joiner in init.
        joiner.startPlay();
        callbackSucc(callback);
    }

    /**
     * 暂停预览
     */
    @UniJSMethod(uiThread = false)
    public void pausePlay(JSONObject jsonObject, UniJSCallback callback) {
        joiner.pausePlay();
        callbackSucc(callback);
    }

    /**
     * 恢复预览
     */
    @UniJSMethod(uiThread = false)
    public void resumePlay(JSONObject jsonObject, UniJSCallback callback) {
        joiner.resumePlay();
        callbackSucc(callback);
    }

    /**
     * 停止预览
     */
    @UniJSMethod(uiThread = false)
    public void stopPlay(JSONObject jsonObject, UniJSCallback callback) {
        joiner.stopPlay();
        callbackSucc(callback);
    }

    /**
     * 开始拼接
     * @param jsonObject
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void joinVideo(JSONObject jsonObject, UniJSCallback callback) {
        // mode and path must both be present.
        if (!jsonObject.containsKey("mode") || !jsonObject.containsKey("path")){
            callbackParam(callback, "mode和path参数为必填");
            return;
        }
        int mode = jsonObject.getIntValue("mode");
        String path = jsonObject.getString("path");
        // path is relative to docPath; docPath "/data/doc" with path "out/a.mp4" gives
        // "/data/doc/out/a.mp4".
        path = this.docPath + "/" + path;
        File file = new File(path);
        // The canonical check rejects a path such as "../x.mp4" that resolves outside docPath.
        if (!isInsideDocPath(file)){
            callbackParam(callback, "path必须位于docPath目录内");
            return;
        }
        File parentFolder = file.getParentFile();
        // Missing parent folders are created before the joiner writes the file.
        if (!parentFolder.exists()) parentFolder.mkdirs();

        // mode 0–4 maps to the 360P–1080P compression constants; any other mode gives -1, which is
        // passed to the joiner as is.
        int hyVideoCompressed = dataModel.hyVideoCompressed(mode);
        joiner.joinVideo(hyVideoCompressed,path);
        // Success is reported as soon as joinVideo returns; the join's own outcome arrives later
        // as onJoinComplete on the listener callback.
        callbackSucc(callback);
    }
    //---------以下为矩形拼接接口-----------------

    /**
     * 设置拼接宽度和高度
     * 示例：{width: 300, height: 600, rectList: [{x:0, y:0, w: 100, h: 200},{},...]}
     * @param jsonObject
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setSplitScreenList(JSONObject jsonObject, UniJSCallback callback){
        // All three keys must be present.
        if (!jsonObject.containsKey("width") || !jsonObject.containsKey("height") || !jsonObject.containsKey("rectList")){
            callbackParam(callback, "width、height和rectList参数为必填");
            return;
        }
        int width = jsonObject.getIntValue("width");
        int height = jsonObject.getIntValue("height");
        JSONArray rectList = jsonObject.getJSONArray("rectList");
        List<TXVideoEditConstants.TXAbsoluteRect> whList = new ArrayList<>();
        // Rect values are used as given, with no dp conversion unlike the preview rect in init;
        // missing fields read as 0.
        for (int i = 0; i < rectList.size(); i++) {
            JSONObject whObj = rectList.getJSONObject(i);
            int x = whObj.getIntValue("x");
            int y = whObj.getIntValue("y");
            int w = whObj.getIntValue("w");
            int h = whObj.getIntValue("h");
            TXVideoEditConstants.TXAbsoluteRect absoluteRect = new TXVideoEditConstants.TXAbsoluteRect();
            absoluteRect.x = x;
            absoluteRect.y = y;
            absoluteRect.width = w;
            absoluteRect.height = h;
            whList.add(absoluteRect);
        }
        // The rect list goes to the joiner together with the overall canvas width and height.
        joiner.setSplitScreenList(whList, width, height);
        callbackSucc(callback);
    }

    /**
     * The counterpart of joinVideo for the rect layout set by setSplitScreenList, with the same
     * required keys, docPath resolution, containment check and mode mapping.
     */
    @UniJSMethod(uiThread = false)
    public void splitJoinVideo(JSONObject jsonObject, UniJSCallback callback) {
        if (!jsonObject.containsKey("mode") || !jsonObject.containsKey("path")){
            callbackParam(callback, "mode和path参数为必填");
            return;
        }
        int mode    = jsonObject.getIntValue("mode");
        String path = jsonObject.getString("path");
        path = this.docPath + "/" + path;
        File file = new File(path);
        if (!isInsideDocPath(file)){
            callbackParam(callback, "path必须位于docPath目录内");
            return;
        }
        File parentFolder = file.getParentFile();
        if (!parentFolder.exists()) parentFolder.mkdirs();

        int hyVideoCompressed = dataModel.hyVideoCompressed(mode);
        joiner.splitJoinVideo(hyVideoCompressed,path);
        callbackSucc(callback);
    }

    /**
     * 取消拼接
     * 示例：无
     * 返回：{status: true}
     * @param jsonObject
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void cancelJoin(JSONObject jsonObject, UniJSCallback callback){
        // Success is reported right after cancel returns.
        joiner.cancel();
        callbackSucc(callback);
    }



    //-------以下为常用方法------------
    private boolean checkPermission() {
        // Runtime permission checks apply from Android 6.0 (API 23); older versions grant
        // permissions at install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            };

            List<String> mPermissionList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                // Only permissions not yet granted are collected.
                if (ContextCompat.checkSelfPermission(getContext(), permissions[i]) != PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);
                }
            }

            if (mPermissionList.size() != 0) {
                // The context must be an Activity for this cast. Request code 1 is used, and false
                // means a request is now pending.
                ActivityCompat.requestPermissions(((Activity)(getContext())), mPermissionList.toArray(new String[mPermissionList.size()]), 1);
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are followed before the
     * prefix comparison.
     */
    private boolean isInsideDocPath(File file) {
        try {
            String base = new File(this.docPath + "/").getCanonicalPath();
            // A trailing separator stops a sibling such as "/data/doc2/x" from matching the base
            // "/data/doc".
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside docPath.
            return false;
        }
    }

    private void setLicenceUrl(String url, String key) {
        TXUGCBase.getInstance().setLicence(getContext(), url, key);
    }

    /**
     * Multiplies by densityDpi/160 (dp to px); for example 2.75 × 100 gives 275,
     * and the cast cuts off fractions.
     */
    public int dipToPix(int dipValue)
    {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        int densityDpi = dm.densityDpi;
        float scale = densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        return (int) (scale * dipValue);
    }

    /**
     * Writes the given code and message as {code, msg}; callbackFail builds the same shape.
     */
    private void callbackParam(UniJSCallback callback, int code, String msg){
        JSONObject ret = new JSONObject();
        ret.put("code", code);
        ret.put("msg", msg);
        callback.invoke(ret);
    }

    private void callbackParam(UniJSCallback callback, String msg){
        // Parameter errors use code 110.
        callbackParam(callback, 110, msg);
    }

    /**
     * Success replies carry only the status flag.
     */
    private void callbackSucc(UniJSCallback callback, Boolean status){
        JSONObject ret = new JSONObject();
        ret.put("status", status);
        callback.invoke(ret);
    }

    private void callbackSucc(UniJSCallback callback){
        callbackSucc(callback, true);
    }

    private void callbackFail(UniJSCallback callback, int code, String msg){
        JSONObject ret = new JSONObject();
        ret.put("code", code);
        ret.put("msg", msg);
        callback.invoke(ret);
    }

    private void callbackFail(UniJSCallback callback, String msg){
        // Failures given only a message get code 911.
        callbackFail(callback, 911, msg);
    }



}
