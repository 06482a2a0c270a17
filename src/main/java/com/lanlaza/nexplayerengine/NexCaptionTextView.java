package com.lanlaza.nexplayerengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import com.lanlaza.nexplayerengine.NexClosedCaption.CaptionColor;

/**
 * TextView of one caption line. While a stroke is set, the glyphs are first drawn as an outline
 * in the stroke color, then filled in the base text color over it.
 */
public class NexCaptionTextView extends TextView {

    private int m_baseTextColor = 0xFFFFFFFF;
    private int m_strokeColor = 0;
    private float m_strokeWidth = 0;

    public NexCaptionTextView(Context context) {
        super(context);
    }

    public void setBaseTextColor(int color) {
        m_baseTextColor = color;
    }

    /**
     * @param opacity alpha of the outline, 0 to 255
     * @param width   width of the outline in pixels; 0 draws none
     */
    public void setCaptionStroke(CaptionColor color, int opacity, float width) {
        int argb = color.getFGColor();
        m_strokeColor = Color.argb(opacity, Color.red(argb), Color.green(argb), Color.blue(argb));
        m_strokeWidth = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_strokeWidth > 0) {
            Paint paint = getPaint();
            setTextColor(m_strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(m_strokeWidth);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(m_baseTextColor);
        }
        super.onDraw(canvas);
    }
}
