package com.lanlaza.nexplayerengine;

/**
 * One WebVTT caption event as the player's engine hands it over, after the engine has parsed the
 * WebVTT file. Times are in milliseconds.
 */
public class NexClosedCaption {

    /** {radius, dx, dy} of the shadow layer for the shadow edge. */
    public static final float[] DEFAULT_SHADOW_PARAM = new float[]{2.0f, 2.0f, 2.0f};
    /** {radius, dx, dy} of the shadow layer for the raised edge: lit from the bottom right. */
    public static final float[] DEFAULT_RAISED_PARAM = new float[]{1.0f, -1.0f, -1.0f};
    /** {radius, dx, dy} of the shadow layer for the depressed edge: lit from the top left. */
    public static final float[] DEFAULT_DEPRESSED_PARAM = new float[]{1.0f, 1.0f, 1.0f};

    /**
     * The basic caption colors.
     */
    public enum CaptionColor {
        WHITE(0xFFFFFFFF),
        BLACK(0xFF000000),
        RED(0xFFFF0000),
        GREEN(0xFF00FF00),
        BLUE(0xFF0000FF),
        YELLOW(0xFFFFFF00),
        MAGENTA(0xFFFF00FF),
        CYAN(0xFF00FFFF);

        private final int m_fgColor;

        CaptionColor(int fgColor) {
            m_fgColor = fgColor;
        }

        /** The color as ARGB. */
        public int getFGColor() {
            return m_fgColor;
        }
    }

    private final String m_htmlData;
    private final int m_currentTime;
    private final int m_cueID;
    private final int m_ctsDiff;
    private final int m_startTime;
    private final int m_endTime;
    private final int m_alignType;
    private final int m_direction;
    private final int m_textPosition;
    private final String m_linePosition;
    private final int m_size;
    private final int m_snapToLine;
    private final int[] m_regionAnchor;

    /**
     * @param htmlData     the cue's text with its tags; lines are separated by the line separator.
     *                     Empty when the event brings no new cue
     * @param currentTime  the playback time of the event
     * @param cueID        the cue's id, below 0 when the event brings no new cue
     * @param ctsDiff      the engine's time offset; 0 or below takes the renderer's default
     * @param startTime    start of the cue's time window
     * @param endTime      end of the cue's time window
     * @param alignType    1 start, 2 center, 3 end, 4 left, 5 right
     * @param direction    0 horizontal, 1 and 2 vertical
     * @param textPosition across the video, in percent
     * @param linePosition "auto", "N" lines from the top, "N%" of the height, or "-N" lines from
     *                     the bottom
     * @param size         the cue's size, in percent
     * @param snapToLine   the cue's snap-to-lines flag
     * @param regionAnchor {x, y} of the region anchor, in percent
     */
    public NexClosedCaption(String htmlData, int currentTime, int cueID, int ctsDiff, int startTime, int endTime,
                            int alignType, int direction, int textPosition, String linePosition, int size,
                            int snapToLine, int[] regionAnchor) {
        m_htmlData = htmlData;
        m_currentTime = currentTime;
        m_cueID = cueID;
        m_ctsDiff = ctsDiff;
        m_startTime = startTime;
        m_endTime = endTime;
        m_alignType = alignType;
        m_direction = direction;
        m_textPosition = textPosition;
        m_linePosition = linePosition;
        m_size = size;
        m_snapToLine = snapToLine;
        m_regionAnchor = regionAnchor;
    }

    public String getHtmlDataForWebVTT() {
        return m_htmlData;
    }

    public int getCurrentTimeStampForWebVTT() {
        return m_currentTime;
    }

    public int getCueIDForWebVTT() {
        return m_cueID;
    }

    public int getCTSDiff() {
        return m_ctsDiff;
    }

    public int getStartTimeStampForWebVTT() {
        return m_startTime;
    }

    public int getEndTimeStampForWebVTT() {
        return m_endTime;
    }

    public int getAlignTypeForWebVTT() {
        return m_alignType;
    }

    public int getDirectionForWebVTT() {
        return m_direction;
    }

    public int getTextPositionForWebVTT() {
        return m_textPosition;
    }

    public String getLinePositionForWebVTT() {
        return m_linePosition;
    }

    public int getSizeForWebVTT() {
        return m_size;
    }

    public int getSnapToLineForWebVTT() {
        return m_snapToLine;
    }

    public int[] getRegionAnchorForWebVTT() {
        return m_regionAnchor;
    }
}
