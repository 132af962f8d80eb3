/*
 * An ImageView that keeps the displayed flag of RecyclingDrawable instances in step with what it
 * shows. setImageDrawable marks the new drawable as displayed and the previous one as not,
 * descending recursively into LayerDrawable layers. Detaching from the window clears the image, so
 * the last drawable is marked not displayed as well.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;

import imaging.RecyclingDrawable;

public class RecyclingImageView extends ImageView
{
    public RecyclingImageView(SendMessageActivity activity) {
        super(activity);
    }

    public RecyclingImageView(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clear the image so the current drawable is marked as no longer displayed
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    /**
     * Drawables of other types, and null, fail both instanceof checks and are left untouched.
     */
    private static void updateRecycling(Drawable drawable, boolean displayed) {
        if (drawable instanceof RecyclingDrawable) {
            ((RecyclingDrawable) drawable).setDisplayed(displayed);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) drawable;
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                updateRecycling(ld.getDrawable(i), displayed);
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Mark the new drawable as displayed and the previous one as not displayed
        Drawable oldDrawable = getDrawable();
        // The previous drawable has to be read before this call replaces it.
        super.setImageDrawable(drawable);
        updateRecycling(drawable, true);
        updateRecycling(oldDrawable, false);
    }
}
