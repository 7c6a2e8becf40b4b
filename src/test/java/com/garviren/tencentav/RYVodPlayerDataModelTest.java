/*
 * Checks the RYVodPlayerDataModel singleton. Its lookup methods map JS numbers to player values
 * and answer -1 outside their tables. jsBitrateItemList copies TXBitrateItem fields into JSON
 * objects and gives an empty array for null. jsImage saves a bitmap under the path set by setPath
 * and returns the relative name prefixed with "_doc/".
 */
package com.garviren.tencentav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.tencent.rtmp.TXBitrateItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RYVodPlayerDataModelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mapsValuesAndSavesImages() {
        RYVodPlayerDataModel model = RYVodPlayerDataModel.getInstance();
        assertEquals(1, model.hyPlayerType(1));
        assertEquals(-1, model.hyPlayerType(2));
        // Render mode is a swap: JS 0 maps to 1 and JS 1 maps to 0, while 2 has no mapping.
        assertEquals(1, model.hyRenderMode(0));
        assertEquals(0, model.hyRenderMode(1));
        assertEquals(-1, model.hyRenderMode(2));
        // Rotation 3 gives 270 degrees, and 4 is out of range.
        assertEquals(270, model.hyRenderRotation(3));
        assertEquals(-1, model.hyRenderRotation(4));

        TXBitrateItem item = new TXBitrateItem();
        item.index = 2;
        item.width = 1280;
        item.height = 720;
        item.bitrate = 1500;
        JSONArray items = model.jsBitrateItemList(Arrays.asList(item));
        assertEquals(720, items.getJSONObject(0).getIntValue("height"));
        assertEquals(1500, items.getJSONObject(0).getIntValue("bitrate"));
        // A null list yields an empty array rather than an exception.
        assertEquals(0, model.jsBitrateItemList(null).size());

        model.setPath(tmp.getRoot() + "/doc");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The file is written at doc/shots/a.png, and the answer repeats the given name after
        // "_doc/".
        assertEquals("_doc/shots/a.png", model.jsImage(bitmap, "shots/a.png"));
        assertTrue(new File(tmp.getRoot(), "doc/shots/a.png").length() > 0);
        assertEquals("_doc/shots/b.jpg", model.jsImage(bitmap, "shots/b.jpg"));
        // A .jpg name and a name with no extension are both accepted and echoed back unchanged.
        assertEquals("_doc/shots/c", model.jsImage(bitmap, "shots/c"));
    }
}
