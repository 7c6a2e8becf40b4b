/*
 * Bridges the VOD download manager to JS. `init` optionally checks authorization, records docPath
 * and obtains the manager, and it must complete before any other method is called. Downloads start
 * from a plain URL or, only when `init` authorized, from an appId/fileId pair. Each started task
 * is stored under a random UUID mediaKey that the reply returns and `stopDownload` later consumes.
 * `setDownloadListener` installs one manager listener whose events are converted by the data model
 * and forwarded, tagged with eventType, to a kept-alive JS callback. Replies use status for
 * success, code 110 for parameter problems and code 911 for failures.
 */
package com.garviren.tencentav;

import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.TXPlayerAuthBuilder;
import com.tencent.rtmp.downloader.ITXVodDownloadListener;
import com.tencent.rtmp.downloader.TXVodDownloadDataSource;
import com.tencent.rtmp.downloader.TXVodDownloadManager;
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.UUID;

public class RYVodDownloader extends UniModule {

  /**
   * Obtained at the end of `init`, and only when docPath was given; every method after `init`
   * relies on it.
   */
  private TXVodDownloadManager mVodDownloadManager;

  /**
   * Kept alive by `setDownloadListener`; each event handler returns early while it is null, so
   * events after `removeDownloadListener` are dropped.
   */
  private UniJSCallback mDownloadListenCallback;

  private ITXVodDownloadListener mDownloadListener;

  /**
   * Maps the mediaKey strings handed to JS to the manager's task objects. Entries are added only
   * on a successful start and removed only by `stopDownload`, so finished or failed tasks stay
   * until stopped or until `init` replaces the map.
   */
  private HashMap<String, TXVodDownloadMediaInfo> mediaInfoByKey;

  private RYVodDownloaderDataModel dataModel;

  private String docPath;

  /**
   * Set only by `init`; while false, `startDownload` refuses with code 110, whereas
   * `startDownloadUrl` is not gated by it.
   */
  private Boolean isAuth = false;

