/*
 * Exposes three groups of calls to Weex JavaScript: preloading and clearing a video cache, finding
 * DLNA renderers and casting to one, and downloading HLS streams for offline playback through a
 * local server. Discovery stores the devices it finds in the OxDlnaDv singleton, and startPush
 * picks one from there by UUID, so startSearch has to run first. The chosen device is kept in
 * mCurDevice, and every later transport call is skipped while it is null. Casting and download
 * state reach JavaScript as global events named dlnaCallback and m3u8Callback, each with a numeric
 * code, while startSearch and the HLS calls also answer through a JSCallback. initConfig sets up
 * the downloader, starts the server and attaches the listener, and destroy undoes the last two.
 */
package com.gardavex.oxeplayer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.hlsc.m3u8.M3U8Downloader;
import com.gardavex.hlsc.m3u8.M3U8DownloaderConfig;
import com.gardavex.hlsc.m3u8.OnDeleteTaskListener;
import com.gardavex.hlsc.m3u8.OnM3U8DownloadListener;
import com.gardavex.hlsc.m3u8.StorageUtils;
import com.gardavex.hlsc.m3u8.bean.M3U8Task;
import com.gardavex.hlsc.m3u8.server.EncryptM3U8Server;
import com.gardavex.oxeplayer.dlna.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.dlna.manager.IController;
import com.gardavex.oxeplayer.dlna.manager.MultiPointController;
import com.gardavex.oxeplayer.oxe.cache.PreloadManager;
import com.gardavex.oxeplayer.oxe.cache.ProxyVideoCacheManager;
import com.gardavex.oxeplayer.oxe.exo.ExoMediaSourceHelper;
import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.text.DecimalFormat;
import java.util.List;

