/*
 * Renders WebVTT caption cues as an Android View. setData takes each incoming caption, drops
 * stored cues whose time window no longer covers the caption's current timestamp, and appends the
 * new cue. It then calls renderTextLayout, which builds a LinearLayout of text lines for every cue
 * and gives it an on-screen Rect. onDraw draws each cue's layout, translated to and clipped by
 * that Rect. setVideoSizeInformation records the video and view geometry and, when the video size
 * or origin changed, resizes the existing cue text and recomputes positions. The cue list
 * m_captionData is shared by these paths: it is read through copyCaptionData and replaced under
 * synchronized(this), while style setters only store fields that take effect on the next
 * renderTextLayout.
 */
package com.lanlaza.nexplayerengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.lanlaza.nexplayerengine.NexClosedCaption.CaptionColor;

import java.util.ArrayList;
import java.util.List;

/**
 * Cue rectangles are in view pixels: m_x and m_y offset each cue by the video origin, and
 * m_videoWidth and m_videoHeight bound its placement inside the video.
 */
public class NexCaptionRendererForWebVTT extends View {

    private static final String LOG_TAG = "WEBVTT_RENDERER";
    /**
     * Opaque white, used for every line when no font colour has been set.
     */
    private static final int DEFAULT_FONT_COLOR = 0xFFFFFFFF;
    private static final float[] DEFAULT_RAISED_EFFECT = new float[]{-1.0f, -1.0f, -1.0f};
    private static final float[] DEFAULT_DEPRESSED_EFFECT = new float[]{1.0f, 1.0f, -1.0f};
    /**
     * m_width and m_height are the current view size; renderTextLayout caps line widths with
     * m_width, and both layout passes use m_height to shift cues up when they overflow.
     */
    private int m_width = 0;
    private int m_height = 0;
    private int m_x = 0;
    private int m_y = 0;
    private int m_videoWidth = 0;
    private int m_videoHeight = 0;
    /**
     * The four margins become the padding of each cue box, but only for cues that contain text.
     */
    private int m_windowMarginLeft = 10;
    private int m_windowMarginTop = 10;
    private int m_windowMarginRight = 10;
    private int m_windowMarginBottom = 10;
    /**
     * The caption last passed to setData; onDraw draws nothing and clear does not re-render until
     * this is set.
     */
    private NexClosedCaption m_caption = null;
    private Paint m_paint = null;
    private float m_textHeight = 0;

    private String m_htmlStr = "";
    /**
     * Active cues; every read goes through copyCaptionData and every replacement is done under the
     * object lock, which onDraw also holds.
     */
    private List<CueData> m_captionData = new ArrayList<CueData>();
    private int m_startTime;
    private int m_endTime;
    private CaptionColor m_fontColor = null;
    /**
     * Opacity values are alpha components passed to Color.argb, so 0 gives fully transparent and
     * 255 fully opaque.
     */
    private int m_fontOpacity = 0;
    private CaptionColor m_bgColor = null;
    private int m_bgOpacity = 0;
    private CaptionColor m_winColor = null;
    private int m_winOpacity = 0;
    private CaptionColor m_StrokeColor = null;
    private int m_StrokeOpacity = 0;
    private float m_StrokeWidth = 0;
    private Typeface m_typeItalic = null;
    private Typeface m_typeBoldItalic = null;
    private Typeface m_typeBold = null;
    private Typeface m_typeNormal = null;
    private boolean m_IsShadow = false;
    /**
     * Default shadow colour: black with 0xcc alpha; resetEdgeEffect restores this same value.
     */
    private int m_ShadowColor = 0xcc000000;
    private int m_ShadowOpacity = 255;
    private int m_RaisedColor = 0xff000000;
    private int m_DepressedColor = 0xff000000;
    private boolean m_IsRaised = false;
    private boolean m_IsDepressed = false;
    private boolean m_IsUniform = false;
    private float m_EMFSpecular = 8;
    private float m_EMFBlurRadius = 3;
    /**
     * Base text size, multiplied by the display density and by m_fontSizeRate before use.
     */
    private float m_defaultTextSize = 14;
    /**
     * Percentage scale on the text size, kept between 50 and 200 by setTextSize.
     */
    private float m_fontSizeRate = 100;
    /**
     * Measured height of the first line of the cue most recently laid out; setLinePosition uses it
     * as the unit for line-number positions.
     */
    private int m_firstLineSize = 0;

    private TypefaceSpan[] m_fontTypeface = null;
    private TextPaint m_textPaint = null;
    private StaticLayout m_layout = null;
    private boolean m_IsCaptionRenderOn = false;

    private LinearLayout  m_TextLayout;
    private Context mContext;

    /**
     * Reused by each onDraw call instead of allocating a Rect per frame.
     */
    private Rect rectForOnDraw = new Rect();


