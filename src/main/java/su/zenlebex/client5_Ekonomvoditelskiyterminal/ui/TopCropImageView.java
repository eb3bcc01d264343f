/*
 * An ImageView that scales its drawable uniformly until it covers the padded view area, with no
 * translation. The image stays pinned to the top left, and any overflow is cut off at the right or
 * bottom. The matrix is recomputed on every frame change and layout.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    private void setup() {
        setScaleType(ScaleType.MATRIX);
    }

    // Only scaling, no translation: the image stays aligned to the top left corner
    private void updateMatrix() {
        Drawable d;
        if ((d = getDrawable()) == null) {
            return;
        }

        Matrix m = getImageMatrix();

        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();

        // image is wider than view
        float scale = dw * viewH > dh * viewW ?(float) viewH / dh : (float) viewW / dw;

        m.setScale(scale, scale);
        setImageMatrix(m);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // This runs before the new frame is applied, so it still sees the old size. onLayout
        // recomputes the matrix once the new size is in place.
        updateMatrix();
        return super.setFrame(l, t, r, b);
    }
}
