/*
 * Builds the player's top bar as a control component: a title row with back, danmaku, cast and
 * more buttons, a more-menu panel with scale and loop toggles, a DLNA device picker, and a user
 * list panel with a clock and a progress bar. The host player hands it a ControlWrapper through
 * attach, and the handlers that pause, resume, hide, show or leave fullscreen all go through that
 * wrapper, so attach must run before any click or state callback reaches the view. Player states
 * 10 and 11 rearrange the title container, and setIsSH then picks which buttons show from the
 * fullscreen flag, showBack and the three JSON configs given to showShotDlna. Clicks leave the
 * view as JSONObjects through OnActionListener, or as booleans and devices through the loop,
 * danmaku and DLNA listener interfaces.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.oxeplayer.OxDlnaDv;
import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.dlna.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.oxe.adapter.DlnaAdapter;
import com.gardavex.oxeplayer.oxe.adapter.UserAdapter;
import com.gardavex.oxeplayer.oxe.bean.User;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.IControlComponent;
import com.gardavex.oxeplayer.oxe.exo.player.PlayerUtils;
import com.gardavex.oxeplayer.oxe.widget.LineGridView;
import com.gardavex.oxeplayer.oxe.widget.MarqueeTextView;
import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 顶部标题栏
 */
public class TitleView extends FrameLayout implements IControlComponent {

    /**
     * Set only by attach and null until then; the click handlers, showTime, showProgress,
     * showDlnaView and setIsSH all dereference it.
     */
    private ControlWrapper mControlWrapper;
    protected boolean forceDeviceOrientation;


