/*
 * Builds two kinds of border graphic for Android views. generateBorderImageView paints a solid
 * rectangle, then clears an inner rectangle inset by the border width, leaving a
 * transparent-centred frame inside a new ImageView. backgroundBorder returns a GradientDrawable
 * with a fill, equal corner radii and a stroke. The two methods share no state and can be called
 * in any order.
 */
package com.dallerex.projecttime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

public class BorderDrawer {

    /**
     * The inner bitmap is (rectWidth - 2*borderWidth) by (rectHeight - 2*borderWidth), so both
     * must stay above zero or Bitmap.createBitmap throws. For example, 100x60 with border 5 gives
     * a 90x50 inner bitmap.
     */
    public static ImageView generateBorderImageView(Context context, int rectWidth, int rectHeight, int borderWidth, int color) {


        Bitmap roundedbitmap = Bitmap.createBitmap(rectWidth-(borderWidth*2), rectHeight-(borderWidth*2), Bitmap.Config.ARGB_8888);
        Canvas roundedbitmapcanvas = new Canvas(roundedbitmap);
        Paint roundedpaint = new Paint();
        roundedpaint.setStyle(Paint.Style.FILL);
        roundedpaint.setColor(color);

        // The rectangle may be larger than the inner bitmap; drawing is clipped to the bitmap's
        // bounds, so the whole inner bitmap becomes opaque.
        roundedbitmapcanvas.drawRect(0, 0, rectWidth, rectHeight, roundedpaint);

        Bitmap maskbitmap = Bitmap.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_8888);
        Canvas maskbitmapcanvas = new Canvas(maskbitmap);
        Paint maskpaint = new Paint();
        maskpaint.setStyle(Paint.Style.FILL);
        maskpaint.setColor(color);

        maskbitmapcanvas.drawRect(0, 0, rectWidth, rectHeight, maskpaint);

        Bitmap resultbitmap = Bitmap.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_8888);
        Canvas resultbitmapcanvas = new Canvas(resultbitmap);

        // Clear the inner area of the filled mask, leaving only the border
        Paint resultPaint = new Paint();
        resultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        resultbitmapcanvas.drawBitmap(maskbitmap, 0, 0, null);
        // With CLEAR, every pixel the inner bitmap covers becomes transparent. Drawn at (5,5) in
        // the 100x60 example, it clears x 5..95 and y 5..55, so a 5-pixel frame of the mask
        // remains.
        resultbitmapcanvas.drawBitmap(roundedbitmap, borderWidth, borderWidth, resultPaint);
        resultPaint.setXfermode(null);

        ImageView imageview = new ImageView(context);
        imageview.setImageBitmap(resultbitmap);

        return imageview;
    }


    public static GradientDrawable backgroundBorder(int color, int bgcolor, int radius, int border_width){
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bgcolor);
        // GradientDrawable takes an x and a y radius for each of the four corners, hence eight
        // equal values.
        gd.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        gd.setStroke(border_width, color);
        return gd;
    }

}