  @UniJSMethod(uiThread = false)
  public void init(JSONObject options, UniJSCallback callback){

    // An absent or false isServerAuth leads to isAuth false, so fileId downloads are then refused.
    Boolean autoAuth = false;

    if(options.containsKey("isServerAuth")){
      autoAuth = options.getBooleanValue("isServerAuth");
    }

    if(autoAuth){

      // 检测时需要参数
      if(!options.containsKey("appId")){
        // Returning here skips docPath and the manager and leaves isAuth at its previous value.
        this.callbackParam(callback, "启用isServerAuth设置时appId参数为必填");
        return;
      }

      String appId = options.getString("appId");
      String packageName = mWXSDKInstance.getContext().getPackageName();

      JSONObject authData = new JSONObject();
      authData.put("appId", appId);
      authData.put("packageName", packageName);
      authData.put("module", "av");

      // Sends appId, the app's package name and module "av" to the "/app/av/auth" path; this
      // boolean result is the only way isAuth becomes true.
      isAuth = RYAVUtils.getInstance().checkAuth("/app/av/auth", authData);
    }else{
      isAuth = false;
    }

    // 数据model
    dataModel = RYVodDownloaderDataModel.getInstance();

    // init tools
    mediaInfoByKey = new HashMap<String, TXVodDownloadMediaInfo>();

    // The data model and a new empty map are already assigned when this check fails, so keys from
    // earlier starts are lost either way.
    if(!options.containsKey("docPath")){
      this.callbackParam(callback, "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
      return;
    }

    docPath = options.getString("docPath");
    File f = new File(docPath);

    if(!f.exists()){
      f.mkdirs();
    }

    mVodDownloadManager = TXVodDownloadManager.getInstance();

    this.callbackSucc(callback);
  }

  
  @UniJSMethod(uiThread = false)
  public void setDownloadListener(JSONObject options, UniJSCallback callback){

    mDownloadListenCallback = callback;

    // Each handler converts the media info with the data model and forwards it under its
    // eventType; onDownloadError adds code and msg.
    mDownloadListener = new ITXVodDownloadListener(){
      // 下载开始
      public void onDownloadStart(TXVodDownloadMediaInfo mediaInfo){

        if(mDownloadListenCallback == null){
          return;
        }

        JSONObject jsMediaInfo = dataModel.jsVodDownloadMediaInfo(mediaInfo);

        JSONObject jsMediaInfoRes = new JSONObject();
        jsMediaInfoRes.put("eventType", "onDownloadStart");
        jsMediaInfoRes.put("mediaInfo", jsMediaInfo);

        mDownloadListenCallback.invokeAndKeepAlive(jsMediaInfoRes);
      }

      // 下载进度
      public void onDownloadProgress(TXVodDownloadMediaInfo mediaInfo){

        if(mDownloadListenCallback == null){
          return;
        }

        JSONObject jsMediaInfo = dataModel.jsVodDownloadMediaInfo(mediaInfo);

        JSONObject jsMediaInfoRes = new JSONObject();
        jsMediaInfoRes.put("eventType", "onDownloadProgress");
        jsMediaInfoRes.put("mediaInfo", jsMediaInfo);

        mDownloadListenCallback.invokeAndKeepAlive(jsMediaInfoRes);

      }

      // 下载停止
      public void onDownloadStop(TXVodDownloadMediaInfo mediaInfo){

        if(mDownloadListenCallback == null){
          return;
        }

        JSONObject jsMediaInfo = dataModel.jsVodDownloadMediaInfo(mediaInfo);

        JSONObject jsMediaInfoRes = new JSONObject();
        jsMediaInfoRes.put("eventType", "onDownloadStop");
        jsMediaInfoRes.put("mediaInfo", jsMediaInfo);

        mDownloadListenCallback.invokeAndKeepAlive(jsMediaInfoRes);

      }

      // 下载完成
      public void onDownloadFinish(TXVodDownloadMediaInfo mediaInfo){


        if(mDownloadListenCallback == null){
          return;
        }

        JSONObject jsMediaInfo = dataModel.jsVodDownloadMediaInfo(mediaInfo);

        JSONObject jsMediaInfoRes = new JSONObject();
        jsMediaInfoRes.put("eventType", "onDownloadFinish");
        jsMediaInfoRes.put("mediaInfo", jsMediaInfo);

        mDownloadListenCallback.invokeAndKeepAlive(jsMediaInfoRes);

      }

      // 下载异常
      public void onDownloadError(TXVodDownloadMediaInfo mediaInfo, int errorCode, String errorMsg){

        if(mDownloadListenCallback == null){
          return;
        }

        JSONObject jsMediaInfo = dataModel.jsVodDownloadMediaInfo(mediaInfo);

        JSONObject jsMediaInfoRes = new JSONObject();
        jsMediaInfoRes.put("eventType", "onDownloadError");
        jsMediaInfoRes.put("code", errorCode);
        jsMediaInfoRes.put("msg", errorMsg);
        jsMediaInfoRes.put("mediaInfo", jsMediaInfo);

        mDownloadListenCallback.invokeAndKeepAlive(jsMediaInfoRes);
      }

      // HLS 解密Key的回调，始终返回0
      public int hlsKeyVerify(TXVodDownloadMediaInfo mediaInfo, String url, byte[] data){
        // Returns 0 whether or not a callback is set; the JS side only receives the url and key
        // data, and nothing it does changes this value.
        if(mDownloadListenCallback == null){
          return 0;
        }

        JSONObject jsMediaInfo = dataModel.jsVodDownloadMediaInfo(mediaInfo);

        JSONObject jsMediaInfoRes = new JSONObject();

        String dataStr = null;

        try{
          // The key bytes are decoded as UTF-8 text; if decoding throws, data is sent as null.
          dataStr = new String(data, "UTF-8");
        }catch (UnsupportedEncodingException e){
          e.printStackTrace();
        }

        jsMediaInfoRes.put("eventType", "hlsKeyVerify");
        jsMediaInfoRes.put("url", url);
        jsMediaInfoRes.put("data", dataStr);
        jsMediaInfoRes.put("mediaInfo", jsMediaInfo);

        mDownloadListenCallback.invokeAndKeepAlive(jsMediaInfoRes);

        return 0;
      }
    };

    // Replaces any listener the manager held, so calling `setDownloadListener` again swaps in a
    // fresh listener and callback.
    mVodDownloadManager.setListener(mDownloadListener);

    JSONObject res = new JSONObject();
    res.put("status", true);

    // The callback first receives {status:true} and stays alive for the event stream.
    mDownloadListenCallback.invokeAndKeepAlive(res);
  }

  @UniJSMethod(uiThread = false)
  public void removeDownloadListener(JSONObject options, UniJSCallback callback){
    if(mDownloadListenCallback != null){
      mDownloadListenCallback = null;
    }

    // Detaching the manager's listener stops handlers from running at all; this needs `init` to
    // have set the manager.
    mVodDownloadManager.setListener(null);
    mDownloadListener = null;

    this.callbackSucc(callback);
  }

  @UniJSMethod(uiThread = false)
  public void setDownloadPath(JSONObject options, UniJSCallback callback){

    if(!options.containsKey("path")){
      this.callbackParam(callback, "path参数为必填");
      return;
    }

    String path = options.getString("path");
    // No separator is added: with docPath "/x/doc", path "/video" gives "/x/doc/video", but
    // "video" gives "/x/docvideo".
    String downloadPath = docPath + path;

    File f = new File(downloadPath);

    if(!f.exists()){
      f.mkdirs();
    }

    mVodDownloadManager.setDownloadPath(downloadPath);

    this.callbackSucc(callback);
  }

  @UniJSMethod(uiThread = false)
  public void startDownloadUrl(JSONObject options, UniJSCallback callback){

    if(!options.containsKey("url")){
      this.callbackParam(callback, "url参数为必填");
      return;
    }

    String url = options.getString("url");

    // A null media info from the manager means the start failed and produces a 911 reply.
    TXVodDownloadMediaInfo mediaInfo = mVodDownloadManager.startDownloadUrl(url);

    if(mediaInfo != null){

      // A fresh UUID is made for each start, so starting the same url twice yields two keys for
      // two separate entries.
      String mediaKey = UUID.randomUUID().toString();
      mediaInfoByKey.put(mediaKey, mediaInfo);

      JSONObject jsMediaInfo = dataModel.jsVodDownloadMediaInfo(mediaInfo);

      JSONObject res = new JSONObject();
      res.put("status", true);
      res.put("mediaKey", mediaKey);
      res.put("mediaInfo", jsMediaInfo);
      res.put("mediaKey", mediaKey);

      callback.invoke(res);
      return;
    }
    
    this.callbackFail(callback, "开始下载失败");
  }

  @UniJSMethod(uiThread = false)
  public void startDownload(JSONObject options, UniJSCallback callback){

    if(!isAuth){
      this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    if(!options.containsKey("appId") || !options.containsKey("fileId")){
      this.callbackParam(callback, "appId和fileId参数为必填");
      return;
    }

    TXPlayerAuthBuilder authBuilder = new TXPlayerAuthBuilder();
    // `getIntValue` gives 0 for a missing or null value; this numeric appId feeds the auth builder
    // and is separate from the string appId sent in `init`.
    int appId = options.getIntValue("appId");
    String fileId = options.getString("fileId");

    authBuilder.setAppId(appId);
    authBuilder.setFileId(fileId);

    TXVodDownloadDataSource dataSource = new TXVodDownloadDataSource(authBuilder, 0);

    TXVodDownloadMediaInfo mediaInfo = mVodDownloadManager.startDownload(dataSource);

    if(mediaInfo != null){

      String mediaKey = UUID.randomUUID().toString();
      mediaInfoByKey.put(mediaKey, mediaInfo);
      
      JSONObject jsMediaInfo = dataModel.jsVodDownloadMediaInfo(mediaInfo);
      
      JSONObject res = new JSONObject();
      res.put("status", true);
      res.put("mediaKey", mediaKey);
      res.put("mediaInfo", jsMediaInfo);

      callback.invoke(res);
      return;
    }

    this.callbackFail(callback, "开始下载失败");

  }

  @UniJSMethod(uiThread = false)
  public void stopDownload(JSONObject options, UniJSCallback callback){

    if(!options.containsKey("mediaKey")){
      this.callbackParam(callback, "mediaKey参数为必填");
      return;
    }

    String mediaKey = options.getString("mediaKey");

    // An unknown or already stopped key replies with code 110 and does not touch the manager.
    TXVodDownloadMediaInfo mediaInfo = mediaInfoByKey.get(mediaKey);
    if(mediaInfo == null){
      this.callbackParam(callback, "mediaKey对应的下载任务不存在");
      return;
    }

    mVodDownloadManager.stopDownload(mediaInfo);
    // Removing the key after stopping means a second `stopDownload` with the same key gets the
    // not-found reply.
    mediaInfoByKey.remove(mediaKey);

    this.callbackSucc(callback);
  }

  @UniJSMethod(uiThread = false)
  public void deleteDownloadFile(JSONObject options, UniJSCallback callback){

    if(!options.containsKey("path")){
      this.callbackParam(callback, "path参数为必填");
      return;
    }

    String path = options.getString("path");

    // The path goes to the manager as given; unlike `setDownloadPath`, it is not joined with
    // docPath.
    boolean res = mVodDownloadManager.deleteDownloadFile(path);

    // Every false result is reported with the 911 message about a file still downloading.
    if(res){
      this.callbackSucc(callback, res);
    }else{
      this.callbackFail(callback, "文件正在下载无法删除");
    }
  }

  // api回调
  private void callbackParam(UniJSCallback callback, int code, String msg) {
    JSONObject res = new JSONObject();
    res.put("code", code);
    res.put("msg", msg);
    callback.invoke(res);
  }

  private void callbackParam(UniJSCallback callback, String msg) {
    this.callbackParam(callback, 110, msg);
  }

  private void callbackSucc(UniJSCallback callback, Boolean status, Boolean keepAlive) {
    JSONObject res = new JSONObject();
    res.put("status", status);

    // All callers in this class pass keepAlive false, so these replies end the callback.
    if(keepAlive){
      callback.invokeAndKeepAlive(res);
    }else{
      callback.invoke(res);
    }
  }

  private void callbackSucc(UniJSCallback callback, Boolean status) {
    this.callbackSucc(callback, status, false);
  }

  private void callbackSucc(UniJSCallback callback) {
    this.callbackSucc(callback, true, false);
  }

  private void callbackFail(UniJSCallback callback, int code, String msg) {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("code", code);
    jsonObject.put("msg", msg);
    callback.invoke(jsonObject);
  }

  private void callbackFail(UniJSCallback callback, String msg) {
    this.callbackFail(callback, 911, msg);
  }
}
