/*
 * Renders a string into a transparent ARGB_8888 bitmap sized to the text's measured bounds.
 * drawText draws one line and also stores in the caller's array the bounds one SIZE_STEP below and
 * above the requested size. drawMultilineText splits on newlines and centres every line in a
 * bitmap as wide as the widest one. Each method sets up its own TextPaint, and calls share no
 * state.
 */
package com.caltefen.photoedit_notes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

class Text2Bitmap
{
    /**
     * Slots of the nearestSizes array filled by drawText: PREV_SIZE holds the bounds at the
     * smaller size, NEXT_SIZE at the larger.
     */
    public static final int PREV_SIZE = 0;
    public static final int NEXT_SIZE = 1;
    public static final int SIZE_STEP = 5;

    /**
     * Renders non-empty text into a bitmap sized to its measured bounds (at least 1x1), and fills
     * nearestSizes (length two or more) with the bounds at the neighbouring sizes. Both Rects are
     * replaced even for empty text, where they stay empty.
     */
    public static Bitmap drawText(String text, int textColor, Typeface typeface, float textSize, Rect [] nearestSizes)
    {
        Bitmap bitmap = null;

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(typeface);
        textPaint.setStrokeWidth(0);
        textPaint.setTextScaleX(1.0f);

        // Smaller neighbour size: above 20 it is textSize minus SIZE_STEP (30 gives 25, 22 gives
        // 17); at 20 or below the bounds are measured at 20.
        if(textSize > 20)
            textPaint.setTextSize(textSize - SIZE_STEP);
        else
            textPaint.setTextSize(20);

        nearestSizes[PREV_SIZE] = new Rect();
        nearestSizes[NEXT_SIZE] = new Rect();

        Rect textBounds;

        if(text.length() != 0)
        {
            textPaint.getTextBounds(text, 0, text.length(), nearestSizes[PREV_SIZE]);

            textPaint.setTextSize(textSize + SIZE_STEP);
            textPaint.getTextBounds(text, 0, text.length(), nearestSizes[NEXT_SIZE]);

            // One paint serves every measurement, so its size is switched for each getTextBounds
            // call and set back to textSize last, the size that is actually drawn.
            textPaint.setTextSize(textSize);

            textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            // Text of spaces alone has empty bounds, and Bitmap.createBitmap throws on a zero size.
            bitmap = Bitmap.createBitmap(Math.max(1, textBounds.width()), Math.max(1, textBounds.height()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            bitmap.eraseColor(Color.TRANSPARENT);

            // The offsets move the measured box to the bitmap's origin. Bounds with left 2, top
            // -30 and bottom 8 have height 38, so the text is drawn at x -2 with its baseline at y
            // 30, which puts its top edge at row 0.
            canvas.drawText(text, -textBounds.left, textBounds.height() - textBounds.bottom, textPaint);
        }
        else
        {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
        }

        return bitmap;
    }

    public static Bitmap drawMultilineText(String text, int textColor, Typeface typeface, float textSize)
    {
        if(text.length() == 0)
        {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            return bitmap;
        }

        char c[] = new char[1];

        StringBuilder stringBuilder = new StringBuilder(text);

        // Leading/trailing spaces are padded so they count in the measured width
        stringBuilder.getChars(0, 1, c, 0);
        if(c[0] == ' ')
            stringBuilder.insert(0,'!');

        stringBuilder.getChars(stringBuilder.length() - 1, stringBuilder.length(), c, 0);
        if(c[0] == ' ')
            stringBuilder.append('!');

        // The padded copy is only measured; the lines drawn further down come from the original
        // text, so the '!' marks never appear.
        String metricText = stringBuilder.toString();
       
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        // With CENTER alignment the x passed to drawText is each line's midpoint, so narrower
        // lines sit centred within max_width.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(typeface);
        textPaint.setStrokeWidth(0);
        textPaint.setTextScaleX(1.0f);
        textPaint.setTextSize(textSize);

        Rect textBounds = new Rect();
        int max_width = 0,  summ_height = 0;

        String [] stext = metricText.split("\n");
        if(stext.length > 1)//if text have many strings
        {
            for(int i = 0; i < stext.length; i++)
            {
                textPaint.getTextBounds(stext[i], 0, stext[i].length(), textBounds);
                if(textBounds.width() > max_width)
                    max_width =  textBounds.width();
            }
            // Sample with ascenders and descenders gives the full line height
            textPaint.getTextBounds("QjqTty", 0, 6, textBounds);
            // Every line gets the same height whatever its content, so the bitmap height is the
            // sample height times the line count.
            summ_height = textBounds.height() * stext.length;
        }
        else
        {
            textPaint.getTextBounds(metricText, 0, metricText.length(), textBounds);
            max_width = textBounds.width();
            summ_height = textBounds.height();
        }

        // Text with no measurable width or height still yields a 1x1 transparent bitmap instead of
        // a zero-sized one.
        if(max_width == 0 || summ_height == 0)
        {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            return bitmap;
        }

        Bitmap bitmap = Bitmap.createBitmap(max_width, summ_height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);

        stext = text.split("\n");
        float stext_i_ypos = 0;

        for(int i = 0; i < stext.length; i++)
        {
            // textBounds still holds the sample or single-line bounds. With sample height 40,
            // bottom 9 and three lines, the bitmap is 120 pixels high and the baselines fall at
            // 31, 71 and 111.
            canvas.drawText(stext[i], max_width/2.0f, textBounds.height() - textBounds.bottom + stext_i_ypos,
                    textPaint);
            stext_i_ypos += (summ_height / stext.length);
        }
        return bitmap;
    }

}
