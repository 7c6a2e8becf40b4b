/*
 * Exposes a camera recorder to a uni-app page as a native component. The JS side calls the
 * annotated methods with a JSON options object and a callback; each call goes to one shared
 * TXUGCRecord instance, its beauty manager or its parts manager, and the outcome comes back as
 * JSON. init must succeed first, because it obtains the recorder and both managers that every
 * other JS method dereferences. The preview methods add a TXCloudVideoView to the container
 * returned as the host view and start the camera on it. Listener methods keep their callback alive
 * and forward SDK events tagged with an eventType, while the other methods answer once with a
 * status object or a code and message.
 */
package com.garviren.tencentav;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXRecordCommon;
import com.tencent.ugc.TXUGCBase;
import com.tencent.ugc.TXUGCPartsManager;
import com.tencent.ugc.TXUGCRecord;
import com.tencent.ugc.TXVideoEditConstants;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RYUGCRecord extends UniComponent {
	/** 录制参数 */
	private TXUGCRecord mRecord;
	/**
	 * Created in init and kept across calls: startCameraSimplePreview overwrites only the keys
	 * present in its config, so values from an earlier call stay in force.
	 */
	private TXRecordCommon.TXUGCSimpleConfig mSimpleConfig;
	/**
	 * Same life cycle for custom previews: created in init and updated key by key in
	 * startCameraCustomPreview.
	 */
	private TXRecordCommon.TXUGCCustomConfig mCustomConfig;

	/** 录制结果通知的回调 */
	UniJSCallback mRecordListenerCallback;
	/** BGM结果通知的回调 */
	UniJSCallback mBgmListenCallback;
	/** 分片通知回调 */
	UniJSCallback mPartManagerListenerCallback;

	// 视频录制对应的UI界面
	private View mRecordView;
	// 相机预览的渲染View，用于渲染出视频帧的内容
	private TXCloudVideoView mPreviewView;
	// 预览容器
	private RelativeLayout mContainer;

	// 美颜设置相关
	private TXBeautyManager mBeautyManager;
	// 碎视频管理相关
	private TXUGCPartsManager mPartManager;
	/**
	 * Held so that removePartManagerListener can hand the same observer instance back to the parts
	 * manager.
	 */
	private TXUGCPartsManager.IPartsManagerListener mPartManagerListener;
	// 定义资源目录
	private String docPath;

	/**
	 * Obtained in init through RYUGCRecordDataModel.getInstance(). Its hy* methods map JS-side
	 * numbers to the ints handed to the recorder, and it builds the JSON record result and the
	 * snapshot path string.
	 */
	private RYUGCRecordDataModel dataModel;

	/** 服务端授权结果 */
	private Boolean isAuth;

	public RYUGCRecord(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
		super(instance, parent, basicComponentData);
	}

	/**
	 * Inflates R.layout.record but gives the framework only its container child as the host view.
	 * Preview views are later added to and removed from mContainer, so it must be set here before
	 * any preview call.
	 */
	@Override
	protected View initComponentHostView(Context context) {
		// 填充组件视图
		mRecordView = View.inflate(getContext(), R.layout.record, null);
		// 找到父级容器
		mContainer = mRecordView.findViewById(R.id.container);
		return mContainer;
	}

	/**
	 * 初始化
	 */
	@UniJSMethod(uiThread = false)
	public void init(JSONObject options, UniJSCallback callback) {
		// 申请权限
		checkPermission();

		// 检查服务端授权
		Boolean isServerAuth = false;
		// Without the key the check is skipped and isAuth ends up false; getBooleanValue also
		// yields false for a null value.
		if (options.containsKey("isServerAuth")) {
			isServerAuth = options.getBooleanValue("isServerAuth");
		}
		if (isServerAuth) {
			String packageName = getContext().getPackageName();
			JSONObject authParams = new JSONObject();
			authParams.put("packageName",packageName);
			authParams.put("module","av");
			// Sends the package name and module to the auth path through RYAVUtils and stores the
			// boolean answer in isAuth; init goes on whatever the answer is.
			isAuth = RYAVUtils.getInstance().checkAuth("/app/av/auth", authParams);
		} else {
			isAuth = false;
		}

		// 数据中转站
		dataModel = RYUGCRecordDataModel.getInstance();

		// 设置licence的url + key
		if (options.containsKey("licence")) {
			// The licence must be registered before the recorder is obtained below. When the key
			// is missing, the call answers code 911 and returns, leaving mRecord and both managers
			// unset.
			JSONObject licence = options.getJSONObject("licence");
			String url = licence.getString("url");
			String key = licence.getString("key");
			setLicenceUrl(url, key);
		} else {
			callbackFail(callback, "licence参数为必填");
			return;
		}

		// 录制实例
		mRecord = TXUGCRecord.getInstance(getContext());
		// 视频录制参数简单设置
		mSimpleConfig = new TXRecordCommon.TXUGCSimpleConfig();
		// 视频录制参数定制设置
		mCustomConfig = new TXRecordCommon.TXUGCCustomConfig();
		// 美颜设置
		mBeautyManager = mRecord.getBeautyManager();
		// 碎视频管理
		mPartManager = this.mRecord.getPartsManager();

		// Checked only after the recorder and managers have been obtained, so a missing docPath
		// answers code 110 with them already set, and dataModel.setPath is skipped.
		if (!options.containsKey("docPath")) {
			callbackParam(callback, "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
			return;
		}
		docPath = options.getString("docPath");

		// 初始化完毕
		dataModel.setPath(docPath);
		// The single answer is {status:true}, sent only once every required option has been
		// handled.
		callbackSucc(callback);
	}

	/**
	 * 设置录制结果的监听
	 */
	@UniJSMethod(uiThread = false)
	public void setRecordListener(JSONObject options, UniJSCallback callback) {
		// Replaces any earlier callback. The listener below reads this field on every event, so
		// clearing it in removeRecordListener silences events even if the SDK still calls in.
		mRecordListenerCallback = callback;
		// A new listener object is built on each call, and every event is sent with
		// invokeAndKeepAlive so the same JS callback can fire many times.
		this.mRecord.setVideoRecordListener(new TXRecordCommon.ITXVideoRecordListener() {
			/**
			 * 录制事件回调
			 */
			@Override
			public void onRecordEvent(int event, Bundle bundle) {
				// Guard for events that arrive after removeRecordListener has cleared the field;
				// the two handlers below use the same check.
				if (mRecordListenerCallback == null) {
					return;
				}
				JSONObject result = new JSONObject();
				result.put("eventType","onRecordEvent");
				// The SDK's event int is passed through unmapped.
				result.put("event",event);
				mRecordListenerCallback.invokeAndKeepAlive(result);
			}

			/**
			 * 录制进度回调
			 */
			@Override
			public void onRecordProgress(long milliSecond) {
				if (mRecordListenerCallback == null) {
					return;
				}
				JSONObject result = new JSONObject();
				result.put("eventType","onRecordProgress");
				result.put("milliSecond", milliSecond);
				mRecordListenerCallback.invokeAndKeepAlive(result);
			}

			/**
			 * 录制完成回调
			 */
			@Override
			public void onRecordComplete(TXRecordCommon.TXRecordResult result) {
				if (mRecordListenerCallback == null) {
					return;
				}
				// dataModel turns the SDK result into JSON, which is nested under recordResult
				// next to the eventType.
				JSONObject recordResult = dataModel.jsRecordResult(result);
				JSONObject data = new JSONObject();
				data.put("eventType","onRecordComplete");
				data.put("recordResult", recordResult);
				mRecordListenerCallback.invokeAndKeepAlive(data);
			}
		});

		// The first invocation acknowledges registration with {status:true} and no eventType,
		// which sets it apart from the event messages that follow.
		JSONObject result = new JSONObject();
		result.put("status",true);
		mRecordListenerCallback.invokeAndKeepAlive(result);
	}

	/**
	 * 取消录制结果监听
	 */
	@UniJSMethod(uiThread = false)
	public void removeRecordListener(JSONObject options, UniJSCallback callback) {
		// Detaches the SDK listener before dropping the callback. The callback argument of this
		// call gets the one-off answer, not the stored listener callback.
		this.mRecord.setVideoRecordListener(null);
		// 清除监听对象
		if (mRecordListenerCallback != null) {
			mRecordListenerCallback = null;
		}
		callbackSucc(callback);
	}

	// 销毁
	@UniJSMethod(uiThread = true)
	public void destroy(JSONObject options, UniJSCallback callback) {
		// 记得及时销毁 record 实例以释放内存资源
		mRecord.release();
		// After this, each method that touches mRecord needs a fresh init to obtain a recorder
		// again.
		mRecord = null;

		callbackSucc(callback);
	}

	/**
	 * 使用简单参数设置进行预览
	 */
	@UniJSMethod(uiThread = true)
	public void startCameraSimplePreview(JSONObject options, UniJSCallback callback) {
		// 获取视频渲染面板界面信息
		if (!options.containsKey("rect")) {
			callbackFail(callback, "rect参数为必填");
			return;
		}
		JSONObject rect = options.getJSONObject("rect");
		// 按屏幕密度换算
		int x = dipToPix(rect.getIntValue("x"));
		int y = dipToPix(rect.getIntValue("y"));
		int w = dipToPix(rect.getIntValue("w"));
		int h = dipToPix(rect.getIntValue("h"));
		// 获取页面样式
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,h);
		// Only the left and top margins are set, so x and y place the view's top-left corner
		// inside the RelativeLayout container.
		params.setMargins(x, y, 0,0);
		// 绑定渲染view
		TXCloudVideoView previousView = mPreviewView;
		mPreviewView = new TXCloudVideoView(getContext());
		// Every call adds a new preview view to the container; a start the recorder refuses takes
		// it out again and keeps the earlier one, which stopCameraPreview then removes.
		mContainer.addView(mPreviewView, params);
		// set 相关参数
		if (options.containsKey("config")) {
			// Each key present overwrites one field of mSimpleConfig; absent keys keep what an
			// earlier call or the defaults left there.
			JSONObject config = options.getJSONObject("config");
			if (config.containsKey("videoQuality")) {
				int videoQuality = config.getIntValue("videoQuality");
				// The JS quality value goes through dataModel before it reaches the config; the
				// other simple-config numbers are copied unchanged.
				int hyVideoQuality = dataModel.hyVideoQuality(videoQuality);
				mSimpleConfig.videoQuality = hyVideoQuality;
			}
			if (config.containsKey("isFront")) {
				boolean isFront = config.getBooleanValue("isFront");
				mSimpleConfig.isFront = isFront;
			}
			if (config.containsKey("minDuration")) {
				int minDuration = config.getIntValue("minDuration");
				mSimpleConfig.minDuration = minDuration;
			}
			if (config.containsKey("maxDuration")) {
				int maxDuration = config.getIntValue("maxDuration");
				mSimpleConfig.maxDuration = maxDuration;
			}
			if (config.containsKey("touchFocus")) {
				boolean touchFocus = config.getBooleanValue("touchFocus");
				mSimpleConfig.touchFocus = touchFocus;
			}
			if (config.containsKey("needEdit")) {
				boolean needEdit = config.getBooleanValue("needEdit");
				mSimpleConfig.needEdit = needEdit;
			}
			if(config.containsKey("watermark")) {
				// 水印图片
				String path = config.getString("watermark");
				// The watermark bitmap is decoded from the local file path here, when the preview
				// is configured.
				mSimpleConfig.watermark = BitmapFactory.decodeFile(path);
			}
			if (config.containsKey("watermarkX")) {
				int watermarkX = config.getIntValue("watermarkX");
				// 水印的左上角在画面中的 x 坐标
				mSimpleConfig.watermarkX = watermarkX;
			}
			if (config.containsKey("watermarkY")) {
				int watermarkY = config.getIntValue("watermarkY");
				// 水印的左上角在画面中的 y 坐标
				mSimpleConfig.watermarkY = watermarkY;
			}
		}

		// Starts the camera on the view just added. 0 means success; any other code triggers the
		// rollback below.
		int resultCode = mRecord.startCameraSimplePreview(mSimpleConfig, mPreviewView);
		if (resultCode == 0) {
			callbackSucc(callback);
		} else {
			mContainer.removeView(mPreviewView);
			mPreviewView = previousView;
			String msg;
			// -2 and -1 get specific messages, with -1 meaning a preview is still open and
			// stopCameraPreview has to come first. Any other code gets a generic message, and the
			// SDK code itself is returned as code.
			if (resultCode == -2) {
				msg = "编码器初始化失败";
			} else if(resultCode == -1){
				msg = "摄像头尚未关闭 请先调用stopCameraPreview关闭";
			} else {
				msg = "操作失败";
			}
			callbackFail(callback, resultCode, msg);
		}
	}

	/**
	 * 使用自定义参数设置进行预览
	 */
	@UniJSMethod(uiThread = true)
	public void startCameraCustomPreview(JSONObject options, UniJSCallback callback) {
		// 获取视频渲染面板界面信息
		if (!options.containsKey("rect")) {
			callbackFail(callback, "rect参数为必填");
			return;
		}
		JSONObject rect = options.getJSONObject("rect");
		// 按屏幕密度换算
		int x = dipToPix(rect.getIntValue("x"));
		int y = dipToPix(rect.getIntValue("y"));
		int w = dipToPix(rect.getIntValue("w"));
		int h = dipToPix(rect.getIntValue("h"));
		// 获取页面样式
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,h);
		params.setMargins(x, y, 0,0);
		// 绑定渲染view
		TXCloudVideoView previousView = mPreviewView;
		// View handling matches startCameraSimplePreview: the new view is added now, and if the
		// start is refused it is taken out again and the earlier one restored.
		mPreviewView = new TXCloudVideoView(getContext());
		mContainer.addView(mPreviewView, params);
		// mCustomConfig fields persist the same way as the simple config. videoResolution and
		// audioSampleRate go through dataModel, and the other numbers are copied unchanged.
		if (options.containsKey("config")) {
			JSONObject config = options.getJSONObject("config");
			if (config.containsKey("videoResolution")) {
				int videoResolution = config.getIntValue("videoResolution");
				int hyVideoResolution = dataModel.hyVideoResolution(videoResolution);
				// 设置视频分辨率
				mCustomConfig.videoResolution = hyVideoResolution;
			}

			if (config.containsKey("videoFps")) {
				int videoFps = config.getIntValue("videoFps");
				// 设置视频采集帧率
				mCustomConfig.videoFps = videoFps;
			}

			if (config.containsKey("videoBitrate")) {
				int videoBitrate = config.getIntValue("videoBitrate");
				// 设置视频的编码码率
				mCustomConfig.videoBitrate = videoBitrate;
			}

			if (config.containsKey("videoGop")) {
				int videoGop = config.getIntValue("videoGop");
				// 设置视频的关键帧间隔（GOP）
				mCustomConfig.videoGop = videoGop;
			}

			if (config.containsKey("isFront")) {
				boolean isFront = config.getBooleanValue("isFront");
				// 设置摄像头
				mCustomConfig.isFront = isFront;
			}

			if (config.containsKey("watermark")) {
				// 水印图片
				String path = config.getString("watermark");
				mCustomConfig.watermark = BitmapFactory.decodeFile(path);
			}

			if (config.containsKey("watermarkX")) {
				int watermarkX = config.getIntValue("watermarkX");
				// 水印的左上角在画面中的 x 坐标
				mCustomConfig.watermarkX = watermarkX;
			}

			if (config.containsKey("watermarkY")) {
				int watermarkY = config.getIntValue("watermarkY");
				// 水印的左上角在画面中的 y 坐标
				mCustomConfig.watermarkY = watermarkY;
			}

			if (config.containsKey("touchFocus")) {
				boolean touchFocus = config.getBooleanValue("touchFocus");
				// 手动聚焦标识
				mCustomConfig.touchFocus = touchFocus;
			}

			if (config.containsKey("minDuration")) {
				int minDuration = config.getIntValue("minDuration");
				// 最小录制时长
				mCustomConfig.minDuration = minDuration;
			}

			if (config.containsKey("maxDuration")) {
				int maxDuration = config.getIntValue("maxDuration");
				// 最大录制时长
				mCustomConfig.maxDuration = maxDuration;
			}

			if (config.containsKey("audioSampleRate")) {
				int audioSampleRate = config.getIntValue("audioSampleRate");
				// 音频采样率
				int hyAudioSampleRate = dataModel.hyAudioSampleRate(audioSampleRate);
				mCustomConfig.audioSampleRate = hyAudioSampleRate;
			}

			if (config.containsKey("needEdit")) {
				boolean needEdit = config.getBooleanValue("needEdit");
				mCustomConfig.needEdit = needEdit;
			}
		}
		// Return codes are mapped to messages exactly as in the simple preview.
		int resultCode = mRecord.startCameraCustomPreview(mCustomConfig, mPreviewView);
		if (resultCode == 0) {
			callbackSucc(callback);
		} else {
			mContainer.removeView(mPreviewView);
			mPreviewView = previousView;
			String msg;
			if (resultCode == -2) {
				msg = "编码器初始化失败";
			} else if(resultCode == -1){
				msg = "摄像头尚未关闭 请先调用stopCameraPreview关闭";
			} else {
				msg = "操作失败";
			}
			callbackFail(callback, resultCode, msg);
		}
	}

	/**
	 * 设置视频分辨率
	 */
	@UniJSMethod(uiThread = true)
	public void setVideoResolution(JSONObject options, UniJSCallback callback) {
		// As in the other setters below, a missing required key answers through callbackParam,
		// which means code 110, and nothing is changed.
		if (!options.containsKey("resolution")) {
			callbackParam(callback, "resolution参数为必填");
			return;
		}
		int resolution = options.getIntValue("resolution");
		int hyVideoResolution = dataModel.hyVideoResolution(resolution);
		// Applies the mapped resolution to the recorder directly; mCustomConfig is left unchanged.
		mRecord.setVideoResolution(hyVideoResolution);
		callbackSucc(callback);
	}

	/**
	 * 设置视频预览画面的渲染模式
	 */
	@UniJSMethod(uiThread = false)
	public void setVideoRenderMode(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("mode")) {
			callbackParam(callback, "mode参数为必填");
			return;
		}
		int mode = options.getIntValue("mode");
		// The JS mode is mapped through dataModel first, the pattern shared by aspect ratio,
		// orientation, rotation, speed, beauty style, reverb and voice changer.
		int hyVideoRenderMode = dataModel.hyVideoRenderMode(mode);
		mRecord.setVideoRenderMode(hyVideoRenderMode);
		callbackSucc(callback);
	}

	/**
	 * 设置视频码率
	 */
	@UniJSMethod(uiThread = false)
	public void setVideoBitrate(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("videoBitrate")) {
			callbackParam(callback, "videoBitrate参数为必填");
			return;
		}
		int bitrate = options.getIntValue("videoBitrate");
		// The bitrate is passed unchanged, with no mapping.
		mRecord.setVideoBitrate(bitrate);
		callbackSucc(callback);
	}

	/**
	 * 设置焦距
	 */
	@UniJSMethod(uiThread = false)
	public void setZoom(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("distance")) {
			callbackParam(callback, "distance参数为必填");
			return;
		}
		int distance = options.getIntValue("distance");
		// status carries the recorder's boolean, not a fixed true, as do switchCamera,
		// toggleTorch, the BGM controls and the volume setters.
		boolean result = mRecord.setZoom(distance);
		callbackSucc(callback, result);
	}

	/**
	 * 切换前后摄像头
	 */
	@UniJSMethod(uiThread = false)
	public void switchCamera(JSONObject options, UniJSCallback callback) {
		// There is no required-key check here, so a missing isFront reads as false and is passed
		// on.
		boolean isFront = options.getBooleanValue("isFront");
		boolean result = mRecord.switchCamera(isFront);
		callbackSucc(callback, result);
	}

	/**
	 * 开关闪光灯
	 */
	@UniJSMethod(uiThread = false)
	public void toggleTorch(JSONObject options, UniJSCallback callback) {
		// A missing enable reads as false and is passed on like any other value.
		boolean enable = options.getBooleanValue("enable");
		boolean result = mRecord.toggleTorch(enable);
		callbackSucc(callback, result);
	}

	/**
	 * 停止预览并移除预览view
	 */
	@UniJSMethod(uiThread = true)
	public void stopCameraPreview(JSONObject options, UniJSCallback callback) {
		// Stops the camera before removing its view. Nulling the field means the next preview
		// start has no earlier view to restore.
		mRecord.stopCameraPreview();
		mContainer.removeView(mPreviewView);
		mPreviewView = null;
		callbackSucc(callback);
	}

	/**
	 * 设置自适应分辨率的宽高比例
	 */
	@UniJSMethod(uiThread = false)
	public void setAspectRatio(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("ratio")) {
			callbackParam(callback, "ratio参数为必填");
			return;
		}
		int ratio = options.getIntValue("ratio");
		int hyVideoAspectRatio = dataModel.hyVideoAspectRatio(ratio);
		mRecord.setAspectRatio(hyVideoAspectRatio);
		callbackSucc(callback);
	}

	/**
	 * 设置录制画面方向
	 */
	@UniJSMethod(uiThread = false)
	public void setHomeOrientation(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("orientation")) {
			callbackParam(callback, "orientation参数为必填");
			return;
		}
		int orientation = options.getIntValue("orientation");
		int hyVideoHomeOrientation = dataModel.hyVideoHomeOrientation(orientation);
		mRecord.setHomeOrientation(hyVideoHomeOrientation);
		callbackSucc(callback);
	}

	/**
	 * 设置预览画面的方向
	 */
	@UniJSMethod(uiThread = false)
	public void setRenderRotation(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("rotation")) {
			callbackParam(callback, "rotation参数为必填");
			return;
		}
		int rotation = options.getIntValue("rotation");
		int hyRenderRotation = dataModel.hyRenderRotation(rotation);
		mRecord.setRenderRotation(hyRenderRotation);
		callbackSucc(callback);
	}

	/**
	 * 设置变速录制
	 */
	@UniJSMethod(uiThread = false)
	public void setRecordSpeed(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("speed")) {
			callbackParam(callback, "speed参数为必填");
			return;
		}
		int speed = options.getIntValue("speed");
		int hyRecordSpeed = dataModel.hyRecordSpeed(speed);
		mRecord.setRecordSpeed(hyRecordSpeed);
		callbackSucc(callback);
	}

	/**
	 * 静音
	 */
	@UniJSMethod(uiThread = false)
	public void setMute(JSONObject options, UniJSCallback callback) {
		// A missing isMute reads as false and is passed to the recorder.
		boolean isMute = options.getBooleanValue("isMute");
		mRecord.setMute(isMute);
		callbackSucc(callback);
	}

	/**
	 * 开始录制
	 */
	@UniJSMethod(uiThread = false)
	public void startRecord(JSONObject options, UniJSCallback callback) {
		// Starts recording with the recorder's own output paths; a non-zero code is sent back as
		// code with a fixed message.
		int result = mRecord.startRecord();
		if (result == 0) {
			callbackSucc(callback);
		} else {
			callbackFail(callback, result, "开始录制失败");
		}
	}

	/**
	 * 指定视频与封面路径开始录制
	 */
	@UniJSMethod(uiThread = false)
	public void startRecordWithCover(JSONObject options, UniJSCallback callback) {
		// Both paths must be present, otherwise the call answers code 110 without starting
		// anything.
		if (options.containsKey("videoPath") && options.containsKey("coverPath")) {
			String videoPath = options.getString("videoPath");
			String coverPath = options.getString("coverPath");
			int result = mRecord.startRecord(videoPath, coverPath);
			if (result == 0) {
				callbackSucc(callback);
			} else {
				callbackFail(callback, result, "开始录制失败");
			}
		} else {
			callbackParam(callback, "videoPath和coverPath参数为必填");
		}
	}

	/**
	 * 指定视频、分片目录与封面路径开始录制
	 */
	@UniJSMethod(uiThread = false)
	public void startRecordWithFolderAndCover(JSONObject options, UniJSCallback callback) {
		// All three keys are required; videoPartsFolder is passed between the video path and the
		// cover path in the three-argument startRecord.
		if (options.containsKey("videoPath")&&options.containsKey("videoPartsFolder")&&options.containsKey("coverPath")) {
			String videoPath = options.getString("videoPath");
			String videoPartsFolder = options.getString("videoPartsFolder");
			String coverPath = options.getString("coverPath");
			int result = mRecord.startRecord(videoPath, videoPartsFolder, coverPath);
			if (result == 0) {
				callbackSucc(callback);
			} else {
				callbackFail(callback, result, "开始录制失败");
			}
		} else {
			callbackParam(callback, "videoPath、videoPartsFolder和coverPath参数为必填");
		}
	}

	/**
	 * 结束录制
	 */
	@UniJSMethod(uiThread = false)
	public void stopRecord(JSONObject options, UniJSCallback callback) {
		// Only success or a failure code comes back here; the finished recording is reported
		// through the record listener's onRecordComplete.
		int result = mRecord.stopRecord();
		if (result == 0) {
			callbackSucc(callback);
		} else {
			callbackFail(callback, result, "停止录制失败");
		}
	}

	/**
	 * 暂停录制
	 */
	@UniJSMethod(uiThread = false)
	public void pauseRecord(JSONObject options, UniJSCallback callback) {
		// Pause, and resume below, handle the recorder code exactly as stopRecord does.
		int result = mRecord.pauseRecord();
		if (result == 0) {
			callbackSucc(callback);
		} else {
			callbackFail(callback, result, "暂停录制失败");
		}
	}

	/**
	 * 恢复录制
	 */
	@UniJSMethod(uiThread = false)
	public void resumeRecord(JSONObject options, UniJSCallback callback) {
		int result = mRecord.resumeRecord();
		if (result == 0) {
			callbackSucc(callback);
		} else {
			callbackFail(callback, result, "恢复录制失败");
		}
	}

	/**
	 * 设置水印
	 */
	@UniJSMethod(uiThread = false)
	public void setWatermark(JSONObject options, UniJSCallback callback) {
		if (options.containsKey("img") && options.containsKey("rect")) {
			String img = options.getString("img");
			JSONObject rect = options.getJSONObject("rect");
			float x = rect.getFloatValue("x");
			float y = rect.getFloatValue("y");
			float w = rect.getFloatValue("w");

			// Only x, y and width are read and set on TXRect; the height is left at its default.
			// The image is decoded from the img path on each call.
			TXVideoEditConstants.TXRect txRect = new TXVideoEditConstants.TXRect();
			txRect.x = x;
			txRect.y = y;
			txRect.width = w;
			mRecord.setWatermark(BitmapFactory.decodeFile(img), txRect);
			callbackSucc(callback);
		} else {
			callbackParam(callback, "img和rect参数为必填");
		}
	}

	/**
	 * 设置美颜风格
	 */
	@UniJSMethod(uiThread = false)
	public void setBeautyStyle(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("mode")) {
			callbackParam(callback, "mode参数为必填");
			return;
		}
		int mode = options.getIntValue("mode");
		int hyBeautyStyle = dataModel.hyBeautyStyle(mode);
		mBeautyManager.setBeautyStyle(hyBeautyStyle);
		callbackSucc(callback);
	}

	/**
	 * 设置美颜级别
	 */
	@UniJSMethod(uiThread = false)
	public void setBeautyLevel(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("level")) {
			callbackParam(callback, "level参数为必填");
			return;
		}
		float level = options.getFloatValue("level");
		// The float level goes to the beauty manager unchanged; the whiteness and ruddy setters
		// below do the same with their own calls.
		mBeautyManager.setBeautyLevel(level);
		callbackSucc(callback);
	}

	/**
	 * 设置美白级别
	 */
	@UniJSMethod(uiThread = false)
	public void setWhitenessLevel(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("level")) {
			callbackParam(callback, "level参数为必填");
			return;
		}
		float level = options.getFloatValue("level");
		mBeautyManager.setWhitenessLevel(level);
		callbackSucc(callback);
	}

	/**
	 * 设置红润
	 */
	@UniJSMethod(uiThread = false)
	public void setRuddyLevel(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("level")) {
			callbackParam(callback, "level参数为必填");
			return;
		}
		float level = options.getFloatValue("level");
		mBeautyManager.setRuddyLevel(level);
		callbackSucc(callback);
	}

	/**
	 * 设置滤镜
	 */
	@UniJSMethod(uiThread = false)
	public void setFilter(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("img")) {
			callbackParam(callback, "img参数为必填");
			return;
		}
		// 风格图片
		Bitmap img = BitmapFactory.decodeFile(options.getString("img"));
		// The image is decoded from the given path on each call and handed to the beauty manager.
		mBeautyManager.setFilter(img);
		callbackSucc(callback);
	}

	/**
	 * 滤镜强度
	 */
	@UniJSMethod(uiThread = false)
	public void setFilterStrength(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("strength")) {
			callbackParam(callback, "strength参数为必填");
			return;
		}
		float strength = options.getFloatValue("strength");
		// The strength float is passed through unchanged.
		mBeautyManager.setFilterStrength(strength);
		callbackSucc(callback);
	}

	/**
	 * 背景音
	 */
	@UniJSMethod(uiThread = false)
	public void setBGM(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("path")) {
			callbackParam(callback, "path参数为必填");
			return;
		}
		String path = options.getString("path");
		// Sets only the track path; playback is driven by playBGMFromTime, stopBGM, pauseBGM and
		// resumeBGM.
		this.mRecord.setBGM(path);
		callbackSucc(callback);
	}

	/**
	 * 背景音监听
	 */
	@UniJSMethod(uiThread = false)
	public void setBGMListener(JSONObject options, UniJSCallback callback) {
		// 缓存回调
		mBgmListenCallback = callback;
		// 背景音回调设置
		mRecord.setBGMNofify(new TXRecordCommon.ITXBGMNotify() {

			// Each BGM event is sent with invokeAndKeepAlive and an eventType, and is skipped once
			// removeBGMListener has cleared the field.
			@Override
			public void onBGMStart() {
				// BGM 开始播放的回调
				if (mBgmListenCallback == null) {
					return;
				}
				JSONObject result = new JSONObject();
				result.put("eventType","onBGMStart");

				mBgmListenCallback.invokeAndKeepAlive(result);
			}

			@Override
			public void onBGMProgress(long progress, long duration) {
				// BGM 播放进度的回调
				if (mBgmListenCallback == null) {
					return;
				}
				JSONObject result = new JSONObject();
				result.put("eventType","onBGMProgress");
				// progress and duration are passed as the SDK gives them, with no conversion.
				result.put("progress",progress);
				result.put("duration",duration);
				mBgmListenCallback.invokeAndKeepAlive(result);
			}

			@Override
			public void onBGMComplete(int errCode) {
				// BGM 播放结束的回调
				if (mBgmListenCallback == null) {
					return;
				}
				JSONObject result = new JSONObject();
				result.put("eventType","onBGMComplete");
				// The SDK's errCode is forwarded as is.
				result.put("errCode",errCode);
				mBgmListenCallback.invokeAndKeepAlive(result);
			}
		});

		JSONObject result = new JSONObject();
		result.put("status",true);
		// Acknowledges registration with {status:true} and no eventType, like the other listener
		// setters.
		mBgmListenCallback.invokeAndKeepAlive(result);
	}
	/**
	 * 取消背景音监听
	 */
	@UniJSMethod(uiThread = false)
	public void removeBGMListener(JSONObject options, UniJSCallback callback) {
		// 清空回调
		if (mBgmListenCallback != null) {
			mBgmListenCallback = null;
		}
		// The callback is cleared before the SDK notify is detached, so an event that arrives in
		// between is dropped by the handlers' null checks.
		mRecord.setBGMNofify(null);
		callbackSucc(callback);
	}

	/**
	 * 设置bgm开始播放和结束播放的时间
	 */
	@UniJSMethod(uiThread = false)
	public void playBGMFromTime(JSONObject options, UniJSCallback callback) {
		if (options.containsKey("startTime") && options.containsKey("endTime")) {
			int startTime = options.getIntValue("startTime");
			int endTime = options.getIntValue("endTime");
			// Both times are required; a missing one answers code 110 without touching playback.
			boolean result = mRecord.playBGMFromTime(startTime, endTime);
			callbackSucc(callback, result);
		} else {
			callbackParam(callback, "startTime和endTime参数为必填");
		}
	}

	/**
	 * 停止bgm播放
	 */
	@UniJSMethod(uiThread = false)
	public void stopBGM(JSONObject options, UniJSCallback callback) {
		// stopBGM, pauseBGM and resumeBGM return the recorder's boolean as status.
		boolean result = mRecord.stopBGM();
		callbackSucc(callback, result);
	}

	/**
	 * 暂停bgm播放
	 */
	@UniJSMethod(uiThread = false)
	public void pauseBGM(JSONObject options, UniJSCallback callback) {
		boolean result = mRecord.pauseBGM();
		callbackSucc(callback, result);
	}

	/**
	 * 恢复bgm播放，暂停后的继续播放。
	 */
	@UniJSMethod(uiThread = false)
	public void resumeBGM(JSONObject options, UniJSCallback callback) {
		boolean result = mRecord.resumeBGM();
		callbackSucc(callback, result);
	}

	/**
	 * 声音大小
	 */
	@UniJSMethod(uiThread = false)
	public void setMicVolume(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("volume")) {
			callbackParam(callback, "volume参数为必填");
			return;
		}
		float volume = options.getFloatValue("volume");
		// The volume float goes to the recorder unchanged.
		boolean result = mRecord.setMicVolume(volume);
		callbackSucc(callback, result);
	}

	/**
	 * 背景音volume
	 */
	@UniJSMethod(uiThread = false)
	public void setBGMVolume(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("volume")) {
			callbackParam(callback, "volume参数为必填");
			return;
		}
		float volume = options.getFloatValue("volume");
		boolean result = mRecord.setBGMVolume(volume);
		callbackSucc(callback, result);
	}

	/**
	 * 混响
	 */
	@UniJSMethod(uiThread = false)
	public void setReverbType(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("type")) {
			callbackParam(callback, "type参数为必填");
			return;
		}
		int type = options.getIntValue("type");
		// The mapped value goes to the recorder's setReverb.
		int hyReverbType = dataModel.hyReverbType(type);
		mRecord.setReverb(hyReverbType);
		callbackSucc(callback);
	}

	/**
	 * 变声
	 */
	@UniJSMethod(uiThread = false)
	public void setVoiceChangerType(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("type")) {
			callbackParam(callback, "type参数为必填");
			return;
		}
		int type = options.getIntValue("type");
		int hyVoiceChangerType = dataModel.hyVoiceChangerType(type);
		mRecord.setVoiceChangerType(hyVoiceChangerType);
		callbackSucc(callback);
	}

	/**
	 * 截图
	 */
	@UniJSMethod(uiThread = false)
	public void snapshot(JSONObject options, UniJSCallback callback) {
		// The snapshot is asynchronous: the JS callback is answered once, from onSnapshot, with
		// invoke rather than invokeAndKeepAlive.
		mRecord.snapshot(new TXRecordCommon.ITXSnapshotListener() {
			@Override
			public void onSnapshot(Bitmap bitmap) {
				// A random UUID names each image, so repeated snapshots do not share a file name.
				// The relative path and bitmap go to dataModel.jsImage, and the string it returns
				// is sent as path.
				String name = UUID.randomUUID().toString();
				String imagePath = "tencentUGCRecord/" + name + ".png";
				String data = dataModel.jsImage(bitmap, imagePath);

				JSONObject result = new JSONObject();
				result.put("status", true);
				result.put("path", data);
				callback.invoke(result);
			}
		});
	}

	@UniJSMethod(uiThread = false)
	public void setPartManagerListener(JSONObject options, UniJSCallback callback) {
		// Keeps the callback and builds and stores a fresh observer on every call, so a later
		// removal targets the most recently registered one.
		mPartManagerListenerCallback = callback;
		mPartManagerListener = getIPartsManagerListener();
		mPartManager.setPartsManagerObserver(mPartManagerListener);

		JSONObject result = new JSONObject();
		result.put("status",true);
		mPartManagerListenerCallback.invokeAndKeepAlive(result);
	}

	/**
	 * Builds an observer that forwards the two deletion events with an eventType. Each handler
	 * reads mPartManagerListenerCallback when the event arrives and does nothing once it is null.
	 */
	private TXUGCPartsManager.IPartsManagerListener getIPartsManagerListener() {
		return new TXUGCPartsManager.IPartsManagerListener() {
			/**
			 * 删除上次录制的分片
			 */
			@Override
			public void onDeleteLastPart() {
				if (mPartManagerListenerCallback == null) {
					return;
				}
				JSONObject result = new JSONObject();
				result.put("eventType","onDeleteLastPart");
				mPartManagerListenerCallback.invokeAndKeepAlive(result);
			}

			/**
			 * 删除全部分片
			 */
			@Override
			public void onDeleteAllParts() {
				if (mPartManagerListenerCallback == null) {
					return;
				}
				JSONObject result = new JSONObject();
				result.put("eventType","onDeleteAllParts");
				mPartManagerListenerCallback.invokeAndKeepAlive(result);
			}
		};
	}

	@UniJSMethod(uiThread = false)
	public void removePartManagerListener(JSONObject options, UniJSCallback callback) {
		if (mPartManagerListenerCallback != null) {
			mPartManagerListenerCallback = null;
		}
		// Passes the stored observer back so the parts manager can drop that exact instance.
		mPartManager.removePartsManagerObserver(mPartManagerListener);
		callbackSucc(callback);
	}

	/**
	 * 获取碎视频时间
	 */
	@UniJSMethod(uiThread = false)
	public void getDuration(JSONObject options, UniJSCallback callback) {
		// Sends the parts manager's duration as a single plain object with no status field.
		int duration = mPartManager.getDuration();

		JSONObject result = new JSONObject();
		result.put("duration", duration);
		callback.invoke(result);
	}

	/**
	 * 获取碎视频路径
	 */
	@UniJSMethod(uiThread = false)
	public void getVideoPathList(JSONObject options, UniJSCallback callback) {
		// Copies each part path, in order, into a JSON array; an empty list gives an empty array.
		List<String> pathList = mPartManager.getPartsPathList();
		JSONArray result = new JSONArray();
		for (String path: pathList) {
			result.add(path);
		}
		JSONObject data = new JSONObject();
		data.put("pathList", result);
		callback.invoke(data);
	}

	/**
	 * 删除最后一个碎视频
	 */
	@UniJSMethod(uiThread = false)
	public void deleteLastPart(JSONObject options, UniJSCallback callback) {
		mPartManager.deleteLastPart();
		callbackSucc(callback);
	}

	/**
	 * 删除某一节
	 */
	@UniJSMethod(uiThread = false)
	public void deletePart(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("index")) {
			callbackParam(callback, "index参数为必填");
			return;
		}
		int index = options.getIntValue("index");
		// A present index is passed on without any range check in this method.
		mPartManager.deletePart(index);
		callbackSucc(callback);
	}

	/**
	 * 删除所有
	 */
	@UniJSMethod(uiThread = false)
	public void deleteAllParts(JSONObject options, UniJSCallback callback) {
		mPartManager.deleteAllParts();
		callbackSucc(callback);
	}

	/**
	 * 插入某一节
	 */
	@UniJSMethod(uiThread = false)
	public void insertPart(JSONObject options, UniJSCallback callback) {
		if (!options.containsKey("videoPath")||!options.containsKey("index")) {
			callbackParam(callback, "videoPath和index参数为必填");
			return;
		}
		String videoPath = options.getString("videoPath");
		int index = options.getIntValue("index");
		// The path and index go to the parts manager in that order; success is reported without
		// reading any result.
		mPartManager.insertPart(videoPath, index);
		callbackSucc(callback);
	}

	/**
	 * 申请相关权限。
	 *
	 * 这些权限在Android6.0及以上系统中是动态申请的
	 */
	private boolean checkPermission() {
		// Runtime permission requests exist from API 23 on; below that, true is returned at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA,
					Manifest.permission.RECORD_AUDIO,
			};
			List<String> permissionLists = new ArrayList<>();
			for (int i = 0; i < permissions.length; i++) {
				// Collects only the permissions not yet granted.
				if (ContextCompat.checkSelfPermission(getContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
					permissionLists.add(permissions[i]);
				}
			}
			if (permissionLists.size() != 0) {
				// Requests the missing permissions in one call with request code 1, which needs
				// getContext() to be an Activity for the cast. The request is asynchronous, so
				// false only means that a request was made.
				ActivityCompat.requestPermissions((Activity) getContext(), permissionLists.toArray(new String[permissionLists.size()]), 1);
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	/**
	 * 按屏幕密度把dp值换算为像素
	 */
	public int dipToPix(int dip) {
		// densityDpi / 160 gives the scale, and the product is truncated: 33 dp at 420 dpi is 33 ×
		// 2.625 = 86.625, giving 86 pixels.
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return (int)(dip * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * 设置licence的url以及key
	 */
	private void setLicenceUrl(String url, String key) {
		// Registers the url and key on the shared TXUGCBase instance, which init does before it
		// obtains the recorder.
		TXUGCBase.getInstance().setLicence(getContext(), url, key);
	}

	/**
	 * Parameter errors use the same {code, msg} shape as other failures; the overload without a
	 * code fixes it at 110.
	 */
	private void callbackParam(UniJSCallback callback,int code, String msg) {
		callbackFail(callback, code, msg);
	}

	private void callbackParam(UniJSCallback callback, String msg) {
		callbackFail(callback, 110, msg);
	}

	/**
	 * Success shape is {status}, where status is true or a boolean from the recorder. isKeep picks
	 * invokeAndKeepAlive so a callback can be reused, and both overloads below pass false for a
	 * one-time invoke.
	 */
	private void callbackSucc(UniJSCallback callback, Boolean status, Boolean isKeep) {
		JSONObject result = new JSONObject();
		result.put("status",status);
		if (isKeep) {
			callback.invokeAndKeepAlive(result);
		} else {
			callback.invoke(result);
		}
	}

	private void callbackSucc(UniJSCallback callback, Boolean status) {
		callbackSucc(callback, status, false);
	}

	private void callbackSucc(UniJSCallback callback) {
		callbackSucc(callback, true, false);
	}

	/**
	 * Failure shape is {code, msg}, always sent with invoke. code is either the recorder's return
	 * value or one of the fixed codes 110 and 911.
	 */
	private void callbackFail(UniJSCallback callback, int code, String msg) {
		JSONObject result = new JSONObject();
		result.put("code",code);
		result.put("msg",msg);
		callback.invoke(result);
	}

	private void callbackFail(UniJSCallback callback, String msg) {
		// 911 marks failures with no SDK code, such as a missing licence or rect.
		callbackFail(callback,911, msg);
	}
}
