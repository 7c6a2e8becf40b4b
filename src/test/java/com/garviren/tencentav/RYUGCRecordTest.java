/*
 * Drives one RYUGCRecord component through its JS-facing lifecycle in a single Robolectric test:
 * licence-gated init, camera preview, a paused and resumed recording into a temporary doc folder,
 * part management, background music, snapshots and destroy. Direct answers go to one Answers
 * object, and the assertions read its latest entry. Events go to separate Answers objects that the
 * test waits on. The steps depend on order: init must succeed before recording, preview must run
 * before recording, and each listener is registered before the event it awaits.
 */
package com.garviren.tencentav;

import static com.garviren.tencentav.Answers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class RYUGCRecordTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsPartsAndCompletes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // createView builds the host view, and the next line attaches it to the activity before
        // any camera call is made.
        RYUGCRecord record = new RYUGCRecord(new UniSDKInstance(activity), new AbsVContainer(), new AbsComponentData());
        record.createView();
        activity.setContentView(record.getHostView());
        Answers a = new Answers();
        String doc = tmp.newFolder("doc").getPath();
        // This first init has no licence, so it is refused with exactly one answer carrying the
        // licence-required message.
        record.init(json("docPath", doc), a);
        assertEquals(1, a.all.size());
        assertEquals("licence参数为必填", a.last().getString("msg"));
        AuthServer auth = new AuthServer(0);
        // The auth address reaches init only through this system property. The finally block
        // clears it even if init throws, so later tests never see it.
        System.setProperty("ryav.auth.url", auth.baseUrl());
        try {
            record.init(json("isServerAuth", true, "licence", json("url", "https://127.0.0.1/l", "key", "k"), "docPath", doc), a);
        } finally {
            System.clearProperty("ryav.auth.url");
            auth.stop();
        }
        assertEquals(true, a.last().get("status"));

        Answers events = new Answers();
        record.setRecordListener(new JSONObject(), events);
        // startRecord before any preview answers code -1.
        record.startRecord(new JSONObject(), a);
        assertEquals(-1, a.last().getIntValue("code"));
        JSONObject preview = json("rect", json("x", 0, "y", 0, "w", 90, "h", 160), "config", json("videoQuality", 1, "maxDuration", 60));
        record.startCameraSimplePreview(preview, a);
        assertEquals(true, a.last().get("status"));
        // A second preview while the first still runs is refused, and the message asks for
        // stopCameraPreview first.
        record.startCameraSimplePreview(preview, a);
        assertEquals("摄像头尚未关闭 请先调用stopCameraPreview关闭", a.last().getString("msg"));

        String video = doc + "/rec/video.mp4";
        String cover = doc + "/rec/cover.png";
        // Only doc exists at this point, so the recorder has to create the rec folder, the parts
        // folder and the cover location itself.
        record.startRecordWithFolderAndCover(json("videoPath", video, "videoPartsFolder", doc + "/rec/parts", "coverPath", cover), a);
        assertEquals(true, a.last().get("status"));
        // Waiting for a progress event makes sure the pause lands mid-recording. The pause and
        // resume leave two parts, which the part list shows later.
        events.await("onRecordProgress");
        record.pauseRecord(new JSONObject(), a);
        record.resumeRecord(new JSONObject(), a);
        record.stopRecord(new JSONObject(), a);
        assertEquals(true, a.last().get("status"));
        JSONObject result = events.await("onRecordComplete").getJSONObject("recordResult");
        assertEquals(video, result.getString("videoPath"));
        assertTrue(new File(video).exists() && new File(cover).length() > 0);

        // Part answers get their own Answers, so last() there reads the path list or the delete
        // event, not the record answers.
        Answers parts = new Answers();
        record.getVideoPathList(new JSONObject(), parts);
        assertEquals(2, parts.last().getJSONArray("pathList").size());
        record.setPartManagerListener(new JSONObject(), parts);
        record.deleteLastPart(new JSONObject(), a);
        parts.await("onDeleteLastPart");
        record.getVideoPathList(new JSONObject(), parts);
        assertEquals(1, parts.last().getJSONArray("pathList").size());

        Answers bgm = new Answers();
        record.setBGMListener(new JSONObject(), bgm);
        // The clip just recorded is reused as background music. Completion must report errCode 0.
        record.setBGM(json("path", video), a);
        record.playBGMFromTime(json("startTime", 0, "endTime", 200), a);
        assertEquals(true, a.last().get("status"));
        assertEquals(0, bgm.await("onBGMComplete").getIntValue("errCode"));

        record.snapshot(new JSONObject(), a);
        // The returned path starts with "_doc/". substring(5) strips those five characters, so
        // "_doc/tencentUGCRecord/x.png" resolves to doc/tencentUGCRecord/x.png.
        assertTrue(a.last().getString("path").startsWith("_doc/tencentUGCRecord/"));
        assertTrue(new File(doc, a.last().getString("path").substring(5)).length() > 0);
        Bitmap shot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // No path is set on the data model here. This relies on the singleton already holding the
        // doc path from the earlier init, and jsImage returns the relative name prefixed with
        // "_doc/".
        assertEquals("_doc/shots/a.jpg", RYUGCRecordDataModel.getInstance().jsImage(shot, "shots/a.jpg"));

        // Reflection checks that destroy is exposed to JS and that stopCameraPreview is flagged to
        // run on the UI thread.
        assertTrue(RYUGCRecord.class.getMethod("destroy", JSONObject.class, UniJSCallback.class).isAnnotationPresent(UniJSMethod.class));
        assertTrue(RYUGCRecord.class.getMethod("stopCameraPreview", JSONObject.class, UniJSCallback.class).getAnnotation(UniJSMethod.class).uiThread());
        record.destroy(new JSONObject(), a);
        assertEquals(true, a.last().get("status"));
    }
}
