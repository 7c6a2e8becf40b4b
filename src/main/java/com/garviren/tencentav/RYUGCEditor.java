/*
 * Exposes a video editing SDK editor to uni-app JavaScript as a view component. JS calls arrive as
 * annotated methods that take a JSON options object and a callback. Most of them check and read
 * the options, turn them into SDK types, forward them to one TXVideoEditer and then reply. init
 * must run first: it sets the licence, places a TXCloudVideoView inside the inflated container,
 * creates the editor with that view as its preview and stores docPath, and destroy later releases
 * the view and the editor. Replies take one of two shapes: {status: true} on success, or {code,
 * msg}, with code 110 for a missing parameter and the SDK's own result code for an SDK failure.
 * Preview, sample-image and generate events flow back through callbacks that the set*Listener
 * methods store and keep alive and the remove*Listener methods clear, while the singleton data
 * model maps JS enum values, saves thumbnail images and converts the generate result to JSON.
 */
package com.garviren.tencentav;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.tencent.ugc.TXVideoEditer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RYUGCEditor extends UniComponent {
    /**
     * Shared singleton from RYUGCEditorDataModel.getInstance(), assigned in init. The enum
     * mappings, thumbnail saving and generate-result conversion all go through it, so calls that
     * use them depend on a successful init.
     */
    private RYUGCEditorDataModel dataModel;
    /**
     * Child RelativeLayout taken from the inflated layout. init adds the video view to it and
     * destroy removes it again.
     */
    private RelativeLayout mContainer;
    private View mMainViewLayout;
    private TXCloudVideoView mEditorView;
    /**
     * Preview settings handed to initWithPreview. They link the editor's output to mEditorView and
     * carry the optional mapped render mode.
     */
    TXVideoEditConstants.TXPreviewParam param;
    /**
     * Created in init and set to null by destroy, so every editing method has to be called between
     * those two calls.
     */
    private TXVideoEditer editor;
    /**
     * Last path passed to setVideoPath. Both thumbnail callbacks derive the names of their saved
     * images from it.
     */
    private String videoPath;
    /**
     * Root directory taken from init. generateVideo resolves its relative output path under it.
     */
    private String docPath;
    /**
     * These four callbacks are invoked with invokeAndKeepAlive, so each one can fire many times. A
     * remove method sets its field to null, and the listener bodies then return early and drop
     * their events.
     */
    private UniJSCallback editorListenCallback;
    private UniJSCallback sampleProcessListenCallback;
    private UniJSCallback thumbnailListenCallback;
    private UniJSCallback generateListenCallback;


    public RYUGCEditor(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        // The layout is inflated without a parent. Its root becomes the component's host view, and
        // the container child is kept so that init can add the video view to it later.
        mMainViewLayout = View.inflate(getContext(), R.layout.editor, null);
        mContainer = mMainViewLayout.findViewById(R.id.container);
        return mMainViewLayout;
    }

    @UniJSMethod(uiThread = true)
    public void init(JSONObject options, UniJSCallback callback) {
        // Missing storage, camera and microphone permissions are requested here. The request is
        // asynchronous, and init carries on without waiting for the user's answer.
        checkPermission();
        // Any one of licence, rect and docPath missing ends init with a parameter error.
        if (!options.containsKey("licence") || !options.containsKey("rect") || !options.containsKey("docPath")) {
            callbackParam(callback, "licence、rect和docPath参数为必填");
            return;
        }
        // The data model is assigned only after the required-key check, so an init that fails that
        // check leaves the model unset.
        dataModel = RYUGCEditorDataModel.getInstance();
        JSONObject licenceObject = options.getJSONObject("licence");
        String licenceUrl = licenceObject.getString("url");
        String licenceKey = licenceObject.getString("key");
        // The licence is set on the global TXUGCBase instance before the editor is created.
        setLicenceUrl(licenceUrl, licenceKey);
        JSONObject rect = options.getJSONObject("rect");
        // The rect values are scaled by dipToPix before going into RelativeLayout.LayoutParams,
        // which takes physical pixels. The view is placed by its top and left margins only, so x
        // and y are offsets from the container's top-left corner.
        int x = dipToPix(rect.getIntValue("x"));
        int y = dipToPix(rect.getIntValue("y"));
        int w = dipToPix(rect.getIntValue("w"));
        int h = dipToPix(rect.getIntValue("h"));
        // Example: rect {x:10, y:20, w:300, h:200} at 480 dpi becomes a 900 by 600 view with a
        // left margin of 30 and a top margin of 60.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(x, y, 0, 0);
        // A new video view is created and added to the container on each init call.
        mEditorView = new TXCloudVideoView(this.getContext());
        mContainer.addView(mEditorView, params);
        param = new TXVideoEditConstants.TXPreviewParam();
        param.videoView = mEditorView;
        // renderMode is optional. Without it the TXPreviewParam keeps its default; with it, the JS
        // value is translated by the data model before it is used.
        if (options.containsKey("renderMode")) {
            int renderMode = options.getIntValue("renderMode");
            renderMode = dataModel.hyVideoRenderMode(renderMode);
            param.renderMode = renderMode;
        }
        // The editor is built only after the preview param is complete, because initWithPreview
        // reads the view and the render mode from it.
        editor = new TXVideoEditer(getContext());
        editor.initWithPreview(param);
        // The guard at the top has already ended init without docPath, before the view and the
        // editor were made, so this check does not fire.
        if (!options.containsKey("docPath")) {
            callbackParam(callback, "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
            return;
        }
        String docPath = options.getString("docPath");
        // The path is kept in this component for generateVideo, and a copy is also passed to the
        // shared data model through setPath.
        this.docPath = docPath;
        dataModel.setPath(docPath);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setEditorListener(JSONObject options, UniJSCallback callback) {
        // Registering replaces any earlier callback and installs a freshly built SDK listener. The
        // first kept-alive reply, {status: true}, confirms the registration before any preview
        // event arrives.
        editorListenCallback = callback;
        editor.setTXVideoPreviewListener(getVideoPreviewListener());
        JSONObject result = new JSONObject();
        result.put("status", true);
        editorListenCallback.invokeAndKeepAlive(result);
    }

    /**
     * Builds an SDK preview listener that reads editorListenCallback each time an event fires, so
     * clearing the field silences it even while the SDK still holds the listener.
     * onPreviewProgress passes the SDK time to JS unchanged.
     */
    private TXVideoEditer.TXVideoPreviewListener getVideoPreviewListener() {
        return new TXVideoEditer.TXVideoPreviewListener() {
            @Override
            public void onPreviewProgress(int time) {
                if(editorListenCallback == null) return;
                JSONObject result = new JSONObject();
                result.put("eventType", "onPreviewProgress");
                result.put("time", time);
                editorListenCallback.invokeAndKeepAlive(result);
            }

            @Override
            public void onPreviewFinished() {
                if(editorListenCallback == null) return;
                JSONObject result = new JSONObject();
                result.put("eventType", "onPreviewFinished");
                editorListenCallback.invokeAndKeepAlive(result);
            }
        };
    }

    @UniJSMethod(uiThread = false)
    public void removeEditorListener(JSONObject options, UniJSCallback callback) {
        // Both the JS callback and the SDK listener are cleared. The reply goes to the callback
        // passed to this call, not to the stored one.
        if(editorListenCallback != null) editorListenCallback = null;
        editor.setTXVideoPreviewListener(null);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = true)
    public void destroy(JSONObject options, UniJSCallback callback) {
        // The order is: detach and destroy the view first, then release the editor and set it to
        // null. Any later editing call reaches a null editor until init runs again.
        mContainer.removeView(mEditorView);
        mEditorView.onDestroy();
        editor.release();
        editor = null;
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = true)
    public void setVideoPath(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("videoPath")) {
            callbackParam(callback, "videoPath参数为必填");
            return;
        }
        String videoPath = options.getString("videoPath");
        // videoPath is stored before the SDK call, so it changes even when the SDK rejects the
        // path.
        this.videoPath = videoPath;
        int result = editor.setVideoPath(videoPath);
        if (result == 0) {
            callbackSucc(callback);
            return;
        }
        // The codes -1, -2 and -3 each get their own message: missing file, more than two audio
        // channels, and zero video and audio duration. Any other nonzero value keeps the generic
        // text. The raw code is returned as code in every failure case.
        String message = "设置失败";
        if (result == -1) {
            message = "视频文件不存在";
        }
        if (result == -2) {
            message = "暂不支持2个声道以上的视频编辑";
        }
        if (result == -3) {
            message = "传入的视频和音频时长均为0";
        }
        callbackFail(callback, result, message);
    }

    @UniJSMethod(uiThread = false)
    public void setPictureList(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("pictureList") || !options.containsKey("fps")) {
            callbackParam(callback, "pictureList和fps参数为必填");
            return;
        }
        JSONArray pictureList = options.getJSONArray("pictureList");
        int fps = options.getIntValue("fps");
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        for (int i = 0; i < pictureList.size(); i++) {
            String path = pictureList.getString(i);
            // decodeFile returns null for a file it cannot decode, and that null is still added,
            // so positions in bitmaps match those in pictureList.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            bitmaps.add(bitmap);
        }
        // Result 0 means success. -1 gets a message pointing at the list, the minimum of three
        // pictures and the fps. Any other code keeps the generic transition-picture message.
        int result = editor.setPictureList(bitmaps, fps);
        if (result == 0) {
            callbackSucc(callback);
            return;
        }
        String message = "设置专场图片失败";
        if (result == -1) {
            message = "设置失败，请检查图片列表是否存在，图片数量是否大于等于3张，fps是否正常";
        }
        callbackFail(callback, result, message);
    }

    @UniJSMethod(uiThread = false)
    public void setPictureTransition(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("type")) {
            callbackParam(callback, "type参数为必填");
            return;
        }
        // The JS transition type is mapped by the data model before it reaches the SDK. The long
        // the SDK returns is reported as duration.
        int tran = options.getIntValue("type");
        tran = dataModel.hyTransitionType(tran);
        long result = editor.setPictureTransition(tran);
        JSONObject info = new JSONObject();
        info.put("duration", result);
        // One reply carries both the transition duration and the status.
        info.put("status", true);
        callback.invoke(info);
    }

    @UniJSMethod(uiThread = false)
    public void setSampleProcessListener(JSONObject options, UniJSCallback callback) {
        // This only stores the callback. The sample-image methods read it for each thumbnail, so
        // it has to be set before they start, or their images are dropped.
        sampleProcessListenCallback = callback;
        JSONObject result = new JSONObject();
        result.put("status", true);
        sampleProcessListenCallback.invokeAndKeepAlive(result);
    }

    @UniJSMethod(uiThread = false)
    public void removeSampleProcessListener(JSONObject options, UniJSCallback callback) {
        // Clearing the callback stops further onSampleProcess events, including those from a
        // thumbnail request that is still running.
        if(sampleProcessListenCallback != null) sampleProcessListenCallback = null;
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void getSampleImagesWithCount(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("count") || !options.containsKey("width") || !options.containsKey("height")) {
            callbackParam(callback, "count、width和heigth参数为必填");
            return;
        }
        int count = options.getIntValue("count");
        int width = options.getIntValue("width");
        int height = options.getIntValue("height");
        // fast defaults to true and changes only when the key is present. getBooleanValue reads a
        // null value as false.
        Boolean fast = true;
        if (options.containsKey("fast")) {
            fast = options.getBooleanValue("fast");
        }
        // Thumbnails arrive later through the listener. This call's own callback gets success
        // right after the request starts, not when the images are ready.
        editor.getThumbnail(count, width, height, fast, new TXVideoEditer.TXThumbnailListener() {
            @Override
            public void onThumbnail(int index, long timeMs, Bitmap bitmap) {
                if(sampleProcessListenCallback == null) return;
                String fileName = dataModel.getFileName(videoPath);
                String imageUrl = "";
                // A null bitmap still produces an event, with image left empty.
                if(bitmap != null) {
                    String image = "tencentVideoInfoReader/" + fileName + "_" +index + ".png";
                    imageUrl = dataModel.jsImage(bitmap, image);
                }
                JSONObject info = new JSONObject();
                info.put("eventType", "onSampleProcess");
                // Each event carries the requested count next to the index of the current
                // thumbnail.
                info.put("count", count);
                info.put("index", index);
                info.put("image", imageUrl);
                sampleProcessListenCallback.invokeAndKeepAlive(info);
            }
        });
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void getSampleImagesWithTimes(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("times") || !options.containsKey("width") || !options.containsKey("height")) {
            callbackParam(callback, "times、width和height参数为必填");
            return;
        }
        JSONArray array = options.getJSONArray("times");
        // times is converted by serializing the JSON array and parsing it back as a List of Long.
        // The values stay as JS supplied them and are not multiplied by 1000.
        List<Long> times = com.alibaba.fastjson.JSONArray.parseArray(array.toJSONString(), Long.class);
        int width = options.getIntValue("width");
        int height = options.getIntValue("height");
        Boolean fast = true;
        if (options.containsKey("fast")) {
            fast = options.getBooleanValue("fast");
        }
        editor.getThumbnail(times, width, height, fast, new TXVideoEditer.TXThumbnailListener() {
            @Override
            public void onThumbnail(int index, long timeMs, Bitmap bitmap) {
                if(sampleProcessListenCallback == null) return;
                String fileName = dataModel.getFileName(videoPath);
                String imageUrl = "";
                if(bitmap != null) {
                    // Names use timeMs instead of the index, so the same time requested twice
                    // gives the same name; for example, clip_1500.png for time 1500.
                    String image = "tencentVideoInfoReader/" + fileName + "_" + timeMs + ".png";
                    imageUrl = dataModel.jsImage(bitmap, image);
                }
                JSONObject info = new JSONObject();
                info.put("eventType", "onSampleProcess");
                // These events carry time instead of count and index.
                info.put("time", timeMs);
                info.put("image", imageUrl);
                sampleProcessListenCallback.invokeAndKeepAlive(info);
            }
        });
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setThumbnail(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("count") || !options.containsKey("width") || !options.containsKey("height")) {
            callbackParam(callback, "count、width和height参数为必填");
            return;
        }
        int count = options.getIntValue("count");
        int width = options.getIntValue("width");
        int height = options.getIntValue("height");
        // Builds the SDK thumbnail spec from count, width and height, passed exactly as given.
        TXVideoEditConstants.TXThumbnail thumbnail = new TXVideoEditConstants.TXThumbnail();
        thumbnail.count = count;
        thumbnail.width = width;
        thumbnail.height = height;
        editor.setThumbnail(thumbnail);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setThumbnailListener(JSONObject options, UniJSCallback callback) {
        thumbnailListenCallback = callback;
        editor.setThumbnailListener(new TXVideoEditer.TXThumbnailListener() {
            @Override
            public void onThumbnail(int index, long timeMs, Bitmap bitmap) {

            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void removeThumbnailListener(JSONObject options, UniJSCallback callback) {
        if(thumbnailListenCallback != null) thumbnailListenCallback = null;
        editor.setThumbnailListener(null);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void processVideo(JSONObject options, UniJSCallback callback) {
        // Success is replied as soon as processVideo is called. No outcome from the processing
        // itself is reported here.
        editor.processVideo();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = true)
    public void previewAtTime(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("time")) {
            callbackParam(callback, "time参数为必填");
            return;
        }
        long timeMs = options.getLongValue("time");
        // The JS time is multiplied by 1000 before it goes to the SDK; for example, 2500 becomes
        // 2500000.
        editor.previewAtTime(timeMs * 1000);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = true)
    public void startPlayFromTime(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("startTime") || !options.containsKey("endTime")) {
            callbackParam(callback, "startTime和endTime参数为必填");
            return;
        }
        long startTime = options.getLongValue("startTime");
        long endTime = options.getLongValue("endTime");
        // Both ends get the same scaling; for example, 1000 to 4000 becomes 1000000 to 4000000.
        // The two values are not checked against each other.
        editor.startPlayFromTime(startTime * 1000, endTime * 1000);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void pausePlay(JSONObject options, UniJSCallback callback) {
        // pausePlay, resumePlay and stopPlay forward straight to the editor and reply success
        // without checking the playback state.
        editor.pausePlay();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void resumePlay(JSONObject options, UniJSCallback callback) {
        editor.resumePlay();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void stopPlay(JSONObject options, UniJSCallback callback) {
        editor.stopPlay();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setBeautyFilter(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("beautyLevel") || !options.containsKey("whiteningLevel")) {
            callbackParam(callback, "beautyLevel和whiteningLevel参数为必填");
            return;
        }
        int beautyLevel = options.getIntValue("beautyLevel");
        int whiteningLevel = options.getInteger("whiteningLevel");
        editor.setBeautyFilter(beautyLevel, whiteningLevel);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setFilter(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("path")) {
            callbackParam(callback, "path参数为必填");
            return;
        }
        String path = options.getString("path");
        // decodeFile returns null for a path it cannot decode, and setFilter then receives that
        // null.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        editor.setFilter(bitmap);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setFilterBoth(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("leftPath") || !options.containsKey("leftIntensity") || !options.containsKey("rightPath") || !options.containsKey("rightIntensity") || !options.containsKey("leftRatio")) {
            callbackParam(callback, "leftPath、leftIntensity、leftRatio、rightPath和rightIntensity参数为必填");
            return;
        }
        String leftPath = options.getString("leftPath");
        Bitmap leftBitmap = BitmapFactory.decodeFile(leftPath);
        // Both images are decoded as in setFilter. The three float values go to the SDK unchanged,
        // with no range checks here.
        float leftIntensity = options.getFloatValue("leftIntensity");
        String rightPath = options.getString("rightPath");
        Bitmap rightBitmap = BitmapFactory.decodeFile(rightPath);
        float rightIntensity = options.getFloatValue("rightIntensity");
        float leftRatio = options.getFloatValue("leftRatio");
        editor.setFilter(leftBitmap, leftIntensity, rightBitmap, rightIntensity, leftRatio);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setSpecialRatio(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("ratio")) {
            callbackParam(callback, "ratio参数为必填");
            return;
        }
        float ratio = options.getFloatValue("ratio");
        editor.setSpecialRatio(ratio);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setReverse(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("isReverse")) {
            callbackParam(callback, "isReverse参数为必填");
            return;
        }
        Boolean isReverse = options.getBooleanValue("isReverse");
        editor.setReverse(isReverse);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setRepeatPlay(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("repeatList")) {
            callbackParam(callback, "repeatList参数为必填");
            return;
        }
        JSONArray repeatList = options.getJSONArray("repeatList");
        List<TXVideoEditConstants.TXRepeat> list = new ArrayList<>();
        // Each entry becomes a TXRepeat. A missing startTime, endTime or repeatTimes reads as 0
        // through the get*Value accessors. The times are not multiplied by 1000, and an empty
        // array is forwarded as an empty list.
        for (int i = 0; i < repeatList.size(); i++) {
            JSONObject repeat = repeatList.getJSONObject(i);
            long startTime = repeat.getLongValue("startTime");
            long endTime = repeat.getLongValue("endTime");
            int repeatTimes = repeat.getIntValue("repeatTimes");
            TXVideoEditConstants.TXRepeat txRepeat = new TXVideoEditConstants.TXRepeat();
            txRepeat.startTime = startTime;
            txRepeat.endTime = endTime;
            txRepeat.repeatTimes = repeatTimes;
            list.add(txRepeat);
        }
        editor.setRepeatPlay(list);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setRenderRotation(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("rotation")) {
            callbackParam(callback, "rotation参数为必填");
            return;
        }
        int rotation = options.getIntValue("rotation");
        // rotation is passed exactly as given; any check of its range is left to the SDK.
        editor.setRenderRotation(rotation);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setSpeedList(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("speedList")) {
            callbackParam(callback, "speedList参数为必填");
            return;
        }
        JSONArray speedList = options.getJSONArray("speedList");
        List<TXVideoEditConstants.TXSpeed> list = new ArrayList<>();
        // Built the same way as setRepeatPlay: missing fields read as 0, times stay unscaled, and
        // entries keep their JS order.
        for (int i = 0; i < speedList.size(); i++) {
            JSONObject speed = speedList.getJSONObject(i);
            long startTime = speed.getLongValue("startTime");
            long endTime = speed.getLongValue("endTime");
            int speedLevel = speed.getIntValue("speedLevel");
            TXVideoEditConstants.TXSpeed txSpeed = new TXVideoEditConstants.TXSpeed();
            txSpeed.startTime = startTime;
            txSpeed.endTime = endTime;
            txSpeed.speedLevel = speedLevel;
            list.add(txSpeed);
        }
        editor.setSpeedList(list);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void startEffect(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("type") || !options.containsKey("startTime")) {
            callbackParam(callback, "type和startTime参数为必填");
            return;
        }
        int type = options.getIntValue("type");
        // startEffect and stopEffect map the type through the same data-model call. The time is
        // passed without scaling.
        type = dataModel.hyEffectType(type);
        long startTime = options.getLongValue("startTime");
        editor.startEffect(type, startTime);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void stopEffect(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("type") || !options.containsKey("endTime")) {
            callbackParam(callback, "type和endTime参数为必填");
            return;
        }
        int type = options.getIntValue("type");
        type = dataModel.hyEffectType(type);
        long endTime = options.getLongValue("endTime");
        editor.stopEffect(type, endTime);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void deleteLastEffect(JSONObject options, UniJSCallback callback) {
        // deleteLastEffect and deleteAllEffect forward with no arguments and always reply success.
        editor.deleteLastEffect();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void deleteAllEffect(JSONObject options, UniJSCallback callback) {
        editor.deleteAllEffect();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setSubtitleList(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("subtitleList")) {
            callbackParam(callback, "subtitleList参数为必填");
            return;
        }
        JSONArray subtitleList = options.getJSONArray("subtitleList");
        List<TXVideoEditConstants.TXSubtitle> list = new ArrayList<>();
        // For each entry the image is decoded (null if unreadable), x, y and w are copied into a
        // TXRect, and startTime and endTime are copied unscaled. The list keeps JS order.
        for (int i = 0; i < subtitleList.size(); i++) {
            JSONObject subtitle = subtitleList.getJSONObject(i);
            String imgPath = subtitle.getString("img");
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            JSONObject rect = subtitle.getJSONObject("rect");
            float x = rect.getFloatValue("x");
            float y = rect.getFloatValue("y");
            float w = rect.getFloatValue("w");
            float h = rect.getFloatValue("h");
            TXVideoEditConstants.TXRect txRect = new TXVideoEditConstants.TXRect();
            txRect.x = x;
            txRect.y = y;
            txRect.width = w;
            long startTime = subtitle.getLongValue("startTime");
            long endTime = subtitle.getLongValue("endTime");
            TXVideoEditConstants.TXSubtitle txSub = new TXVideoEditConstants.TXSubtitle();
            txSub.titleImage = bitmap;
            txSub.frame = txRect;
            txSub.startTime = startTime;
            txSub.endTime = endTime;
            list.add(txSub);
        }
        editor.setSubtitleList(list);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void refreshOneFrame(JSONObject options, UniJSCallback callback) {
        editor.refreshOneFrame();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setPasterList(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("pasterList")) {
            callbackParam(callback, "pasterList参数为必填");
            return;
        }
        JSONArray pasterList = options.getJSONArray("pasterList");
        List<TXVideoEditConstants.TXPaster> list = new ArrayList<>();
        // Each entry goes through the same steps as in setSubtitleList and produces a TXPaster.
        for (int i = 0; i < pasterList.size(); i++) {
            JSONObject paster = pasterList.getJSONObject(i);
            String imgPath = paster.getString("img");
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            JSONObject rect = paster.getJSONObject("rect");
            float x = rect.getFloatValue("x");
            float y = rect.getFloatValue("y");
            float w = rect.getFloatValue("w");
            float h = rect.getFloatValue("h");
            TXVideoEditConstants.TXRect txRect = new TXVideoEditConstants.TXRect();
            txRect.x = x;
            txRect.y = y;
            txRect.width = w;
            long startTime = paster.getLongValue("startTime");
            long endTime = paster.getLongValue("endTime");
            TXVideoEditConstants.TXPaster txPaster = new TXVideoEditConstants.TXPaster();
            txPaster.pasterImage = bitmap;
            txPaster.frame = txRect;
            txPaster.startTime = startTime;
            txPaster.endTime = endTime;
            list.add(txPaster);
        }
        editor.setPasterList(list);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setAnimatedPasterList(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("animatedPasterList")) {
            callbackParam(callback, "animatedPasterList参数为必填");
            return;
        }
        JSONArray animatedPasterList = options.getJSONArray("animatedPasterList");
        List<TXVideoEditConstants.TXAnimatedPaster> list = new ArrayList<>();
        for (int i = 0; i < animatedPasterList.size(); i++) {
            JSONObject paster = animatedPasterList.getJSONObject(i);
            // Animated pasters take a folder path string instead of a decoded bitmap. rotation is
            // read as a float and becomes 0 when it is absent.
            String path = paster.getString("path");
            JSONObject rect = paster.getJSONObject("rect");
            float x = rect.getFloatValue("x");
            float y = rect.getFloatValue("y");
            float w = rect.getFloatValue("w");
            float h = rect.getFloatValue("h");
            TXVideoEditConstants.TXRect txRect = new TXVideoEditConstants.TXRect();
            txRect.x = x;
            txRect.y = y;
            txRect.width = w;
            float rotation = paster.getFloatValue("rotation");
            long startTime = paster.getLongValue("startTime");
            long endTime = paster.getLongValue("endTime");
            TXVideoEditConstants.TXAnimatedPaster txPaster = new TXVideoEditConstants.TXAnimatedPaster();
            txPaster.animatedPasterPathFolder = path;
            txPaster.frame = txRect;
            txPaster.rotation = rotation;
            txPaster.startTime = startTime;
            txPaster.endTime = endTime;
            list.add(txPaster);
        }
        editor.setAnimatedPasterList(list);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setBGM(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("path")) {
            callbackParam(callback, "path参数为必填");
            return;
        }
        String path = options.getString("path");
        int result = editor.setBGM(path);
        if (result == 0) {
            callbackSucc(callback);
            return;
        }
        // setBGM returns 0 on success. -1 gets the unsupported-path message and any other code
        // keeps the generic one; the raw code is returned in both cases.
        String message = "设置失败";
        if (result == -1) {
            message = "音乐文件路径不支持";
        }
        callbackFail(callback, result, message);
    }

    @UniJSMethod(uiThread = false)
    public void setBGMStartTime(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("startTime") || !options.containsKey("endTime")) {
            callbackParam(callback, "startTime和endTime参数为必填");
            return;
        }
        long startTime = options.getLongValue("startTime");
        long endTime = options.getLongValue("endTime");
        // Both times are multiplied by 1000; for example, 0 and 30000 become 0 and 30000000.
        editor.setBGMStartTime(startTime*1000, endTime*1000);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setBGMLoop(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("isLoop")) {
            callbackParam(callback, "isLoop参数为必填");
            return;
        }
        Boolean isLoop = options.getBooleanValue("isLoop");
        editor.setBGMLoop(isLoop);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setBGMAtVideoTime(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("time")) {
            callbackParam(callback, "time参数为必填");
            return;
        }
        long timeMs = options.getLongValue("time");
        // Uses the same scaling as setBGMStartTime; for example, 1200 becomes 1200000.
        editor.setBGMAtVideoTime(timeMs*1000);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setVideoVolume(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("volume")) {
            callbackParam(callback, "volume参数为必填");
            return;
        }
        // The volume goes to the SDK as a float with no clamping here. setBGMVolume below does the
        // same for the music track.
        float volume = options.getFloatValue("volume");
        editor.setVideoVolume(volume);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setBGMVolume(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("volume")) {
            callbackParam(callback, "volume参数为必填");
            return;
        }
        float volume = options.getFloatValue("volume");
        editor.setBGMVolume(volume);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setBGMFadeInDuration(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("fadeInDuration") || !options.containsKey("fadeOutDuration")) {
            callbackParam(callback, "fadeInDuration和fadeOutDurationc参数为必填");
            return;
        }
        long fadeInDuration = options.getLongValue("fadeInDuration");
        long fadeOutDuration = options.getLongValue("fadeOutDuration");
        // Sets both fade-in and fade-out in one SDK call, each multiplied by 1000; for example,
        // 2000 becomes 2000000.
        editor.setBGMFadeInOutDuration(fadeInDuration*1000, fadeOutDuration*1000);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setWaterMark(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("img") || !options.containsKey("rect")) {
            callbackParam(callback, "img和rect参数为必填");
            return;
        }
        String path = options.getString("img");
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        JSONObject rect = options.getJSONObject("rect");
        float x = rect.getFloatValue("x");
        float y = rect.getFloatValue("y");
        float w = rect.getFloatValue("w");
        float h = rect.getFloatValue("h");
        // The image is decoded as in setFilter. The rect floats go into the TXRect as given and
        // are not passed through dipToPix, unlike the view rect in init.
        TXVideoEditConstants.TXRect txRect = new TXVideoEditConstants.TXRect();
        txRect.x = x;
        txRect.y = y;
        txRect.width = w;
        editor.setWaterMark(bitmap, txRect);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setTailWaterMark(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("img") || !options.containsKey("rect") || !options.containsKey("duration")) {
            callbackParam(callback, "img、rect和duration参数为必填");
            return;
        }
        String path = options.getString("img");
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        JSONObject rect = options.getJSONObject("rect");
        float x = rect.getFloatValue("x");
        float y = rect.getFloatValue("y");
        float w = rect.getFloatValue("w");
        float h = rect.getFloatValue("h");
        TXVideoEditConstants.TXRect txRect = new TXVideoEditConstants.TXRect();
        txRect.x = x;
        txRect.y = y;
        txRect.width = w;
        // duration is read as an int and passed unscaled, unlike the times in the cut and music
        // methods.
        int duration = options.getIntValue("duration");
        editor.setTailWaterMark(bitmap, txRect, duration);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setCutFromTime(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("startTime") || !options.containsKey("endTime")) {
            callbackParam(callback, "startTime和endTime参数为必填");
            return;
        }
        long startTime = options.getLongValue("startTime");
        long endTime = options.getLongValue("endTime");
        // The cut range uses the same scaling as playback; for example, 5000 to 15000 becomes
        // 5000000 to 15000000.
        editor.setCutFromTime(startTime*1000, endTime*1000);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setVideoBitrate(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("bitrate")) {
            callbackParam(callback, "bitrate参数为必填");
            return;
        }
        int bitrate = options.getIntValue("bitrate");
        // bitrate is an int passed exactly as given; setAudioBitrate below does the same for
        // audio.
        editor.setVideoBitrate(bitrate);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setAudioBitrate(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("bitrate")) {
            callbackParam(callback, "bitrate参数为必填");
            return;
        }
        int bitrate = options.getIntValue("bitrate");
        editor.setAudioBitrate(bitrate);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setGenerateListener(JSONObject options, UniJSCallback callback) {
        // Works like setEditorListener: it stores the callback, installs a fresh SDK generate
        // listener and confirms with a kept-alive {status: true}.
        generateListenCallback = callback;
        editor.setVideoGenerateListener(getVideoGenerateListener());
        JSONObject result = new JSONObject();
        result.put("status", true);
        generateListenCallback.invokeAndKeepAlive(result);
    }

    /**
     * Both events read generateListenCallback when they fire. onGenerateComplete hands the SDK
     * result to the data model for conversion and nests the JSON under result.
     */
    private TXVideoEditer.TXVideoGenerateListener getVideoGenerateListener() {
        return new TXVideoEditer.TXVideoGenerateListener() {
            @Override
            public void onGenerateProgress(float progress) {
                if(generateListenCallback == null) return;
                JSONObject result = new JSONObject();
                result.put("eventType", "onGenerateProgress");
                result.put("progress", progress);
                generateListenCallback.invokeAndKeepAlive(result);
            }

            @Override
            public void onGenerateComplete(TXVideoEditConstants.TXGenerateResult result) {
                if(generateListenCallback == null) return;
                JSONObject jsonResult = dataModel.jsGenerateResult(result);
                JSONObject data = new JSONObject();
                data.put("eventType", "onGenerateComplete");
                data.put("result", jsonResult);
                generateListenCallback.invokeAndKeepAlive(data);
            }
        };
    }

    @UniJSMethod(uiThread = false)
    public void removeGenerateListener(JSONObject options, UniJSCallback callback) {
        if(generateListenCallback != null) generateListenCallback = null;
        editor.setVideoGenerateListener(null);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void generateVideo(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("mode") || !options.containsKey("path")) {
            callbackParam(callback, "mode和path参数为必填");
            return;
        }
        int mode = options.getIntValue("mode");
        mode = dataModel.hyVideoCompressed(mode);
        String path = options.getString("path");
        // path is taken as relative to docPath and joined with a slash; for example, docPath /doc
        // and path out/a.mp4 give /doc/out/a.mp4, and its parent /doc/out is created if it does
        // not exist.
        String newPath = docPath + "/" + path;
        File outputFile = new File(newPath);
        File parentFile = outputFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // Success is replied once generation starts. Progress and completion reach JS only if
        // setGenerateListener has stored a callback.
        editor.generateVideo(mode, newPath);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void cancelGenerate(JSONObject options, UniJSCallback callback) {
        // cancel is forwarded and success replied at once; whether a generation was running is not
        // checked.
        editor.cancel();
        callbackSucc(callback);
    }

    /**
     * Sets the licence on the process-wide TXUGCBase instance, using this component's context.
     */
    private void setLicenceUrl(String licenceUrl, String lincenceKey) {
        TXUGCBase.getInstance().setLicence(this.getContext(), licenceUrl, lincenceKey);
    }

    /**
     * Returns true below Android M or when all four permissions are already granted. Otherwise it
     * requests only the missing ones with request code 1 and returns false before the user
     * answers. The cast in the request requires the component's context to be an Activity.
     */
    private boolean checkPermission() {
        // 安卓M及以上需要在运行时申请权限
        String[] PERMISSIONS = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查存储、相机和麦克风权限
            List<String> permissionNeeded = new ArrayList<>();
            for (int i = 0; i < PERMISSIONS.length; i++) {
                if (ContextCompat.checkSelfPermission(this.getContext(), PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionNeeded.add(PERMISSIONS[i]);
                }
            }
            if (permissionNeeded.size() != 0) {
                // 没有权限，申请权限。
                String[] permissions = permissionNeeded.toArray(new String[permissionNeeded.size()]);
                ActivityCompat.requestPermissions((Activity) this.getContext(), permissions, 1);
                return false;
            }
        }
        return true;
    }

    /**
     * Parameter errors and SDK failures share this {code, msg} shape, so only the code tells them
     * apart.
     */
    private void callbackParam(UniJSCallback callback, int code, String message) {
        JSONObject info = new JSONObject();
        info.put("code", code);
        info.put("msg", message);
        callback.invoke(info);
    }

    private void callbackParam(UniJSCallback callback, String message) {
        // Missing parameters are always reported with code 110.
        callbackParam(callback, 110, message);
    }

    private void callbackSucc(UniJSCallback callback, Boolean status) {
        JSONObject info = new JSONObject();
        info.put("status", status);
        callback.invoke(info);
    }

    private void callbackSucc(UniJSCallback callback) {
        callbackSucc(callback, true);
    }

    private void callbackFail(UniJSCallback callback, int code, String message) {
        JSONObject info = new JSONObject();
        info.put("code", code);
        info.put("msg", message);
        callback.invoke(info);
    }

    private void callbackFail(UniJSCallback callback, String message) {
        // Failures that have only a message are reported with code 911.
        callbackFail(callback, 911, message);
    }

    /**
     * Reads densityDpi from the default display on every call instead of caching it.
     */
    public int dipToPix(int dipValue) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        int density = metrics.densityDpi;
        // This converts JS-side units to physical pixels: it multiplies by
        // densityDpi/160. Example: 100 at 480 dpi gives 100 * 3.0 = 300. The cast truncates toward
        // zero, so 101 at 420 dpi (factor 2.625) gives 265, not 265.125.
        return (int) (dipValue * ((float) density / DisplayMetrics.DENSITY_DEFAULT));
    }
}
