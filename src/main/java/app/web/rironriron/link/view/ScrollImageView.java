package app.web.rironriron.link.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the square part of a picked image that becomes a shortcut icon. The image is scaled so
 * that its shorter side fills the view, and a finger drag moves it to choose the part shown.
 */
public class ScrollImageView extends View {

    private Bitmap bitmap;

    /**
     * The shown square in the bitmap's pixels: its top-left corner, kept to a fraction of a pixel
     * so that slow drags add up, and its side, which is the bitmap's shorter side.
     */
    private float cropLeft;
    private float cropTop;
    private int cropSide;

    private float lastX;
    private float lastY;

    public ScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the bitmap with the centre square selected.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        cropSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
        cropLeft = (bitmap.getWidth() - cropSide) / 2;
        cropTop = (bitmap.getHeight() - cropSide) / 2;
        invalidate();
    }

    /**
     * Turns the image by 90°, to the right when true, and the selected square with it.
     */
    public void rotateBitmap(boolean right) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The turned image is height wide: (x, y) goes to (height - 1 - y, x) to the right, and
        // to (y, width - 1 - x) to the left.
        int[] turned = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[right ? x * height + height - 1 - y : (width - 1 - x) * height + y] = pixels[y * width + x];
            }
        }
        float left = right ? height - cropTop - cropSide : cropTop;
        float top = right ? cropLeft : width - cropLeft - cropSide;
        bitmap = Bitmap.createBitmap(turned, height, width, Bitmap.Config.ARGB_8888);
        cropLeft = left;
        cropTop = top;
        invalidate();
    }

    /**
     * Returns the square that the view shows now, as a new bitmap.
     */
    public Bitmap getCroppedBitmap() {
        Rect crop = crop();
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, cropSide, cropSide);
    }

    /**
     * The shown square, rounded to whole pixels.
     */
    private Rect crop() {
        int left = Math.round(cropLeft);
        int top = Math.round(cropTop);
        return new Rect(left, top, left + cropSide, top + cropSide);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, crop(), new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The image follows the finger, so the square moves the other way, in bitmap pixels.
            float scale = (float) cropSide / getWidth();
            cropLeft = clamp(cropLeft - (event.getX() - lastX) * scale, bitmap.getWidth() - cropSide);
            cropTop = clamp(cropTop - (event.getY() - lastY) * scale, bitmap.getHeight() - cropSide);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private static float clamp(float value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
