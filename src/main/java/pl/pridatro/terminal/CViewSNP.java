/*
 * A custom Android view that draws the records in RecordStore as text in one of three layouts:
 * labelled columns, one comma-separated line per record, or coloured boxes. Each entry can show
 * the time elapsed since or remaining until its date. onDraw holds RecordStore.lock while it reads
 * sizes and mode from TerminalSettings or the static overrides and derives row height, gap and
 * padding from the bounds of "1". It then measures where needed and runs the chosen layout twice:
 * first records whose numeric title is at least CDialogSNP.zoomLevel, then those below it,
 * continuing from the shared cursor. Every drawn cell is registered through
 * RecordStore.addOverlay, and CDialogSNP.scrollIndex and scrollLimit link the drawing to
 * scrolling.
 */
package pl.pridatro.terminal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CViewSNP extends View {

    /**
     * When positive, onDraw takes text size, mode and flag from these three statics instead of
     * TerminalSettings; the constructor resets only the size, which switches the override off.
     */
    public static int overrideTextSize = 0;
    public static int overrideMode = 0;
    public static boolean overrideFlag = false;
    /**
     * smallTextSize is textSize / 2 - 1 and countTextSize is 60% of textSize, both recomputed on
     * each draw; for example, textSize 30 gives 14 and 18.
     */
    int textSize, smallTextSize, countTextSize;
    /**
     * In mode 0 this picks row layout over column layout. In block mode it picks horizontal record
     * rows, and it narrows the title box to nameWidth.
     */
    boolean nameColumnMode;
    Paint paint = new Paint();
    int padding, rowHeight = 0;
    /**
     * Filled in by measureDetailed or measureCompact. The width template is a run of "8"
     * characters as long as the longest text, so widths do not change as the digits change.
     */
    int nameWidth, valueWidth, dashWidth, suffixWidth, totalWidth, textHeight, countWidth, lineHeight, colonWidth;
    Rect textBounds = new Rect();
    int rowGap = 0;
    /**
     * The drawing cursor is shared by both passes of a layout. The second pass starts where the
     * first ended, so the two groups of records follow each other on screen.
     */
    int cursorX = 0, maxY = 0, cursorY = 0;

    public CViewSNP(Context context, AttributeSet attrs) {
        super(context, attrs);
        overrideTextSize = 0;
    }

    /**
     * Draws a filled box whose bottom edge is y, 2 * padding + textHeight tall, and fills it with
     * the given colour. The label is then centred inside it in black. Boxes with a border are
     * rounded and always totalWidth wide. Plain title boxes are square and only nameWidth wide in
     * nameColumnMode.
     */
    void drawLabel(Canvas canvas, String label, int x, int y, int color, Paint paint, boolean addBorder, List<String> suffixLabels) {
        paint.setTextSize(textSize);
        paint.setColor(color);
        RectF rc = new RectF(
            x, y - padding - padding - textHeight,
            x + (addBorder || !nameColumnMode ? totalWidth : nameWidth) + padding + padding, y);
        if (addBorder) {
            canvas.drawRoundRect(rc, padding, padding, paint);
        } else {
            canvas.drawRect(rc, paint);
        }
        paint.setColor(0xFF000000);
        int length = label.length();
        if (!addBorder) {
            paint.getTextBounds(label, 0, length, textBounds);
            if (nameColumnMode) {
                canvas.drawText(label, x + padding + (nameWidth - textBounds.width()) / 2, y - padding - textBounds.bottom, paint);
            } else {
                canvas.drawText(label, x + padding + (totalWidth - textBounds.width()) / 2, y - padding - textBounds.bottom, paint);
            }
        } else {
            paint.getTextBounds(label, 0, length, textBounds);
            // The group of label, dash gap and suffix is centred as one unit. With totalWidth 100
            // and dx 60, it starts at x + padding + 20 and ends at x + padding + 80.
            if (suffixLabels != null) {
                // suffixLabels: sign, minutes, seconds
                int dx = textBounds.width() + dashWidth + suffixWidth;
                canvas.drawText(label, x + padding + (totalWidth - dx) / 2, y - padding - textBounds.bottom, paint);
                paint.setTextSize(smallTextSize);
                String ss = suffixLabels.get(0);
                if (ss.length() > 0)
                    canvas.drawText(ss, x + padding + (totalWidth - dx) / 2 + textBounds.width() + dashWidth, y - padding, paint);
                // Right alignment puts the seconds, and the minutes one small line above them,
                // flush with the right end of the centred group. Alignment goes back to LEFT
                // afterwards because the other drawing code assumes it.
                paint.setTextAlign(Paint.Align.RIGHT);
                ss = suffixLabels.get(2);
                paint.getTextBounds(ss, 0, ss.length(), textBounds);
                canvas.drawText(ss, x + padding + dx + (totalWidth - dx) / 2, y - padding, paint);
                ss = suffixLabels.get(1);
                canvas.drawText(ss, x + padding + dx + (totalWidth - dx) / 2, y - padding - lineHeight - 1, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            } else {
                canvas.drawText(label, x + padding + (totalWidth - textBounds.width()) / 2, y - padding - textBounds.bottom, paint);
            }
        }
    }

    /**
     * Each vertical line sits half a gap left of record.index, the right edge of a column
     * including its rowGap, so it falls in the middle of the gap. The horizontal line runs under
     * the header row up to the last column.
     */
    void drawGridLines(Canvas canvas) {
        int gap = rowGap / 2;
        paint.setColor(0xFF00FF00);
        for (int i = 0; i < RecordStore.records.size(); i++) {
            Record record = RecordStore.records.get(i);
            canvas.drawLine(record.index - gap, 0, record.index - gap, maxY, paint);
        }
        canvas.drawLine(0, rowHeight + gap, cursorX - gap, rowHeight + gap, paint);
    }

    /**
     * Draws each record between the two zoom levels as one column, with its title on the first row
     * and entries below from baseline 2 * rowHeight. The loop stops at the first record whose
     * level reaches maxZoomLevel. Returns whether any record was drawn.
     */
    boolean drawColumnEntries(Canvas canvas, int minZoomLevel, int maxZoomLevel) {
        boolean anyWritten = false;
        for (int i = 0; i < RecordStore.records.size(); i++) {
            Record record = RecordStore.records.get(i);
            int level = Integer.parseInt(record.title);
            if (level >= maxZoomLevel) break;
            if (level < minZoomLevel) continue;
            anyWritten = true;
            List<Rate> colCells = new ArrayList<Rate>();
            int y = rowHeight + rowHeight;

            // scrollLimit ends up as the largest entry count of any drawn column.
            if (CDialogSNP.scrollLimit < record.texts.size())
                CDialogSNP.scrollLimit = record.texts.size();

            int maxTextWidth = 0;
            for (int j = 0; j < record.texts.size(); j++) {
                String text = record.texts.get(j);
                String fullText = record.texts.get(j);
                List<String> suffixText = formatElapsed(record.types.get(j), record.dates.get(j), false);
                if (suffixText != null && suffixText.size() > 0)
                    fullText = fullText + suffixText.get(0);
                // Entries before scrollIndex are not drawn, but they are still measured below.
                // This keeps the column width the same while scrolling.
                if (j >= CDialogSNP.scrollIndex) {
                    paint.setColor(record.values.get(j));
                    canvas.drawText(fullText, cursorX, y, paint);
                    colCells.add(new Rate(cursorX, y - rowHeight, 0, rowHeight, text, record.title, Rate.step));
                    y += rowHeight;
                }
                paint.getTextBounds(fullText, 0, fullText.length(), textBounds);
                if (textBounds.right > maxTextWidth) maxTextWidth = textBounds.right;
            }

            // After the loop, y is one row past the last baseline, so maxY becomes the lowest
            // baseline drawn and later sets the height of the grid lines.
            if (maxY < y - rowHeight) maxY = y - rowHeight;
            paint.getTextBounds(record.title, 0, record.title.length(), textBounds);
            // Centres the title over the widest entry. The value is clamped to zero when the title
            // itself is wider.
            int halfGap = (maxTextWidth - textBounds.right) / 2;
            if (halfGap < 0) halfGap = 0;

            paint.setColor(RecordStore.defaultColor);
            canvas.drawText(record.title, cursorX + halfGap, rowHeight, paint);
            colCells.add(new Rate(cursorX, rowHeight - rowHeight, maxTextWidth, rowHeight, record.title, record.title, Rate.count));
            // Column width is the wider of title and widest entry, plus rowGap. The overlays are
            // only added after this point, so that each one can carry this width in vehicleId.
            int cellWidth = (textBounds.right > maxTextWidth ? textBounds.right : maxTextWidth) + rowGap;

            record.index = cursorX += cellWidth;

            for (int i2 = 0; i2 < colCells.size(); i2++) {
                Rate rate = colCells.get(i2);
                rate.vehicleId = cellWidth;
                RecordStore.addOverlay(rate);
            }
        }
        return anyWritten;
    }

    /**
     * Draws one line per record: the title right-aligned to nameWidth, the entry count in smaller
     * text, and a colon at totalWidth. After that come the entries from totalWidth onward, each
     * with a leading space and with commas between them. scrollIndex is not used here. cursorY
     * moves down one rowHeight per record.
     */
    boolean drawRowEntries(Canvas canvas, int minZoomLevel, int maxZoomLevel) {
        boolean anyWritten = false;
        for (int i = 0; i < RecordStore.records.size(); i++) {
            Record record = RecordStore.records.get(i);
            int level = Integer.parseInt(record.title);
            if (level >= maxZoomLevel) break;
            if (level < minZoomLevel) continue;
            anyWritten = true;
            String title = record.title;
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(RecordStore.defaultColor);
            canvas.drawText(title, nameWidth, cursorY, paint);
            canvas.drawText(":", totalWidth, cursorY, paint);

            paint.setTextSize(countTextSize);
            canvas.drawText("" + record.texts.size(), nameWidth + dashWidth + countWidth, cursorY, paint);
            // One overlay covers the whole title, count and colon part of the line.
            RecordStore.addOverlay(new Rate(0, cursorY - textHeight, totalWidth, textHeight, record.title, record.title, Rate.count));

            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.LEFT);
            cursorX = totalWidth;

            for (int j = 0; j < record.texts.size(); j++) {
                String text = " " + record.texts.get(j);
                List<String> suffixText = formatElapsed(record.types.get(j), record.dates.get(j), false);
                if (suffixText != null && suffixText.size() > 0)
                    text = text + suffixText.get(0);
                if (j < record.texts.size() - 1)
                    text = text + ",";

                paint.setColor(record.values.get(j));
                canvas.drawText(text, cursorX, cursorY, paint);
                paint.getTextBounds(text, 0, text.length(), textBounds);
                RecordStore.addOverlay(new Rate(cursorX, cursorY - rowHeight, textBounds.right, rowHeight, record.texts.get(j), record.title, Rate.step));
                // The next entry starts at the right bound of this one, which includes its leading
                // space and comma.
                cursorX += textBounds.right;
            }
            cursorY += rowHeight;
        }
        return anyWritten;
    }

    /**
     * Draws each record as a title box followed by a box for each entry. When orientation is
     * false, a record is a vertical stack: cursorY resets to the top for each record, and cursorX
     * moves right by 3 * padding + totalWidth afterwards. When it is true, a record is a
     * horizontal row: cursorX resets to 0, and rows are 3 * padding + textHeight apart.
     */
    boolean drawBlockEntries(Canvas canvas, int minZoomLevel, int maxZoomLevel, boolean orientation) {
        boolean anyWritten = false;
        for (int i = 0; i < RecordStore.records.size(); i++) {
            Record record = RecordStore.records.get(i);
            int level = Integer.parseInt(record.title);
            if (level >= maxZoomLevel) break;
            if (level < minZoomLevel) continue;
            anyWritten = true;
            if (CDialogSNP.scrollLimit < record.texts.size())
                CDialogSNP.scrollLimit = record.texts.size();

            if (!orientation)
                cursorY = padding + padding + textHeight;
            if (orientation) {
                cursorX = 0;
                cursorY += padding + padding + textHeight;
            }
            drawLabel(canvas, record.title, cursorX, cursorY, RecordStore.defaultColor, paint, false, null);
            RecordStore.addOverlay(new Rate(
                cursorX, cursorY - textHeight - padding - padding,
                padding + padding + (nameColumnMode ? nameWidth : totalWidth), padding + padding + textHeight,
                record.title, record.title, Rate.count));

            // k is 1 only before the first drawn entry. The first horizontal step then clears the
            // title box, which is nameWidth wide here because orientation equals nameColumnMode.
            // Each later step clears a full totalWidth box.
            for (int j = 0, k = 1; j < record.texts.size(); j++) {
                if (j >= CDialogSNP.scrollIndex) {
                    if (!orientation)
                        cursorY += padding + padding + padding + textHeight;
                    if (orientation)
                        cursorX += padding + padding + padding + (k != 0 ? nameWidth : totalWidth);
                    String text = record.texts.get(j);
                    k = 0;
                    String fullText = record.texts.get(j);
                    // The three-part suffix lets drawLabel place sign, minutes and seconds
                    // separately. A null suffix, when there is no date, draws the label alone.
                    List<String> suffixText = formatElapsed(record.types.get(j), record.dates.get(j), true);
                    drawLabel(canvas, fullText, cursorX, cursorY, record.values.get(j), paint, true, suffixText);
                    RecordStore.addOverlay(new Rate(
                        cursorX, cursorY - textHeight - padding - padding,
                        padding + padding + totalWidth, padding + padding + textHeight,
                        text, record.title, Rate.step));
                }
            }
            if (!orientation)
                cursorX += padding + padding + padding + totalWidth;
            if (orientation)
                cursorY += padding;
        }
        return anyWritten;
    }

    /**
     * Types 1 and 2 count down to the date; all other types count up from it. A negative span is
     * made positive and marked with "-". For example, 125000 ms gives minutes 2 and seconds 5, so
     * the compact form is " (2)" and the suffix form is "", "2", "05". With type 1 and a date 30 s
     * in the past, the compact form is " (-<1)". Returns null without a date.
     */
    List<String> formatElapsed(int entryType, Date entryDate, boolean createSuffix) {
        if (entryDate == null) return null;
        List<String> text = new ArrayList<String>();
        String s1 = "";
        String s2 = "";
        String s3 = "";
        Date now = new Date();
        long time;
        if (entryType == 1 || entryType == 2) {
            time = entryDate.getTime() - now.getTime();
        } else {
            time = now.getTime() - entryDate.getTime();
        }
        if (time < 0) {
            time *= -1;
            s3 = "-";
        }
        long time_mins = time / 60000;
        time -= (time_mins * 60000);
        long time_secs = time / 1000;
        if (!createSuffix) {
            if (time_mins == 0) {
                s1 = String.format(" (%s<1)", s3);
            } else {
                s1 = String.format(" (%s%d)", s3, time_mins);
            }
            text.add(s1);
        } else {
            // Under one minute the minutes string stays empty, so only the seconds show.
            if (time_mins > 0) {
                s1 = String.format("%d", time_mins);
            }
            s2 = String.format("%02d", time_secs);
            text.add(s3);
            text.add(s1);
            text.add(s2);
        }
        return text;
    }

    /**
     * Draws a seven-point arrow outline anchored one arrow size in from the bottom-right corner.
     * It scales the outline by screenSize / 150 and rotates it with the standard rotation matrix.
     * With Android's y axis pointing down, 0 points right, 90 down, 180 left and 270 up. For
     * example, the tip (12, 0) at 90 becomes (0, 12) times the scale. All four arrows share the
     * same anchor.
     */
    void drawArrow(Canvas canvas, int orientation) {
        double scaleFactor = CDialogSNP.screenSize / 150.0;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int size = (int)(14 * scaleFactor);
        int sx = viewWidth - size;
        int sy = viewHeight - size;
        // arrow outline pointing right, rotated by the given angle in degrees
        double[] points_x = { 4, 7, 7, 12, 7, 7, 4 };
        double[] points_y = { -2, -2, -5, 0, 5, 2, 2 };
        double angle = 0;
        if (orientation == 90) angle = Math.PI / 2;
        if (orientation == 180) angle = Math.PI;
        if (orientation == 270) angle = Math.PI + (Math.PI / 2);
        Path path = new Path();
        for (int i = 0; i < 7; i++) {
            int px = (int)((points_x[i] * Math.cos(angle) - points_y[i] * Math.sin(angle)) * scaleFactor + 0.5) + sx;
            int py = (int)((points_x[i] * Math.sin(angle) + points_y[i] * Math.cos(angle)) * scaleFactor + 0.5) + sy;
            if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        path.close();
        paint.setARGB(255, 255, 96, 96);
        // The paint keeps this style and colour after the call. onDraw sets the style back to FILL
        // on the next draw.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);
    }

    /**
     * Sizes the boxes of the block layout. nameWidth fits the longest title, with at least two
     * characters. valueWidth fits the longest entry plus one small dash. suffixWidth fits "-" and
     * the longest minute string in small text, with at least two characters because seconds always
     * have two digits. totalWidth is the wider of nameWidth and valueWidth + suffixWidth.
     */
    void measureDetailed() {
        totalWidth = 0;
        String text;
        int maxNameLen = 0, maxValueLen = 0, maxSuffixLen = 0;
        for (int i = 0; i < RecordStore.records.size(); i++) {
            Record record = RecordStore.records.get(i);
            if (maxNameLen < record.title.length())
                maxNameLen = record.title.length();
            for (int j = 0; j < record.texts.size(); j++) {
                String text1 = record.texts.get(j);
                if (maxValueLen < text1.length())
                    maxValueLen = text1.length();
                List<String> suffix = formatElapsed(record.types.get(j), record.dates.get(j), true);
                if (suffix != null && suffix.size() > 2) {
                    if (maxSuffixLen < 2) maxSuffixLen = 2;
                    String s = suffix.get(1);
                    if (maxSuffixLen < s.length()) maxSuffixLen = s.length();
                }
            }
        }
        paint.setTextSize(textSize);
        if (maxNameLen < 2) maxNameLen = 2;
        text = "";
        for (int i = 0; i < maxNameLen; i++) text = text + "8";
        paint.getTextBounds(text, 0, text.length(), textBounds);
        nameWidth = textBounds.width();
        text = "";
        for (int i = 0; i < maxValueLen; i++) text = text + "8";
        paint.getTextBounds(text, 0, text.length(), textBounds);
        valueWidth = textBounds.width();
        paint.setTextSize(smallTextSize);
        paint.getTextBounds("-", 0, 1, textBounds);
        valueWidth += textBounds.width();
        dashWidth = textBounds.width();
        suffixWidth = 0;
        if (maxSuffixLen > 0) {
            text = "-";
            for (int i = 0; i < maxSuffixLen; i++) text = text + "8";
            paint.getTextBounds(text, 0, text.length(), textBounds);
            suffixWidth = textBounds.width();
            // lineHeight is the small-text height that drawLabel uses to raise the minutes above
            // the seconds.
            lineHeight = textBounds.height();
        }
        int width1 = nameWidth;
        int width2 = valueWidth + suffixWidth;
        totalWidth = width1 > width2 ? width1 : width2;
    }

    /**
     * Sizes the prefix of the row layout. The count width fits as many "8"s as the largest entry
     * count has digits; for example, 12 entries give "88". totalWidth is name, dash, count and
     * colon widths added together, and entries start there.
     */
    void measureCompact() {
        totalWidth = 0;
        String text = "";
        int maxNameLen = 0, maxCount = 0;
        for (int i = 0; i < RecordStore.records.size(); i++) {
            Record record = RecordStore.records.get(i);
            if (maxNameLen < record.title.length()) maxNameLen = record.title.length();
            if (maxCount < record.texts.size()) maxCount = record.texts.size();
        }
        paint.setTextSize(textSize);
        text = "";
        for (int i = 0; i < maxNameLen; i++) text = text + "8";
        paint.getTextBounds(text, 0, text.length(), textBounds);
        nameWidth = textBounds.width();
        paint.getTextBounds(":", 0, 1, textBounds);
        colonWidth = textBounds.right;
        paint.setTextSize(countTextSize);
        paint.getTextBounds("-", 0, 1, textBounds);
        dashWidth = textBounds.width();
        text = "";
        int l = (""+maxCount).length();
        for (int i = 0; i < l; i++) text = text + "8";
        paint.getTextBounds(text, 0, text.length(), textBounds);
        countWidth = textBounds.width();
        totalWidth = nameWidth + dashWidth + countWidth + colonWidth;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Holding the lock keeps the records stable while they are drawn and their overlays are
        // registered.
        synchronized (RecordStore.lock) {
            textSize = TerminalSettings.regionId;
            int mode = TerminalSettings.regionValue;
            nameColumnMode = TerminalSettings.regionFlag;
            if (CViewSNP.overrideTextSize > 0) {
                textSize = CViewSNP.overrideTextSize;
                mode = CViewSNP.overrideMode;
                nameColumnMode = CViewSNP.overrideFlag;
            }
            smallTextSize = textSize / 2 - 1;
            countTextSize = (int) (textSize * 0.6);
            paint.setAntiAlias(true);
            paint.setTextSize(textSize);
            paint.getTextBounds("1", 0, 1, textBounds);
            // Row height comes from the bounds of "1". Bounds top is negative above the baseline,
            // so the difference is positive; the sign check guards against it not being.
            rowHeight = textBounds.bottom - textBounds.top;
            if (rowHeight < 0) rowHeight = rowHeight * -1;
            textHeight = textBounds.bottom - textBounds.top;
            // The gap is 40% of the glyph height with a minimum of 3 and is added to rowHeight.
            // Padding is 10% of the text height with a minimum of 4. For example, a glyph height
            // of 30 gives a gap of 12, a row of 42 and padding 4.
            rowGap = (int) (rowHeight * 0.4);
            padding = 4;
            if (rowGap < 3) rowGap = 3;
            rowHeight += rowGap;
            padding = (int) (textHeight * 0.1);
            if (padding < 4) padding = 4;
            cursorX = maxY = 0;
            cursorY = rowHeight;
            boolean anyDrawn = false;
            RecordStore.loadColors();
            paint.setStyle(Paint.Style.FILL);
            // Reset here, then raised by the column and block passes to the largest entry count
            // drawn.
            CDialogSNP.scrollLimit = 0;
            if (mode == 0) {
                if (!nameColumnMode) {
                    // The first pass draws records at or above zoomLevel, and the second draws the
                    // lower levels after them. Only the second pass sets anyDrawn. Column mode
                    // needs no measuring, because each column is sized from its own text.
                    drawColumnEntries(canvas, CDialogSNP.zoomLevel, 999999999);
                    anyDrawn = drawColumnEntries(canvas, 0, CDialogSNP.zoomLevel);
                    drawGridLines(canvas);
                } else {
                    measureCompact();
                    drawRowEntries(canvas, CDialogSNP.zoomLevel, 999999999);
                    anyDrawn = drawRowEntries(canvas, 0, CDialogSNP.zoomLevel);
                }
            } else {
                measureDetailed();
                cursorY = cursorX = 0;
                drawBlockEntries(canvas, CDialogSNP.zoomLevel, 999999999, nameColumnMode);
                anyDrawn = drawBlockEntries(canvas, 0, CDialogSNP.zoomLevel, nameColumnMode);
            }
            // In column layout, the up and down arrows appear once scrolled and left and right
            // appear when lower-level records were drawn; in name-column layouts the two
            // conditions are swapped.
            if ((!nameColumnMode && CDialogSNP.scrollIndex > 0)
                || (nameColumnMode && anyDrawn)) {
                drawArrow(canvas, 90);
                drawArrow(canvas, 270);
            }
            if ((!nameColumnMode && anyDrawn)
                || (nameColumnMode && CDialogSNP.scrollIndex > 0)) {
                drawArrow(canvas, 0);
                drawArrow(canvas, 180);
            }
        }
    }
}
