/*
 * Bridges a live-streaming SDK to a uni-app page as one native component: each JS-callable method
 * reads a fastjson options object, checks its required keys, turns integer codes into SDK enums
 * through the data model, calls the pusher, player or one of their managers, and answers through
 * the JS callback. initPusher or initPlayer must run first, because they apply the licence, set
 * the isAuth gate, set the document path and create the object that later calls use. Preview and
 * playback views are converted from dp and added as children of one container inside the inflated
 * host layout. Listener methods keep their JS callback alive and forward SDK events as JSON tagged
 * with eventType. Success replies carry status, while failures carry code and msg.
 */
package com.garviren.tencentav;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.V2TXLivePlayerObserver;
import com.tencent.live2.V2TXLivePusher;
import com.tencent.live2.V2TXLivePusherObserver;
import com.tencent.live2.impl.V2TXLivePlayerImpl;
import com.tencent.live2.impl.V2TXLivePusherImpl;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.ui.TXCloudVideoView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One component instance holds a pusher and a player side by side. They share the container,
 * isAuth, docPath and dataModel, so running initPlayer after initPusher, or the reverse, changes
 * the gate and the path that the other side also relies on.
 */
public class V2RYLive extends UniComponent {

    /**
     * Created only in initPusher and set to null by destroyPusher. The pusher methods call it
     * without a null check, so they need initPusher to have run and destroyPusher not to have run
     * since.
     */
    private V2TXLivePusher mLivePusher;
    /**
     * Observer built by setLivePusherListener and handed to the pusher. The reference is kept only
     * so that removeLivePusherListener can drop it.
     */
    private V2TXLivePusherObserver mLivePusherListener;
    /**
     * JS callback that receives pusher events. Each observer method reads this field at the moment
     * an event arrives, so setting it to null stops forwarding at once, before the SDK has dropped
     * the observer.
     */
    private UniJSCallback mLivePusherListenCallback;

    /**
     * Root view inflated from the v2_live layout and returned to the framework as this component's
     * host view.
     */
    private View mLivePusherRTCLayout;
    /**
     * Camera preview view added by startCamera. It is replaced on every call and removed from the
     * container by stopCamera and by destroyPusher.
     */
    private TXCloudVideoView mLocalView;
    /**
     * Playback view added by startPlay. It is replaced on every call and removed by destroyPlayer.
     */
    private TXCloudVideoView mRemoteView;
    /**
     * Container inside the host layout that holds both the preview and the playback views. Each
     * view is placed by left and top margins taken from its dp rect.
     */
    private RelativeLayout mContainer;

    /**
     * These three managers are read from the pusher in initPusher, so they belong to that pusher
     * instance. destroyPusher clears them together with it, and the beauty, audio-effect and
     * device methods dereference them without a null check.
     */
    private TXBeautyManager mBeautyManager;
    private TXAudioEffectManager mAudioEffectManager;
    private TXDeviceManager mDeviceManager;
    /**
     * Document path from the most recent initPusher or initPlayer. It is also passed to
     * dataModel.setPath, so the later init call sets it for both sides.
     */
    private String docPath;
    /**
     * isAuth is set only by initPusher or initPlayer. Until one of them has run it is false, so
     * the "!isAuth" checks in the beauty, audio-effect and music methods refuse. Both init
     * methods write this same field, so whichever ran last decides.
     */
    private Boolean isAuth = false;
    /**
     * Set from V2RYLiveDataModel.getInstance() in both init methods. It maps the integers from JS
     * to SDK enums and back, and turns snapshot bitmaps into the image value sent to JS, so any
     * method that converts a code needs an init method to have run first.
     */
    private V2RYLiveDataModel dataModel;


