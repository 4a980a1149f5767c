/*
 * Draws three stacked color bars plus a palette rectangle, and turns finger drags on the bars into
 * a chosen color. A fixed 258-entry hue ramp feeds the saturation bar, which is a copy of the hue
 * slice around the last hue touch. The chosen saturation color feeds a 192-step darker-to-lighter
 * brightness ramp, and the chosen brightness entry fills the palette. onDraw recomputes the layout
 * from the canvas on every pass and, on the first pass only, posts an empty message to the layout
 * callback; setSelection depends on that layout because it maps bar pixel columns to array
 * indices. Each accepted drag posts the h, s and b colors to the selection callback and requests a
 * redraw.
 */
package gmin.app.lib.modcsappcommon;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import common.DayViewUtil;

/**
 * Draws 3 custom color pickers ("hue", "saturation" and "brightness") to select
 * color by hue, saturation and brightness.
 * Touching the hue bar rebuilds the saturation bar from the hue range around the touch;
 * touching the saturation bar rebuilds the brightness bar from the chosen saturation color.
 */
public class ColorPickersViewCL extends View implements View.OnTouchListener {

    /**
     * Color arrays, one per each picker.
     */
    private static int[] hueColors = new int[6 * 43];
    /**
     * These arrays are static, so every instance of this view shares them, and each constructor or
     * touch rebuilds them for all instances.
     */
    private static int[] saturationColors;
    private static int[] brightnessColors;

    /**
     * Layout values.
     */
    private static int edgeMargin = 10;
    /**
     * Besides the layout gap, three times this value (30 px) is the vertical offset that onTouch
     * adds to each bar top when it compares raw screen Y.
     */
    private static int innerMargin = 10;

    /**
     * Left, top, width and height of each picker (top left point and bar width and height).
     */
    private int hueLeft;
    /**
     * All of these stay zero until the first onDraw runs layoutPickers; the touch and selection
     * mappings divide by the spans.
     */
    private int hueTop;
    private int hueSpan;
    private int hueBarHeight;
    private int saturationLeft;
    private int saturationTop;
    private int saturationSpan;
    private int saturationBarHeight;
    private int brightnessLeft;
    private int brightnessTop;
    private int brightnessSpan;
    private int brightnessBarHeight;
    private int paletteWidth;
    private int paletteHeight;

    /**
     * X, Y of the palette color display.
     */
    private int originX;
    /**
     * Top-left corner of the palette rectangle, which is filled with the chosen brightness color.
     */
    private int originY;

    /**
     * Contains values of currently selected (each picker) color.
     * Index for each picker color array.
     */
    private int hueIndex;
    /**
     * Each index is always kept inside its own array, because onTouch and setSelection clamp or
     * reset it after every change.
     */
    private int saturationIndex;
    private int brightnessIndex;

    /**
     * Hue index range for the last chosen hue.
     */
    private int hueRangeStart; // color array index.
    /**
     * Both ends are clamped into 0..257, and they are passed straight to buildSaturationColors as
     * an inclusive range.
     */
    private int hueRangeEnd;   // color array index.

    /**
     * Callback.
     */
    private Handler.Callback selectionCallback = null;
    /**
     * Both callbacks are wrapped in a new Handler at send time, so messages are handled later on
     * the sending thread's looper rather than inline.
     */
    private Handler.Callback layoutCallback = null;

    /**
     * Marker color.
     */
    private int markerColor = Color.WHITE;

    /**
     * Id of theme used to draw layout (set externally).
     */
    private int appThemeIdx;

    /**
     * Set once the first layout has been computed.
     */
    private boolean layoutDone;


    /**
     * Class constructor.
     *
     * @param context Context.
     * @param attrs   Attribute set.
     */
    public ColorPickersViewCL(Context context, AttributeSet attrs) {
        // The steps that follow must run in this order, since each one reads the array the
        // previous one filled: 258 hue colors, then a 61-color saturation bar from hue indices
        // 60..120, then a brightness ramp built from that bar's entry 10.
        super(context, attrs);

        // Init.
        layoutDone = false;

        appThemeIdx = 0;

        // Init hue colors.
        initHueColors();

        // Build saturation colors per hue.
        buildSaturationColors(60, 120);

        // Build brightness colors per saturation.
        updateBrightnessColors(10);

        // The view listens to its own touches; onTouch decides which events count.
        setOnTouchListener(this);
    }

