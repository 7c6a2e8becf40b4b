/*
 * Takes RYUGCJoiner through init, placing its video view, setting the path list, joining, listener
 * removal and destroy, with answers collected by Answers. init needs both rect and docPath; the
 * rect is scaled by the test's xhdpi density into the video view's layout params. Joined output is
 * written under docPath, and a path that climbs out of it is refused.
 */
package com.garviren.tencentav;

import static com.garviren.tencentav.Answers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXVideoEditConstants;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class RYUGCJoinerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void joinsVideosInsideDocPath() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RYUGCJoiner joiner = new RYUGCJoiner(new UniSDKInstance(activity), new AbsVContainer(), new AbsComponentData());
        joiner.createView();
        Answers a = new Answers();
        JSONObject licence = json("url", "https://127.0.0.1/TXUgcSDK.licence", "key", "k");
        JSONObject rect = json("x", 10, "y", 20, "w", 100, "h", 50);
        String doc = tmp.newFolder("doc").getPath();
        joiner.init(json("licence", licence, "docPath", doc), a);
        // Without rect, init answers with code 110.
        assertEquals(110, a.last().getIntValue("code"));
        joiner.init(json("licence", licence, "rect", rect, "docPath", doc), a);
        assertEquals(true, a.last().get("status"));
        ViewGroup container = joiner.getHostView().findViewById(R.id.container);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getChildAt(0).getLayoutParams();
        assertTrue(container.getChildAt(0) instanceof TXCloudVideoView);
        // At xhdpi the density is 2, so w 100 becomes a width of 200 and y 20 becomes a top margin
        // of 40.
        assertEquals(200, params.width);
        assertEquals(40, params.topMargin);

        File one = tmp.newFile("one.mp4");
        File two = tmp.newFile("two.mp4");
        Files.write(one.toPath(), new byte[1000]);
        Files.write(two.toPath(), new byte[500]);
        joiner.setVideoPathList(json("pathList", new JSONArray(Arrays.asList(one.getPath(), tmp.getRoot() + "/none.mp4"))), a);
        // A list containing a missing file is refused with code -2, and two existing files are
        // accepted.
        assertEquals(-2, a.last().getIntValue("code"));
        joiner.setVideoPathList(json("pathList", new JSONArray(Arrays.asList(one.getPath(), two.getPath()))), a);
        assertEquals(true, a.last().get("status"));

        Answers events = new Answers();
        joiner.setJoinerListener(new JSONObject(), events);
        joiner.joinVideo(json("mode", 3, "path", "out/joined.mp4"), a);
        assertEquals(true, a.last().get("status"));
        assertEquals(0, events.await("onJoinComplete").getJSONObject("result").getIntValue("retCode"));
        assertTrue(events.count("onJoinProgresss") > 0);
        // The joined file holds 1500 bytes, the 1000 and 500 of the inputs together.
        assertEquals(1500, new File(doc, "out/joined.mp4").length());
        joiner.joinVideo(json("mode", 3, "path", "../joined.mp4"), a);
        // "../joined.mp4" points outside docPath and is refused with code 110.
        assertEquals(110, a.last().getIntValue("code"));
        // Mode 3 maps to the 720P compression constant, and the unknown mode 5 maps to -1.
        assertEquals(TXVideoEditConstants.VIDEO_COMPRESSED_720P, RYUGCJoinerDataModel.getInstance().hyVideoCompressed(3));
        assertEquals(-1, RYUGCJoinerDataModel.getInstance().hyVideoCompressed(5));

        joiner.removeJoinerListener(new JSONObject(), a);
        assertEquals(true, a.last().get("status"));
        joiner.destroy(new JSONObject(), a);
        // destroy removes the video view from the container.
        assertEquals(0, container.getChildCount());
    }
}