    /**
     * Hands the uni-app instance, the parent container and the component data to UniComponent. The
     * view fields stay unset until initComponentHostView runs, and the SDK fields stay unset until
     * the init methods run.
     */
    public V2RYLive(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicData) {
        super(instance, parent, basicData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        // The framework calls this to get the native view. Inflating here makes mContainer
        // available before any method adds a video view to it.
        mLivePusherRTCLayout = View.inflate(getContext(), R.layout.v2_live, null);
        mContainer = mLivePusherRTCLayout.findViewById(R.id.container);
        return mLivePusherRTCLayout;
    }

    /**
     * Runs off the UI thread. The optional server auth step below returns its result within this
     * call, so its duration delays the reply to JS.
     */
    @UniJSMethod(uiThread = false)
    public void initPusher(JSONObject options, final UniJSCallback callback) {
        // This only starts the system permission prompt. The returned flag is ignored, so
        // initialisation carries on without waiting for the user's answer.
        checkPermission();
        // The licence is checked first. When it is missing, the call ends with code 110 before any
        // field changes.
        if (!options.containsKey("licence")) {
            callbackParam(callback, "licence参数为必填");
            return;
        }
        JSONObject licence = options.getJSONObject("licence");
        // The licence is applied to the SDK before auth and before the pusher is created.
        // fastjson's getString returns null for a missing url or key, and those values reach
        // setLicence as they are.
        setLicenceUrl(licence.getString("url"), licence.getString("key"));
        // isServerAuth defaults to false, and isAuth can only become true through the checkAuth
        // result below.
        Boolean isServerAuth = false;
        if (options.containsKey("isServerAuth")) {
            isServerAuth = options.getBooleanValue("isServerAuth");
        }
        if (isServerAuth) {
            // key is required only when server auth is enabled. When it is missing, the call ends
            // with code 110 and isAuth keeps its earlier value.
            if (!options.containsKey("key")) {
                callbackParam(callback, "启用isServerAuth时key参数为必填");
                return;
            }
            String key = options.getString("key");
            String packageName = getContext().getPackageName();
            // Request body for the auth check: the caller's key, this app's package name and the
            // fixed module name av.
            JSONObject params = new JSONObject();
            params.put("key", key);
            params.put("packageName", packageName);
            params.put("module", "av");
            // The result replaces isAuth outright. A failed check after an earlier success turns
            // the gated beauty, audio-effect and music features off again.
            isAuth = RYAVUtils.getInstance().checkAuth("/app/av/auth", params);
        } else {
            // Without server auth the gate is closed, so the beauty, ear-monitor, voice and music
            // methods reply with the registration message.
            isAuth = false;
        }

        // dataModel is assigned before the docPath check, so it is set even when the call then
        // fails on docPath.
        dataModel = V2RYLiveDataModel.getInstance();
        // This check comes after the licence and auth steps. A missing docPath therefore returns
        // code 110 with the licence already applied and isAuth already updated, but with no pusher
        // created.
        if (!options.containsKey("docPath")) {
            callbackParam(callback, "docPath参数为必填");
            return;
        }
        docPath = options.getString("docPath");
        dataModel.setPath(docPath);

        // liveMode defaults to 0. The data model turns the integer into the SDK's mode enum, which
        // fixes the protocol the new pusher uses.
        int liveMode = 0;
        if (options.containsKey("liveMode")) {
            liveMode = options.getIntValue("liveMode");
        }

        V2TXLiveDef.V2TXLiveMode hyLiveModel = dataModel.hyLiveModel(liveMode);
        // A new pusher replaces any earlier one without stopping it first. The three managers
        // below are read from this new instance.
        mLivePusher = new V2TXLivePusherImpl(getContext(), hyLiveModel);
        mBeautyManager = mLivePusher.getBeautyManager();
        mAudioEffectManager = mLivePusher.getAudioEffectManager();
        mDeviceManager = mLivePusher.getDeviceManager();
        // Success reply {status: true}. It is sent only after the pusher and its managers exist,
        // so JS can call the other pusher methods once it arrives.
        callbackSucc(callback);
    }


    /**
     * Needs mLivePusher from initPusher. The JS callback passed here is stored and kept alive: it
     * first receives {status: true}, and after that one object per SDK event, told apart by
     * eventType.
     */
    @UniJSMethod(uiThread = false)
    public void setLivePusherListener(JSONObject options, final UniJSCallback callback) {
        mLivePusherListenCallback = callback;
        // Each handler calls the superclass method first and returns early when the callback has
        // been cleared. This lets removeLivePusherListener silence events that are already on
        // their way.
        mLivePusherListener = new V2TXLivePusherObserver() {
            @Override
            public void onError(int code, String msg, Bundle extraInfo) {
                super.onError(code, msg, extraInfo);
                if (mLivePusherListenCallback == null) return;

                JSONObject param = new JSONObject();
                // extraInfo is flattened by one level: each Bundle key becomes a JSON key holding
                // the Bundle's stored value. For example, a Bundle with a=1 and b="x" becomes
                // extraInfo {a: 1, b: "x"}.
                for (String key : extraInfo.keySet()) {
                    param.put(key, extraInfo.get(key));
                }
                JSONObject data = new JSONObject();
                data.put("eventType", "onError");
                data.put("code", code);
                data.put("msg", msg);
                data.put("extraInfo", param);
                // invokeAndKeepAlive is used instead of invoke, so the same JS callback stays
                // usable for the next event.
                mLivePusherListenCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onWarning(int code, String msg, Bundle extraInfo) {
                super.onWarning(code, msg, extraInfo);
                if (mLivePusherListenCallback == null) return;

                JSONObject param = new JSONObject();
                for (String key : extraInfo.keySet()) {
                    param.put(key, extraInfo.get(key));
                }
                JSONObject data = new JSONObject();
                // Warnings use the same shape as errors and differ only in eventType, so JS can
                // route both through one handler.
                data.put("eventType", "onWarning");
                data.put("code", code);
                data.put("msg", msg);
                data.put("extraInfo", param);
                mLivePusherListenCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onCaptureFirstAudioFrame() {
                super.onCaptureFirstAudioFrame();
                if (mLivePusherListenCallback == null) return;

                JSONObject data = new JSONObject();
                // The first-frame events carry only eventType. They show that capture has actually
                // started after startMicrophone or startCamera.
                data.put("eventType", "onCaptureFirstAudioFrame");
                mLivePusherListenCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onCaptureFirstVideoFrame() {
                super.onCaptureFirstVideoFrame();
                if (mLivePusherListenCallback == null) return;

                JSONObject data = new JSONObject();
                data.put("eventType", "onCaptureFirstVideoFrame");
                mLivePusherListenCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onMicrophoneVolumeUpdate(int volume) {
                super.onMicrophoneVolumeUpdate(volume);
                if (mLivePusherListenCallback == null) return;

                JSONObject data = new JSONObject();
                data.put("eventType", "onMicrophoneVolumeUpdate");
                // Volume reports are forwarded as they arrive. enablePusherVolumeEvaluation sets
                // the interval that is passed to the SDK.
                data.put("volume", volume);
                mLivePusherListenCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onPushStatusUpdate(V2TXLiveDef.V2TXLivePushStatus status, String msg, Bundle extraInfo) {
                super.onPushStatusUpdate(status, msg, extraInfo);
                if (mLivePusherListenCallback == null) return;

                JSONObject param = new JSONObject();
                for (String key : extraInfo.keySet()) {
                    param.put(key, extraInfo.get(key));
                }
                // The data model turns the SDK's status enum into the integer JS expects. This is
                // the reverse of the hy* mappings used for the incoming options.
                int jStatus = dataModel.jsPushStatus(status);
                JSONObject data = new JSONObject();
                data.put("eventType", "onPushStatusUpdate");
                data.put("status", jStatus);
                data.put("msg", msg);
                data.put("extraInfo", param);
                mLivePusherListenCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onStatisticsUpdate(V2TXLiveDef.V2TXLivePusherStatistics statistics) {
                super.onStatisticsUpdate(statistics);
                // The callback check runs, but no data is sent, so pusher statistics do not reach
                // JS.
                if (mLivePusherListenCallback == null) return;

                // 暂无需求接入
            }

            @Override
            public void onSnapshotComplete(Bitmap image) {
                super.onSnapshotComplete(image);
                if (mLivePusherListenCallback == null) return;

                // image stays an empty string when the SDK delivers no bitmap, so JS gets image:
                // "" instead of a missing key.
                String image_path = "";
                if (image != null) {
                    // A random UUID gives each snapshot its own relative name, such as
                    // tencentLivePusherRTC/<uuid>.png. The player's snapshots use the same folder
                    // name.
                    String path = "tencentLivePusherRTC/" + UUID.randomUUID().toString() + ".png";
                    image_path = dataModel.jsImage(image, path);
                }
                JSONObject data = new JSONObject();
                data.put("eventType", "onSnapshotComplete");
                data.put("image", image_path);
                mLivePusherListenCallback.invokeAndKeepAlive(data);
            }
        };
        // The observer is attached before the confirmation is sent, so events emitted from this
        // point on reach JS.
        mLivePusher.setObserver(mLivePusherListener);
        JSONObject data = new JSONObject();
        data.put("status", true);
        // The confirmation goes through the kept-alive listener callback. It has status but no
        // eventType, which sets it apart from later event messages.
        mLivePusherListenCallback.invokeAndKeepAlive(data);
    }

    @UniJSMethod(uiThread = false)
    public void removeLivePusherListener(JSONObject options, final UniJSCallback callback) {
        // Clearing the callback first makes handlers that are already running return early.
        // setObserver(null) then detaches the observer from the pusher, which must still exist.
        if (mLivePusherListenCallback != null) {
            mLivePusherListenCallback = null;
        }
        mLivePusher.setObserver(null);
        mLivePusherListener = null;
        // The reply goes to this call's own callback, not to the listener callback that was just
        // cleared.
        callbackSucc(callback);
    }

    /**
     * Runs on the UI thread because it removes the preview view from mContainer.
     */
    @UniJSMethod(uiThread = true)
    public void destroyPusher(JSONObject options, final UniJSCallback callback) {
        // Stops pushing and capturing and takes the camera view out before dropping the
        // references. Every pusher, beauty, audio-effect and device method needs initPusher again
        // afterwards.
        if (mLivePusher != null) {
            mLivePusher.stopPush();
            mLivePusher.stopCamera();
            mLivePusher.stopMicrophone();
            mLivePusher.stopScreenCapture();
        }
        if (mLocalView != null) {
            mContainer.removeView(mLocalView);
            mLocalView.onDestroy();
            mLocalView = null;
        }
        // The listener callback, isAuth, docPath and dataModel keep their values. A new pusher
        // created by a later initPusher has no observer, so setLivePusherListener must be called
        // again for events to reach JS.
        mLivePusher = null;
        mBeautyManager = null;
        mAudioEffectManager = null;
        mDeviceManager = null;
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setRenderMirror(JSONObject options, final UniJSCallback callback) {
        // mirrorType defaults to 0, and the data model turns it into the SDK's mirror enum.
        int mirrorType = 0;
        if (options.containsKey("mirrorType")) {
            mirrorType = options.getIntValue("mirrorType");
        }
        V2TXLiveDef.V2TXLiveMirrorType hyMirrorType = dataModel.hyMirrorType(mirrorType);
        // The SDK return code decides the reply: 0 gives {status: true}, and any other value is
        // sent back as the code with the generic failure message. Most pusher and player methods
        // below follow this same split.
        int ret = mLivePusher.setRenderMirror(hyMirrorType);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void setEncoderMirror(JSONObject options, final UniJSCallback callback) {
        // isMirror defaults to false, so calling with no options turns encoder mirroring off.
        Boolean mirror = false;
        if (options.containsKey("isMirror")) {
            mirror = options.getBooleanValue("isMirror");
        }
        int ret = mLivePusher.setEncoderMirror(mirror);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void setPusherRenderRotation(JSONObject options, final UniJSCallback callback) {
        // rotation is required. The data model turns it into the SDK rotation enum, and the
        // player's rotation method uses the same mapping.
        if (!options.containsKey("rotation")) {
            callbackParam(callback, "rotation参数为必填");
            return;
        }
        int rotation = options.getIntValue("rotation");
        V2TXLiveDef.V2TXLiveRotation hyRenderRotation = dataModel.hyRenderRotation(rotation);
        int ret = mLivePusher.setRenderRotation(hyRenderRotation);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    /**
     * Runs on the UI thread because it creates a view and adds it to the container.
     */
    @UniJSMethod(uiThread = true)
    public void startCamera(JSONObject options, final UniJSCallback callback) {
        // A missing rect goes through callbackFail, so JS sees code 911 here, not the 110 that the
        // other parameter checks use.
        if (!options.containsKey("rect")) {
            callbackFail(callback, "rect参数为必填");
            return;
        }
        JSONObject rect = options.getJSONObject("rect");
        // input
        int x = rect.getIntValue("x");
        int y = rect.getIntValue("y");
        // A key missing from rect reads as 0 through getIntValue. For example, a rect without w
        // gives a view of zero width.
        int w = rect.getIntValue("w");
        int h = rect.getIntValue("h");
        // The rect from JS is scaled by dipToPix before use, so it is multiplied by densityDpi /
        // 160. w and h become the view size, and x and y become the left and top margins inside
        // mContainer.
        x = dipToPix(x);
        y = dipToPix(y);
        w = dipToPix(w);
        h = dipToPix(h);
        // At densityDpi 480 the factor is 3, so a rect {x: 10, y: 20, w: 100, h: 150} gives a 300
        // by 450 pixel view with a left margin of 30 and a top margin of 60.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        // Only the left and top margins are set, so the view sits at that offset from the
        // container's top-left corner and keeps its fixed size.
        layoutParams.setMargins(x, y, 0, 0);
        // Each call adds a new view in place of the one an earlier call added. mLocalView refers
        // to it, and stopCamera removes it.
        if (mLocalView != null) {
            mContainer.removeView(mLocalView);
            mLocalView.onDestroy();
        }
        mLocalView = new TXCloudVideoView(getContext());
        mContainer.addView(mLocalView, layoutParams);
        // The view is added before setRenderView is called. If the SDK rejects it, the view stays
        // in the container and the camera is not started.
        int ret1 = mLivePusher.setRenderView(mLocalView);
        if (ret1 != 0) {
            callbackFail(callback, ret1, "操作失败");
            return;
        }
        // isFront defaults to true here, while switchCamera defaults to false.
        Boolean isFrontCamera = true;
        if (options.containsKey("isFront")) {
            isFrontCamera = options.getBooleanValue("isFront");
        }
        int ret2 = mLivePusher.startCamera(isFrontCamera);
        if (ret2 == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret2, "操作失败");
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopCamera(JSONObject options, final UniJSCallback callback) {
        // Runs on the UI thread. The preview view is removed and destroyed only when the SDK
        // reports success; on failure it stays in the container.
        int ret = mLivePusher.stopCamera();
        if (ret == 0) {
            mContainer.removeView(mLocalView);
            mLocalView.onDestroy();
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void startMicrophone(JSONObject options, final UniJSCallback callback) {
        // The microphone, virtual camera and screen capture methods take no options beyond what
        // they read, and forward the SDK return code through the usual success and failure split.
        int ret = mLivePusher.startMicrophone();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopMicrophone(JSONObject options, final UniJSCallback callback) {
        int ret = mLivePusher.stopMicrophone();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void startVirtualCamera(JSONObject options, final UniJSCallback callback) {
        if (!options.containsKey("img")) {
            callbackFail(callback, "img参数为必填");
            return;
        }
        String img_path = options.getString("img");
        // BitmapFactory.decodeFile returns null when the file cannot be read or decoded. That null
        // goes to the SDK, and its return code decides the reply.
        Bitmap bitmap = BitmapFactory.decodeFile(img_path);
        int ret = mLivePusher.startVirtualCamera(bitmap);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopVirtualCamera(JSONObject options, final UniJSCallback callback) {
        int ret = mLivePusher.stopVirtualCamera();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void startScreenCapture(JSONObject options, final UniJSCallback callback) {
        // Screen capture is started with no further settings. stopScreenCapture and destroyPusher
        // are the calls that end it.
        int ret = mLivePusher.startScreenCapture();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopScreenCapture(JSONObject options, final UniJSCallback callback) {
        int ret = mLivePusher.stopScreenCapture();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void pausePusherAudio(JSONObject options, final UniJSCallback callback) {
        // Pausing and resuming audio and video go straight to the pusher and report its return
        // code. No local state records whether a track is paused.
        int ret = mLivePusher.pauseAudio();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void resumePusherAudio(JSONObject options, final UniJSCallback callback) {
        int ret = mLivePusher.resumeAudio();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void pausePusherVideo(JSONObject options, final UniJSCallback callback) {
        int ret = mLivePusher.pauseVideo();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void resumePusherVideo(JSONObject options, final UniJSCallback callback) {
        int ret = mLivePusher.resumeVideo();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void startPush(JSONObject options, final UniJSCallback callback) {
        // url is required and passed on unchanged. The pusher decides which protocol it accepts
        // from the live mode chosen in initPusher.
        if (!options.containsKey("url")) {
            callbackParam(callback, "url参数为必填");
            return;
        }
        String url = options.getString("url");
        int ret = mLivePusher.startPush(url);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            String msg = "操作失败";
            // Three SDK codes get their own messages: -2 for a bad url, -5 for a licence that
            // fails authentication, and -3 for pushing and pulling the same StreamId on one
            // device. Any other non-zero code keeps the generic message.
            if (-2 == ret) {
                msg = "url不合法";
            } else if (-5 == ret) {
                msg = "licence不合法, 鉴权失败";
            } else if (-3 == ret) {
                msg = "不支持同一设备上同时推拉同一个 StreamId";
            }
            callbackFail(callback, ret, msg);
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopPush(JSONObject options, final UniJSCallback callback) {
        // Stops publishing only. Camera and microphone capture go on until they are stopped
        // separately or destroyPusher runs.
        int ret = mLivePusher.stopPush();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void isPushing(JSONObject options, final UniJSCallback callback) {
        Boolean isPush = false;
        // isPushing returns an int, and only 1 is reported as true; any other value becomes false.
        // This method has no failure path, so its reply always carries status true.
        int isPushing = mLivePusher.isPushing();
        if (isPushing == 1) {
            isPush = true;
        }
        JSONObject data = new JSONObject();
        data.put("status", true);
        data.put("isPushing", isPush);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = false)
    public void setAudioQuality(JSONObject options, final UniJSCallback callback) {
        // quality is required, and the data model turns it into the SDK's audio quality enum.
        if (!options.containsKey("quality")) {
            callbackParam(callback, "quality参数为必填");
            return;
        }
        int quality = options.getIntValue("quality");
        V2TXLiveDef.V2TXLiveAudioQuality hyAudioQuality = dataModel.hyAudioQuality(quality);
        int ret = mLivePusher.setAudioQuality(hyAudioQuality);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void setVideoQuality(JSONObject options, final UniJSCallback callback) {
        // Both keys must be present. When either is missing, the call ends with code 110 before
        // anything is read.
        if (!options.containsKey("videoResolution")
                || !options.containsKey("videoBitrate")) {
            callbackParam(callback, "videoResolution和videoBitrate参数为必填");
            return;
        }
        int videoResolution = options.getIntValue("videoResolution");
        V2TXLiveDef.V2TXLiveVideoResolution hyVideoResolution = dataModel.hyVideoResolution(videoResolution);

        int videoBitrate = options.getIntValue("videoBitrate");

        // The optional fields default to resolution mode 0 (mapped by the data model), 15 fps and
        // a minimum bitrate of 0. For example, {videoResolution: r, videoBitrate: 900} gives an
        // encoder param with bitrate 900, fps 15, minimum 0 and the mode mapped from 0.
        int videoResolutionMode = 0;
        if (options.containsKey("videoResolutionMode")) {
            videoResolutionMode = options.getIntValue("videoResolutionMode");
        }
        V2TXLiveDef.V2TXLiveVideoResolutionMode hyVideoResolutionMode = dataModel.hyVideoResolutionMode(videoResolutionMode);

        int videoFps = 15;
        if (options.containsKey("videoFps")) {
            videoFps = options.getIntValue("videoFps");
        }

        int minVideoBitrate = 0;
        if (options.containsKey("minVideoBitrate")) {
            minVideoBitrate = options.getIntValue("minVideoBitrate");
        }

        // The resolution goes to the constructor. The fields that follow then overwrite whatever
        // defaults the constructor set.
        V2TXLiveDef.V2TXLiveVideoEncoderParam hyEncoderParam = new V2TXLiveDef.V2TXLiveVideoEncoderParam(hyVideoResolution);
        hyEncoderParam.videoResolutionMode = hyVideoResolutionMode;
        hyEncoderParam.videoFps = videoFps;
        hyEncoderParam.videoBitrate = videoBitrate;
        hyEncoderParam.minVideoBitrate = minVideoBitrate;
        int ret = mLivePusher.setVideoQuality(hyEncoderParam);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void snapshotPusher(JSONObject options, final UniJSCallback callback) {
        // This only starts the snapshot. The image arrives later through onSnapshotComplete and
        // reaches JS only while setLivePusherListener's callback is set.
        int ret = mLivePusher.snapshot();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void setWatermark(JSONObject options, final UniJSCallback callback) {
        // All four keys, img, x, y and scale, must be present; if any one is missing the call ends
        // with code 110.
        if (!(options.containsKey("img")
                && options.containsKey("x")
                && options.containsKey("y")
                && options.containsKey("scale"))) {
            callbackParam(callback, "img、x和y参数为必填");
            return;
        }

        String img_path = options.getString("img");
        // A path that cannot be decoded gives a null bitmap, which is passed to setWatermark as it
        // is. x, y and scale are read as floats and passed on without conversion.
        Bitmap bitmap = BitmapFactory.decodeFile(img_path);
        float x = options.getFloatValue("x");
        float y = options.getFloatValue("y");
        float scale = options.getFloatValue("scale");
        int ret = mLivePusher.setWatermark(bitmap, x, y, scale);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void enablePusherVolumeEvaluation(JSONObject options, final UniJSCallback callback) {
        if (!options.containsKey("interval")) {
            callbackParam(callback, "interval参数为必填");
            return;
        }
        // interval is required and passed on unchanged. Volume reports then arrive through
        // onMicrophoneVolumeUpdate while the listener is set.
        int interval = options.getIntValue("interval");
        int ret = mLivePusher.enableVolumeEvaluation(interval);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void setMixTranscodingConfig(JSONObject options, final UniJSCallback callback) {
        if (!options.containsKey("mixStreamList")) {
            callbackParam(callback, "mixStreamList参数为必填");
            return;
        }

        // The config starts from defaults: 360 by 640, video bitrate 0, 15 fps, GOP 2, black
        // background, 48000 Hz, audio bitrate 64 and one channel. Each one is replaced only when
        // its key is present.
        V2TXLiveDef.V2TXLiveTranscodingConfig config = new V2TXLiveDef.V2TXLiveTranscodingConfig();
        config.videoWidth = 360;
        config.videoHeight = 640;
        if (options.containsKey("videoWidth")) {
            config.videoWidth = options.getIntValue("videoWidth");
        }
        if (options.containsKey("videoHeight")) {
            config.videoHeight = options.getIntValue("videoHeight");
        }

        config.videoBitrate = 0;
        if (options.containsKey("videoBitrate")) {
            config.videoBitrate = options.getIntValue("videoBitrate");
        }
        config.videoFramerate = 15;
        if (options.containsKey("videoFramerate")) {
            config.videoFramerate = options.getIntValue("videoFramerate");
        }
        config.videoGOP = 2;
        if (options.containsKey("videoGOP")) {
            config.videoGOP = options.getIntValue("videoGOP");
        }
        String backgroundColor = "#000000";
        if (options.containsKey("backgroundColor")) {
            backgroundColor = options.getString("backgroundColor");
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one without the leading '#'; that ends the call with a parameter error.
        try {
            config.backgroundColor = Color.parseColor(backgroundColor);
        } catch (IllegalArgumentException e) {
            callbackParam(callback, "backgroundColor不合法");
            return;
        }
        // backgroundImage is set only when given; otherwise the config keeps its own default for
        // that field.
        if (options.containsKey("backgroundImage")) {
            config.backgroundImage = options.getString("backgroundImage");
        }
        config.audioSampleRate = 48000;
        if (options.containsKey("audioSampleRate")) {
            config.audioSampleRate = options.getIntValue("audioSampleRate");
        }
        config.audioBitrate = 64;
        if (options.containsKey("audioBitrate")) {
            config.audioBitrate = options.getIntValue("audioBitrate");
        }
        config.audioChannels = 1;
        if (options.containsKey("audioChannels")) {
            config.audioChannels = options.getIntValue("audioChannels");
        }
        // mixStreams
        JSONArray mixStreamList = options.getJSONArray("mixStreamList");
        ArrayList<V2TXLiveDef.V2TXLiveMixStream> mixStrems = new ArrayList<>();
        // Each entry is checked as it is read. The first entry missing a required key ends the
        // call with code 110 before setMixTranscodingConfig, so no partial layout is applied. An
        // empty mixStreamList passes the loop and sets an empty stream list.
        for (int i = 0; i < mixStreamList.size(); i++) {
            JSONObject mixStream = mixStreamList.getJSONObject(i);
            if (!(mixStream.containsKey("userId")
                    && mixStream.containsKey("x")
                    && mixStream.containsKey("y")
                    && mixStream.containsKey("width")
                    && mixStream.containsKey("height")
                    && mixStream.containsKey("zOrder")
                    && mixStream.containsKey("inputType"))) {
                callbackParam(callback, "mixStream参数的userId、x、y、width、height、zOrder和inputType参数为必填");
                return;
            }

            String userId = mixStream.getString("userId");
            // streamId is optional; fastjson's getString gives null when it is absent, and that
            // null is stored as is.
            String streamId = mixStream.getString("streamId");
            int x = mixStream.getIntValue("x");
            int y = mixStream.getIntValue("y");
            int width = mixStream.getIntValue("width");
            int height = mixStream.getIntValue("height");
            int zOrder = mixStream.getIntValue("zOrder");
            int inputType = mixStream.getIntValue("inputType");

            // inputType is turned into the SDK's mix input enum by the data model. The other
            // numbers are copied over unchanged.
            V2TXLiveDef.V2TXLiveMixInputType mixInputType = dataModel.hyMixInputType(inputType);

            V2TXLiveDef.V2TXLiveMixStream mixStreamItem = new V2TXLiveDef.V2TXLiveMixStream();
            mixStreamItem.userId = userId;
            mixStreamItem.streamId = streamId;
            mixStreamItem.x = x;
            mixStreamItem.y = y;
            mixStreamItem.width = width;
            mixStreamItem.height = height;
            mixStreamItem.zOrder = zOrder;
            mixStreamItem.inputType = mixInputType;
            mixStrems.add(mixStreamItem);
        }
        config.mixStreams = mixStrems;

        // The result of this call is not passed to JS. Success is reported once the config has
        // been handed over.
        mLivePusher.setMixTranscodingConfig(config);
        callbackSucc(callback);
    }

    /**
     * Each beauty method checks isAuth before its own parameters, so an unauthorised call gets the
     * registration message even when required keys are missing.
     */
    @UniJSMethod(uiThread = false)
    public void setBeautyStyle(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!options.containsKey("mode")) {
            callbackParam(callback, "mode参数为必填");
            return;
        }
        int mode = options.getIntValue("mode");
        // The data model turns the mode integer into the int style constant that the beauty
        // manager takes.
        int hyBeautyStyle = dataModel.hyBeautyStyle(mode);
        // No result is read from the manager, so success is reported once the value has been
        // passed on. The other beauty and audio-effect setters behave the same way.
        mBeautyManager.setBeautyStyle(hyBeautyStyle);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setBeautyLevel(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!options.containsKey("level")) {
            callbackParam(callback, "level参数为必填");
            return;
        }
        // level is read as a float and passed to the manager unclamped. The whiteness and ruddy
        // methods below do the same.
        float level = options.getFloatValue("level");
        mBeautyManager.setBeautyLevel(level);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setWhitenessLevel(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!options.containsKey("level")) {
            callbackParam(callback, "level参数为必填");
            return;
        }
        float level = options.getFloatValue("level");
        mBeautyManager.setWhitenessLevel(level);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setRuddyLevel(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!options.containsKey("level")) {
            callbackParam(callback, "level参数为必填");
            return;
        }
        float level = options.getFloatValue("level");
        mBeautyManager.setRuddyLevel(level);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setFilter(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!options.containsKey("img")) {
            callbackParam(callback, "img参数为必填");
            return;
        }
        String img_path = options.getString("img");
        // A path that cannot be decoded gives a null bitmap, which is passed to setFilter as it
        // is.
        Bitmap bitmap = BitmapFactory.decodeFile(img_path);
        mBeautyManager.setFilter(bitmap);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setFilterStrength(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // strength defaults to 0.5 when absent, so calling with no options sets the filter to that
        // strength.
        float strength = 0.5f;
        if (options.containsKey("strength")) {
            strength = options.getFloatValue("strength");
        }
        mBeautyManager.setFilterStrength(strength);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void enableSharpnessEnhancement(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // enable defaults to true, so calling with no options turns sharpness enhancement on.
        Boolean enable = true;
        if (options.containsKey("enable")) {
            enable = options.getBooleanValue("enable");
        }
        mBeautyManager.enableSharpnessEnhancement(enable);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void isFrontCamera(JSONObject options, final UniJSCallback callback) {
        // The device manager comes from initPusher, so this and the other camera queries need the
        // pusher to exist. The reply always has status true and the flag under isFront.
        Boolean front = mDeviceManager.isFrontCamera();
        JSONObject data = new JSONObject();
        data.put("status", true);
        data.put("isFront", front);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = false)
    public void switchCamera(JSONObject options, final UniJSCallback callback) {
        // isFront defaults to false, unlike startCamera's default of true.
        Boolean front = false;
        if (options.containsKey("isFront")) {
            front = options.getBooleanValue("isFront");
        }
        int ret = mDeviceManager.switchCamera(front);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void getCameraZoomMaxRatio(JSONObject options, final UniJSCallback callback) {
        // The maximum zoom is sent as a float under maxRatio, with no failure path.
        float cameraZoomMaxRatio = mDeviceManager.getCameraZoomMaxRatio();
        JSONObject data = new JSONObject();
        data.put("status", true);
        data.put("maxRatio", cameraZoomMaxRatio);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = false)
    public void setCameraZoomRatio(JSONObject options, final UniJSCallback callback) {
        // ratio is read as a float, so fractional zoom steps are kept; it defaults to 1.
        float ratio = 1;
        if (options.containsKey("ratio")) {
            ratio = options.getFloatValue("ratio");
        }
        int ret = mDeviceManager.setCameraZoomRatio(ratio);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void isAutoFocusEnabled(JSONObject options, final UniJSCallback callback) {
        Boolean autoFocusEnabled = mDeviceManager.isAutoFocusEnabled();
        JSONObject data = new JSONObject();
        data.put("status", true);
        data.put("enable", autoFocusEnabled);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = false)
    public void enableCameraAutoFocus(JSONObject options, final UniJSCallback callback) {
        // enable defaults to true, so calling with no options turns autofocus on.
        Boolean enable = true;
        if (options.containsKey("enable")) {
            enable = options.getBooleanValue("enable");
        }
        int ret = mDeviceManager.enableCameraAutoFocus(enable);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "设置是否自动人脸识别位置失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void setCameraFocusPosition(JSONObject options, final UniJSCallback callback) {
        if (!options.containsKey("x") || !options.containsKey("y")) {
            callbackParam(callback, "x和y参数为必填");
            return;
        }
        // x and y are both required and passed as ints. The device manager's return code decides
        // the reply.
        int x = options.getIntValue("x");
        int y = options.getIntValue("y");
        int ret = mDeviceManager.setCameraFocusPosition(x, y);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "设置是否自动人脸识别位置失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void enableCameraTorch(JSONObject options, final UniJSCallback callback) {
        // enable defaults to false. The boolean result becomes the reply's status, so a false
        // result gives {status: false} with no code or msg, unlike the other failure replies.
        Boolean enable = false;
        if (options.containsKey("enable")) {
            enable = options.getBoolean("enable");
        }
        boolean cameraTorch = mDeviceManager.enableCameraTorch(enable);
        callbackSucc(callback, cameraTorch);
    }

    @UniJSMethod(uiThread = false)
    public void setSystemVolumeType(JSONObject options, final UniJSCallback callback) {
        if (!options.containsKey("type")) {
            callbackParam(callback, "type参数为必填");
            return;
        }
        // type is required, and the data model turns it into the device manager's system volume
        // enum.
        int type = options.getIntValue("type");
        TXDeviceManager.TXSystemVolumeType hyTXSystemVolumeType = dataModel.hyDeviceSystemVolumeType(type);
        int ret = mDeviceManager.setSystemVolumeType(hyTXSystemVolumeType);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "设置是否自动人脸识别位置失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void setAudioRoute(JSONObject options, final UniJSCallback callback) {
        if (!options.containsKey("route")) {
            callbackParam(callback, "route参数为必填");
            return;
        }
        // route is required and mapped by the data model. The failure path uses callbackFail
        // without the SDK code, so JS gets code 911.
        int route = options.getIntValue("route");
        TXDeviceManager.TXAudioRoute hyDeviceAudioRoute = dataModel.hyDeviceAudioRoute(route);
        int ret = mDeviceManager.setAudioRoute(hyDeviceAudioRoute);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, "设置设备音频路由失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void enableVoiceEarMonitor(JSONObject options, final UniJSCallback callback) {
        // The ear-monitor and voice methods share the isAuth gate with the beauty methods, and
        // they need mAudioEffectManager from initPusher.
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // enable defaults to false, so calling with no options turns ear monitoring off.
        Boolean enable = false;
        if (options.containsKey("enable")) {
            enable = options.getBooleanValue("enable");
        }
        mAudioEffectManager.enableVoiceEarMonitor(enable);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setVoiceEarMonitorVolume(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // volume defaults to 100 when absent and is passed on unclamped. setVoiceCaptureVolume
        // uses the same default.
        int volume = 100;
        if (options.containsKey("volume")) {
            volume = options.getIntValue("volume");
        }
        mAudioEffectManager.setVoiceEarMonitorVolume(volume);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setVoiceReverbType(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!options.containsKey("mode")) {
            callbackParam(callback, "mode参数为必填");
            return;
        }
        // mode is required. The data model turns it into the reverb enum, and the voice changer
        // below uses a separate mapping.
        int mode = options.getIntValue("mode");
        TXAudioEffectManager.TXVoiceReverbType txVoiceReverbType = dataModel.hyVoiceReverbType(mode);
        mAudioEffectManager.setVoiceReverbType(txVoiceReverbType);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setVoiceChangerType(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!options.containsKey("mode")) {
            callbackParam(callback, "mode参数为必填");
            return;
        }
        int mode = options.getIntValue("mode");
        TXAudioEffectManager.TXVoiceChangerType txVoiceChangerType = dataModel.hyVoiceChangeType(mode);
        mAudioEffectManager.setVoiceChangerType(txVoiceChangerType);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setVoiceCaptureVolume(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        int volume = 100;
        if (options.containsKey("volume")) {
            volume = options.getIntValue("volume");
        }
        mAudioEffectManager.setVoiceCaptureVolume(volume);
        callbackSucc(callback);
    }

    /**
     * Only the latest music observer and callback are held here, whatever the id. setMusicObserver
     * in the audio-effect manager is keyed by id.
     */
    private TXAudioEffectManager.TXMusicPlayObserver mMusicListener;
    private UniJSCallback mMusicListenCallback;

    @UniJSMethod(uiThread = false)
    public void setMusicListener(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!options.containsKey("id")) {
            callbackParam(callback, "id参数为必填");
            return;
        }
        // id is required. It is captured by the observer below and also used as the key for
        // setMusicObserver.
        int id = options.getIntValue("id");
        // Each call overwrites this field. The observers only test it for null and send through
        // the callback captured from their own call, so removeMusicListener for any id, which
        // clears the field, stops every music observer from forwarding.
        mMusicListenCallback = callback;
        // One observer is built per setMusicListener call, and each answers the callback of its
        // own call, so a second id does not take over the first id's events.
        mMusicListener = new TXAudioEffectManager.TXMusicPlayObserver() {
            @Override
            public void onStart(int musicId, int err) {
                if (mMusicListenCallback == null) return;

                JSONObject data = new JSONObject();
                data.put("eventType", "onStart");
                // The id read from options is sent, not the musicId argument from the SDK.
                data.put("id", id);
                data.put("errCode", err);
                callback.invokeAndKeepAlive(data);
            }

            @Override
            public void onPlayProgress(int musicId, long curPtsMS, long durationMS) {
                if (mMusicListenCallback == null) return;

                JSONObject data = new JSONObject();
                // The event is named onProgress, not after the SDK method. Both times are in
                // milliseconds, as the SDK delivers them.
                data.put("eventType", "onProgress");
                data.put("id", id);
                data.put("progressMs", curPtsMS);
                data.put("durationMs", durationMS);
                callback.invokeAndKeepAlive(data);
            }

            @Override
            public void onComplete(int musicId, int err) {
                if (mMusicListenCallback == null) return;

                JSONObject data = new JSONObject();
                data.put("eventType", "onComplete");
                data.put("id", id);
                data.put("errCode", err);
                callback.invokeAndKeepAlive(data);
            }
        };
        // Registers this observer for one id only. A later call with another id adds a second
        // registration and does not replace this one.
        mAudioEffectManager.setMusicObserver(id, mMusicListener);
        JSONObject data = new JSONObject();
        data.put("status", true);
        // The confirmation goes through the kept-alive callback. It has status but no eventType,
        // which sets it apart from the music events that follow.
        mMusicListenCallback.invokeAndKeepAlive(data);
    }

    @UniJSMethod(uiThread = false)
    public void removeMusicListener(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!options.containsKey("id")) {
            callbackParam(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        if (mMusicListenCallback != null) {
            mMusicListenCallback = null;
        }
        // Only the observer for this id is detached, but the shared callback field was cleared
        // above for all ids.
        mAudioEffectManager.setMusicObserver(id, null);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void startPlayMusic(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!(options.containsKey("id") && options.containsKey("path"))) {
            callbackParam(callback, "id和path参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        String path = options.getString("path");
        // publish defaults to true. isShortFile is read with getBooleanValue even when absent, so
        // it is false unless given. loopCount, startTimeMS and endTimeMS change the param only
        // when present.
        TXAudioEffectManager.AudioMusicParam param = new TXAudioEffectManager.AudioMusicParam(id, path);
        param.publish = true;
        if (options.containsKey("publish")) {
            param.publish = options.getBooleanValue("publish");
        }
        param.isShortFile = options.getBooleanValue("isShortFile");
        if (options.containsKey("loopCount")) {
            param.loopCount = options.getIntValue("loopCount");
        }
        if (options.containsKey("startTimeMS")) {
            param.startTimeMS = options.getLongValue("startTimeMS");
        }
        if (options.containsKey("endTimeMS")) {
            param.endTimeMS = options.getLongValue("endTimeMS");
        }
        // The boolean result becomes status, so a false result gives {status: false} with no code
        // or msg.
        boolean music = mAudioEffectManager.startPlayMusic(param);
        callbackSucc(callback, music);
    }

    @UniJSMethod(uiThread = false)
    public void stopPlayMusic(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!(options.containsKey("id"))) {
            callbackParam(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        // No result is read from stop, pause or resume, so these report success for any id,
        // including one that is not playing.
        mAudioEffectManager.stopPlayMusic(id);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void pausePlayMusic(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!(options.containsKey("id"))) {
            callbackParam(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        mAudioEffectManager.pausePlayMusic(id);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void resumePlayMusic(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!(options.containsKey("id"))) {
            callbackParam(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        mAudioEffectManager.resumePlayMusic(id);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setMusicPublishVolume(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!(options.containsKey("id"))) {
            callbackParam(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");

        // volume defaults to 100 when absent. setMusicPlayoutVolume and setAllMusicVolume use the
        // same default.
        int volume = 100;
        if (options.containsKey("volume")) {
            volume = options.getIntValue("volume");
        }

        mAudioEffectManager.setMusicPublishVolume(id, volume);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setMusicPlayoutVolume(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!(options.containsKey("id"))) {
            callbackParam(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");

        int volume = 100;
        if (options.containsKey("volume")) {
            volume = options.getIntValue("volume");
        }

        mAudioEffectManager.setMusicPlayoutVolume(id, volume);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setAllMusicVolume(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        int volume = 100;
        if (options.containsKey("volume")) {
            volume = options.getIntValue("volume");
        }

        mAudioEffectManager.setAllMusicVolume(volume);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setMusicPitch(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!(options.containsKey("id"))) {
            callbackParam(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");

        // pitch defaults to 0 and is read as a float. The speed rate below defaults to 1.
        float pitch = 0;
        if (options.containsKey("pitch")) {
            pitch = options.getFloatValue("pitch");
        }

        mAudioEffectManager.setMusicPitch(id, pitch);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setMusicSpeedRate(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!(options.containsKey("id"))) {
            callbackParam(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");

        float speedRate = 1f;
        if (options.containsKey("speedRate")) {
            speedRate = options.getFloatValue("speedRate");
        }

        mAudioEffectManager.setMusicSpeedRate(id, speedRate);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void getMusicCurrentPosInMS(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!(options.containsKey("id"))) {
            callbackParam(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");

        // The manager returns -1 on failure, which maps to code 911. Any other value, 0 included,
        // is sent back under pos.
        long musicCurrentPosInMS = mAudioEffectManager.getMusicCurrentPosInMS(id);
        if (musicCurrentPosInMS == -1) {
            callbackFail(callback, "操作失败");
            return;
        }
        JSONObject data = new JSONObject();
        data.put("status", true);
        data.put("pos", musicCurrentPosInMS);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = false)
    public void seekMusicToPosInMS(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!(options.containsKey("id") && options.containsKey("pts"))) {
            callbackParam(callback, "id和pts参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        // pts is read as an int and passed to the seek as milliseconds, following the method's
        // name.
        int pts = options.getIntValue("pts");
        mAudioEffectManager.seekMusicToPosInMS(id, pts);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void getMusicDurationInMS(JSONObject options, final UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // path is optional. When it is absent, null goes to getMusicDurationInMS.
        String path = null;
        if (options.containsKey("path")) {
            path = options.getString("path");
        }
        // A return of -1 means the duration could not be read, and JS gets code 911.
        long musicDurationInMS = mAudioEffectManager.getMusicDurationInMS(path);
        if (musicDurationInMS == -1) {
            callbackFail(callback, "操作失败");
            return;
        }
        JSONObject data = new JSONObject();
        data.put("status", true);
        data.put("duration", musicDurationInMS);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = false)
    public void sendSeiMessage(JSONObject options, final UniJSCallback callback) {
        // Both payloadType and msg are required. payloadType is passed on as given.
        if (!(options.containsKey("payloadType") && options.containsKey("msg"))) {
            callbackParam(callback, "payloadType和msg参数为必填");
            return;
        }
        int payloadType = options.getIntValue("payloadType");
        String msg = options.getString("msg");
        byte[] bytes = null;
        try {
            // UTF-8 is a charset every Java runtime must support, so the catch does not run in
            // practice and bytes holds msg's UTF-8 encoding. For example, "hi" gives 2 bytes and a
            // two-character Chinese message gives 6.
            bytes = msg.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int ret = mLivePusher.sendSeiMessage(payloadType, bytes);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    // player
    private V2TXLivePlayer mLivePlayer;
    /**
     * Player observer and its JS callback, paired the same way as the pusher's: events are
     * forwarded only while the callback field is set.
     */
    private V2TXLivePlayerObserver mLivePlayerListener;
    private UniJSCallback mLivePlayerListenCallback;


    /**
     * Follows the same order as initPusher. The differences are that authPath can be overridden,
     * there is no live mode, and a player is created instead of a pusher.
     */
    @UniJSMethod(uiThread = false)
    public void initPlayer(JSONObject options, final UniJSCallback callback) {
        checkPermission();
        if (!options.containsKey("licence")) {
            callbackParam(callback, "licence参数为必填");
            return;
        }
        JSONObject licence = options.getJSONObject("licence");
        setLicenceUrl(licence.getString("url"), licence.getString("key"));
        Boolean isServerAuth = false;
        if (options.containsKey("isServerAuth")) {
            isServerAuth = options.getBooleanValue("isServerAuth");
        }
        if (isServerAuth) {
            if (!options.containsKey("key")) {
                callbackParam(callback, "启用isServerAuth时key参数为必填");
                return;
            }
            String key = options.getString("key");
            String packageName = getContext().getPackageName();
            JSONObject params = new JSONObject();
            params.put("key", key);
            params.put("packageName", packageName);
            params.put("module", "av");
            // authPath defaults to the same endpoint initPusher uses and can be replaced per call.
            // The request body is the same in both init methods.
            String authPath = "/app/av/auth";
            if (options.containsKey("authPath")) {
                authPath = options.getString("authPath");
            }
            // isAuth is shared with the pusher, so this result also decides whether the
            // pusher-side beauty and audio-effect methods are allowed.
            isAuth = RYAVUtils.getInstance().checkAuth(authPath, params);
        } else {
            isAuth = false;
        }

        dataModel = V2RYLiveDataModel.getInstance();
        if (!options.containsKey("docPath")) {
            callbackParam(callback, "docPath参数为必填");
            return;
        }
        docPath = options.getString("docPath");
        dataModel.setPath(docPath);
        // A new player replaces any earlier one without stopping it, and it has no observer until
        // setLivePlayerListener runs again.
        mLivePlayer = new V2TXLivePlayerImpl(getContext());
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setLivePlayerListener(JSONObject options, final UniJSCallback callback) {
        // Needs mLivePlayer from initPlayer. The callback is kept alive: it first receives
        // {status: true}, and after that one object per player event.
        mLivePlayerListenCallback = callback;
        mLivePlayerListener = new V2TXLivePlayerObserver() {
            @Override
            public void onError(V2TXLivePlayer player, int code, String msg, Bundle extraInfo) {
                super.onError(player, code, msg, extraInfo);
                if (mLivePlayerListenCallback == null) return;

                JSONObject param = new JSONObject();
                // extraInfo is flattened into one JSON object, key for key, just as in the pusher
                // observer.
                for (String key : extraInfo.keySet()) {
                    param.put(key, extraInfo.get(key));
                }
                JSONObject data = new JSONObject();
                data.put("eventType", "onError");
                data.put("code", code);
                data.put("msg", msg);
                data.put("extraInfo", param);
                mLivePlayerListenCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onWarning(V2TXLivePlayer player, int code, String msg, Bundle extraInfo) {
                super.onWarning(player, code, msg, extraInfo);
                if (mLivePlayerListenCallback == null) return;

                JSONObject param = new JSONObject();
                for (String key : extraInfo.keySet()) {
                    param.put(key, extraInfo.get(key));
                }
                JSONObject data = new JSONObject();
                data.put("eventType", "onWarning");
                data.put("code", code);
                data.put("msg", msg);
                data.put("extraInfo", param);
                mLivePlayerListenCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onVideoPlayStatusUpdate(V2TXLivePlayer player, V2TXLiveDef.V2TXLivePlayStatus status, V2TXLiveDef.V2TXLiveStatusChangeReason reason, Bundle extraInfo) {
                super.onVideoPlayStatusUpdate(player, status, reason, extraInfo);
                if (mLivePlayerListenCallback == null) return;

                JSONObject param = new JSONObject();
                for (String key : extraInfo.keySet()) {
                    param.put(key, extraInfo.get(key));
                }
                // Both the status and the reason enums are turned into integers by the data model,
                // so JS gets two plain numbers for each change.
                int jStatus = dataModel.jsPlayStatus(status);
                int jReason = dataModel.jStatusChangeReason(reason);

                JSONObject data = new JSONObject();
                data.put("eventType", "onVideoPlayStatusUpdate");
                data.put("status", jStatus);
                data.put("reason", jReason);
                data.put("extraInfo", param);
                mLivePlayerListenCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onAudioPlayStatusUpdate(V2TXLivePlayer player, V2TXLiveDef.V2TXLivePlayStatus status, V2TXLiveDef.V2TXLiveStatusChangeReason reason, Bundle extraInfo) {
                // Audio status changes use the same fields as video ones and differ only in
                // eventType.
                super.onAudioPlayStatusUpdate(player, status, reason, extraInfo);
                if (mLivePlayerListenCallback == null) return;

                JSONObject param = new JSONObject();
                for (String key : extraInfo.keySet()) {
                    param.put(key, extraInfo.get(key));
                }
                int jStatus = dataModel.jsPlayStatus(status);
                int jReason = dataModel.jStatusChangeReason(reason);

                JSONObject data = new JSONObject();
                data.put("eventType", "onAudioPlayStatusUpdate");
                data.put("status", jStatus);
                data.put("reason", jReason);
                data.put("extraInfo", param);
                mLivePlayerListenCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onPlayoutVolumeUpdate(V2TXLivePlayer player, int volume) {
                super.onPlayoutVolumeUpdate(player, volume);
                if (mLivePlayerListenCallback == null) return;

                JSONObject data = new JSONObject();
                data.put("eventType", "onPlayoutVolumeUpdate");
                // Volume reports arrive at the interval set by enablePlayerVolumeEvaluation and
                // are forwarded as a plain int.
                data.put("volume", volume);
                mLivePlayerListenCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onStatisticsUpdate(V2TXLivePlayer player, V2TXLiveDef.V2TXLivePlayerStatistics statistics) {
                super.onStatisticsUpdate(player, statistics);
                // The callback check runs, but no data is sent, so player statistics do not reach
                // JS.
                if (mLivePlayerListenCallback == null) return;

                // 暂无需求接入
            }

            @Override
            public void onSnapshotComplete(V2TXLivePlayer player, Bitmap image) {
                super.onSnapshotComplete(player, image);
                if (mLivePlayerListenCallback == null) return;

                String image_path = "";
                if (image != null) {
                    // Player snapshots use the same folder name as the pusher's, with a random
                    // UUID keeping each file name distinct.
                    String path = "tencentLivePusherRTC/" + UUID.randomUUID().toString() + ".png";
                    image_path = dataModel.jsImage(image, path);
                }
                JSONObject data = new JSONObject();
                data.put("eventType", "onSnapshotComplete");
                data.put("image", image_path);
                mLivePlayerListenCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onRenderVideoFrame(V2TXLivePlayer player, V2TXLiveDef.V2TXLiveVideoFrame videoFrame) {
                super.onRenderVideoFrame(player, videoFrame);
                // Raw video frames are not forwarded to JS.
                if (mLivePlayerListenCallback == null) return;

                // 可通过原始数据 自研渲染 当前暂无需求接入
            }
        };
        // The observer is attached before the confirmation is sent, so later player events reach
        // the same callback.
        mLivePlayer.setObserver(mLivePlayerListener);
        JSONObject data = new JSONObject();
        data.put("status", true);
        mLivePlayerListenCallback.invokeAndKeepAlive(data);
    }

    @UniJSMethod(uiThread = false)
    public void removeLivePlayerListener(JSONObject options, final UniJSCallback callback) {
        // Clearing the callback first makes handlers that are already running return early, before
        // the observer is detached from the player, which must still exist.
        if (mLivePlayerListenCallback != null) {
            mLivePlayerListenCallback = null;
        }
        mLivePlayer.setObserver(null);
        mLivePlayerListener = null;
        callbackSucc(callback);
    }

    /**
     * Runs on the UI thread because it removes the playback view from mContainer.
     */
    @UniJSMethod(uiThread = true)
    public void destroyPlayer(JSONObject options, final UniJSCallback callback) {
        // Stops playback and takes the render view out of the container before dropping the
        // reference.
        if (mLivePlayer != null) mLivePlayer.stopPlay();
        if (mRemoteView != null) {
            mContainer.removeView(mRemoteView);
            mRemoteView.onDestroy();
            mRemoteView = null;
        }
        // The listener callback and the shared fields keep their values. After a new initPlayer,
        // setLivePlayerListener must run again before events reach JS.
        mLivePlayer = null;
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setPlayerRenderRotation(JSONObject options, final UniJSCallback callback) {
        if (!options.containsKey("rotation")) {
            callbackParam(callback, "rotation参数为必填");
            return;
        }
        int rotation = options.getIntValue("rotation");
        V2TXLiveDef.V2TXLiveRotation hyRenderRotation = dataModel.hyRenderRotation(rotation);
        int ret = mLivePlayer.setRenderRotation(hyRenderRotation);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void setRenderFillMode(JSONObject options, final UniJSCallback callback) {
        if (!options.containsKey("mode")) {
            callbackParam(callback, "mode参数为必填");
            return;
        }
        // mode is required, and the data model turns it into the SDK fill mode enum.
        int mode = options.getIntValue("mode");
        V2TXLiveDef.V2TXLiveFillMode hyFillMode = dataModel.hyFillMode(mode);
        int ret = mLivePlayer.setRenderFillMode(hyFillMode);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }

    }

    /**
     * Runs on the UI thread because it adds a view. Here a missing url or rect goes through
     * callbackParam, so JS sees code 110, not startCamera's 911.
     */
    @UniJSMethod(uiThread = true)
    public void startPlay(JSONObject options, final UniJSCallback callback) {
        if (!(options.containsKey("url") && options.containsKey("rect"))) {
            callbackParam(callback, "url和rect参数为必填");
            return;
        }
        String url = options.getString("url");
        JSONObject rect = options.getJSONObject("rect");
        // input
        int x = rect.getIntValue("x");
        int y = rect.getIntValue("y");
        int w = rect.getIntValue("w");
        int h = rect.getIntValue("h");
        // Same dp conversion as startCamera. At densityDpi 320 the factor is 2, so a rect {x: 0,
        // y: 100, w: 180, h: 320} gives a 360 by 640 view with a top margin of 200.
        x = dipToPix(x);
        y = dipToPix(y);
        w = dipToPix(w);
        h = dipToPix(h);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        layoutParams.setMargins(x, y, 0, 0);
        // Each call adds a view in place of the one an earlier call added; mRemoteView refers to it.
        if (mRemoteView != null) {
            mContainer.removeView(mRemoteView);
            mRemoteView.onDestroy();
        }
        mRemoteView = new TXCloudVideoView(getContext());
        mContainer.addView(mRemoteView, layoutParams);
        // The result of setRenderView is not read here; only the code from startPlay decides the
        // reply.
        mLivePlayer.setRenderView(mRemoteView);
        int ret = mLivePlayer.startPlay(url);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopPlay(JSONObject options, final UniJSCallback callback) {
        // Stops playback only. The playback view stays in the container until startPlay replaces
        // it or destroyPlayer removes it.
        int ret = mLivePlayer.stopPlay();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void isPlaying(JSONObject options, final UniJSCallback callback) {
        // The SDK's int is sent unchanged under isPlaying, whereas isPushing turns its int into a
        // boolean.
        int isPlaying = mLivePlayer.isPlaying();
        JSONObject data = new JSONObject();
        data.put("status", true);
        data.put("isPlaying", isPlaying);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = false)
    public void pausePlayerAudio(JSONObject options, final UniJSCallback callback) {
        int ret = mLivePlayer.pauseAudio();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void resumePlayerAudio(JSONObject options, final UniJSCallback callback) {
        int ret = mLivePlayer.resumeAudio();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void pausePlayerVideo(JSONObject options, final UniJSCallback callback) {
        int ret = mLivePlayer.pauseVideo();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void resumePlayerVideo(JSONObject options, final UniJSCallback callback) {
        int ret = mLivePlayer.resumeVideo();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void setPlayoutVolume(JSONObject options, final UniJSCallback callback) {
        if (!options.containsKey("volume")) {
            callbackParam(callback, "volume参数为必填");
            return;
        }
        // volume is required and passed on unchanged, with the player's return code deciding the
        // reply.
        int volume = options.getIntValue("volume");
        int ret = mLivePlayer.setPlayoutVolume(volume);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void setCacheParams(JSONObject options, final UniJSCallback callback) {
        if (!(options.containsKey("minTime") && options.containsKey("maxTime"))) {
            callbackParam(callback, "minTime和maxTime参数为必填");
            return;
        }
        // Both cache bounds are required and read as ints, then passed to the player in the order
        // minTime, maxTime.
        int minTime = options.getIntValue("minTime");
        int maxTime = options.getIntValue("maxTime");
        int ret = mLivePlayer.setCacheParams(minTime, maxTime);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void enablePlayerVolumeEvaluation(JSONObject options, final UniJSCallback callback) {
        if (!options.containsKey("interval")) {
            callbackParam(callback, "interval参数为必填");
            return;
        }
        // interval is required. Reports then arrive through onPlayoutVolumeUpdate while the
        // listener is set.
        int interval = options.getIntValue("interval");
        int ret = mLivePlayer.enableVolumeEvaluation(interval);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void snapshotPlayer(JSONObject options, final UniJSCallback callback) {
        // This only starts the snapshot. The image arrives through the player observer's
        // onSnapshotComplete.
        int ret = mLivePlayer.snapshot();
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void enableReceiveSeiMessage(JSONObject options, final UniJSCallback callback) {
        if (!options.containsKey("payloadType")) {
            callbackParam(callback, "payloadType参数为必填");
            return;
        }

        int payloadType = options.getIntValue("payloadType");

        // enable defaults to false, so a call that gives only payloadType turns receiving off for
        // that payload type.
        Boolean enable = false;
        if (options.containsKey("enable")) {
            enable = options.getBooleanValue("enable");
        }

        int ret = mLivePlayer.enableReceiveSeiMessage(enable, payloadType);
        if (ret == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, ret, "操作失败");
        }
    }

    /**
     * Runs on the UI thread because the debug view is drawn over the render view. isShow defaults
     * to false, so calling with no options hides it.
     */
    @UniJSMethod(uiThread = true)
    public void showPlayerDebugView(JSONObject options, final UniJSCallback callback) {
        Boolean show = false;
        if (options.containsKey("isShow")) {
            show = options.getBooleanValue("isShow");
        }
        mLivePlayer.showDebugView(show);
        callbackSucc(callback);
    }


    /**
     * -------------------------------------------- private --------------------------------------------
     */

    private void setLicenceUrl(String url, String key) {
        //licence设置
        TXLiveBase.getInstance().setLicence(getContext(), url, key);
    }

    private Boolean checkPermission() {
        // Runtime permissions exist only from API 23 on. Below that the method returns true
        // without checking anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            // Collects every permission of the four that is not yet granted, so the prompt only
            // asks for what is still missing.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permissionList.size() != 0) {
                // The cast needs getContext() to be an Activity. The request is asynchronous and
                // the result comes back to that Activity under request code 0x1000, not to this
                // component.
                ActivityCompat.requestPermissions((Activity) getContext(),
                        permissionList.toArray(new String[0]),
                        0x1000);
                // false only means a request was started. It does not mean the user refused.
                return false;
            }
        }
        return true;
    }

    /**
     * Converts dp to pixels: it multiplies by densityDpi / 160 and truncates toward zero. At
     * densityDpi 480 an input of 100 becomes 300; at densityDpi 240 an input of 75 becomes 112
     * (112.5 truncated).
     */
    public int dipToPix(int dip) {// scales the value by densityDpi / 160
        // The metrics are read again on every call, so a change in display density between calls
        // is picked up.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // The float cast keeps the fraction of densityDpi / 160. Integer division would turn 240 /
        // 160 into 1, so 75 would stay 75 instead of becoming 112.
        return (int) (dip * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Parameter errors reply {code, msg} with no status key. The one-argument overload below fills
     * in code 110.
     */
    private void callbackParam(UniJSCallback callback, int code, String msg) {
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("msg", msg);
        callback.invoke(data);
    }

    private void callbackParam(UniJSCallback callback, String msg) {
        callbackParam(callback, 110, msg);
    }


    /**
     * Success replies carry only status. Most callers pass true; enableCameraTorch and
     * startPlayMusic pass the SDK's boolean result.
     */
    private void callbackSucc(UniJSCallback callback, Boolean status) {
        JSONObject data = new JSONObject();
        data.put("status", status);
        callback.invoke(data);
    }

    private void callbackSucc(UniJSCallback callback) {
        callbackSucc(callback, true);
    }

    /**
     * Failure replies have the same {code, msg} shape as parameter errors, so JS tells them apart
     * only by the code value: 110, 911 or an SDK return code.
     */
    private void callbackFail(UniJSCallback callback, int code, String errMsg) {
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("msg", errMsg);
        callback.invoke(data);
    }

    private void callbackFail(UniJSCallback callback, String errMsg) {
        callbackFail(callback, 911, errMsg);
    }

}