    /**
     * Both constructors keep the context for building text views and apply the software layer
     * setting.
     */
    public NexCaptionRendererForWebVTT(Context context) {
        super(context);
        mContext = context;
        WrapSetLayerType();
    }

    public NexCaptionRendererForWebVTT(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        WrapSetLayerType();
    }



    /**
     * setLayerType exists only from API level 11, the first level above GINGERBREAD_MR1, so older
     * devices skip the call; the annotation silences the lint API check for this guarded call.
     */
    @SuppressLint("NewApi")
    private void WrapSetLayerType() {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Empties the cue list under the lock, then re-runs renderTextLayout with the stored caption.
     * An already empty list returns at once without re-rendering.
     */
    public void clear()
    {
        synchronized(this) {
            if ( m_captionData == null
                    || m_captionData.size() <= 0) {
                return;
            }
            NexLog.d(LOG_TAG, "WebVTT clear()");
            if(m_captionData.size() > 0) {
                m_captionData.clear();
            }
        }
        renderTextLayout(m_caption);
    }

    /**
     * Only a change in video size or origin (curX, curY) sets sizeChanged; a change in curWidth or
     * curHeight alone is stored but does not relayout existing cues.
     */
    public void setVideoSizeInformation(int videoWidth, int videoHeight, int curWidth, int curHeight, int curX, int curY)
    {
        NexLog.d(LOG_TAG, "TRACE_RENDERING setVideoSizeInformation() begin");
        boolean sizeChanged = false;
        if (  (m_videoWidth != videoWidth || m_videoHeight != videoHeight)
                || (m_x != curX || m_y != curY))  {
            sizeChanged = true;
        }

        m_videoWidth = videoWidth;
        m_videoHeight = videoHeight;
        m_width = curWidth;
        m_height = curHeight;
        m_x = curX;
        m_y = curY;

        // Works on a snapshot so the resize loop runs without holding the lock.
        List<CueData> copyData = copyCaptionData();


        if( sizeChanged == true &&
                copyData.size() > 0 ) {
            List<CueData> newData = new ArrayList<CueData>();

            // Text size in pixels. Example: default size 14, density 2, rate 100, video width 1080
            // and a larger view side of 1920 give 28 × 1.0 × 0.5625 = 15.75 px.
            float reSize = m_defaultTextSize * getContext().getResources().getDisplayMetrics().density;
            float rate = ((float)m_videoWidth / Math.max(m_height, m_width));

            final float newSize = reSize * (m_fontSizeRate / 100.0f) * rate;

            NexLog.d(LOG_TAG, "WebVTT caption video size/scale changed fontSize = " + newSize);

            int OffsetY = 0;
            int prev_bottom = 0;
            Rect lastPos = new Rect();

            for (CueData cue : copyData) {
                // Each cue's text views are resized, removed and added back in the same order. The
                // layout is then measured unbounded and laid out at its measured size, so
                // setCaptionPosition receives the new width and height.
                NexCaptionTextView[] textViews = new NexCaptionTextView[cue.cueLayout.getChildCount()];

                for (int j = 0; j < cue.cueLayout.getChildCount(); j++) {
                    textViews[j] = ((NexCaptionTextView) cue.cueLayout.getChildAt(j));
                    textViews[j].setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

                }

                cue.cueLayout.removeAllViews(); // Remove All Views
                for (NexCaptionTextView textView : textViews) {
                    cue.cueLayout.addView(textView); //Add Views
                }
                cue.cueLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                cue.cueLayout.layout(0, 0, cue.cueLayout.getMeasuredWidth(), cue.cueLayout.getMeasuredHeight());


                Rect newRect = setCaptionPosition(cue.cueLayout.getMeasuredWidth(), cue.cueLayout.getMeasuredHeight(), cue);
                // Positions are chained through lastPos, so a cue that overlaps the one placed
                // before it is pushed down below it.
                cue.cuePosition.set(modifyCuePosition(lastPos, newRect));
                lastPos.set(cue.cuePosition);

                prev_bottom = cue.cuePosition.bottom;

                newData.add(cue);
            }

            // Shift all cues up when the last one runs past the bottom of the view
            if((OffsetY = prev_bottom - m_height) > 0){
                // Example: a last bottom of 1100 with m_height 1080 gives OffsetY 20, and every
                // cue moves up by 20 px, keeping their spacing.
                Rect newRect= new Rect();
                for(int i = 0; i < copyData.size(); i++)
                {
                    newRect.set(newData.get(i).cuePosition);
                    newData.get(i).cuePosition.set(newRect.left, newRect.top - OffsetY, newRect.right, newRect.bottom - OffsetY);
                }
            }

            // The CueData objects are the same instances that were already changed in place above;
            // this block only swaps the list contents under the lock.
            synchronized (this) {
                m_captionData.clear();
                m_captionData.addAll(newData);
            }

        }
        NexLog.d(LOG_TAG, "TRACE_RENDERING setVideoSizeInformation() end");
    }

    /**
     * Returns a shallow snapshot taken under the lock. Callers iterate it without the lock, but
     * they share the CueData objects with m_captionData.
     */
    private List<CueData> copyCaptionData() {
        List<CueData> copyData = new ArrayList<CueData>();
        synchronized(this) {
            copyData.addAll(m_captionData);
        }

        return copyData;
    }

    /**
     * Builds a rect whose left edge and bottom come from the caption's region anchor values scaled
     * against the video size, with width `right` and height `bottom`. It stays empty when no
     * caption is set.
     */
    private Rect setRegionRectInfo(float right, float bottom) {
        Rect newRect = new Rect();
        if (m_caption != null) {
            int[] result = m_caption.getRegionAnchorForWebVTT();
            newRect.left = (result[0]/100) * m_videoWidth;
            newRect.right = newRect.left + (int) right;
            newRect.top = (int)((result[1]/100) * m_videoHeight - bottom);
            newRect.bottom =(result[1]/100) * m_videoHeight;
        }
        return newRect;
    }

    /**
     * `right` and `bottom` are the cue box's width and height. The vertical position comes from
     * setLinePosition, which defaults to the bottom of the video. The horizontal position depends
     * on direction: 0 places the box by textPosition percent, 1 puts it at the left edge, and 2
     * puts it at the right edge. Any other direction leaves left and right at 0.
     */
    private Rect setCaptionPosition(float right, float bottom, CueData newData) {
        Rect newRect = new Rect();

        if(newData != null) {
            int align = newData.alignType;
            int direction = newData.wDirection;
            int position = newData.textPosition;

            NexLog.d("NexClosedCaption", "setOriginForWebVTT / position: " + position + " / size: " + newData.size
                    + " / snapToLine: " + newData.snapToLine + " / alignType: " + align + " / direction: " + direction);


            // A box taller than the video is treated as video height, so the default Y (video
            // height minus box height) never goes negative.
            if(bottom > m_videoHeight) {
                bottom = m_videoHeight;
            }

            int Yposition = setLinePosition(newData.linePos, (int) (m_videoHeight - bottom));

            // The top and bottom edges are offset by m_y so the rect is in view coordinates.
            newRect.top = Yposition + m_y;
            newRect.bottom = Yposition + m_y + (int) bottom;


            if(direction == 0) {
                // The +right/2 and −right/2 cancel, so left = (videoWidth − width) × position/100
                // + m_x. Example: video 1000, width 400, position 50 gives left 300 + m_x.
                newRect.left = (int) (((m_videoWidth - right) * ((double) position / 100)) + ((double) right / 2) - ((double) right / 2)) + m_x;
                newRect.right = (int) (newRect.left + right);
            } else if(direction == 1) {
                newRect.left = m_x;
                newRect.right = (int) (newRect.left + right);
            } else if( direction == 2) {
                newRect.left = m_videoWidth - (int) right + m_x;
                newRect.right = m_videoWidth + m_x;
            }
            NexLog.d(LOG_TAG, "set webvtt caption position text rect: " + newRect);
        }

        return newRect;
    }

    /**
     * With a null value, "auto", or no caption set, the default Y is returned unchanged.
     * A percentage may be decimal; other non-integer text makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int setLinePosition(String linePosition, int Yposition) {
        if ( m_caption != null && linePosition != null && !linePosition.equals("auto") ) {
            if (linePosition.contains("-")) {
                int end = linePosition.indexOf('-') + 1;
                int pos = Integer.parseInt(linePosition.substring(end));
                NexLog.d(LOG_TAG, "setLinePosition height: " + pos);
                Yposition = m_videoHeight - m_firstLineSize - (pos * m_firstLineSize);
            } else if (linePosition.contains("%")) {
                int end = linePosition.indexOf('%');
                String tmp = linePosition.substring(0, end);
                float pos = tmp == null? 100 : Float.parseFloat(tmp);
                Yposition = (int) ((pos / 100) * Yposition);
            } else {
                int pos = Integer.parseInt(linePosition);
                NexLog.d(LOG_TAG, "setLinePosition height: " + pos);
                Yposition = pos * m_firstLineSize;
            }
        }
        return Yposition;
    }

    /**
     * Maps an alignment and size percentage to a width percentage, but only for direction 0.
     * Alignments 1, 3 and 4 give 100 − size, 5 keeps size, and 2 gives twice the distance to the
     * nearer edge (30 gives 60, and 70 also gives 60). Anything else returns 0.
     */
    private int setMaximumSize(int align, int direction, int size) {
        int maxSize=0;
        int orgSize = size;
        switch(direction) {
            case 0 :
                if (align == 1 || align == 3 || align == 4) {
                    maxSize = 100 - orgSize;
                    size = maxSize;
                } else if (align == 5) {
                    size = orgSize;
                } else if (align == 2) {
                    if (orgSize <= 50) {
                        maxSize = orgSize * 2;
                        size = maxSize;
                    } else {
                        maxSize = (100 - orgSize) * 2;
                        size = maxSize;
                    }
                } else {
                    size = 0;
                }
                break;
            default:
                size = 0;
                break;
        }

        return size;
    }

    /**
     * Only logs; cue expiry is decided in setData from the caption's own timestamps.
     */
    public void setVideoTimeInfo(int time)
    {
        NexLog.d(LOG_TAG, "Call setVideoTimeInfo");
    }

    /**
     * The colour setters only store values. Nothing is re-rendered or invalidated until
     * renderTextLayout runs again.
     */
    public void setFGCaptionColor(CaptionColor fgColor, int opacity)
    {
        this.m_fontColor = fgColor;
        this.m_fontOpacity = opacity;
    }

    public void setBGCaptionColor(CaptionColor bgColor, int opacity)
    {
        this.m_bgColor = bgColor;
        this.m_bgOpacity = opacity;
    }

    /**
     * A null colour keeps the previous stroke colour, but opacity and width are always
     * overwritten.
     */
    public void setCaptionStroke(CaptionColor StrokeColor, int opacity , float width) {
        if (StrokeColor != null) {
            m_StrokeColor = StrokeColor;
        }
        m_StrokeOpacity = opacity;
        m_StrokeWidth = width;
    }

    public void setCaptionWindowColor(CaptionColor winColor, int opacity) {
        this.m_winColor = winColor;
        this.m_winOpacity = opacity;
    }

    /**
     * A null argument keeps the previously set typeface for that style.
     */
    public void setFonts(Typeface Normal, Typeface Bold, Typeface Italic, Typeface BoldItalic){
        if (Normal != null) {
            m_typeNormal = Normal;
        }
        if (Bold != null) {
            m_typeBold = Bold;
        }
        if (Italic != null) {
            m_typeItalic = Italic;
        }
        if (BoldItalic != null) {
            m_typeBoldItalic = BoldItalic;
        }
    }

    /**
     * Turning an effect on first calls resetEdgeEffect, so only the newly enabled effect stays on.
     * Turning one off leaves the others unchanged.
     */
    public void setShadow(boolean Shadow) {
        if(Shadow ==  true){
            resetEdgeEffect();
        }
        m_IsShadow = Shadow;
    }

    /**
     * The colour is applied after the reset, so it survives. A null colour keeps the default
     * restored by the reset, and opacity is used only when a colour is given.
     */
    public void setShadowWithColor(boolean Shadow, CaptionColor color, int opacity) {
        if(Shadow ==  true){
            resetEdgeEffect();
        }
        m_IsShadow = Shadow;
        if (color != null) {
            m_ShadowColor = getColorFromCapColor(color, opacity);
        }
    }

    public void setRaised(boolean Raised) {
        if(Raised ==  true){
            resetEdgeEffect();
        }
        m_IsRaised = Raised;
    }

    /**
     * Same pattern as setShadowWithColor, for the raised colour.
     */
    public void setRaisedWithColor(boolean Raised, CaptionColor color, int opacity) {
        if(Raised ==  true){
            resetEdgeEffect();
        }
        m_IsRaised = Raised;
        if (color != null) {
            m_RaisedColor = getColorFromCapColor(color, opacity);
        }
    }

    public void setDepressed(boolean Depressed) {
        if(Depressed ==  true){
            resetEdgeEffect();
        }
        m_IsDepressed = Depressed;
    }

    /**
     * Same pattern as setShadowWithColor, for the depressed colour.
     */
    public void setDepressedWithColor(boolean Depressed, CaptionColor color, int opacity) {
        if(Depressed ==  true){
            resetEdgeEffect();
        }
        m_IsDepressed = Depressed;
        if (color != null) {
            m_DepressedColor = getColorFromCapColor(color, opacity);
        }
    }

    /**
     * When uniform is on, renderTextLayout draws a fixed black stroke on every line.
     */
    public void setUniform(boolean Uniform) {
        if(Uniform ==  true){
            resetEdgeEffect();
        }
        m_IsUniform = Uniform;
    }

    /**
     * Also clears the stroke colour, opacity and width, so a stroke from setCaptionStroke is
     * dropped whenever any edge effect is turned on.
     */
    public void resetEdgeEffect() {
        m_IsShadow = false;
        m_ShadowColor = 0xcc000000;
        m_ShadowOpacity = 255;
        m_IsRaised = false;
        m_RaisedColor = 0xff000000;
        m_IsDepressed = false;
        m_DepressedColor = 0xff000000;
        m_IsUniform = false;
        m_StrokeColor = null;
        m_StrokeOpacity = 0;
        m_StrokeWidth = 0.0f;
    }

    /**
     * Restores every style field to its default. invalidate only redraws the existing cue layouts,
     * which keep their old styling until renderTextLayout rebuilds them.
     */
    public void initCaptionStyle() {
        m_fontColor = null;
        m_bgColor = null;
        m_winColor = null;
        m_StrokeColor = null;

        m_fontOpacity = 0;
        m_bgOpacity = 0;
        m_winOpacity = 0;
        m_StrokeOpacity = 0;
        resetEdgeEffect();
        m_fontSizeRate = 100;
        m_typeItalic = null;
        m_typeBoldItalic = null;
        m_typeBold = null;
        m_typeNormal = null;
        m_EMFSpecular = 8;
        m_EMFBlurRadius = 3;
        invalidate();
    }

    /**
     * Negative values are ignored and the previous value kept.
     */
    public void setEmbossSpecular(float value) {
        if (value >= 0) {
            m_EMFSpecular = value;
        }
    }

    public void setEmbossBlurRadius(float value) {
        if(value >= 0) {
            m_EMFBlurRadius = value;
        }
    }

    /**
     * Out-of-range values fall back to 100 rather than being clamped; for example, 250 becomes
     * 100, not 200.
     */
    public void setTextSize(int sizeRate) {
        if(sizeRate >= 50 && sizeRate <= 200){
            m_fontSizeRate = sizeRate;
        } else {
            m_fontSizeRate = 100;
        }
    }

    public void setDefaultTextSize(float size) {
        m_defaultTextSize = size;
    }

    public void setWindowMargin(int left, int top, int right, int bottom) {
        m_windowMarginLeft = left;
        m_windowMarginTop = top;
        m_windowMarginRight = right;
        m_windowMarginBottom = bottom;
    }


    /**
     * Removes every run from '<' to the nearest following '>', so "<b>Hi</b>" becomes "Hi". A null
     * caption throws NullPointerException.
     */
    public String getWebVTTAsString(NexClosedCaption caption) {
        return caption.getHtmlDataForWebVTT().replaceAll("\\<.*?\\>", "");
    }

    /**
     * Keeps the RGB of the colour's foreground value and replaces its alpha with Opacity.
     */
    private int getColorFromCapColor(CaptionColor color, int Opacity) {
        int fgColor = color.getFGColor();
        return Color.argb(Opacity, Color.red(fgColor), Color.green(fgColor), Color.blue(fgColor));
    }

    /**
     * If the previous box's bottom is below the current top, the current box moves down so its top
     * meets that bottom. Example: previous bottom 500 and current 460–540 give 500–580. An empty
     * previous Rect (bottom 0) leaves any box with top ≥ 0 unchanged.
     */
    private Rect modifyCuePosition(Rect prev_pos, Rect curr_pos){
        Rect tmp_pos = new Rect();
        NexLog.d(LOG_TAG, "WebVTT test modifyCuePosition prev: [" + prev_pos + "] curr: [" + curr_pos + "]");

        if(prev_pos.bottom > curr_pos.top){
            int movePosY = prev_pos.bottom - curr_pos.top;
            tmp_pos.set(curr_pos.left, movePosY + curr_pos.top, curr_pos.right, movePosY + curr_pos.bottom );
        } else {
            tmp_pos.set(curr_pos);
        }

        return tmp_pos;
    }

    /**
     * Rebuilds the layout and Rect of every cue on a snapshot. Because the CueData objects are
     * shared with m_captionData, the stored cues receive the new layouts directly.
     */
    private void renderTextLayout(NexClosedCaption caption) {
        if (caption == null) {
            return;
        }

        List<CueData> copyData;
        if (m_captionData == null) { return; }
        int direction = caption.getDirectionForWebVTT();
        m_TextLayout = new LinearLayout(mContext);
        if(direction == 0) {
            m_TextLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            m_TextLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Same size formula as setVideoSizeInformation, so both paths produce matching text sizes.
        float reSize = m_defaultTextSize * getContext().getResources().getDisplayMetrics().density;
        float rate = ((float)m_videoWidth / Math.max(m_height, m_width));

        final float newSize = reSize * (m_fontSizeRate / 100.0f) * rate;

        Rect lastPos = new Rect();

        int prev_bottom = 0;
        copyData = copyCaptionData();

        NexLog.d(LOG_TAG, "call webvtt setData() data = " + copyData.size());

        for (int i = 0; i < copyData.size(); i++) { // Cue

            // Each cue is laid out by its own direction, alignment and size.
            direction = copyData.get(i).wDirection;
            int align = copyData.get(i).alignType;
            int win_align = 0;
            // Alignment codes map to gravity as follows: 1 START, 2 CENTER, 3 END, 4 LEFT, 5
            // RIGHT. Any other code falls back to START.
            switch(align) {
                case 1:
                    win_align = Gravity.START;
                    break;
                case 2:
                    win_align = Gravity.CENTER;
                    break;
                case 3:
                    win_align = Gravity.END;
                    break;
                case 4:
                    win_align = Gravity.LEFT;
                    break;
                case 5:
                    win_align = Gravity.RIGHT;
                    break;
                default:
                    win_align = Gravity.START;
                    break;

            }

            NexLog.d(LOG_TAG, "WebVTT text layout align type: " + win_align);

            boolean isTextExists = false;

            // The cue text is split on the platform line separator, giving one text view per line.
            String[] data = copyData.get(i).cueString.split(System.getProperty("line.separator"));

            NexLog.d(LOG_TAG, "Webvtt render line size: " + data.length);

            // Cue size is a percentage turned into a fraction; for example, 80 becomes 0.8.
            float maxWidth = (float) (copyData.get(i).size / 100.0);

            NexCaptionTextView[] textViews = new NexCaptionTextView[data.length];

            LinearLayout subTextLayout = new LinearLayout(mContext);
            subTextLayout.setOrientation(LinearLayout.VERTICAL);

            // A fresh Rect and layout are set for each cue; cueLayout is replaced by subTextLayout
            // once the cue is measured.
            copyData.get(i).cuePosition = new Rect();
            copyData.get(i).cueLayout = new LinearLayout(mContext);

            // The window colour covers the whole cue box, including its padding.
            if (m_winColor != null) {
                subTextLayout.setBackgroundColor(Color.argb(m_winOpacity, Color.red(m_winColor.getFGColor()), Color.green(m_winColor.getFGColor()), Color.blue(m_winColor.getFGColor())));
            }


            for (int j = 0; j < data.length; j++) {                 // Line

                textViews[j] = new NexCaptionTextView(mContext);
                textViews[j].setGravity(win_align);

                // Each line is parsed as HTML, so inline tags become spans.
                SpannableString lineText = new SpannableString(Html.fromHtml(data[j]));
                if (lineText.length() > 0) {
                    isTextExists = true;
                }


                if (direction == 0) {
                    textViews[j].setText(lineText);
                } else if (direction == 1) {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    textViews[j].setLineSpacing(0.0f, 0.75f);

                    for (int k = 0; k < lineText.length(); k++) {
                        sb.append(lineText.subSequence(k, k + 1));
                        sb.append('\n');
                    }
                    textViews[j].setText(sb);
                } else if (direction == 2) {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    textViews[j].setLineSpacing(0.0f, 0.75f);


                    for (int k = 0; k < lineText.length(); k++) {
                        sb.append(lineText.subSequence(k, k + 1));
                        sb.append('\n');
                    }
                    textViews[j].setText(sb);
                }

                // The typefaces are applied in sequence, so the last non-null one wins: BoldItalic
                // over Italic over Bold over Normal.
                if (m_typeNormal != null) {
                    textViews[j].setTypeface(m_typeNormal);
                }
                if (m_typeBold != null) {
                    textViews[j].setTypeface(m_typeBold, Typeface.BOLD);
                }
                if (m_typeItalic != null) {
                    textViews[j].setTypeface(m_typeItalic, Typeface.ITALIC);
                }
                if (m_typeBoldItalic != null) {
                    textViews[j].setTypeface(m_typeBoldItalic, Typeface.BOLD_ITALIC);
                }

                    textViews[j].setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

                if (m_fontColor != null) {

                    int setColor = Color.argb(m_fontOpacity, Color.red(m_fontColor.getFGColor()), Color.green(m_fontColor.getFGColor()), Color.blue(m_fontColor.getFGColor()));
                    textViews[j].setTextColor(setColor);
                    textViews[j].setBaseTextColor(setColor);
                } else {
                    textViews[j].setTextColor(DEFAULT_FONT_COLOR);
                    textViews[j].setBaseTextColor(DEFAULT_FONT_COLOR);
                }

                if (m_bgColor != null) {
                    int setColor = Color.argb(m_bgOpacity, Color.red(m_bgColor.getFGColor()), Color.green(m_bgColor.getFGColor()), Color.blue(m_bgColor.getFGColor()));
                    textViews[j].setBackgroundColor(setColor);
                }

                if (m_StrokeColor != null) {
                    textViews[j].setCaptionStroke(m_StrokeColor, m_StrokeOpacity,m_StrokeWidth);

                }

                // Only one effect is applied, with priority raised, then depressed, then shadow.
                if (m_IsRaised) {
                    textViews[j].setShadowLayer(NexClosedCaption.DEFAULT_RAISED_PARAM[0], NexClosedCaption.DEFAULT_RAISED_PARAM[1], NexClosedCaption.DEFAULT_RAISED_PARAM[2], m_RaisedColor);
                } else if (m_IsDepressed) {
                    textViews[j].setShadowLayer(NexClosedCaption.DEFAULT_DEPRESSED_PARAM[0], NexClosedCaption.DEFAULT_DEPRESSED_PARAM[1], NexClosedCaption.DEFAULT_DEPRESSED_PARAM[2], m_DepressedColor);
                } else if (m_IsShadow) {
                    textViews[j].setShadowLayer(NexClosedCaption.DEFAULT_SHADOW_PARAM[0], NexClosedCaption.DEFAULT_SHADOW_PARAM[1], NexClosedCaption.DEFAULT_SHADOW_PARAM[2], m_ShadowColor);
                }

                // Uniform mode is applied last, so its black stroke (opacity 200, width 1)
                // replaces any stroke set above.
                if (m_IsUniform){
                    textViews[j].setCaptionStroke(CaptionColor.BLACK, 200, 1);
                }
                // An unbounded measure gives the line's natural size, which the caps below compare
                // against.
                textViews[j].measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                // The first line's height is stored before setCaptionPosition runs, so line-number
                // positions for this cue use its own first line.
                if (j == 0) {
                    m_firstLineSize = textViews[j].getMeasuredHeight();
                }
                NexLog.d(LOG_TAG, "WebVTT text layout first line size: " + m_firstLineSize);

                // Vertical text caps height: a centred cue gets its measured height times the size
                // fraction, and other alignments get the measured height. Horizontal text caps
                // width: a centred line narrower than the view gets m_width × size fraction (1920
                // × 0.8 = 1536); otherwise the cap is the natural width, limited to m_width.
                if (direction == 1 || direction == 2) {
                    if(win_align == Gravity.CENTER) {
                        textViews[j].setMaxHeight((int)(textViews[j].getMeasuredHeight() * maxWidth));
                    } else {
                        textViews[j].setMaxHeight(textViews[j].getMeasuredHeight());
                    }
                } else {
                    int maximumSize = textViews[j].getMeasuredWidth();
                    if(win_align == Gravity.CENTER) {
                        if(maximumSize < m_width ) {
                            textViews[j].setMaxWidth((int)(m_width * maxWidth));
                        } else {
                            textViews[j].setMaxWidth(m_width);
                        }
                    } else {
                        if (maximumSize < m_width) {
                            textViews[j].setMaxWidth(maximumSize);
                        } else {
                            textViews[j].setMaxWidth(m_width);
                        }
                    }
                }

                subTextLayout.addView(textViews[j]);

            }

            // Window margins are added only when the cue has text, so an empty cue takes no padded
            // box.
            if (isTextExists) {
                subTextLayout.setPadding(m_windowMarginLeft, m_windowMarginTop, m_windowMarginRight, m_windowMarginBottom);
            } else {
                subTextLayout.setPadding(0, 0, 0, 0);
            }

            // The whole box is measured and laid out at (0,0); its screen position comes only from
            // the Rect that onDraw translates to.
            subTextLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            subTextLayout.layout(0, 0, subTextLayout.getMeasuredWidth(), subTextLayout.getMeasuredHeight());

            Rect newRect = setCaptionPosition(subTextLayout.getMeasuredWidth(), subTextLayout.getMeasuredHeight(), copyData.get(i));


            copyData.get(i).cueLayout = subTextLayout;
            copyData.get(i).cuePosition.set(modifyCuePosition(lastPos, newRect));



            lastPos.set(copyData.get(i).cuePosition);

            prev_bottom = copyData.get(i).cuePosition.bottom;

        }

        // Shift all cues up when the last one runs past the bottom of the view
        if(prev_bottom - m_height > 0){
            int OffsetY = prev_bottom - m_height;
            Rect newRect = new Rect();
            for(int i = 0; i < copyData.size(); i++)
            {
                newRect.set(copyData.get(i).cuePosition);
                copyData.get(i).cuePosition.set(newRect.left, newRect.top - OffsetY, newRect.right, newRect.bottom - OffsetY);
            }
        }
    }


    /**
     * The whole body holds the object lock. The nested synchronized blocks and the
     * renderTextLayout calls run on the same reentrant monitor, so onDraw cannot run in between. A
     * null caption leaves everything unchanged.
     */
    public void setData(NexClosedCaption caption)
    {
        synchronized(this) {
            NexLog.d(LOG_TAG, "TRACE_RENDERING call setData");
            if (caption == null) {
                return;
            } else if( m_captionData == null) {
                return;
            } else {
                m_caption = caption;
                m_htmlStr = m_caption.getHtmlDataForWebVTT();

                int currentTime = caption.getCurrentTimeStampForWebVTT();
                int id = m_caption.getCueIDForWebVTT();
                int ctsdiff = m_caption.getCTSDiff();

                List<Integer> idlist = new ArrayList<Integer>();

                int ctsOffset = (ctsdiff <= 0) ? 200 : ctsdiff + 1;
                boolean isRemoved = false;

                NexLog.d(LOG_TAG, "Call webvtt setData : " + m_htmlStr);

                List<CueData> copyData = copyCaptionData();

                NexLog.d(LOG_TAG, "webvtt caption size: " + copyData.size());

                for( int i = 0, cnt = copyData.size(); i < cnt; i++) {
                    int end = copyData.get(i).cueEndTime;
                    int start = copyData.get(i).cueStartTime;
                    NexLog.d(LOG_TAG, "webvtt caption str:" + copyData.get(i).cueString);

                    NexLog.d(LOG_TAG, "webvtt caption str currentTime: " + currentTime + " / start: " + start + " / end: " + end + "/ ctsdiff: " + ctsOffset);

                    // A cue is kept only while the current time is within [start - ctsOffset,
                    // end - ctsOffset], with ctsOffset = ctsdiff + 1, or 200 when ctsdiff <= 0.
                    // Example: start 1000, end 3000, ctsdiff 0 keeps the cue for times 800 to 2800.
                    if(currentTime >= (start - ctsOffset) && currentTime <= (end - ctsOffset)){
                        NexLog.d(LOG_TAG, "remain webvtt caption");
                    } else {
                        NexLog.d(LOG_TAG, "webvtt caption str remove webvtt caption");
                        // Indices are collected in ascending order.
                        idlist.add(i);
                        isRemoved = true;
                    }
                }


                // Indices are removed from the last one back so earlier ones stay valid; [0, 2]
                // removes 2 and then 0. The int cast selects remove(int) rather than
                // remove(Object).
                for(int i = 0; i < idlist.size(); i++) {
                    copyData.remove((int)idlist.get(idlist.size() - i - 1));
                }

                // The stored list is rewritten and re-rendered only when at least one cue expired.
                if(isRemoved == true) {
                    synchronized (this) {
                        m_captionData.clear();
                        m_captionData.addAll(copyData);
                    }

                    renderTextLayout(m_caption);
                }

                NexLog.d(LOG_TAG, "webvtt caption str cuesize:" + m_captionData.size());

                // A new cue is added only for non-empty text with a non-negative ID. No check
                // against existing cueIDs is made, so a cue delivered again is stored again.
                if (m_htmlStr != null && m_htmlStr.length() > 0 && id >= 0) {
                    CueData newData = new CueData();
                    newData.cueID = id;
                    newData.cueString = m_htmlStr;
                    newData.cueStartTime = m_caption.getStartTimeStampForWebVTT();
                    newData.cueEndTime = m_caption.getEndTimeStampForWebVTT();
                    newData.alignType = m_caption.getAlignTypeForWebVTT();
                    newData.wDirection = m_caption.getDirectionForWebVTT();
                    newData.textPosition = m_caption.getTextPositionForWebVTT();
                    newData.linePos = m_caption.getLinePositionForWebVTT();
                    newData.size = m_caption.getSizeForWebVTT();
                    newData.snapToLine = m_caption.getSnapToLineForWebVTT();

                    NexLog.d(LOG_TAG, "webvtt caption str new cue data: / start: " + newData.cueStartTime + "/ end: " + newData.cueEndTime );

                    synchronized(this) {
                        m_captionData.add(newData);
                    }
                    renderTextLayout(m_caption);
                } else {
                    NexLog.d(LOG_TAG, "webvtt caption str null value");
                }

                NexLog.d(LOG_TAG, "TRACE_RENDERING setData() end");
            }
        }
    }

    /**
     * One cue: the fields up to snapToLine are copied from the caption in setData, while
     * cuePosition and cueLayout are filled in by renderTextLayout. size is a percentage, and
     * linePos is the raw string read by setLinePosition.
     */
    private class CueData {
        String cueString;
        int cueID;
        int cueStartTime;
        int cueEndTime;
        int alignType;
        int wDirection;
        int textPosition;
        String linePos;
        int size;
        int snapToLine;
        Rect cuePosition;
        LinearLayout cueLayout;
    }

    /**
     * Synchronized on the same monitor as setData, so a draw never interleaves with a cue update.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The Paint is created once and reset on every draw.
        if (m_paint == null) {
            m_paint = new Paint();
        }

        if (this.m_caption == null) {
            return;
        } else if(m_captionData == null) {
            return;
        }

        NexLog.d(LOG_TAG, "TRACE_RENDERING call webvtt onDraw() data = " + m_captionData.size());
        Paint paint = m_paint;

        paint.reset();
        paint.setAntiAlias(true);

        // The paint is transparent, so drawRect leaves nothing visible; the cue's own layout
        // provides the colours.
        paint.setColor(Color.TRANSPARENT);
        m_textHeight = 0;

        Rect rect = rectForOnDraw;


        List<CueData> copyData = copyCaptionData();


        for (CueData child : copyData) {
            rect.setEmpty();
            if(child.cuePosition != null) {
                rect.set(child.cuePosition);
                canvas.drawRect(rect, paint);
                // Clipping to the cue rect and translating to its top-left maps the layout's (0,0)
                // onto the cue position. Cues without a position are skipped.
                canvas.save();
                canvas.clipRect(rect);
                canvas.translate(rect.left, rect.top);
                if(child.cueLayout != null)
                    child.cueLayout.draw(canvas);
                canvas.restore(); //Restore Canvas
            }
        }

        NexLog.d(LOG_TAG, "TRACE_RENDERING onDraw() end");
    }

}