    /**
     * Builds six ramps of 43 steps each (channel value 0, 6, ..., 252), holding the other channels
     * at 0 or 255, so 6 × 43 = 258 entries fill hueColors exactly: red to magenta, magenta to
     * blue, blue to cyan, cyan to green, green to yellow, and yellow back toward red.
     */
    private void initHueColors() {
        float i;
        int idx = 0;

        // Index n of the first ramp holds blue 6n; for example, hueColors[10] is rgb(255, 0, 60).
        // Later ramps continue at index offsets of 43, 86, 129, 172 and 215.
        for (i = 0; i < 256; i += 6) {
            hueColors[idx++] = Color.rgb(255, 0, (int) i);
        }

        for (i = 0; i < 256; i += 6) {
            hueColors[idx++] = Color.rgb(255 - (int) i, 0, 255);
        }

        for (i = 0; i < 256; i += 6) {
            hueColors[idx++] = Color.rgb(0, (int) i, 255);
        }

        for (i = 0; i < 256; i += 6) {
            hueColors[idx++] = Color.rgb(0, 255, 255 - (int) i);
        }

        for (i = 0; i < 256; i += 6) {
            hueColors[idx++] = Color.rgb((int) i, 255, 0);
        }

        for (i = 0; i < 256; i += 6) {
            hueColors[idx++] = Color.rgb(255, 255 - (int) i, 0);
        }
    }

    /**
     * Builds brightness colors from a saturation color.
     *
     * @param idxSat   Index of the selected saturation color.
     */
    private void updateBrightnessColors(int idxSat) {
        // An out-of-range index leaves the previous brightness array in place; callers clamp
        // idxSat into 0..length-1 before the call.
        if (idxSat >= saturationColors.length)
            return;

        // Init.
        brightnessColors = new int[192];

        // Get rgb values from current saturation.
        int rS = Color.red(saturationColors[idxSat]);
        int gS = Color.green(saturationColors[idxSat]);
        int bS = Color.blue(saturationColors[idxSat]);

        int rValue;
        int gValue;
        int bValue;

        int i;
        int idx = 0;
        // The first pass runs i = 192, 190, ..., 0 (97 steps), subtracting i from each channel and
        // flooring at 0. Entries 0..96 therefore darken toward black, and entry 96 is the
        // saturation color itself.
        for (i = brightnessColors.length; i >= 0; i -= 2) {
            if (idx < brightnessColors.length) {
                rValue = rS - i;
                if (rValue < 0) {
                    rValue = 0;
                }
                gValue = gS - i;
                if (gValue < 0) {
                    gValue = 0;
                }
                bValue = bS - i;
                if (bValue < 0) {
                    bValue = 0;
                }
                brightnessColors[idx++] = Color.rgb(rValue, gValue, bValue);
            }
        }

        // The second pass adds i = 0, 2, ... and caps each channel at 255, filling entries
        // 97..191. The idx guard drops the final step, so the brightest offset is +188 and entry
        // 97 repeats the base color.
        for (i = 0; i < brightnessColors.length; i += 2) {
            if (idx < brightnessColors.length) {
                rValue = rS + i;
                if (rValue >= 255) {
                    rValue = 255;
                }
                gValue = gS + i;
                if (gValue >= 255) {
                    gValue = 255;
                }
                bValue = bS + i;
                if (bValue >= 255) {
                    bValue = 255;
                }
                brightnessColors[idx++] = Color.rgb(rValue, gValue, bValue);
            }
        }
    }

