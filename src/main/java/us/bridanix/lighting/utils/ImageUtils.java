package us.bridanix.lighting.utils;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageUtils {
    /*This function calculates the display region of an image within an ImageView*/
    public static Rect getImageDisplayRect(ImageView imageView) {
        Rect rect = null;

        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();

            if (drawable != null) {
                double displayHeight;
                double displayWidth;

                double viewWidth = imageView.getWidth();
                double viewHeight = imageView.getHeight();

                // Source image width/height ratio
                double imageRatio = (double) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();

                // Example: a 200x100 image in a 300x300 view has ratio 2 > 1, so it draws 300x150
                // with top padding 75, giving the rect (0,75,300,225).
                if (imageRatio > viewWidth / viewHeight) {
                    // Image is relatively wider than the view: it fills the width
                    displayHeight = 1.0 * viewWidth / imageRatio;
                    displayWidth = viewWidth;
                } else {
                    // Otherwise it fills the height
                    displayWidth = imageRatio * viewHeight;
                    displayHeight = viewHeight;
                }

                // Top padding
                double topPadding = (viewHeight - displayHeight) / 2.0;
                // Left padding
                double leftPadding = (viewWidth - displayWidth) / 2.0;

                // Left, Top, Right, Bottom coordinates of the actual rect of
                // the bitmap within the image view
                double left = leftPadding;
                double right = displayWidth + leftPadding;
                double top = topPadding;
                double bottom = displayHeight + topPadding;

                // Casting truncates, so edges may be up to a pixel inside the real bounds.
                rect = new Rect((int) left, (int) top, (int) right, (int) bottom);
            }
        }

        return rect;
    }
}
