/*
 * Drives NexCaptionRendererForWebVTT through its public setters on a 640 by 360 view whose video
 * area fills it. Results are read back by reflection from its private m_captionData list: for each
 * cue entry, cueLayout holds a LinearLayout of NexCaptionTextView lines and cuePosition holds its
 * Rect. Each test feeds NexClosedCaption events through setData, where an event with cue id -1 and
 * empty text only moves the clock on. It then checks the text, gravity, size and placement of the
 * lines, or the pixels that draw paints into a bitmap. Native graphics mode makes text measure and
 * paint for real, which the pixel checks need.
 */
package com.lanlaza.nexplayerengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.lanlaza.nexplayerengine.NexClosedCaption.CaptionColor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NexCaptionRendererForWebVTTTest {

    /**
     * The view and the video share this size, so in most tests one video pixel is one view pixel.
     */
    private static final int W = 640;
    private static final int H = 360;
    private NexCaptionRendererForWebVTT renderer;

    @Before
    public void setUp() {
        renderer = new NexCaptionRendererForWebVTT(RuntimeEnvironment.getApplication());
        renderer.layout(0, 0, W, H);
        // The video fills the view with no offset; later tests change the first pair of sizes to
        // scale the text and the last two values to shift the cues.
        renderer.setVideoSizeInformation(W, H, W, H, 0, 0);
    }

    /**
     * Every cue built here shows from 1000 to 3000 ms, with ctsDiff 0 (the renderer's default
     * offset), size 100 and region anchor {0, 100}.
     */
    private static NexClosedCaption cue(String html, int now, int id, String line, int position, int align, int direction) {
        return new NexClosedCaption(html, now, id, 0, 1000, 3000, align, direction, position, line, 100, 1, new int[]{0, 100});
    }

    /**
     * A start-aligned horizontal cue with id 1, arriving at time 1000.
     */
    private static NexClosedCaption cue(String html, String line, int position) {
        return cue(html, 1000, 1, line, position, 1, 0);
    }

    /** The time only: an event that brings no new cue. */
    private static NexClosedCaption tick(int now) {
        return cue("", now, -1, "auto", 0, 1, 0);
    }

    /**
     * Copies the list, so the assertions hold a snapshot that later setData calls cannot change.
     */
    private List<Object> cues() throws Exception {
        Field f = NexCaptionRendererForWebVTT.class.getDeclaredField("m_captionData");
        f.setAccessible(true);
        return new ArrayList<Object>((List<?>) f.get(renderer));
    }

    /**
     * The entry's class is taken from the object itself, because this test has no access to it by
     * name.
     */
    private Object field(int cue, String name) throws Exception {
        Object data = cues().get(cue);
        Field f = data.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(data);
    }

    private Rect rect(int cue) throws Exception {
        // The Rect is copied, so a later layout pass by the renderer does not change what a test
        // holds.
        return new Rect((Rect) field(cue, "cuePosition"));
    }

    private NexCaptionTextView line(int cue, int line) throws Exception {
        return (NexCaptionTextView) ((LinearLayout) field(cue, "cueLayout")).getChildAt(line);
    }

    /**
     * Clearing first keeps the cue at index 0 and stops earlier cues from stacking it upward.
     */
    private Rect placed(NexClosedCaption caption) throws Exception {
        renderer.clear();
        renderer.setData(caption);
        return rect(0);
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        renderer.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Clamps the area to the bitmap, because a cue Rect can reach past its edges; any pixel that
     * is not fully transparent counts, and an empty area gives false.
     */
    private static boolean painted(Bitmap bitmap, Rect area) {
        for (int x = Math.max(0, area.left); x < Math.min(W, area.right); x++) {
            for (int y = Math.max(0, area.top); y < Math.min(H, area.bottom); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void cueIsLaidOutAsLinesAndDrawnAtTheBottom() throws Exception {
        // "\n" splits the cue into lines, and the <b> tag is dropped from the shown text.
        renderer.setData(cue("<b>Hello</b> there\nsecond line", "auto", 50));
        assertEquals(1, cues().size());
        LinearLayout layout = (LinearLayout) field(0, "cueLayout");
        assertEquals(2, layout.getChildCount());
        assertEquals("Hello there", line(0, 0).getText().toString());
        assertEquals("second line", line(0, 1).getText().toString());

        Rect r = rect(0);
        // The auto line position puts the cue flush with the bottom edge, and position 50 centers
        // it across, within one pixel for rounding.
        assertEquals(H, r.bottom);
        assertEquals(layout.getMeasuredHeight(), r.height());
        assertEquals((W - r.width()) / 2, r.left, 1);

        Bitmap bitmap = draw();
        assertTrue(painted(bitmap, r));
        // Nothing above the cue's top edge may be painted.
        assertFalse(painted(bitmap, new Rect(0, 0, W, r.top)));
    }

    @Test
    public void linePositionFormsPlaceTheCue() throws Exception {
        // "N" puts the top N line heights down, so "2" is twice "1". "N%" is that percent of the
        // auto top, so if auto were 300, "50.5%" would give (int) 151.5 = 151. "-2" puts the top
        // three line heights above the bottom: with one line of 30 px that is 360 - 90 = 270.
        int auto = placed(cue("Line", "auto", 0)).top;
        int one = placed(cue("Line", "1", 0)).top;
        assertTrue(one > 0);
        assertEquals(2 * one, placed(cue("Line", "2", 0)).top);
        assertEquals(auto / 2, placed(cue("Line", "50%", 0)).top);
        assertEquals((int) (50.5f / 100 * auto), placed(cue("Line", "50.5%", 0)).top);
        assertEquals(0, placed(cue("Line", "0%", 0)).top);
        assertEquals(H - 3 * one, placed(cue("Line", "-2", 0)).top);
    }

    @Test
    public void textPositionAndAlignmentPlaceTheCueAcross() throws Exception {
        // Position 0 puts the left edge at 0, and position 100 puts the right edge at W.
        assertEquals(0, placed(cue("Left", "auto", 0)).left);
        assertEquals(W, placed(cue("Right", "auto", 100)).right);
        // Indexed by align type; slot 0 is unused because align types start at 1. The mask keeps
        // only the horizontal part, including the relative START and END bits.
        int[] gravity = {0, Gravity.START, Gravity.CENTER_HORIZONTAL, Gravity.END, Gravity.LEFT, Gravity.RIGHT};
        for (int align = 1; align <= 5; align++) {
            placed(cue("Text", 1000, 1, "auto", 0, align, 0));
            assertEquals(gravity[align], line(0, 0).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        }
    }

    @Test
    public void verticalCueIsAColumnOfEveryCharacter() throws Exception {
        // Directions 1 and 2 put each character on its own row, each followed by a newline, in one
        // line view, so the cue is taller than wide. Direction 1 sits at the left edge and
        // direction 2 at the right edge.
        Rect left = placed(cue("ABC", 1000, 1, "auto", 0, 1, 1));
        assertEquals("A\nB\nC\n", line(0, 0).getText().toString());
        assertEquals(0, left.left);
        assertTrue(left.height() > left.width());

        Rect right = placed(cue("ABC", 1000, 1, "auto", 0, 1, 2));
        assertEquals("A\nB\nC\n", line(0, 0).getText().toString());
        assertEquals(W, right.right);
    }

    @Test
    public void eachCueIsLaidOutByItsOwnSettings() throws Exception {
        // This cue is centered with size 50, so its line is capped at half the view width, 320 px.
        // The vertical second cue must neither take these settings nor pass its own back.
        renderer.setData(new NexClosedCaption("Ab", 1000, 1, 0, 1000, 3000, 2, 0, 0, "auto", 50, 1, new int[]{0, 100}));
        renderer.setData(cue("Cd", 1000, 2, "auto", 0, 1, 1));
        assertEquals("Ab", line(0, 0).getText().toString());
        assertEquals(Gravity.CENTER_HORIZONTAL, line(0, 0).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(W / 2, line(0, 0).getMaxWidth());
        assertEquals("C\nd\n", line(1, 0).getText().toString());
    }

    @Test
    public void cueLeftUnplacedByAFailedLayoutIsSkippedWhenDrawing() throws Exception {
        // "x" is no line position form, so setData throws. The bad cue stays in the list, so the
        // next setData throws as well and leaves the new cue at index 1 without a position. draw()
        // must then skip unplaced cues instead of failing.
        assertThrows(NumberFormatException.class, () -> renderer.setData(cue("Bad", "x", 0)));
        assertThrows(NumberFormatException.class, () -> renderer.setData(cue("Next", 1000, 2, "auto", 0, 1, 0)));
        assertEquals(null, field(1, "cuePosition"));
        draw();
    }

    @Test
    public void cueStaysWhileTheTimeLiesInItsWindow() throws Exception {
        // The cue's window ends a default offset before its 3000 ms end time, so a tick at 2800
        // keeps it and a tick at 2801 removes it, after which nothing is painted.
        renderer.setData(cue("Hello", "auto", 0));
        renderer.setData(tick(2800));
        assertEquals(1, cues().size());
        renderer.setData(tick(2801));
        assertEquals(0, cues().size());
        assertFalse(painted(draw(), new Rect(0, 0, W, H)));
    }

    @Test
    public void timeWindowRunsFromStartToEndLessTheCtsDiff() throws Exception {
        renderer.setData(cue("Hello", "auto", 0));
        // The window also opens a default offset before the 1000 ms start, and 799 falls before
        // that, so the cue is dropped.
        renderer.setData(tick(799));
        assertEquals(0, cues().size());

        // With ctsDiff 99, a tick at 2901 closes the first cue's window, while the second cue,
        // which starts at 2900, stays.
        renderer.setData(new NexClosedCaption("Hello", 1000, 1, 99, 1000, 3000, 1, 0, 0, "auto", 100, 1, new int[]{0, 100}));
        renderer.setData(new NexClosedCaption("Next", 2900, 2, 99, 2900, 5000, 1, 0, 0, "auto", 100, 1, new int[]{0, 100}));
        assertEquals(2, cues().size());
        renderer.setData(new NexClosedCaption("", 2901, -1, 99, 0, 0, 1, 0, 0, "auto", 100, 1, new int[]{0, 100}));
        assertEquals(1, cues().size());
        assertEquals("Next", line(0, 0).getText().toString());
    }

    @Test
    public void cuesStackAndMoveUpTogether() throws Exception {
        // The newer cue takes the bottom edge, and the older one sits directly on top of it.
        renderer.setData(cue("First", "auto", 0));
        renderer.setData(cue("Second", 1000, 2, "auto", 0, 1, 0));
        Rect first = rect(0);
        Rect second = rect(1);
        assertEquals(first.bottom, second.top);
        assertEquals(H, second.bottom);
    }

    @Test
    public void newVideoSizeOrPlaceRescalesAndPlacesCuesAgain() throws Exception {
        renderer.setData(cue("Hello", "auto", 0));
        float size = line(0, 0).getTextSize();
        Rect before = rect(0);

        // An x offset of 20 moves the cue 20 px right, while its top stays where it was.
        renderer.setVideoSizeInformation(W, H, W, H, 20, 30);
        Rect moved = rect(0);
        assertEquals(before.left + 20, moved.left);
        assertEquals(before.top, moved.top);

        // Doubling the first pair of sizes against the same second pair doubles the text size, and
        // the taller cue still ends at the bottom edge H.
        renderer.setVideoSizeInformation(W * 2, H * 2, W, H, 0, 0);
        assertEquals(size * 2, line(0, 0).getTextSize(), 0.01);
        Rect scaled = rect(0);
        assertTrue(scaled.height() > before.height());
        assertEquals(H, scaled.bottom);
    }

    @Test
    public void clearRemovesEveryCue() throws Exception {
        renderer.setData(cue("First", "auto", 0));
        renderer.setData(cue("Second", 1000, 2, "auto", 0, 1, 0));
        // After clear no cue is left, and draw paints no pixel.
        renderer.clear();
        assertEquals(0, cues().size());
        assertFalse(painted(draw(), new Rect(0, 0, W, H)));
    }

    @Test
    public void captionStyleAppliesToLaterCues() throws Exception {
        // The style setters act on cues added after them. Full opacity gives opaque yellow text,
        // the background color goes on each line and the window color on the whole cue layout. The
        // second setFonts argument supplies the bold face, and the shadow uses
        // DEFAULT_SHADOW_PARAM.
        renderer.setFGCaptionColor(CaptionColor.YELLOW, 255);
        renderer.setBGCaptionColor(CaptionColor.BLUE, 128);
        renderer.setCaptionWindowColor(CaptionColor.BLACK, 200);
        renderer.setFonts(null, Typeface.DEFAULT_BOLD, null, null);
        renderer.setShadow(true);
        renderer.setData(cue("Styled", "auto", 0));
        NexCaptionTextView text = line(0, 0);
        assertEquals(0xFFFFFF00, text.getCurrentTextColor());
        assertEquals(Color.argb(128, 0, 0, 255), ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(Color.argb(200, 0, 0, 0), ((ColorDrawable) ((LinearLayout) field(0, "cueLayout")).getBackground()).getColor());
        assertTrue(text.getTypeface().isBold());
        assertEquals(NexClosedCaption.DEFAULT_SHADOW_PARAM[0], text.getShadowRadius(), 0);

        // initCaptionStyle brings back white text with no background and no shadow, and with zero
        // window margins the cue Rect is exactly one line tall.
        renderer.setWindowMargin(0, 0, 0, 0);
        renderer.initCaptionStyle();
        renderer.clear();
        renderer.setData(cue("Styled", "auto", 0));
        text = line(0, 0);
        assertEquals(0xFFFFFFFF, text.getCurrentTextColor());
        assertEquals(null, text.getBackground());
        assertEquals(0, text.getShadowRadius(), 0);
        assertEquals(text.getMeasuredHeight(), rect(0).height());
    }

    @Test
    public void edgeEffectsExcludeOneAnother() throws Exception {
        // In these cases the edge effect set last takes effect: raised after shadow gives dx -1,
        // depressed then gives dx 1 in its own red, and uniform leaves no shadow.
        renderer.setShadow(true);
        renderer.setRaised(true);
        renderer.setData(cue("Edge", "auto", 0));
        assertEquals(NexClosedCaption.DEFAULT_RAISED_PARAM[1], line(0, 0).getShadowDx(), 0);

        renderer.setDepressedWithColor(true, CaptionColor.RED, 255);
        renderer.clear();
        renderer.setData(cue("Edge", "auto", 0));
        assertEquals(NexClosedCaption.DEFAULT_DEPRESSED_PARAM[1], line(0, 0).getShadowDx(), 0);
        assertEquals(0xFFFF0000, line(0, 0).getShadowColor());

        renderer.setUniform(true);
        renderer.clear();
        renderer.setData(cue("Edge", "auto", 0));
        assertEquals(0, line(0, 0).getShadowRadius(), 0);
    }

    @Test
    public void strokeOutlinesTheTextInItsColor() throws Exception {
        // The fill stays white, so any strongly red pixel must come from the 3 px stroke drawn by
        // NexCaptionTextView. The scan stops at the first pixel with red above 200 and green and
        // blue below 60, which allows for antialiased edges.
        renderer.setCaptionStroke(CaptionColor.RED, 255, 3);
        renderer.setData(cue("WWW", "auto", 0));
        Bitmap bitmap = draw();
        boolean red = false;
        for (int x = 0; x < W && !red; x++) {
            for (int y = 0; y < H && !red; y++) {
                int p = bitmap.getPixel(x, y);
                red = Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60;
            }
        }
        assertTrue(red);
    }

    @Test
    public void textSizeRateAcceptsFiftyToTwoHundredPercent() throws Exception {
        // Rates from 50 to 200 scale the base size. 201 and 49 fall outside that range and give
        // the base size, not the 50 % set just before.
        float base = placedSize(100);
        assertEquals(base * 2, placedSize(200), 0.01);
        assertEquals(base / 2, placedSize(50), 0.01);
        assertEquals(base, placedSize(201), 0.01);
        assertEquals(base, placedSize(49), 0.01);
        // A default size of 28 at rate 100 gives twice the base size, so the rate multiplies
        // whatever default is set.
        renderer.setTextSize(100);
        renderer.setDefaultTextSize(28);
        placed(cue("Size", "auto", 0));
        assertEquals(base * 2, line(0, 0).getTextSize(), 0.01);
    }

    /**
     * Sets the rate, lays out one cue alone and returns the text size of its first line.
     */
    private float placedSize(int rate) throws Exception {
        renderer.setTextSize(rate);
        placed(cue("Size", "auto", 0));
        return line(0, 0).getTextSize();
    }

    @Test
    public void webVttAsStringDropsTheTags() {
        // The tags are stripped, but the space between the two tagged words stays.
        assertEquals("Hello world", renderer.getWebVTTAsString(cue("<b>Hello</b> <i>world</i>", "auto", 0)));
    }
}
