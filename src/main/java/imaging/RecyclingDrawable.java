/*
 * Draws a bitmap as BitmapDrawable does and counts, under its own lock, how many views show it.
 */
package imaging;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable that counts the image views showing it.
 */
public class RecyclingDrawable extends BitmapDrawable {
    private int displayCount = 0;

    public RecyclingDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    public void setDisplayed(boolean displayed) {
        synchronized (this) {
            if (displayed) {
                displayCount++;
            } else if (displayCount > 0) {
                displayCount--;
            }
        }
    }
}