    /**
     * Fill 'saturationColors' with scale based on colors between hue bounds.
     *
     * @param idxStart Index in 'hueColors' of left bounding hue.
     * @param idxEnd   Index in 'hueColors' of right bounding hue.
     */
    private void buildSaturationColors(int idxStart, int idxEnd) {
        // An empty or reversed range returns early and keeps the previous saturation array. This
        // happens, for example, when both clamped range ends land on the same index.
        if (idxEnd <= idxStart)
            return;

        // Init.
        saturationColors = new int[idxEnd - idxStart + 1];

        float i;
        // 'iterator' walks the same 258-step sequence as initHueColors, so it equals the hue
        // index, and saturationColors[k] ends up equal to hueColors[idxStart + k]. For example,
        // (60, 120) yields 61 colors. Only an idxEnd of 257 or less fills the whole array.
        int iterator = 0;
        int idx = 0;

        // 43 steps
        for (i = 0; i < 256; i += 6) {
            if (iterator >= idxStart && iterator <= idxEnd) {
                saturationColors[idx++] = Color.rgb(255, 0, (int) i);
            }
            iterator++;
        }

        for (i = 0; i < 256; i += 6) {
            if (iterator >= idxStart && iterator <= idxEnd) {
                saturationColors[idx++] = Color.rgb(255 - (int) i, 0, 255);
            }
            iterator++;
        }

        for (i = 0; i < 256; i += 6) {
            if (iterator >= idxStart && iterator <= idxEnd) {
                saturationColors[idx++] = Color.rgb(0, (int) i, 255);
            }
            iterator++;
        }

        for (i = 0; i < 256; i += 6) {
            if (iterator >= idxStart && iterator <= idxEnd) {
                saturationColors[idx++] = Color.rgb(0, 255, 255 - (int) i);
            }
            iterator++;
        }

        for (i = 0; i < 256; i += 6) {
            if (iterator >= idxStart && iterator <= idxEnd) {
                saturationColors[idx++] = Color.rgb((int) i, 255, 0);
            }
            iterator++;
        }

        for (i = 0; i < 256; i += 6) {
            if (iterator >= idxStart && iterator <= idxEnd) {
                saturationColors[idx++] = Color.rgb(255, 255 - (int) i, 0);
            }
            iterator++;
        }
    }

    /**
     * Determines layout of components and bars.
     * Chooses a wide or portrait arrangement by comparing the width with the available height.
     */
    private void layoutPickers(Canvas canvas) {
        // Themes from index 4 on use black markers.
        markerColor = appThemeIdx >= 4 ? Color.BLACK : Color.WHITE;

        // Each of the three bars gets one third of the height left for bars.
        int barHeightDiv = 3;

        int w = canvas.getWidth();
        int h = canvas.getHeight();

        // Sixty percent of the reserved-height dimension is taken off the canvas height; the
        // orientation test and the bar heights both use the result.
        int sqHeight = h - (int) (getContext().getResources().getDimensionPixelSize(DayViewUtil.reservedHeight) * 0.6);
        // Worked example: on a 1000×600 canvas with a 100 px reserved height, sqHeight = 600 - 60
        // = 540, and 1000 > 540 selects wide mode.
        if (w > sqHeight) {
            // Wide mode layout.
            w = canvas.getWidth() - getContext().getResources().getDimensionPixelSize(DayViewUtil.sideMargin) * 2;

            originX = 0 + edgeMargin;
            originY = 0 + innerMargin;
            // Continuing the example with a 20 px side margin: w = 960, paletteWidth = (int)(576 -
            // 20) = 556, each bar span = 960 - 556 - 10 = 394, and each bar height = 540 / 3 =
            // 180.
            paletteWidth = (int) (w * 0.6 - innerMargin * 2);
            paletteHeight = sqHeight - edgeMargin * 2;

            // In wide mode the bars sit to the right of the palette, from top to bottom:
            // brightness, saturation, hue.
            brightnessLeft = originX + paletteWidth;
            brightnessTop  = originY;
            brightnessSpan = w - paletteWidth - edgeMargin;
            brightnessBarHeight = sqHeight / barHeightDiv;

            saturationLeft = originX + paletteWidth;
            saturationTop  = originY + brightnessBarHeight;
            saturationSpan = w - paletteWidth - edgeMargin;
            saturationBarHeight = sqHeight / barHeightDiv;

            hueLeft = originX + paletteWidth;
            hueTop  = saturationTop + saturationBarHeight;
            hueSpan = w - paletteWidth - edgeMargin;
            hueBarHeight = sqHeight / barHeightDiv;

        } else {
            // Portrait mode layout.
            originX = 0 + edgeMargin;
            originY = 0 + innerMargin;
            paletteWidth = w - innerMargin * 2;
            // In portrait mode the palette takes 60% of sqHeight, less the margins, and the three
            // bars share the rest below it in the same top-to-bottom order.
            paletteHeight = (int) (sqHeight * 0.6 - edgeMargin * 2);

            brightnessLeft = originX;
            brightnessTop = originY + paletteHeight;
            brightnessSpan = w - innerMargin * 2;
            brightnessBarHeight = (sqHeight - paletteHeight) / barHeightDiv;

            saturationLeft = originX;
            saturationTop = brightnessTop + brightnessBarHeight;
            saturationSpan = w - innerMargin * 2;
            saturationBarHeight = (sqHeight - paletteHeight) / barHeightDiv;

            hueLeft = originX;
            hueTop = saturationTop + saturationBarHeight;
            hueSpan = w - innerMargin * 2;
            hueBarHeight = (sqHeight - paletteHeight) / barHeightDiv;
        }

        // Only the first layout notifies the owner; later draws only recompute the geometry.
        if (!layoutDone) {
            // Initial layout done here. Notify the layout callback.
            Handler returnHandler = new Handler(layoutCallback);
            Message message = new Message();

            returnHandler.sendMessage(message);
        }

        layoutDone = true;
    }


