/*
 * Checks RYVideoInfoReader's JS methods against a 1234-byte file of zeros used as a clip. It
 * covers the init refusal without docPath, file-size reporting, and single and batch frame
 * sampling into the doc folder. It also covers answers for a missing file and for an oddly named
 * path. The reader gets its SDK instance through the mWXSDKInstance field, not through a
 * constructor.
 */
package com.garviren.tencentav;

import static com.garviren.tencentav.Answers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RYVideoInfoReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsInfoAndSamples() throws Exception {
        RYVideoInfoReader reader = new RYVideoInfoReader();
        reader.mWXSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        Answers a = new Answers();
        reader.init(new JSONObject(), a);
        // Without docPath, init answers code 110.
        assertEquals(110, a.last().getIntValue("code"));

        File doc = tmp.newFolder("doc");
        File video = tmp.newFile("clip.mp4");
        Files.write(video.toPath(), new byte[1234]);
        reader.init(json("docPath", doc.getPath()), a);
        assertEquals(true, a.last().get("status"));

        reader.getVideoInfo(json("videoPath", video.getPath()), a);
        // The reported fileSize equals the byte count written above.
        assertEquals(1234, a.last().getJSONObject("videoInfo").getLongValue("fileSize"));

        reader.getSampleImage(json("videoPath", video.getPath(), "time", 2), a);
        // The image name is the file's base name plus the sample time, so clip.mp4 at time 2
        // becomes clip_2.png under tencentVideoInfoReader.
        assertEquals("_doc/tencentVideoInfoReader/clip_2.png", a.last().getString("image"));
        assertTrue(new File(doc, "tencentVideoInfoReader/clip_2.png").length() > 0);
        Bitmap shot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertEquals("_doc/shot.jpg", RYVideoInfoReaderDataModel.getInstance().jsImage(shot, "shot.jpg"));
        // For a file that does not exist, the image comes back as an empty string.
        reader.getSampleImage(json("videoPath", tmp.getRoot() + "/none.mp4", "time", 0), a);
        assertEquals("", a.last().getString("image"));
        // A path whose dot sits in a folder name and whose file has no extension still answers
        // status true.
        reader.getSampleImage(json("videoPath", tmp.getRoot() + "/v.d/clip", "time", 0), a);
        assertEquals(true, a.last().get("status"));

        Answers events = new Answers();
        reader.setSampleProcessListener(new JSONObject(), events);
        reader.getSampleImages(json("videoPath", video.getPath(), "count", 3), a);
        assertEquals(true, a.last().get("status"));
        // Batch sampling with count 3 sends one onSampleProcess event per frame, numbered from 0.
        // Frame number 2 gets the same clip_2.png name as the single sample above.
        JSONObject third = events.await(o -> o.getIntValue("number") == 2);
        assertEquals("_doc/tencentVideoInfoReader/clip_2.png", third.getString("image"));
        assertEquals(3, events.count("onSampleProcess"));
    }
}
