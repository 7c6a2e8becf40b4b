/*
 * The single test builds a TitleView inside a fresh Activity, wires a printing ControlWrapper and
 * printing listeners to it, clicks its controls, and pumps the main looper until the device grid
 * fills, then hands the laid-out view tree to paint(). paint() walks the tree depth first and
 * gives each child a Graphics2D copy translated to the child's left and top, so every view draws
 * in its parent's coordinates. fill() turns backgrounds and image Drawables into pixels, and
 * cjkFont() supplies the one face that every TextView's size is derived from. The renderer's SSDP
 * address is placed in a system property before any view is created.
 */
package priritia.PbJianshenapp.com;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.view.component.TitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.DlnaRenderer;

/**
 * TitleView's example, a hosting player's part under Robolectric: it starts the DLNA renderer
 * stand-in, shows a TitleView full screen attached to a small ControlWrapper, prints what the
 * player and the listeners hear, opens the DLNA panel until the renderer is found and picks it,
 * then writes a PNG of the view to -Dpng. Robolectric draws no pixels on
 * every platform, so the PNG is painted here from the laid-out views: their bounds, colours,
 * shapes, images and texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class TitleViewExample {

    @Test
    public void run() throws Exception {
        DlnaRenderer renderer = new DlnaRenderer(0, "客厅电视", 600);
        // Set before the TitleView exists and before the DLNA icon is clicked below.
        System.setProperty("dlna.ssdp.address", renderer.ssdpAddress());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme goes on the Activity before setup() drives it through onCreate, so it is in
        // place when the window decor is made.
        controller.get().setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
        Activity activity = controller.setup().get();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        TitleView view = new TitleView(activity);
        // The wrapper answers as a full-screen player with a cutout of height 40 and prints each
        // control call, so the console shows which player actions the title bar's buttons cause.
        view.attach(new ControlWrapper() {
            @Override public boolean isFullScreen() { return true; }
            @Override public void stopFullScreen() { System.out.println("player: stopFullScreen"); }
            @Override public void setScreenScaleType(int type) { System.out.println("player: setScreenScaleType " + type); }
            @Override public void start() { System.out.println("player: start"); }
            @Override public void pause() { System.out.println("player: pause"); }
            @Override public void show() { System.out.println("player: show controls"); }
            @Override public void hide() { System.out.println("player: hide controls"); }
            @Override public boolean hasCutout() { return true; }
            @Override public int getCutoutHeight() { return 40; }
        });
        view.setOnActionListener(o -> System.out.println("action: " + o));
        view.setDunListener(on -> System.out.println("danmaku: " + on));
        view.setLoopListener(on -> System.out.println("loop: " + on));
        view.setListener(d -> System.out.println("dlna device picked: " + d.getFriendlyName() + " " + d.getUUID()));
        activity.setContentView(view);
        view.setTitle("第3集 晨练");
        view.onPlayerStateChanged(11);
        view.updateTime("20:15");
        view.updateProgress(60);

        // The device list fills in asynchronously after this click, so the loop below waits for
        // it.
        view.findViewById(R.id.iv_dlna).performClick();
        GridView grid = view.findViewById(R.id.dlna_gridView);
        // Each turn runs main-looper tasks due within 10 ms and sleeps 10 ms of real time, so
        // background work can post its results. The wait ends as soon as the grid is visible with
        // at least one child, or after 15 s; a device shown after 2 s ends it after about 2 s.
        long end = System.currentTimeMillis() + 15000;
        while ((grid.getVisibility() != View.VISIBLE || grid.getChildCount() == 0) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The grid's item views are cast to TextView, so an item layout of another type would
        // throw ClassCastException here.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("dlna panel shows: " + ((TextView) grid.getChildAt(i)).getText());
        }
        // When the grid is still empty after the wait, nothing is picked and the run still goes on
        // to draw the PNG.
        if (grid.getChildCount() > 0) {
            grid.getChildAt(0).performClick();
        } else {
            System.out.println("dlna panel: no device found");
        }
        // These clicks come after the pick, and idleMainLooper then runs whatever they posted, so
        // the view has settled before it is measured for the image.
        view.findViewById(R.id.iv_dunmaku).performClick();
        view.findViewById(R.id.tv_back).performClick();
        ShadowLooper.idleMainLooper();

        // The image is exactly the view's laid-out size in pixels; BufferedImage throws if either
        // side is zero.
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // A solid fill first, so areas that no view paints do not stay black.
        g.setColor(new Color(0x303A48));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        paint(view, g, cjkFont());
        // The output path comes from -Dpng and defaults to title.png in the working directory.
        File png = new File(System.getProperty("png", "title.png"));
        ImageIO.write(image, "png", png);
        System.out.println("png: " + png.getAbsolutePath() + " " + image.getWidth() + "x" + image.getHeight());
        renderer.stop();
    }

    /**
     * Reads the font collection from the classpath and returns the first face whose name contains
     * "SC". The plain 12-point sans-serif is used only when no face matches. The size never
     * matters, because paint() derives each TextView's own size from the face.
     */
    private static Font cjkFont() throws Exception {
        try (InputStream in = TitleViewExample.class.getClassLoader().getResourceAsStream("fonts/NotoSansCJK-Regular.ttc")) {
            for (Font font : Font.createFonts(in)) {
                if (font.getFontName().contains("SC")) {
                    return font;
                }
            }
        }
        return new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    }

    /**
     * Invisible or fully transparent views are skipped together with their whole subtree. The
     * create() copy keeps the translate and any stroke, font or colour change local to this view,
     * and dispose() releases it. The background is drawn first, then the view's own content, then
     * the children, so children cover their parent.
     */
    private static void paint(View v, Graphics2D parent, Font font) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0) {
            return;
        }
        Graphics2D g = (Graphics2D) parent.create();
        g.translate(v.getLeft(), v.getTop());
        int w = v.getWidth();
        int h = v.getHeight();
        fill(g, v.getBackground(), 0, 0, w, h);
        // The image is drawn at its intrinsic size and centred, whatever the scale type: a 24x24
        // icon in a 48x40 view lands at (12, 8).
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            Drawable d = ((ImageView) v).getDrawable();
            int dw = d.getIntrinsicWidth();
            int dh = d.getIntrinsicHeight();
            fill(g, d, (w - dw) / 2, (h - dh) / 2, dw, dh);
        } else if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            g.setColor(Color.LIGHT_GRAY);
            // An indeterminate bar becomes a 270° arc from 30°, inset 4 pixels so the 4-pixel
            // stroke stays inside. A determinate bar is three stacked fills scaled by getMax():
            // width 200, max 100 and progress 30 give a 60-pixel orange bar. Multiplying before
            // dividing keeps the integer result exact, and a max of 0 would throw
            // ArithmeticException.
            if (p.isIndeterminate()) {
                g.setStroke(new BasicStroke(4));
                g.drawArc(4, 4, w - 8, h - 8, 30, 270);
            } else {
                g.fillRect(0, 0, w, h);
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, w * p.getSecondaryProgress() / p.getMax(), h);
                g.setColor(Color.ORANGE);
                g.fillRect(0, 0, w * p.getProgress() / p.getMax(), h);
            }
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            // The pixel text size becomes the font size; with the image's identity transform, one
            // unit is one pixel.
            g.setFont(font.deriveFont(t.getTextSize()));
            g.setColor(new Color(t.getCurrentTextColor(), true));
            FontMetrics m = g.getFontMetrics();
            // Only horizontal centring is honoured; any other gravity starts at the left padding.
            // The baseline (h + ascent - descent) / 2 centres the glyph box vertically: with h 40,
            // ascent 22 and descent 6 it is 28.
            int x = (t.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL
                    ? (w - m.stringWidth(text)) / 2 : t.getPaddingLeft();
            g.drawString(text, x, (h + m.getAscent() - m.getDescent()) / 2);
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                paint(group.getChildAt(i), g, font);
            }
        }
        g.dispose();
    }

    /**
     * getCurrent() first resolves state-list drawables to the one for the current state. A null
     * Drawable draws nothing. Any type other than a bitmap, a colour, or a GradientDrawable with a
     * solid colour is skipped without drawing.
     */
    private static void fill(Graphics2D g, Drawable d, int x, int y, int w, int h) {
        if (d == null) {
            return;
        }
        d = d.getCurrent();
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            // Copies the bitmap's ARGB ints into an ARGB image with the width as row stride, then
            // scales it to the box. The bicubic hint stays on this Graphics2D for later draws.
            BufferedImage image = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB);
            int[] pixels = new int[b.getWidth() * b.getHeight()];
            b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            image.setRGB(0, 0, b.getWidth(), b.getHeight(), pixels, 0, b.getWidth());
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(image, x, y, w, h, null);
        } else if (d instanceof ColorDrawable) {
            // hasAlpha is true, so the alpha byte of the Android colour int is kept; both sides
            // use the same ARGB packing.
            g.setColor(new Color(((ColorDrawable) d).getColor(), true));
            g.fillRect(x, y, w, h);
        } else if (d instanceof GradientDrawable && ((GradientDrawable) d).getColor() != null) {
            GradientDrawable s = (GradientDrawable) d;
            g.setColor(new Color(s.getColor().getDefaultColor(), true));
            // A ring is drawn as a quarter-width stroke on an oval inset by an eighth. With w 40
            // the stroke is 10 and the oval spans 5..35, so the stroke reaches the box edges. Any
            // other shape becomes a rounded rectangle whose arcs are a quarter of each side; the
            // drawable's own corner radius is not read.
            if (s.getShape() == GradientDrawable.OVAL) {
                g.fillOval(x, y, w, h);
            } else if (s.getShape() == GradientDrawable.RING) {
                g.setStroke(new BasicStroke(w / 4f));
                g.drawOval(x + w / 8, y + h / 8, w * 3 / 4, h * 3 / 4);
            } else {
                g.fillRoundRect(x, y, w, h, w / 4, h / 4);
            }
        }
    }
}