    /**
     * Returns the packed ARGB ints at the three current indices, under the same "h", "s" and "b"
     * keys that setSelection reads.
     */
    public ContentValues getCurrentSelection() {
        ContentValues cv = new ContentValues();

        cv.put("h", new Integer(hueColors[hueIndex]));
        cv.put("s", new Integer(saturationColors[saturationIndex]));
        cv.put("b", new Integer(brightnessColors[brightnessIndex]));

        return cv;
    }

    /**
     * Tells callers whether the bar geometry exists yet, which setSelection needs in order to map
     * colors to pixels.
     */
    public boolean getInitLayoutStatus() {
        return layoutDone;
    }

    /**
     * Draws the hue bar with its range rectangle, the saturation and brightness bars with their
     * pin markers, and then the palette filled with the chosen brightness color.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The layout is recomputed before any drawing so that size changes are picked up on the
        // same pass.
        layoutPickers(canvas);

        // Draw colors & markers.
        // Exit on unavailable color ranges data.
        if (hueColors == null)
            return;

        // These null checks only return early if an array was never built; the constructor builds
        // all three.
        if (saturationColors == null)
            return;

        if (brightnessColors == null)
            return;

        int i;
        int contentValueOffsetIdx = 0;

        // Default starting positions for marker arrays.
        int saturationMarkerStartIdx = saturationLeft + contentValueOffsetIdx;
        int brightnessMarkerStartIdx = brightnessLeft + contentValueOffsetIdx;

        int hueChosenL = -1;
        int hueChosenR = -1;

        // Step value for each bag.
        float hueStep = (float) hueSpan / hueColors.length;
        // Each color gets an equal slice of the bar span; for example, a 394 px hue span gives 394
        // / 258 ≈ 1.53 px per hue.
        float saturationStep = (float) saturationSpan / saturationColors.length;
        float brightnessStep = (float) brightnessSpan / brightnessColors.length;

        Paint canvasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Draw HUE colorbar.

        canvasPaint.setTextAlign(Paint.Align.CENTER);

        // The stroke is 2 px wider than a slice, so neighboring lines overlap and no gaps show
        // between colors.
        canvasPaint.setStrokeWidth(hueStep + 2);

        for (i = 0; i < hueColors.length; i++) {
            // Each line is centered half a stroke to the right of its slice start, so the first
            // line does not spill left of hueLeft.
            int lineX = (int) (canvasPaint.getStrokeWidth() / 2 + hueLeft + i * hueStep);

            canvasPaint.setColor(hueColors[i]);

            // Store rectangle limit.
            if (i == hueRangeStart) {
                // Records the X of both range ends, so the marker rectangle frames exactly the
                // hues that the saturation bar was built from.
                hueChosenL = lineX;
            }
            if (i == hueRangeEnd) {
                hueChosenR = lineX;
            }

            // Hues strictly inside the chosen range are drawn taller (inset by 1/5 of the bar
            // height instead of 1/3), which makes the selected span stand out.
            if (i > hueRangeStart && i < hueRangeEnd) {
                canvas.drawLine(lineX, hueTop + hueBarHeight / 5,
                        lineX, hueTop + hueBarHeight - hueBarHeight / 5,
                        canvasPaint);
            } else {
                canvas.drawLine(lineX, hueTop + hueBarHeight / 3,
                        lineX, hueTop + hueBarHeight - hueBarHeight / 3,
                        canvasPaint);
            }
        }
        // The marker outline takes its corner radius and stroke width from dimension resources,
        // and its color is white or black depending on the theme.
        CornerPathEffect cornerPathEffect = new CornerPathEffect(getResources().getDimensionPixelSize(DayViewUtil.cornerRadius));
        Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(markerColor);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);
        markerPaint.setStrokeWidth(getResources().getDimensionPixelSize(DayViewUtil.markerStrokeWidth));
        markerPaint.setStrokeJoin(Paint.Join.ROUND);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);
        markerPaint.setPathEffect(cornerPathEffect);
        markerPaint.setAntiAlias(true);
        canvas.drawRect(hueChosenL, hueTop + innerMargin, hueChosenR,
                hueTop + hueBarHeight - innerMargin, markerPaint);

        // Draw saturation colorbar.
        canvasPaint.setStrokeWidth(saturationStep + 1);

        for (i = 0; i < saturationColors.length; i++) {
            // The saturation bar is drawn the same way as the hue bar, with a 1 px overlap and no
            // range highlighting.
            float iOffset = i * saturationStep;

            canvasPaint.setColor(saturationColors[i]);

            canvas.drawLine(saturationLeft + canvasPaint.getStrokeWidth() / 2 + iOffset,
                    saturationTop + saturationBarHeight / 3,
                    saturationLeft + canvasPaint.getStrokeWidth() / 2 + iOffset,
                    saturationTop + saturationBarHeight - saturationBarHeight / 3,
                    canvasPaint);
        }

        // Draw marker.
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(markerColor);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);
        markerPaint.setStrokeWidth(getResources().getDimensionPixelSize(DayViewUtil.markerStrokeWidth) * 2);

        // Finds the first pixel column whose proportional index equals saturationIndex. For
        // example, with a 394 px span and 86 colors, index 20 first maps at column offset 92,
        // since 92 / 394 × 86 ≈ 20.08.
        for (i = saturationLeft; i < saturationLeft + saturationSpan; i++) {
            if ((int) ((double) (i - saturationLeft) / saturationSpan * saturationColors.length)
                    == saturationIndex) {
                saturationMarkerStartIdx = i + contentValueOffsetIdx;
                break;
            }
        }

        // Not found or too close to the right end: pin the marker near the end.
        if (i >= saturationLeft + saturationSpan ||
                saturationMarkerStartIdx > saturationLeft + saturationSpan -
                        markerPaint.getStrokeWidth() * 2) {
            // If no column matches, or the match lies within two stroke widths of the right end,
            // the marker is pinned at that distance from the end so that its circle stays on the
            // bar.
            saturationMarkerStartIdx =
                    (int) (saturationLeft + saturationSpan - markerPaint.getStrokeWidth() * 2);
        }

        // The marker is a vertical line with a circle of twice the stroke width at its bottom end.
        canvas.drawLine(saturationMarkerStartIdx - markerPaint.getStrokeWidth() / 2, saturationTop + saturationBarHeight / 5,
                saturationMarkerStartIdx - markerPaint.getStrokeWidth() / 2, saturationTop + saturationBarHeight - saturationBarHeight / 5, markerPaint);

        canvas.drawCircle(saturationMarkerStartIdx - markerPaint.getStrokeWidth() / 2, saturationTop + saturationBarHeight - saturationBarHeight / 5, markerPaint.getStrokeWidth() * 2, markerPaint);

        // Draw brightness colorbar.
        canvasPaint.setStrokeWidth(brightnessStep + 1);

        for (i = 0; i < brightnessColors.length; i++) {
            float iOffset = i * brightnessStep;

            canvasPaint.setColor(brightnessColors[i]);

            canvas.drawLine(brightnessLeft + canvasPaint.getStrokeWidth() / 2 + iOffset,
                    brightnessTop + brightnessBarHeight / 3,
                    brightnessLeft + canvasPaint.getStrokeWidth() / 2 + iOffset,
                    brightnessTop + brightnessBarHeight - brightnessBarHeight / 3,
                    canvasPaint);
        }

        // Draw marker.
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(markerColor);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);
        markerPaint.setStrokeWidth(getResources().getDimensionPixelSize(DayViewUtil.markerStrokeWidth) * 2);

        // The brightness marker uses the same column search but is drawn only when a column
        // matches; it has no pinned fallback.
        for (i = brightnessLeft; i < brightnessLeft + brightnessSpan; i++) {
            if ((int) ((double) (i - brightnessLeft) / brightnessSpan * brightnessColors.length)
                    == brightnessIndex) {
                brightnessMarkerStartIdx = i + contentValueOffsetIdx;

                canvas.drawLine(brightnessMarkerStartIdx - markerPaint.getStrokeWidth() / 2, brightnessTop + brightnessBarHeight / 5,
                        brightnessMarkerStartIdx - markerPaint.getStrokeWidth() / 2, brightnessTop + brightnessBarHeight - brightnessBarHeight / 5, markerPaint);

                canvas.drawCircle(brightnessMarkerStartIdx - markerPaint.getStrokeWidth() / 2, brightnessTop + brightnessBarHeight - brightnessBarHeight / 5, markerPaint.getStrokeWidth() * 2, markerPaint);
                break;
            }
        }

        // The palette shows exactly the color that is reported as "b".
        canvasPaint.setColor(brightnessColors[brightnessIndex]);

        // This orientation test compares the raw canvas width and height, not the sqHeight test
        // used in layoutPickers. It also trims the palette by a fraction of the bar height so that
        // a gap remains next to the bars.
        if (canvas.getWidth() > canvas.getHeight()) {
            // Wide mode layout.
            canvas.drawRect(originX, originY,
                    originX + paletteWidth - brightnessBarHeight / 3,
                    originY + paletteHeight, canvasPaint);
        } else {
            // Portrait mode layout.
            canvas.drawRect(originX, originY,
                    originX + paletteWidth,
                    originY + paletteHeight - brightnessBarHeight / 2, canvasPaint);
        }
    }

    /**
     * Keeps the default measuring; the size comes from the parent's layout parameters.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only ACTION_MOVE events are handled, the bar is picked from raw screen Y, and the result
     * always returns false so the event is not consumed here.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Exit conditions.
        if (event.getAction() != MotionEvent.ACTION_MOVE)
            return false;

        int idxL;
        int idxR;

        // Check if touch occurred on hue colorbar. Note that rawY is absolute screen coordinate.
        if ((int) event.getRawY() > hueTop + innerMargin * 3 &&
                (int) event.getRawY() < hueTop + innerMargin * 3 + hueBarHeight) {

            // Update current color choice. Account for left border.
            // Selection 'finger size' is 1/3 of colorbar width.
            if ((idxL = (int) (event.getRawX() - hueSpan / 6)) <= hueLeft) {
                // The finger window is ±hueSpan/6, a third of the bar. Touches whose window
                // reaches either end of the bar are ignored without a callback or redraw, so only
                // the middle two thirds of the hue bar can be picked.
                return false;
            }

            if ((idxR = (int) (event.getRawX() + hueSpan / 6)) >= hueLeft + hueSpan) {
                return false;
            }

            // Worked example: with hueLeft = 566, hueSpan = 394 and X = 800, the window is
            // 735..865. That gives hueIndex = (234 / 394) × 258 → 153, hueRangeStart = (169 / 394)
            // × 258 → 110 and hueRangeEnd = (299 / 394) × 258 → 195, so the saturation bar gets 86
            // colors.
            hueIndex = (int) ((double) (event.getRawX() - hueLeft) / hueSpan * hueColors.length);

            hueRangeStart = (int) ((double) (idxL - hueLeft) / hueSpan * hueColors.length);
            hueRangeEnd = (int) ((double) (idxR - hueLeft) / hueSpan * hueColors.length);

            // These clamps keep the range inside hueColors, although the edge checks above already
            // keep the window within the bar.
            if (hueRangeStart >= hueColors.length)
                hueRangeStart = hueColors.length - 1;
            if (hueRangeStart < 0)
                hueRangeStart = 0;

            if (hueRangeEnd >= hueColors.length)
                hueRangeEnd = hueColors.length - 1;
            if (hueRangeEnd < 0)
                hueRangeEnd = 0;

            // Get bounding hue colors & set new saturation range.
            buildSaturationColors(hueRangeStart, hueRangeEnd);

            // The new saturation bar may be shorter than the old one, so saturationIndex is pulled
            // in before it is read. brightnessIndex needs no clamp because the brightness array is
            // always 192 long.
            if (saturationIndex >= saturationColors.length)
                saturationIndex = saturationColors.length - 1;

            // Rebuilding the brightness ramp from the possibly new saturation color keeps all
            // three bars consistent.
            updateBrightnessColors(saturationIndex);
        }
        // Check if touch occurred on saturation colorbar. Note that rawY is absolute screen coordinate.
        else if ((int) event.getRawY() > saturationTop + innerMargin * 3 &&
                (int) event.getRawY() < saturationTop + innerMargin * 3 + saturationBarHeight) {

            // Update current color choice.
            saturationIndex = (int) ((double) (event.getRawX() - saturationLeft) / saturationSpan * saturationColors.length);

            // Raw X is used without any view offset; values past either end clamp to the first or
            // last saturation color.
            if (saturationIndex >= saturationColors.length)
                saturationIndex = saturationColors.length - 1;
            if (saturationIndex < 0)
                saturationIndex = 0;

            // Get brightness colors.
            updateBrightnessColors(saturationIndex);
        }
        // Check if touch occurred on brightness colorbar. Note that rawY is absolute screen coordinate.
        else if ((int) event.getRawY() > brightnessTop + innerMargin * 3 &&
                (int) event.getRawY() < brightnessTop + innerMargin * 3 + brightnessBarHeight) {

            // Update current color choice.
            brightnessIndex = (int) ((double) ((int) event.getRawX() - brightnessLeft) / brightnessSpan * brightnessColors.length);

            // Only the index changes here; no other bar is rebuilt after a brightness pick.
            if (brightnessIndex >= brightnessColors.length)
                brightnessIndex = brightnessColors.length - 1;
            if (brightnessIndex < 0)
                brightnessIndex = 0;
        }


        // Report final selected from pickers.
        ContentValues cv = new ContentValues();

        // The report is sent after any accepted move, even one that hit no bar, and in that case
        // it repeats the current selection.
        cv.put("h", new Integer(hueColors[hueIndex]));
        cv.put("s", new Integer(saturationColors[saturationIndex]));
        cv.put("b", new Integer(brightnessColors[brightnessIndex]));

        Handler returnHandler;
        Message message;

        // The ContentValues travels as message.obj, and the callback receives it after this method
        // returns.
        returnHandler = new Handler(selectionCallback);
        message = new Message();
        message.obj = cv;

        returnHandler.sendMessage(message);

        // Request a redraw.
        view.invalidate();

        // Returning false leaves the event unconsumed.
        return false;
    }

    /**
     * The theme index takes effect on the next layout pass, where any index of 4 or more switches
     * the markers to black.
     */
    public void setAppThemeIdx(int theme) {
        appThemeIdx = theme;
    }

