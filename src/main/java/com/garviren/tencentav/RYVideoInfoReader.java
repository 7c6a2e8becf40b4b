/*
 * Exposes local video inspection to JS. `init` records the document directory in the shared data
 * model, and `getVideoInfo`, `getSampleImage` and `getSampleImages` then read a video with the
 * info reader. Returned frames are saved as PNG files under docPath/tencentVideoInfoReader and
 * reported as "_doc/..." paths. Info and single-frame calls answer once on their own callback,
 * while frames from `getSampleImages` go as onSampleProcess events to the callback kept by
 * `setSampleProcessListener`. `init` must run first, since every other method uses the reader and
 * data model it assigns.
 */
package com.garviren.tencentav;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoEditer;
import com.tencent.ugc.TXVideoInfoReader;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class RYVideoInfoReader extends UniModule{

  private TXVideoInfoReader videoInfoReader;
  private RYVideoInfoReaderDataModel dataModel;
  private String docPath;
  /**
   * Kept alive after `setSampleProcessListener`; while it is null, frame events from
   * `getSampleImages` are dropped, although their images are still written to disk.
   */
  private UniJSCallback sampleProcessListenCallback;
  /**
   * Created by `init`, which releases any editor from an earlier call first; no other method in
   * this class reads it.
   */
  private TXVideoEditer editor;

  // 初始化
  @UniJSMethod(uiThread = false)
  public void init(JSONObject options, UniJSCallback callback){

    dataModel = RYVideoInfoReaderDataModel.getInstance();

    videoInfoReader = TXVideoInfoReader.getInstance(mWXSDKInstance.getContext());

    if(editor != null){
      editor.release();
    }
    editor = new TXVideoEditer(mWXSDKInstance.getContext());

    // On a missing docPath the reply has code 110 and `setPath` is skipped, so the singleton data
    // model keeps whatever path an earlier `init` gave it.
    if(!options.containsKey("docPath")){
      this.callbackParam(callback, "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
      return;
    }

    docPath = options.getString("docPath");

    // `setPath` also creates the directory when absent; `jsImage` later writes every image beneath
    // it.
    dataModel.setPath(this.docPath);

    this.callbackSucc(callback);
  }

  // 获取视频信息
  @UniJSMethod(uiThread = false)
  public void getVideoInfo(JSONObject options, UniJSCallback callback){

    if(!options.containsKey("videoPath")){
      this.callbackParam(callback, "videoPath参数为必填");
      return;
    }

    String videoPath = options.getString("videoPath");

    TXVideoEditConstants.TXVideoInfo videoInfo = videoInfoReader.getVideoFileInfo(videoPath);

    // `jsVideoInfo` saves any cover image as tencentVideoInfoReader/<name>.png and copies
    // duration, file size, fps, bitrate, audio sample rate, width and height.
    JSONObject jsVideoInfo = dataModel.jsVideoInfo(videoInfo, videoPath);

    JSONObject res = new JSONObject();
    res.put("status", true);
    res.put("videoInfo", jsVideoInfo);

    callback.invoke(res);
  }

  // 获取视频指定秒的图片
  @UniJSMethod(uiThread = false)
  public void getSampleImage(JSONObject options, UniJSCallback callback){

    if(!options.containsKey("videoPath") || !options.containsKey("time")){
      this.callbackParam(callback, "videoPath和time参数为必填");
      return;
    }

    String videoPath = options.getString("videoPath");
    // `getIntValue` yields 0 for a null value; the same number is used both for the frame request
    // and in the file name.
    int time = options.getIntValue("time");

    Bitmap b = videoInfoReader.getSampleImage(time, videoPath);

    String imagePath = "";
    // For "/a/b/clip.mp4" and time 3 the file is docPath/tencentVideoInfoReader/clip_3.png and the
    // reply image is "_doc/tencentVideoInfoReader/clip_3.png". A repeat call overwrites it because
    // `jsImage` deletes an existing file first. With no bitmap or a failed write, image stays "".
    String fileName = dataModel.getFileName(videoPath);

    if(b != null){
      String path = "tencentVideoInfoReader/" + fileName + "_" + time + ".png";
      imagePath = dataModel.jsImage(b, path);
    }

    JSONObject res = new JSONObject();
    res.put("status", true);
    res.put("image", imagePath);

    callback.invoke(res);
  }

  // 设置监听
  @UniJSMethod(uiThread = false)
  public void setSampleProcessListener(JSONObject options, UniJSCallback callback){
    // The same callback first receives {status:true} and is kept alive so later onSampleProcess
    // events reach it; a second call replaces it.
    sampleProcessListenCallback = callback;

    JSONObject res = new JSONObject();
    res.put("status", true);
    sampleProcessListenCallback.invokeAndKeepAlive(res);
  }

  @UniJSMethod(uiThread = false)
  public void removeSampleProcessListener(JSONObject options, UniJSCallback callback){
    if(sampleProcessListenCallback != null){
      sampleProcessListenCallback = null;
    }

    this.callbackSucc(callback);
  }

  // 获取视频指定多张图片
  @UniJSMethod(uiThread = false)
  public void getSampleImages(JSONObject options, UniJSCallback callback){

    if(!options.containsKey("videoPath") || !options.containsKey("count")){
      this.callbackParam(callback, "videoPath和count参数为必填");
      return;
    }

    String videoPath = options.getString("videoPath");
    int count = options.getIntValue("count");

    String fileName = dataModel.getFileName(videoPath);

    // Each frame arrives with its index i and is saved as <name>_<i>.png, the same pattern
    // `getSampleImage` uses with its time value, so an index equal to an earlier time overwrites
    // that file.
    videoInfoReader.getSampleImages(count, videoPath, new TXVideoInfoReader.OnSampleProgrocess() {
      public void sampleProcess(int i, Bitmap b) {
        String image = null;

        if (b != null) {
          String path = "tencentVideoInfoReader/" + fileName + "_" + i + ".png";
          image = dataModel.jsImage(b, path);
        } else {
          image = "";
        }

        JSONObject jsV = new JSONObject();
        jsV.put("eventType", "onSampleProcess");
        jsV.put("number", i);
        jsV.put("image", image);
        jsV.put("videoPath", videoPath);

        // Checked on every frame, so removing the listener mid-run stops the events but not the
        // file writes.
        if (sampleProcessListenCallback != null) {
          sampleProcessListenCallback.invokeAndKeepAlive(jsV);
        }
      }
    });

    // Sent once after `getSampleImages` returns; frame results arrive only through the listener.
    this.callbackSucc(callback);
  }

  // 取消获取
  @UniJSMethod(uiThread = false)
  public  void cancel(JSONObject options, UniJSCallback callback){

    videoInfoReader.cancel();

    this.callbackSucc(callback);
  }

  // 回调函数
  private void callbackParam(UniJSCallback callback, int code, String msg) {
    JSONObject res = new JSONObject();
    res.put("code", code);
    res.put("msg", msg);
    callback.invoke(res);
  }

  private void callbackParam(UniJSCallback callback, String msg) {
    // Code 110 marks missing parameters; `callbackFail` builds the same reply shape with code 911.
    this.callbackParam(callback, 110, msg);
  }

  private void callbackSucc(UniJSCallback callback, Boolean status) {
    JSONObject res = new JSONObject();
    res.put("status", status);
    callback.invoke(res);
  }

  private void callbackSucc(UniJSCallback callback) {
    this.callbackSucc(callback, true);
  }

  private void callbackFail(UniJSCallback callback, int code, String msg) {
    JSONObject res = new JSONObject();
    res.put("code", code);
    res.put("msg", msg);
    callback.invoke(res);
  }

  private void callbackFail(UniJSCallback callback, String msg) {
    this.callbackFail(callback, 911, msg);
  }
}