public class OxeModule extends WXSDKEngine.DestroyableModule {
    /**
     * Renderer of the last successful startPush; it is null until then, and stopPush, seek, pause,
     * resume and the volume and position calls do nothing while it is null.
     */
    private Device   mCurDevice;
    /**
     * One controller is shared by all pushes, and each startPush attaches a new PlayerMonitor to
     * it.
     */
    private IController mController = new MultiPointController();
    /**
     * Local server created with the module: initConfig starts it, destroy stops it, and
     * getCacheUrl and onDownloadSuccess turn downloaded playlist paths into its URLs.
     */
    private EncryptM3U8Server m3u8Server = new EncryptM3U8Server();
    /**
     * Last position reported by the renderer. It is reset to 0 on stop and passed to resume, so
     * playback continues from there.
     */
    private int currentDuration = 0;
    /**
     * Media length taken from onGetMediaDuration; while it is 0, progress updates are not
     * forwarded. Nothing in this module resets it on stop.
     */
    private int totalDuration = 0;
    @JSMethod
    public void startCacheServer(){
        // Only obtains the PreloadManager for this context; any setup happens inside getInstance.
        PreloadManager.getInstance(mWXSDKInstance.getContext());
    }
    @JSMethod
    public void stopCacheServer(){
        // Running preload tasks are cancelled before the task list is emptied.
        PreloadManager.getInstance(mWXSDKInstance.getContext()).cancelAllPreloadTask();
        PreloadManager.getInstance(mWXSDKInstance.getContext()).removeAllPreloadTask();
    }
    @JSMethod
    public void clearCache(){
        // Clears both the ExoPlayer helper's cache and the proxy cache; this no-argument overload
        // is separate from clearCache(JSCallback), which deletes HLS downloads.
        ExoMediaSourceHelper.getInstance(mWXSDKInstance.getContext()).clearCache();
        ProxyVideoCacheManager.clearAllCache(mWXSDKInstance.getContext());
    }
    @JSMethod
    public void addCacheDatas(JSONArray objects){
        if(objects != null) {
            for (int i = 0; i < objects.size(); i++) {
                try {
                    // An entry that can't be read throws JSONException, which is swallowed so the
                    // rest of the array is still queued.
                    JSONObject itemObject = objects.getJSONObject(i);
                    String url = itemObject.getString("url");
                    // Only URLs starting with http (so both http and https) are preloaded, and the
                    // array index is passed as the task position, e.g. the third entry gets 2.
                    if(url != null && url.startsWith("http")) {
                        PreloadManager.getInstance(mWXSDKInstance.getContext()).addPreloadTask(url, i);
                    }
                } catch (JSONException e) {
                }
            }
        }
    }
    @JSMethod
    public void startSearch(final JSCallback jsCallback){
        // Discovery runs asynchronously, and the JS callback is answered only from onFinished.
        DLNADeviceManager.getInstance().startDiscovery(new DLNADeviceManager.MediaRenderDeviceChangeListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onDeviceListChanged(List<Device> devices) {
                // A null or empty update is ignored, so the stored list keeps the devices from the
                // previous report.
                if(devices != null && devices.size() > 0) {
                    OxDlnaDv.getInstance().setmMultiData(devices);
                }
            }

            @Override
            public void onFinished() {
                // The reply is built from the list OxDlnaDv holds, not from an argument of this
                // callback.
                JSONArray lists = new JSONArray();
                for (Device device: OxDlnaDv.getInstance().getmMultiData()) {
                    JSONObject item = new JSONObject();
                    item.put("name",device.getFriendlyName());
                    item.put("uuid",device.getUUID());
                    lists.add(item);
                }
                JSONObject object = new JSONObject();
                object.put("devices",lists);
                object.put("text","设备列表");
                object.put("code",0);
                // invokeAndKeepAlive keeps the JS callback valid, so a later onFinished can answer
                // through it again.
                jsCallback.invokeAndKeepAlive(object);
            }
        });
    }
    @JSMethod
    public void stopSearch(){
        DLNADeviceManager.getInstance().stopDiscovery();
    }
    @JSMethod
    public void startPush(JSONObject params){
        // Copies the Weex map into an org.json object so the opt getters can supply defaults; a
        // missing url becomes an empty string.
        org.json.JSONObject jsp = new org.json.JSONObject(params);
        org.json.JSONObject device = jsp.optJSONObject("device");
        String playUrl = jsp.optString("url","");
        // A device object and a non-empty url are both required; otherwise only a code -1 event is
        // fired.
        if(device != null && playUrl.length() > 0) {
            String uuid = device.optString("uuid","");
            List<Device> multiData = OxDlnaDv.getInstance().getmMultiData();
            if(multiData != null && multiData.size() > 0) {
                Device match = null;
                for (Device item: multiData) {
                    // Devices are matched by UUID. If nothing matches, the "no device" branch
                    // below answers and mCurDevice keeps the device of an earlier push.
                    if(item.getUUID().equals(uuid)) {
                        match = item;
                        break;
                    }
                }
                if(match != null) {
                    // The device is stored first. Then the transport state is queried and playback
                    // started, and only after that is the monitor attached.
                    mCurDevice = match;
                    mController.getTransportState(mCurDevice);
                    mController.play(mCurDevice, playUrl);
                    // Each push attaches a fresh monitor, but its handlers read and write the
                    // module's shared duration fields.
                    mController.setPlayMonitor(new IController.PlayerMonitor() {
                        @Override
                        public void onGetMaxVolume(int max) {
                        }

                        @Override
                        public void onGetMediaDuration(int duration) {
                            // Arrives after onPlay asks for it; until then totalDuration keeps its
                            // earlier value, which is 0 on the first push.
                            totalDuration = duration;
                        }

                        @Override
                        public void onVolumeChanged(int volume) {
                            JSONObject object = new JSONObject();
                            object.put("text","音量");
                            object.put("code",8);
                            // The event carries only code 8 and a text, not the volume.
                            mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",object);
                        }

                        @Override
                        public void onMuteStatusChanged(boolean mute) {
                        }

                        @Override
                        public void onPreparing() {
                        }

                        @Override
                        public void onPlay() {
                            // Asks the renderer for the duration. It comes back through
                            // onGetMediaDuration, and only after that are progress events
                            // forwarded.
                            mController.getMediaDuration(mCurDevice);
                            JSONObject object = new JSONObject();
                            object.put("text","开始播放");
                            object.put("code",2);
                            mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",object);
                        }

                        @Override
                        public void onPause() {
                            JSONObject object = new JSONObject();
                            object.put("text","暂停播放");
                            object.put("code",3);
                            mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",object);
                        }

                        @Override
                        public void onStop() {
                            // Reset so that a resume after a stop passes position 0.
                            currentDuration = 0;
                            JSONObject object = new JSONObject();
                            object.put("text","停止推屏");
                            object.put("code",4);
                            mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",object);
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onError() {
                            JSONObject object = new JSONObject();
                            object.put("text","投屏错误");
                            object.put("code",-1);
                            mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",object);
                        }

                        @Override
                        public void onProgressUpdated(int position) {
                            // Progress that arrives while no duration is known is dropped, so no
                            // code 0 event appears before the first duration report.
                            if(totalDuration > 0) {
                                currentDuration = position;
                                JSONObject object = new JSONObject();
                                object.put("duration",totalDuration);
                                object.put("position",currentDuration);
                                object.put("code", 0);
                                // The code 0 event carries duration and position in the renderer's
                                // units, e.g. duration 120 and position 45.
                                mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", object);
                                // The "complete" event (code 1) fires when the position reaches the
                                // total, e.g. total 120 and position 120. It fires again on every
                                // later update that is still at or past the total.
                                if(currentDuration >= totalDuration) {
                                    JSONObject completeObject = new JSONObject();
                                    completeObject.put("text", "播放完成");
                                    completeObject.put("code", 1);
                                    mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", completeObject);
                                }
                            }
                        }

                        @Override
                        public void onSeekComplete() {
                            JSONObject object = new JSONObject();
                            object.put("text","推屏seek进度");
                            object.put("code",5);
                            mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",object);
                        }

                        // Code 7 is fired whenever the renderer reports that the play item
                        // changed.
                        @Override
                        public void onPlayItemChanged() {
                            JSONObject object = new JSONObject();
                            object.put("text","下一集");
                            object.put("code",7);
                            mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",object);
                        }
                    });
                } else {
                    // A UUID with no match in a non-empty list is answered the same way as an
                    // empty list.
                    JSONObject item = new JSONObject();
                    item.put("text","没有投屏设备");
                    item.put("code",-1);
                    mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",item);
                }
            } else {
                JSONObject item = new JSONObject();
                item.put("text","没有投屏设备");
                item.put("code",-1);
                mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",item);
            }
        } else {
            JSONObject item = new JSONObject();
            item.put("text","设备或视频地址为空");
            item.put("code", -1);
            mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",item);
        }
    }
    @JSMethod
    public void stopPush(){
        if(mCurDevice != null) {
            // mCurDevice is not cleared here, so seek, pause and resume still address the stopped
            // device.
            mController.stop(mCurDevice);
        }
    }
    @JSMethod
    public void seek(JSONObject params){
        if(mCurDevice != null) {
            org.json.JSONObject jsp = new org.json.JSONObject(params);
            // A missing position becomes 0, which seeks to the start.
            int position = jsp.optInt("position",0);
            mController.seek(mCurDevice, position);
        }
    }
    @JSMethod
    public void pause(){
        if(mCurDevice != null) {
            mController.pause(mCurDevice);
        }
    }
    @JSMethod
    public void resume(){
        if(mCurDevice != null) {
            // Resumes from the last reported position, e.g. after a progress update at 45 it
            // passes 45.
            mController.resume(mCurDevice, currentDuration);
        }
    }
    @JSMethod
    public void setVolume(JSONObject params){
        if(mCurDevice != null) {
            org.json.JSONObject jsp = new org.json.JSONObject(params);
            int volume = jsp.optInt("volume",0);
            // The JS value is multiplied by five before it is sent, e.g. 10 becomes 50, and a
            // missing volume sends 0.
            mController.setVolume(mCurDevice, volume*5);
        }
    }
    @JSMethod
    public void getVolume(){
        if(mCurDevice != null) {
            // Nothing is returned to JavaScript here; any answer has to come through the
            // controller's monitor.
            mController.getVolume(mCurDevice);
        }
    }
    @JSMethod
    public void getPositionInfo(){
        if(mCurDevice != null) {
            mController.getPositionInfo(mCurDevice);
        }
    }


    @Override
    public void destroy() {
        // Releases what initConfig started: the local server and the downloader's listener.
        m3u8Server.stop();
        // A plain base listener replaces onM3U8DownloadListener, so download events no longer
        // reach this module's instance.
        M3U8Downloader.getInstance().setOnM3U8DownloadListener(new OnM3U8DownloadListener());
    }

    @JSMethod(uiThread = true)
    public void initConfig() {
        // Downloads are saved to an ox_cache folder under the app cache directory.
        String saveDir = StorageUtils.getCacheDirectory(mWXSDKInstance.getContext()).getPath() + "/ox_cache";
        // The save directory is configured before the server starts and before the listener is
        // attached; debug mode is switched on unconditionally.
        M3U8DownloaderConfig.build(mWXSDKInstance.getContext())
                .setSaveDir(saveDir)
                .setDebugMode(true);
        // Starts the local server that getCacheUrl and onDownloadSuccess build URLs for.
        m3u8Server.execute();
        /**
         * 设置监听
         */
        M3U8Downloader.getInstance().setOnM3U8DownloadListener(onM3U8DownloadListener);
    }

    /**
     * @function 开始缓存
     */
    @JSMethod(uiThread = true)
    public void hlsStart(JSONObject params, JSCallback callback) {
        /**
         * code  -1失败,0成功
         */
        String url = params.getString("url");
        // The callback answers 0 as soon as download() returns, not when the download finishes;
        // progress and completion come later as m3u8Callback events.
        if (url != null && url.length() > 0) {
            M3U8Downloader.getInstance().download(url);
            JSONObject object = new JSONObject();
            object.put("code", 0);
            object.put("text", "成功");
            callback.invoke(object);
        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            object.put("text", "失败");
            callback.invoke(object);
        }
    }

    /**
     * @function 停止缓存
     */
    @JSMethod(uiThread = true)
    public void hlsPause(JSONObject params, JSCallback callback) {
        /**
         * code  -1失败,0成功
         */
        String url = params.getString("url");
        if (url != null && url.length() > 0) {
            // Success is reported as soon as cancel returns for this URL.
            M3U8Downloader.getInstance().cancel(url);
            JSONObject object = new JSONObject();
            object.put("code", 0);
            object.put("text", "成功");
            callback.invoke(object);
        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            object.put("text", "失败");
            callback.invoke(object);
        }
    }

    @JSMethod(uiThread = true)
    public void delCacheUrl(JSONObject params, final JSCallback jsCallback) {
        /**
         * code  -1失败,0成功
         */
        String url = params.getString("url");
        if (url != null && url.length() > 0) {
            // The answer waits for the delete listener: onSuccess gives 0, onFail and onError give
            // -1, and onStart sends nothing.
            M3U8Downloader.getInstance().cancelAndDelete(url, new OnDeleteTaskListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    JSONObject object = new JSONObject();
                    object.put("code", 0);
                    object.put("text", "成功");
                    jsCallback.invoke(object);
                }

                @Override
                public void onFail() {
                    JSONObject object = new JSONObject();
                    object.put("code", -1);
                    object.put("text", "失败");
                    jsCallback.invoke(object);
                }

                @Override
                public void onError(Throwable tr) {
                    JSONObject object = new JSONObject();
                    object.put("code", -1);
                    object.put("text", "失败");
                    jsCallback.invoke(object);
                }
            });
        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            object.put("text", "失败");
            jsCallback.invoke(object);
        }
    }

    /**
     * @function 判断是否已经下载
     */
    @JSMethod(uiThread = true)
    public void isFinish(JSONObject params, JSCallback callback) {
        /**
         * code  -1失败,0成功
         */
        String url = params.getString("url");
        if (url != null && url.length() > 0) {
            // An unfinished download and a missing url both return code -1; only the text tells
            // them apart.
            if (M3U8Downloader.getInstance().checkM3U8IsExist(url)) {
                JSONObject object = new JSONObject();
                object.put("code", 0);
                object.put("text", "下载完成");
                callback.invoke(object);
            } else {
                JSONObject object = new JSONObject();
                object.put("code", -1);
                object.put("text", "下载未完成");
                callback.invoke(object);
            }
        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            object.put("text", "失败");
            callback.invoke(object);
        }
    }

    /**
     * @function 获取缓存路径URL
     */
    @JSMethod(uiThread = true)
    public void getCacheUrl(JSONObject params, JSCallback callback) {
        /**
         * code  -1失败,0成功
         */
        String url = params.getString("url");
        if (url != null && url.length() > 0) {
            // The local URL is built without checking whether the download has finished.
            String m3u8Path = M3U8Downloader.getInstance().getM3U8Path(url);
            String cacheUrl = m3u8Server.createLocalHttpUrl(m3u8Path);
            JSONObject object = new JSONObject();
            object.put("code", 0);
            object.put("cacheUrl", cacheUrl);
            callback.invoke(object);
        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            object.put("text", "失败");
            callback.invoke(object);
        }
    }

    /**
     * @function 停止所有下载
     */
    @JSMethod(uiThread = true)
    public void stopAllTasks(JSCallback callback) {
        // Always reports code 0, whatever cancelAll did.
        M3U8Downloader.getInstance().cancelAll();
        JSONObject object = new JSONObject();
        object.put("code", 0);
        object.put("text", "成功");
        callback.invoke(object);
    }

    /**
     * @function 清除所有缓存数据
     */
    @JSMethod(uiThread = true)
    public void clearCache(JSCallback callback) {
        // Deletes every HLS download; this callback overload is separate from the no-argument
        // clearCache for the preload caches.
        M3U8Downloader.getInstance().deleteAll();
        JSONObject object = new JSONObject();
        object.put("code", 0);
        object.put("text", "成功");
        callback.invoke(object);
    }

    /**
     * @function 启动本地server
     */
    @JSMethod(uiThread = true)
    public void startServer(JSCallback callback) {
        // Only calls decrypt on the server, and the reply is code 0 regardless.
        m3u8Server.decrypt();
        JSONObject object = new JSONObject();
        object.put("code", 0);
        object.put("text", "成功");
        callback.invoke(object);
    }

    /**
     * @function 停止本地server
     */
    @JSMethod(uiThread = true)
    public void pauseServer(JSCallback callback) {

        // Only calls encrypt on the server, and it always answers code 0.
        m3u8Server.encrypt();
        JSONObject object = new JSONObject();
        object.put("code", 0);
        object.put("text", "成功");
        callback.invoke(object);
    }

    /**
     * Attached by initConfig and detached by destroy. It fires m3u8Callback with code 0 for
     * progress, 1 for success and -1 for errors, and it passes every event to the base class
     * first.
     */
    private OnM3U8DownloadListener onM3U8DownloadListener = new OnM3U8DownloadListener() {
        @Override
        public void onDownloadItem(M3U8Task task, long itemFileSize, int totalTs, int curTs) {
            super.onDownloadItem(task, itemFileSize, totalTs, curTs);
        }

        /**
         * 下载成功
         * @param task
         */
        @Override
        public void onDownloadSuccess(M3U8Task task) {
            super.onDownloadSuccess(task);
            // The success event carries the same local URL that getCacheUrl would return for this
            // task.
            String m3U8Path = M3U8Downloader.getInstance().getM3U8Path(task.getUrl());
            String cacheUrl = m3u8Server.createLocalHttpUrl(m3U8Path);
            JSONObject object = new JSONObject();
            object.put("code", 1);
            object.put("url", task.getUrl());
            object.put("text", "下载完成");
            object.put("cacheUrl", cacheUrl);
            mWXSDKInstance.fireGlobalEventCallback("m3u8Callback",object);
        }

        @Override
        public void onDownloadPending(M3U8Task task) {
            super.onDownloadPending(task);
        }

        @Override
        public void onDownloadPause(M3U8Task task) {
            super.onDownloadPause(task);
        }

        @Override
        public void onDownloadProgress(M3U8Task task) {
            super.onDownloadProgress(task);
            // Progress is a fraction turned into a percent string with two decimals, e.g. 0.4567
            // gives "45.67" and 1.0 gives "100.00".
            DecimalFormat df = new DecimalFormat("##0.00");
            String progress = df.format(task.getProgress() * 100);
            JSONObject object = new JSONObject();
            object.put("code", 0);
            object.put("url", task.getUrl());
            object.put("progress", progress);
            mWXSDKInstance.fireGlobalEventCallback("m3u8Callback",object);
        }

        /**
         * 准备中
         * @param task
         */
        @Override
        public void onDownloadPrepare(M3U8Task task) {
            super.onDownloadPrepare(task);
        }

        /**
         * 下载失败
         * @param task
         */
        @Override
        public void onDownloadError(M3U8Task task, Throwable errorMsg) {
            super.onDownloadError(task, errorMsg);
            JSONObject object = new JSONObject();
            object.put("code", -1);
            object.put("url", task.getUrl());
            // The error text is the Throwable's toString, which holds its class name and message.
            object.put("text", errorMsg.toString());
            mWXSDKInstance.fireGlobalEventCallback("m3u8Callback",object);
        }
    };
}