    /** The owner's callback: msg.obj = ContentValues {h, s, b} of each touch's selection. */
    public void setSelectionCallback(Handler.Callback callback) {
        selectionCallback = callback;
    }

    /** The owner's callback: an empty message once the first layout is done (setSelection can then place the markers). */
    public void setLayoutCallback(Handler.Callback callback) {
        layoutCallback = callback;
    }

    /**
     * Highlight color correspondences in pickers based on user selection.
     *
     * @param cv Choice of color values as result of previous selection.
     */
    public void setSelection(ContentValues cv) {

        // Restores the three indices from packed colors by searching each bar column by column. It
        // therefore needs layoutPickers to have run, which the layout callback signals. All three
        // keys must hold Integers, since the values are unboxed into ints.
        int target_h;
        int target_s;
        int target_b;

        int i;
        int idxL;
        int idxR;

        // Check for matching color.
        target_h = cv.getAsInteger("h");
        // Colors are compared as exact packed ints, so only colors taken from these same bars can
        // match.
        target_s = cv.getAsInteger("s");
        target_b = cv.getAsInteger("b");

        // Choose color from hue picker.
        hueIndex = -1;
        // Columns are scanned instead of array entries, so only hues that own at least one pixel
        // column can match. 'i' is left at the matching column for the range step below.
        for (i = hueLeft; i < hueLeft + hueSpan; i++) {
            if (hueColors[(int) ((double) (i - hueLeft) / hueSpan * hueColors.length)] == target_h) {
                hueIndex = (int) ((double) (i - hueLeft) / hueSpan * hueColors.length);
                break;
            }
        }
        // When no column matches, the selection falls back to the middle column and hue index 129.
        if (hueIndex < 0 || hueIndex > hueColors.length) {
            // Fall back to the middle of the hue bar.
            i = hueLeft + hueSpan / 2;

            hueIndex = (int) (hueColors.length / 2.0);
        }

        // The range window is ±hueSpan/6 around the matched column, the same as in onTouch. If the
        // window crosses either bar end, the method returns with the saturation and brightness
        // bars unchanged and no redraw.
        idxL = (int) ((i - hueSpan / 6));
        idxR = (int) ((i + hueSpan / 6));
        if (idxL < hueLeft) {
            return;
        }
        if (idxR > hueLeft + hueSpan) {
            return;
        }
        // These lines use the same column-to-index mapping and clamps as onTouch, so a restored
        // selection shows the same hue range that a drag at that column would.
        hueRangeStart = (int) ((double) (idxL - hueLeft) / hueSpan * hueColors.length);
        hueRangeEnd = (int) ((double) (idxR - hueLeft) / hueSpan * hueColors.length);

        if (hueRangeStart >= hueColors.length)
            hueRangeStart = hueColors.length - 1;
        if (hueRangeStart < 0)
            hueRangeStart = 0;

        if (hueRangeEnd >= hueColors.length)
            hueRangeEnd = hueColors.length - 1;
        if (hueRangeEnd < 0)
            hueRangeEnd = 0;

        // The saturation bar must be rebuilt before it is searched, because target_s is looked up
        // in the new hue slice.
        buildSaturationColors(hueRangeStart, hueRangeEnd);

        // Choose color from saturation picker.
        saturationIndex = -1;
        for (i = saturationLeft; i < saturationLeft + saturationSpan; i++) {
            if (saturationColors[(int) ((double) (i - saturationLeft) / saturationSpan * saturationColors.length)] == target_s) {
                saturationIndex = (int) ((double) (i - saturationLeft) / saturationSpan * saturationColors.length);
                break;
            }
        }
        // Without a match, the middle saturation entry is used.
        if (saturationIndex < 0 || saturationIndex > saturationColors.length) {
            saturationIndex = saturationColors.length / 2;
        }

        // The brightness ramp is rebuilt from the restored saturation color before target_b is
        // searched in it.
        updateBrightnessColors(saturationIndex);

        // Choose color from brightness picker.
        brightnessIndex = -1;
        for (i = brightnessLeft; i < brightnessLeft + brightnessSpan; i++) {
            if (brightnessColors[(int) ((double) (i - brightnessLeft) / brightnessSpan * brightnessColors.length)] == target_b) {
                brightnessIndex = (int) ((double) (i - brightnessLeft) / brightnessSpan * brightnessColors.length);
                break;
            }
        }
        // Without a match, brightness falls back to entry 96, which is the unmodified saturation
        // color.
        if (brightnessIndex < 0 || brightnessIndex >= brightnessColors.length) {
            brightnessIndex = brightnessColors.length / 2;
        }

        // Asks for a redraw so the markers and the palette show the restored selection.
        invalidate();
    }
}
