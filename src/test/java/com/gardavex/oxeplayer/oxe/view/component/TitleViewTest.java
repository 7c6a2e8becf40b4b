/*
 * Drives TitleView's title bar and its DLNA, more-menu, user and time panels inside a Robolectric
 * Activity. The nested Player records each call TitleView makes on the ControlWrapper and lets
 * tests switch full-screen and cutout state. Every listener TitleView accepts feeds the heard
 * list, so tests read the newest JSON action, Boolean toggle or chosen Device from it. setUp
 * attaches the player, registers the listeners, sets the content view and then runs the main
 * looper so that queued work is done. The DLNA tests aim discovery at a local DlnaRenderer, or at
 * a silent UDP port, through "dlna.ssdp.address" and poll with waitFor.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.oxeplayer.OxDlnaDv;
import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.bean.User;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.upnp.upnp.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DlnaRenderer;

@RunWith(RobolectricTestRunner.class)
public class TitleViewTest {

    /** The hosting player: records what TitleView asks of it. */
    static class Player extends ControlWrapper {
        /**
         * Starts true, so a fresh view behaves as full screen; stopFullScreen flips it, which is
         * why a second back click adds no call.
         */
        boolean full = true;
        boolean cutout;
        final List<String> calls = new ArrayList<>();

        @Override public boolean isFullScreen() { return full; }
        @Override public void stopFullScreen() { full = false; calls.add("stopFullScreen"); }
        @Override public void setScreenScaleType(int type) { calls.add("scale " + type); }
        @Override public void start() { calls.add("start"); }
        @Override public void pause() { calls.add("pause"); }
        @Override public void show() { calls.add("show"); }
        @Override public void hide() { calls.add("hide"); }
        @Override public boolean hasCutout() { return cutout; }
        /**
         * The fixed 30 is the padding that playerStatesAndCutout expects on the cutout side.
         */
        @Override public int getCutoutHeight() { return 30; }
    }

    private Activity activity;
    private TitleView view;
    private final Player player = new Player();
    /**
     * Receives JSON objects from the action listener, Booleans from the dun and loop listeners,
     * and the picked Device from setListener.
     */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume so that the views sit in a
        // resumed window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new TitleView(activity);
        view.attach(player);
        view.setOnActionListener(heard::add);
        view.setDunListener(heard::add);
        view.setLoopListener(heard::add);
        view.setListener(heard::add);
        activity.setContentView(view);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View v(int id) {
        return view.findViewById(id);
    }

    private void click(int id) {
        // performClick returns true only when a click listener is set, so this also fails on
        // unwired views.
        assertTrue(v(id).performClick());
    }

    /**
     * Polls for up to 10 seconds, running the main looper and sleeping 20 ms so that background
     * discovery can progress; the final assert fails if the condition never became true.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private JSONObject lastJson() {
        // The cast throws if the newest entry is a Boolean or Device, so call this only right
        // after a JSON-sending action.
        return (JSONObject) heard.get(heard.size() - 1);
    }

    @Test
    public void titleBar() throws Exception {
        assertEquals(GONE, v(R.id.title_top_container).getVisibility());
        // Showing the bar in full screen reveals the top container with the icon back button and
        // hides the text back.
        view.onVisibilityChanged(true, null);
        assertEquals(VISIBLE, v(R.id.title_top_container).getVisibility());
        assertEquals(VISIBLE, v(R.id.back).getVisibility());
        assertEquals(GONE, v(R.id.tv_back).getVisibility());
        view.setTitle("第3集 晨练");
        assertEquals("第3集 晨练", ((TextView) v(R.id.title)).getText().toString());

        // The first back click requests portrait and leaves full screen; now that full is false,
        // the second click makes no player call.
        click(R.id.back);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(Arrays.asList("stopFullScreen"), player.calls);
        click(R.id.back);
        assertEquals(1, player.calls.size());

        click(R.id.tv_back);
        // The text back and more buttons both send JSON actions, with codes 0 and 35.
        assertEquals(0, lastJson().getInt("code"));
        click(R.id.iv_more);
        assertEquals(35, lastJson().getInt("code"));

        // The click toggles selection and reports the new state; dunmakuClick(false) sets the
        // state directly and reports it too.
        click(R.id.iv_dunmaku);
        assertEquals(true, heard.get(heard.size() - 1));
        assertTrue(v(R.id.iv_dunmaku).isSelected());
        view.dunmakuClick(false);
        assertEquals(false, heard.get(heard.size() - 1));
        assertFalse(v(R.id.iv_dunmaku).isSelected());

        // Locking hides the top container, and unlocking brings it back.
        view.onLockStateChanged(true);
        assertEquals(GONE, v(R.id.title_top_container).getVisibility());
        view.onLockStateChanged(false);
        assertEquals(VISIBLE, v(R.id.title_top_container).getVisibility());
    }

    @Test
    public void buttonConfigsFollowFullAndSmallMode() throws Exception {
        // As the assertions show, the three configs govern the dlna, more and danmaku buttons in
        // that order; the third has no "small" key yet stays visible in small mode.
        view.showShotDlna(new JSONObject("{\"full\":true,\"small\":false}"),
                new JSONObject("{\"full\":false,\"small\":true}"), new JSONObject("{\"full\":true}"));
        view.onVisibilityChanged(true, null);
        assertEquals(VISIBLE, v(R.id.iv_dlna).getVisibility());
        assertEquals(GONE, v(R.id.iv_more).getVisibility());
        assertEquals(VISIBLE, v(R.id.iv_dunmaku).getVisibility());
        // The title is opaque in full screen and fully transparent in small mode.
        assertEquals(1f, v(R.id.title).getAlpha(), 0);

        player.full = false;
        // Hiding and showing again makes onVisibilityChanged re-read the player's mode, now small
        // with showBack on.
        view.showBack(true);
        view.onVisibilityChanged(false, null);
        view.onVisibilityChanged(true, null);
        assertEquals(GONE, v(R.id.iv_dlna).getVisibility());
        assertEquals(VISIBLE, v(R.id.iv_more).getVisibility());
        assertEquals(VISIBLE, v(R.id.iv_dunmaku).getVisibility());
        assertEquals(GONE, v(R.id.back).getVisibility());
        assertEquals(VISIBLE, v(R.id.tv_back).getVisibility());
        assertEquals(VISIBLE, v(R.id.dlna_back).getVisibility());
        assertEquals(0f, v(R.id.title).getAlpha(), 0);

        click(R.id.dlna_back);
        // dlna_back sends the same code 0 as tv_back.
        assertEquals(0, lastJson().getInt("code"));
    }

    @Test
    public void playerStatesAndCutout() {
        // lp is the view's live LayoutParams object, so later reads see the margins TitleView
        // writes.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v(R.id.title_container).getLayoutParams();
        view.onPlayerStateChanged(11);
        // State 11 with the player in full screen sets margins of 60 and 100, shows the top and
        // time rows and selects the title; state 10 in small mode sets 100 and 10.
        assertEquals(60, lp.leftMargin);
        assertEquals(100, lp.rightMargin);
        assertEquals(VISIBLE, v(R.id.title_top_container).getVisibility());
        assertEquals(VISIBLE, v(R.id.layout_time).getVisibility());
        assertTrue(v(R.id.title).isSelected());
        assertEquals(0, v(R.id.title_container).getPaddingLeft());

        player.full = false;
        view.onPlayerStateChanged(10);
        assertEquals(100, lp.leftMargin);
        assertEquals(10, lp.rightMargin);
        assertEquals(GONE, v(R.id.title_top_container).getVisibility());
        assertEquals(INVISIBLE, v(R.id.layout_time).getVisibility());
        assertFalse(v(R.id.title).isSelected());

        // With a cutout, landscape pads the left side by the cutout height of 30, reverse
        // landscape pads the right, and portrait clears the padding.
        player.cutout = true;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        view.onPlayerStateChanged(11);
        assertEquals(30, v(R.id.title_container).getPaddingLeft());
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        view.onPlayerStateChanged(11);
        assertEquals(0, v(R.id.title_container).getPaddingLeft());
        assertEquals(30, v(R.id.title_container).getPaddingRight());
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        view.onPlayerStateChanged(11);
        assertEquals(0, v(R.id.title_container).getPaddingRight());
    }

    @Test
    public void dlnaPanelFindsAndPicksRenderer() throws Exception {
        DlnaRenderer renderer = new DlnaRenderer(0, "客厅电视", 600);
        System.setProperty("dlna.ssdp.address", renderer.ssdpAddress());
        try {
            click(R.id.iv_dlna);
            // Opening the DLNA panel pauses the player and hides its controls.
            assertEquals(Arrays.asList("pause", "hide"), player.calls);
            assertEquals(VISIBLE, v(R.id.dlna_layout).getVisibility());
            GridView grid = (GridView) v(R.id.dlna_gridView);
            // Waits until discovery has posted the one renderer into the grid; the search layout
            // is hidden by then.
            waitFor(() -> grid.getVisibility() == VISIBLE && grid.getChildCount() == 1);
            assertEquals(INVISIBLE, v(R.id.dnla_search_layout).getVisibility());
            assertEquals("客厅电视", ((TextView) grid.getChildAt(0)).getText().toString());

            assertTrue(grid.getChildAt(0).performClick());
            assertEquals(GONE, v(R.id.dlna_layout).getVisibility());
            // Picking the device closes the panel, runs start and show, then pause and hide again,
            // and hands the Device to the setListener listener as the first heard entry.
            assertEquals(Arrays.asList("pause", "hide", "start", "show", "pause", "hide"), player.calls);
            assertEquals(renderer.uuid(), ((Device) heard.get(0)).getUUID());
        } finally {
            renderer.stop();
        }
    }

    @Test
    public void dlnaPanelNoneFoundRetriesAndCloses() throws Exception {
        // An empty device list means the panel opens with nothing found before.
        OxDlnaDv.getInstance().setmMultiData(new ArrayList<>());
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty("dlna.ssdp.address", "127.0.0.1:" + silent.getLocalPort());
            // The silent socket stays open only until the not-found view appears.
            view.showDlnaView();
            waitFor(() -> v(R.id.dlna_not_find).getVisibility() == VISIBLE);
        }
        assertEquals(INVISIBLE, v(R.id.dlna_loading).getVisibility());
        assertEquals(INVISIBLE, v(R.id.dlna_loading_info).getVisibility());
        assertEquals(INVISIBLE, v(R.id.dlna_gridView).getVisibility());

        DlnaRenderer renderer = new DlnaRenderer(0, "卧室电视", 600);
        System.setProperty("dlna.ssdp.address", renderer.ssdpAddress());
        try {
            // Tapping not-found starts a new search at the renderer's address and shows the
            // loading view again.
            click(R.id.dlna_not_find);
            idle();
            assertEquals(INVISIBLE, v(R.id.dlna_not_find).getVisibility());
            assertEquals(VISIBLE, v(R.id.dlna_loading).getVisibility());
            GridView grid = (GridView) v(R.id.dlna_gridView);
            waitFor(() -> grid.getChildCount() == 1);
            assertEquals("卧室电视", ((TextView) grid.getChildAt(0)).getText().toString());
        } finally {
            renderer.stop();
        }
        // Cleared so that only calls from closing the panel remain: tapping the panel layout
        // closes it and runs start and show.
        player.calls.clear();
        click(R.id.dlna_layout);
        assertEquals(GONE, v(R.id.dlna_layout).getVisibility());
        assertEquals(Arrays.asList("start", "show"), player.calls);
    }

    @Test
    public void moreMenu() {
        view.showMoreMenu();
        assertEquals(VISIBLE, v(R.id.layout_more).getVisibility());
        // The first click closes the menu, selects the button and sets scale 0, and the next sets
        // 5. After setScreenType(0) a click gives 5, and after setScreenType(5) it gives 0.
        click(R.id.iv_screen);
        assertEquals(GONE, v(R.id.layout_more).getVisibility());
        assertTrue(v(R.id.iv_screen).isSelected());
        click(R.id.iv_screen);
        assertEquals(Arrays.asList("scale 0", "scale 5"), player.calls);
        view.setScreenType(0);
        click(R.id.iv_screen);
        view.setScreenType(5);
        click(R.id.iv_screen);
        assertEquals(Arrays.asList("scale 0", "scale 5", "scale 5", "scale 0"), player.calls);

        view.showMoreMenu();
        // The loop click reports true and selects the button; setLoopState(false) resets it
        // without reporting, so the next click reports true again.
        click(R.id.iv_loop);
        assertEquals(Arrays.asList(true), heard);
        assertTrue(v(R.id.iv_loop).isSelected());
        assertEquals(GONE, v(R.id.layout_more).getVisibility());
        view.setLoopState(false);
        click(R.id.iv_loop);
        assertEquals(Arrays.asList(true, true), heard);

        view.showMoreMenu();
        // Tapping the menu background closes it.
        click(R.id.layout_more);
        assertEquals(GONE, v(R.id.layout_more).getVisibility());
    }

    @Test
    public void userPanel() throws Exception {
        // The first list is a resizable ArrayList; the second, from Arrays.asList, is fixed-size.
        view.updateUsers(new ArrayList<>(Arrays.asList(new User("u1", "小明", "a1.png"), new User("u2", "小红", "a2.png"))),
                Arrays.asList(new User("p1", "管理员", "p1.png")));
        view.addUser(new User("u3", "小刚", "a3.png"));
        // Two users plus the added one give the count text "(3)", and the grid shows three
        // children once the looper runs.
        assertEquals("(3)", ((TextView) v(R.id.iv_number)).getText().toString());
        view.showUserLabel();
        assertEquals(VISIBLE, v(R.id.user_layout).getVisibility());
        idle();
        GridView grid = (GridView) v(R.id.user_gridView);
        assertEquals(3, grid.getChildCount());
        assertEquals("小刚", ((TextView) grid.getChildAt(2)).getText().toString());
        // Clicking the second user sends code 21 with that user's id, name and avatar.
        assertTrue(grid.getChildAt(1).performClick());
        JSONObject o = lastJson();
        assertEquals(21, o.getInt("code"));
        assertEquals("u2", o.getString("userId"));
        assertEquals("小红", o.getString("name"));
        assertEquals("a2.png", o.getString("avatar"));

        assertTrue(v(R.id.bt_user).isSelected());
        // bt_pm and bt_user switch the selection and swap the grid's adapter contents.
        click(R.id.bt_pm);
        assertTrue(v(R.id.bt_pm).isSelected());
        assertFalse(v(R.id.bt_user).isSelected());
        assertEquals(1, grid.getAdapter().getCount());
        click(R.id.bt_user);
        assertEquals(2, grid.getAdapter().getCount());

        view.hideUserLabel();
        assertEquals(GONE, v(R.id.user_layout).getVisibility());
        view.showUserLabel();
        // bt_number also closes the user panel.
        click(R.id.bt_number);
        assertEquals(GONE, v(R.id.user_layout).getVisibility());
    }

    @Test
    public void timeAndProgressRow() {
        view.showTime();
        view.showProgress();
        assertEquals(VISIBLE, v(R.id.layout_time).getVisibility());
        assertEquals(VISIBLE, v(R.id.tv_progress).getVisibility());
        assertEquals(VISIBLE, v(R.id.tv_info).getVisibility());
        view.updateTime("12:30");
        assertEquals("12:30", ((TextView) v(R.id.tv_time)).getText().toString());
        // updateProgress(45) leaves the main progress at 0 and sets the secondary progress to 450,
        // ten times the input.
        view.updateProgress(45);
        ProgressBar bar = (ProgressBar) v(R.id.tv_progress);
        assertEquals(0, bar.getProgress());
        assertEquals(450, bar.getSecondaryProgress());

        // In small mode, showTime and showProgress leave both rows invisible.
        player.full = false;
        view.showTime();
        view.showProgress();
        assertEquals(INVISIBLE, v(R.id.layout_time).getVisibility());
        assertEquals(INVISIBLE, v(R.id.tv_time).getVisibility());
        assertEquals(INVISIBLE, v(R.id.tv_progress).getVisibility());
        assertEquals(INVISIBLE, v(R.id.tv_info).getVisibility());
    }
}