    /**
     * Inflates layout_title_view into this view before any findViewById, since every bound view
     * comes from that layout. DLNA views are bound first, then the title row, the more menu and
     * the user panel.
     */
    public TitleView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_title_view, this, true);
        initDlnaView();
        mTitleTopContainer = (RelativeLayout) findViewById(R.id.title_top_container);
        mTitleContainer = (LinearLayout) findViewById(R.id.title_container);
        // The top container starts GONE so that the first onVisibilityChanged(true) passes its
        // GONE check and shows it with the animation.
        mTitleTopContainer.setVisibility(View.GONE);
        back = findViewById(R.id.back);
        tv_back = findViewById(R.id.tv_back);
        // Acts only in fullscreen: it requests portrait orientation and then leaves fullscreen.
        // Outside fullscreen a click does nothing.
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = PlayerUtils.scanForActivity(getContext());
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                }
            }
        });
        // Instead of changing the player, this reports to the host: it sends {"text": back button
        // click event, "code": 0} to the listener if one is set. A JSONException is swallowed, so
        // in that case no event is sent.
        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("text", "返回按钮点击事件");
                    o.put("code", 0);
                    if (listener != null) {
                        listener.onClick(o);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mTitle = (MarqueeTextView) findViewById(R.id.title);
        moreBtn = findViewById(R.id.iv_more);
        // Sends an event with code 35 to the host and does not open the more panel itself; the
        // panel appears only when showMoreMenu is called.
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("text", "按钮点击事件");
                    o.put("code", 35);
                    if (listener != null) {
                        listener.onClick(o);
                    }
                } catch (JSONException e) {
                }
            }
        });
        dunmakuBtn = findViewById(R.id.iv_dunmaku);
        // The listener receives the new state (the negation of the current selection) before the
        // button flips, so both end up agreeing. For example, an unselected button passes true and
        // then becomes selected.
        dunmakuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dunListener != null)
                    dunListener.onClick(!dunmakuBtn.isSelected());
                dunmakuBtn.setSelected(!dunmakuBtn.isSelected());
            }
        });
        dlan = findViewById(R.id.iv_dlna);
        // Opens the DLNA picker, which pauses playback and hides the controls before discovery
        // starts.
        dlan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaView();
            }
        });
        initMoreView();
        initUserView();
    }

    /**
     * Runs the same setup as the single-argument constructor; a change to one of the three
     * constructors has to be copied to the others.
     */
    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_title_view, this, true);
        initDlnaView();
        mTitleTopContainer = (RelativeLayout) findViewById(R.id.title_top_container);
        mTitleContainer = (LinearLayout) findViewById(R.id.title_container);
        mTitleTopContainer.setVisibility(View.GONE);
        back = findViewById(R.id.back);
        tv_back = findViewById(R.id.tv_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = PlayerUtils.scanForActivity(getContext());
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                }
            }
        });
        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("text", "返回按钮点击事件");
                    o.put("code", 0);
                    if (listener != null) {
                        listener.onClick(o);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mTitle = (MarqueeTextView) findViewById(R.id.title);
        moreBtn = findViewById(R.id.iv_more);
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("text", "按钮点击事件");
                    o.put("code", 35);
                    if (listener != null) {
                        listener.onClick(o);
                    }
                } catch (JSONException e) {
                }
            }
        });
        dunmakuBtn = findViewById(R.id.iv_dunmaku);
        dunmakuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dunListener != null)
                    dunListener.onClick(!dunmakuBtn.isSelected());
                dunmakuBtn.setSelected(!dunmakuBtn.isSelected());
            }
        });
        dlan = findViewById(R.id.iv_dlna);
        dlan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaView();
            }
        });
        initMoreView();
        initUserView();
    }

    /**
     * Same setup as the other two constructors, with a default style attribute passed to
     * FrameLayout.
     */
    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_title_view, this, true);
        initDlnaView();
        mTitleTopContainer = (RelativeLayout) findViewById(R.id.title_top_container);
        mTitleContainer = (LinearLayout) findViewById(R.id.title_container);
        mTitleTopContainer.setVisibility(View.GONE);
        back = findViewById(R.id.back);
        tv_back = findViewById(R.id.tv_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = PlayerUtils.scanForActivity(getContext());
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                }
            }
        });
        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("text", "返回按钮点击事件");
                    o.put("code", 0);
                    if (listener != null) {
                        listener.onClick(o);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mTitle = (MarqueeTextView) findViewById(R.id.title);
        moreBtn = findViewById(R.id.iv_more);
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("text", "按钮点击事件");
                    o.put("code", 35);
                    if (listener != null) {
                        listener.onClick(o);
                    }
                } catch (JSONException e) {
                }
            }
        });
        dunmakuBtn = findViewById(R.id.iv_dunmaku);
        dunmakuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dunListener != null)
                    dunListener.onClick(!dunmakuBtn.isSelected());
                dunmakuBtn.setSelected(!dunmakuBtn.isSelected());
            }
        });
        dlan = findViewById(R.id.iv_dlna);
        dlan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaView();
            }
        });
        initMoreView();
        initUserView();
    }

    private RelativeLayout mTitleTopContainer;
    private LinearLayout mTitleContainer;
    private ImageView back;
    private ImageView tv_back;
    private MarqueeTextView mTitle;
    private ImageView moreBtn;
    private ImageView dunmakuBtn;
    private ImageView dlan;
    /**
     * Each of these three configs is expected to hold boolean "full" and "small" keys, read by
     * setIsSH. A null or empty object leaves the matching button's visibility as it was.
     */
    private JSONObject showMore;
    private JSONObject showDlna;
    private JSONObject showDunmaku;
    /**
     * Decides whether tv_back and dlnaBack show outside fullscreen; setIsSH reads it each time the
     * bar is shown.
     */
    private boolean showBack;
    private DanmakuListener dunListener;

    private RelativeLayout mMoreLayout;
    private ImageView screen;
    private ImageView loop;
    private LoopListener loopListener;

    /**
     * Tapping the panel background closes the panel, and each toggle also closes it after acting.
     */
    private void initMoreView(){
        mMoreLayout = (RelativeLayout) findViewById(R.id.layout_more);
        mMoreLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMoreMenu();
            }
        });
        screen = findViewById(R.id.iv_screen);
        screen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means scale type 0 is in effect. A selected click applies type 5 and
                // deselects; an unselected click applies type 0 and selects. setScreenType mirrors
                // this mapping.
                if (screen.isSelected()){
                    mControlWrapper.setScreenScaleType(5);
                } else {
                    mControlWrapper.setScreenScaleType(0);
                }
                screen.setSelected(!screen.isSelected());
                hideMoreMenu();
            }
        });
        loop = findViewById(R.id.iv_loop);
        loop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the danmaku toggle, the listener gets the new loop state before the button
                // flips.
                if (loopListener != null)
                    loopListener.onClick(!loop.isSelected());
                loop.setSelected(!loop.isSelected());
                hideMoreMenu();
            }
        });
    }

    private RelativeLayout dlnaLayout;
    private ImageView dlnaBack;
    private LineGridView dlnaGridView;
    private DlnaAdapter mDlnaAdapter;
    private RelativeLayout dlnaSearchLayout;
    private TextView dlnaLoadingInfo;
    private Button dlnaNot;
    private ProgressBar dlnaLoading;

    private DlnaListener mDlnaListener;

    /**
     * Called first in each constructor, so dlnaBack is bound before setIsSH can change its
     * visibility.
     */
    private void initDlnaView(){
        dlnaLayout = (RelativeLayout) findViewById(R.id.dlna_layout);
        dlnaBack = findViewById(R.id.dlna_back);
        dlnaBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In fullscreen this only exits to portrait and leaves the picker open; otherwise
                // it sends the same code 0 back event as tv_back.
                Activity activity = PlayerUtils.scanForActivity(getContext());
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                } else {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("text", "返回按钮点击事件");
                        o.put("code", 0);
                        if (listener != null) {
                            listener.onClick(o);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });
        dlnaGridView = (LineGridView) findViewById(R.id.dlna_gridView);
        dlnaSearchLayout = (RelativeLayout) findViewById(R.id.dnla_search_layout);
        dlnaLoadingInfo = (TextView) findViewById(R.id.dlna_loading_info);
        dlnaNot = (Button) findViewById(R.id.dlna_not_find);
        dlnaLoading = (ProgressBar) findViewById(R.id.dlna_loading);
        // Retries the search, and onStarted switches the panel back to the spinner.
        dlnaNot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDiscovery();
            }
        });
        // Tapping outside the grid closes the picker and resumes playback through hideDlnaMenu.
        dlnaLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDlnaMenu();
            }
        });
        mDlnaAdapter = new DlnaAdapter(getContext());
        // hideDlnaMenu starts playback and shows the controls, and the next two calls immediately
        // pause and hide them again. Playback is therefore left paused with the controls hidden
        // before the device reaches mDlnaListener.
        mDlnaAdapter.setOnDlnaListener(new DlnaAdapter.onDlnaListener() {
            @Override
            public void onClick(Device device) {
                hideDlnaMenu();
                mControlWrapper.pause();
                mControlWrapper.hide();
                if (mDlnaListener != null){
                    mDlnaListener.onClick(device);
                }
            }
        });
        dlnaGridView.setAdapter(mDlnaAdapter);
    }

    private RelativeLayout mTimeLayout;
    private TextView tvTime;
    private TextView tvInfo;
    private ProgressBar tvProgress;
    private RelativeLayout userLayout;
    private ImageView btnNumber;
    private LineGridView mUserGridView;
    private UserAdapter mUserAdapter;
    private TextView userNum;
    private Button mUserBt;
    private Button mPmBt;

    /**
     * Checked in player state 11 to decide whether the clock is shown. It starts true, and the
     * code here only ever sets it to true.
     */
    private boolean showTime = true;

    /**
     * The two tab buttons swap these lists into the adapter. updateUsers replaces them by
     * reference, so the adapter shows the caller's own list objects.
     */
    private List<User> users = new ArrayList<>();
    private List<User> pms = new ArrayList<>();

    private void initUserView(){
        mTimeLayout = (RelativeLayout) findViewById(R.id.layout_time);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvInfo = (TextView) findViewById(R.id.tv_info);
        tvProgress = (ProgressBar) findViewById(R.id.tv_progress);
        userLayout = (RelativeLayout) findViewById(R.id.user_layout);
        btnNumber = findViewById(R.id.bt_number);
        // Closes the user panel with a slide-out animation; showUserLabel opens it again.
        btnNumber.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userLayout.setVisibility(GONE);
                userLayout.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                userLayout.bringToFront();
            }
        });
        userNum = findViewById(R.id.iv_number);
        mUserBt = (Button) findViewById(R.id.bt_user);
        mPmBt = (Button) findViewById(R.id.bt_pm);
        mUserGridView = (LineGridView) findViewById(R.id.user_gridView);
        mUserAdapter = new UserAdapter(getContext());
        // A tapped user goes to the host as code 21, carrying userId, name and avatar alongside
        // the text.
        mUserAdapter.setOnUserListener(new UserAdapter.onUserListener() {
            @Override
            public void onClick(User user) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("text", "用户列表点击事件");
                    o.put("code", 21);
                    o.put("userId", user.getUserId());
                    o.put("name", user.getName());
                    o.put("avatar", user.getAvatar());
                    if (listener != null) {
                        listener.onClick(o);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mUserGridView.setAdapter(mUserAdapter);
        // Selects one tab, clears the other and reloads the adapter from that tab's list. The
        // count label keeps whatever addUser or updateUsers last wrote.
        mUserBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserBt.setSelected(true);
                mPmBt.setSelected(false);
                mUserAdapter.updataUsers(users);
                mUserAdapter.notifyDataSetChanged();
            }
        });
        mPmBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserBt.setSelected(false);
                mPmBt.setSelected(true);
                mUserAdapter.updataUsers(pms);
                mUserAdapter.notifyDataSetChanged();
            }
        });
        // The user tab starts selected, which matches updateUsers always loading the users list
        // into the adapter.
        mUserBt.setSelected(true);
    }

    /**
     * The clock shows only in fullscreen. In the small player it is INVISIBLE rather than GONE, so
     * it keeps its layout space.
     */
    public void showTime(){
        showTime = true;
        if (mControlWrapper.isFullScreen()){
            mTimeLayout.setVisibility(VISIBLE);
            tvTime.setVisibility(VISIBLE);
        } else {
            mTimeLayout.setVisibility(INVISIBLE);
            tvTime.setVisibility(INVISIBLE);
        }
    }

    /**
     * Uses the same fullscreen-only rule as showTime, applied to the progress bar and info text.
     */
    public void showProgress(){
        showTime = true;
        if (mControlWrapper.isFullScreen()){
            tvProgress.setVisibility(VISIBLE);
            tvInfo.setVisibility(VISIBLE);
        } else {
            tvProgress.setVisibility(INVISIBLE);
            tvInfo.setVisibility(INVISIBLE);
        }
    }

    public void updateTime(String time){
        tvTime.setText(time);
    }

    /**
     * Primary progress is reset to 0 and p is scaled by 10 into the secondary progress. For
     * example, p = 42 gives 420; what fraction that fills depends on the bar's max from the
     * layout.
     */
    public void updateProgress(int p){
        tvProgress.setProgress(0);
        tvProgress.setSecondaryProgress(p*10);
    }

    /**
     * Appends through the adapter and rewrites the label from the adapter's count, so three
     * entries read "(3)".
     */
    public void addUser(User user){
        mUserAdapter.addUser(user);
        mUserAdapter.notifyDataSetChanged();
        userNum.setText("("+mUserAdapter.getCount()+")");
    }

    /**
     * A null argument keeps the previous list. The adapter is always reloaded with the users list,
     * and the count label is rewritten from it.
     */
    public void updateUsers(List<User> _users, List<User> _pms){
        if (_users != null) {
            users = _users;
        }
        if (_pms != null){
            pms = _pms;
        }
        mUserAdapter.updataUsers(users);
        mUserAdapter.notifyDataSetChanged();
        userNum.setText("("+mUserAdapter.getCount()+")");
    }

    /**
     * Only stores the configs; they take effect at the next setIsSH, which runs on show and on
     * every player state change.
     */
    public void showShotDlna(JSONObject dlna, JSONObject more, JSONObject dun){
        this.showDlna = dlna;
        this.showMore = more;
        this.showDunmaku = dun;
    }

    /**
     * Sets an explicit state rather than toggling, and notifies the listener with the same value.
     */
    public void dunmakuClick(boolean click){
        if (dunListener != null)
            dunListener.onClick(click);
        dunmakuBtn.setSelected(click);
    }

    /**
     * bringToFront draws the panel above its siblings in this FrameLayout.
     */
    public void showUserLabel(){
        userLayout.setVisibility(VISIBLE);
        userLayout.setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
        userLayout.bringToFront();
    }

    public void hideUserLabel(){
        userLayout.setVisibility(GONE);
        userLayout.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
    }

    /**
     * Reverses what showDlnaView did: playback starts again, the controls show and the picker
     * hides.
     */
    private void hideDlnaMenu(){
        mControlWrapper.start();
        mControlWrapper.show();
        dlnaLayout.setVisibility(View.GONE);
    }

    /**
     * Discovery restarts each time the picker opens, so the device grid is refreshed on every
     * visit.
     */
    public void showDlnaView(){
        mControlWrapper.pause();
        mControlWrapper.hide();
        dlnaLayout.setVisibility(View.VISIBLE);
        startDiscovery();
    }

    /**
     * true shows tv_back at once. false only stores the flag, and tv_back stays as it is until
     * setIsSH hides it.
     */
    public void showBack(boolean show){
        showBack = show;
        if (showBack){
            tv_back.setVisibility(VISIBLE);
        }
    }

    /**
     * onStarted shows the spinner and onDeviceListChanged stores any non-empty list in the
     * OxDlnaDv singleton. onFinished then reads that singleton. Because empty updates are not
     * stored, devices from an earlier search are still shown when a later search finds none.
     */
    private void startDiscovery(){
        DLNADeviceManager.getInstance().startDiscovery(new DLNADeviceManager.MediaRenderDeviceChangeListener() {

            @Override
            public void onStarted() {
                dlnaGridView.setVisibility(View.INVISIBLE);
                dlnaSearchLayout.setVisibility(View.VISIBLE);
                dlnaNot.setVisibility(View.INVISIBLE);
                dlnaLoading.setVisibility(View.VISIBLE);
                dlnaLoadingInfo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDeviceListChanged(List<Device> devices) {
                if (devices != null && devices.size() > 0)
                    OxDlnaDv.getInstance().setmMultiData(devices);
            }

            @Override
            public void onFinished() {
                List<Device> devices = OxDlnaDv.getInstance().getmMultiData();
                // With devices the grid replaces the search panel. With none, the spinner gives
                // way to the retry button.
                if (devices.size()>0){
                    mDlnaAdapter.setDevices(devices);
                    mDlnaAdapter.notifyDataSetChanged();
                    dlnaGridView.setVisibility(View.VISIBLE);
                    dlnaSearchLayout.setVisibility(View.INVISIBLE);
                } else {
                    dlnaGridView.setVisibility(View.INVISIBLE);
                    dlnaSearchLayout.setVisibility(View.VISIBLE);
                    dlnaNot.setVisibility(View.VISIBLE);
                    dlnaLoading.setVisibility(View.INVISIBLE);
                    dlnaLoadingInfo.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Acts only while the panel is visible, so repeated calls don't restart the out animation.
     */
    public void hideMoreMenu(){
        if (mMoreLayout.getVisibility() == VISIBLE){
            mMoreLayout.setVisibility(GONE);
            mMoreLayout.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
        }
    }

    /**
     * Slides the panel in and raises it above the other children so it can take taps.
     */
    public void showMoreMenu(){
        mMoreLayout.setVisibility(VISIBLE);
        mMoreLayout.setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
        mMoreLayout.bringToFront();
    }

    public void setLoopState(boolean selected){
        if (selected){
            loop.setSelected(true);
        } else {
            loop.setSelected(false);
        }
    }

    /**
     * Type 5 clears the selection and any other type sets it, keeping the icon consistent with the
     * screen toggle's click logic.
     */
    public void setScreenType(int type){
        if (type == 5){
            screen.setSelected(false);
        } else {
            screen.setSelected(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Changes visibility only on a real transition, so a repeated call does not replay the
     * animation. Showing also runs setIsSH so the buttons match the current screen mode.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        if (isVisible) {
            if (mTitleTopContainer.getVisibility() == GONE) {
                mTitleTopContainer.setVisibility(VISIBLE);
                setIsSH();
                if (anim != null) {
                    mTitleTopContainer.startAnimation(anim);
                }
            }
        } else {
            if (mTitleTopContainer.getVisibility() == VISIBLE) {
                mTitleTopContainer.setVisibility(GONE);
                if (anim != null) {
                    mTitleTopContainer.startAnimation(anim);
                }
            }
        }
    }

    public void setForceDeviceOrientation(boolean forceDeviceOrientation) {
        this.forceDeviceOrientation = forceDeviceOrientation;
    }

    /**
     * In fullscreen the icon back button and the title show (alpha 1). In the small player the
     * title stays in the layout at alpha 0, and tv_back and dlnaBack follow showBack. Each config
     * button is visible when its "full" key is true in fullscreen, or its "small" key is true
     * otherwise. A missing key throws JSONException, which is caught, so that button keeps its
     * previous visibility.
     */
    private void setIsSH(){
        if (mControlWrapper.isFullScreen()){
            back.setVisibility(VISIBLE);
            tv_back.setVisibility(GONE);
            dlnaBack.setVisibility(VISIBLE);
            mTitle.setAlpha(1);
        } else {
            back.setVisibility(GONE);
            if (showBack){
                dlnaBack.setVisibility(VISIBLE);
                tv_back.setVisibility(VISIBLE);
            } else {
                dlnaBack.setVisibility(GONE);
                tv_back.setVisibility(GONE);
            }
            mTitle.setAlpha(0);
        }
        if (showDunmaku != null && showDunmaku.length() > 0){
            try {
                boolean full = showDunmaku.getBoolean("full");
                boolean small = showDunmaku.getBoolean("small");
                if ((mControlWrapper.isFullScreen() && full) || (!mControlWrapper.isFullScreen() && small)){
                    dunmakuBtn.setVisibility(VISIBLE);
                } else {
                    dunmakuBtn.setVisibility(GONE);
                }
            } catch (JSONException e) {
            }
        }
        if (showDlna != null && showDlna.length() > 0){
            try {
                boolean full = showDlna.getBoolean("full");
                boolean small = showDlna.getBoolean("small");
                if ((mControlWrapper.isFullScreen() && full) || (!mControlWrapper.isFullScreen() && small)){
                    dlan.setVisibility(VISIBLE);
                } else {
                    dlan.setVisibility(GONE);
                }
            } catch (JSONException e) {
            }
        }
        if (showMore != null && showMore.length() > 0){
            try {
                boolean full = showMore.getBoolean("full");
                boolean small = showMore.getBoolean("small");
                if ((mControlWrapper.isFullScreen() && full) || (!mControlWrapper.isFullScreen() && small)){
                    moreBtn.setVisibility(VISIBLE);
                } else {
                    moreBtn.setVisibility(GONE);
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {

    }

    //全面屏幕适配
    @Override
    public void onPlayerStateChanged(int playerState) {
        // State 10 sets margins of 100 and 10 pixels, hides the top container, drops marquee focus
        // and hides the clock. State 11 sets margins of 60 and 100, shows the top container,
        // restores focus and shows the clock if showTime is set. Other states leave the layout
        // alone, but setIsSH and the cutout padding below still run.
        switch (playerState) {
            case 10:
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                        mTitleContainer.getLayoutParams();
                lp.leftMargin = 100;
                lp.rightMargin = 10;
                mTitleContainer.setLayoutParams(lp);
                mTitleTopContainer.setVisibility(GONE);
                mTitle.setNeedFocus(false);
                mTimeLayout.setVisibility(INVISIBLE);
                tvTime.setVisibility(INVISIBLE);
                break;
            case 11:
                lp = (RelativeLayout.LayoutParams) mTitleContainer.getLayoutParams();
                lp.leftMargin = 60;
                lp.rightMargin = 100;
                mTitleContainer.setLayoutParams(lp);
                mTitleTopContainer.setVisibility(VISIBLE);
                mTitle.setNeedFocus(true);
                if (showTime) {
                    mTimeLayout.setVisibility(VISIBLE);
                    tvTime.setVisibility(VISIBLE);
                }
                break;
        }
        setIsSH();

        // 全面屏适配: 按屏幕方向为刘海留出左右内边距
        Activity activity = PlayerUtils.scanForActivity(getContext());
        // Padding follows the requested orientation: none in portrait, on the left in landscape
        // and on the right in reverse landscape, each equal to the cutout height. For example, a
        // cutout of 80 in landscape gives left padding 80. Other requested orientations leave the
        // padding as it was.
        if (activity != null && mControlWrapper.hasCutout()) {
            int orientation = activity.getRequestedOrientation();
            int cutoutHeight = mControlWrapper.getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mTitleContainer.setPadding(0, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mTitleContainer.setPadding(cutoutHeight, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                mTitleContainer.setPadding(0, 0, cutoutHeight, 0);
            }
        }
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
        // Locking hides the bar and unlocking shows it, both without animation since no Animation
        // is passed.
        onVisibilityChanged(!isLocked, null);
    }

    @Override
    public void setProgress(int duration, int position) {

    }

    public void setTitle(String t){
        mTitle.setText(t);
    }

    public void updateKLL(String msg){

    }

    public void updateMine(String name, String co){

    }

    /**
     * Receives the JSON events from tv_back, dlnaBack, the more button and the user list, with
     * codes 0, 35 and 21.
     */
    private OnActionListener listener;
    public interface OnActionListener{
        void onClick(JSONObject o);
    }
    public void setOnActionListener(OnActionListener l){
        this.listener = l;
    }
    public interface LoopListener{
        void onClick(boolean selected);
    }
    public void setLoopListener(LoopListener l){
        this.loopListener = l;
    }
    public interface DlnaListener{
        void onClick(Device device);
    }
    /**
     * Called after the picker has closed and playback has been paused and hidden.
     */
    public void setListener(DlnaListener l){
        this.mDlnaListener = l;
    }
    public interface DanmakuListener{
        void onClick(boolean selected);
    }
    public void setDunListener(DanmakuListener l){
        this.dunListener = l;
    }
}
