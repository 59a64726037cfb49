/*
 * Replacement span that draws the part of its text after the comma at two-thirds of the paint's
 * size, shifted down by a tenth of the line height. Its reported width is the wider of the two
 * comma-separated parts at that size.
 */
package com.selmeria.peiqiyi.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;
import android.util.Log;

public class StackedTextSpan extends ReplacementSpan {

    private static TextPaint createSmallPaint(Paint paint) {
        TextPaint smallPaint = new TextPaint(paint);
        // Dividing by 1.5 gives two-thirds of the size; for example, 30px text is drawn at 20px.
        smallPaint.setTextSize(paint.getTextSize() / 1.5f);
        return smallPaint;
    }
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Log.i("TAG", "-----draw55: ");
        // For the ",2" ranges that StackedTextBuilder makes, split gives ["", "2"], so strings[0]
        // is empty with zero width and only the digit is drawn.
        final String[] strings = text.subSequence(start, end).toString().split(",");
        final Paint smallPaint = createSmallPaint(paint);
        final float topWidth = smallPaint.measureText(strings[0]);
        final float subscriptWidth = smallPaint.measureText(strings[1]); // 下标
        final float maxTextWidth = Math.max(topWidth, subscriptWidth);
        // The digit is right-aligned within maxTextWidth, which equals its own width when
        // strings[0] is empty.
        canvas.drawText(strings[1], x + (maxTextWidth - subscriptWidth), y +(bottom - top)/10f, smallPaint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        final String[] strings = text.subSequence(start, end).toString().split(",");
        final Paint smallPaint = createSmallPaint(paint);
        final float topWidth = smallPaint.measureText(strings[0]);
        final float subscriptWidth = smallPaint.measureText(strings[1]);
        final float maxTextWidth = Math.max(topWidth, subscriptWidth);
        // The span takes this width in place of the comma and the digit; fm is not modified here.
        return (int)maxTextWidth;
    }
}
