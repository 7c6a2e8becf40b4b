/*
 * Takes RYUGCEditor through init, setting the video path, sample extraction, a picture list,
 * generation and destroy in one test, checking each answer through Answers. docPath is a temporary
 * folder, and both sample images and generated output land under it; sample images are reported
 * with a "_doc/" prefix in place of that folder. Separate Answers instances keep direct replies
 * apart from sample and generate events.
 */
package com.garviren.tencentav;

import static com.garviren.tencentav.Answers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RYUGCEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void editsAndGeneratesUnderDocPath() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RYUGCEditor editor = new RYUGCEditor(new UniSDKInstance(activity), new AbsVContainer(), new AbsComponentData());
        editor.createView();
        Answers a = new Answers();
        JSONObject licence = json("url", "https://127.0.0.1/TXUgcSDK.licence", "key", "k");
        JSONObject rect = json("x", 0, "y", 0, "w", 100, "h", 50);
        String doc = tmp.newFolder("doc").getPath();
        // init needs both rect and docPath: with either missing the answer is code 110, and with
        // both the status is true.
        editor.init(json("licence", licence, "rect", rect), a);
        assertEquals(110, a.last().getIntValue("code"));
        editor.init(json("licence", licence, "docPath", doc), a);
        assertEquals(110, a.last().getIntValue("code"));
        editor.init(json("licence", licence, "rect", rect, "docPath", doc), a);
        assertEquals(true, a.last().get("status"));

        File video = tmp.newFile("clip.mp4");
        // 3000 zero bytes; the generated file is later expected to be exactly this size.
        Files.write(video.toPath(), new byte[3000]);
        editor.setVideoPath(json("videoPath", tmp.getRoot() + "/none.mp4"), a);
        // A missing file is refused with a message, while an existing file is accepted.
        assertEquals("视频文件不存在", a.last().getString("msg"));
        editor.setVideoPath(json("videoPath", video.getPath()), a);
        assertEquals(true, a.last().get("status"));

        Answers samples = new Answers();
        editor.setSampleProcessListener(new JSONObject(), samples);
        editor.getSampleImagesWithCount(json("count", 2, "width", 40, "height", 30), a);
        // count 2 gives indexes 0 and 1; each image is saved as clip_<index>.png under
        // tencentVideoInfoReader in docPath, at the requested height of 30.
        assertEquals("_doc/tencentVideoInfoReader/clip_1.png", samples.await(o -> o.getIntValue("index") == 1).getString("image"));
        assertEquals(30, BitmapFactory.decodeFile(doc + "/tencentVideoInfoReader/clip_1.png").getHeight());
        editor.getSampleImagesWithTimes(json("times", new JSONArray(Arrays.asList(500, 1500)), "width", 40, "height", 30), a);
        // Time-based samples are named by time, so 500 and 1500 give clip_500.png and
        // clip_1500.png; with the two count samples that makes four onSampleProcess events.
        assertEquals("_doc/tencentVideoInfoReader/clip_1500.png", samples.await(o -> o.getIntValue("time") == 1500).getString("image"));
        assertEquals(4, samples.count("onSampleProcess"));
        // A file named clip with no extension, in a folder whose name has a dot, still produces a
        // sample event with count 1.
        File bare = new File(tmp.newFolder("v.d"), "clip");
        Files.write(bare.toPath(), new byte[10]);
        editor.setVideoPath(json("videoPath", bare.getPath()), a);
        editor.getSampleImagesWithCount(json("count", 1, "width", 4, "height", 4), a);
        samples.await(o -> o.getIntValue("count") == 1);
        // Switches back to the 3000-byte clip so that generation below works from it.
        editor.setVideoPath(json("videoPath", video.getPath()), a);

        editor.setPictureList(json("pictureList", new JSONArray(Arrays.asList(doc + "/tencentVideoInfoReader/clip_0.png",
                doc + "/tencentVideoInfoReader/clip_1.png")), "fps", 20), a);
        // A picture list with fps 20 is answered with code -1.
        assertEquals(-1, a.last().getIntValue("code"));

        Answers events = new Answers();
        editor.setGenerateListener(new JSONObject(), events);
        // The relative output path resolves under docPath, and mode 3 produces a file of the same
        // 3000 bytes as the input.
        editor.generateVideo(json("mode", 3, "path", "out/edited.mp4"), a);
        assertEquals(true, a.last().get("status"));
        assertEquals(0, events.await("onGenerateComplete").getJSONObject("result").getIntValue("retCode"));
        assertTrue(events.count("onGenerateProgress") > 0);
        assertEquals(3000, new File(doc, "out/edited.mp4").length());
        editor.destroy(new JSONObject(), a);
        assertEquals(true, a.last().get("status"));
    }
}
