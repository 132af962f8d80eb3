/*
 * Draws its image clipped to a rounded rectangle covering the whole view, rebuilding the clip path
 * from the current size on every draw.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class CustomImageView extends ImageView {


    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void onDraw(Canvas canvas) {

        Path path = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());

        Log.d("Image height and width", (this.getHeight()) + " " + (this.getWidth()));

        // X radius is a quarter of the height, y radius a fixed fraction of the width: a 100×100
        // view gets 25 and about 34.7. Clipping precedes super.onDraw so the image lands inside
        // it.
        path.addRoundRect(rect, (this.getHeight()*0.25f), (this.getWidth()*0.3472222f), Path.Direction.CW);
        canvas.clipPath(path);

        super.onDraw(canvas);
    }



}
