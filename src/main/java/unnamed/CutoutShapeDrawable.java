/*
 * Draws a Material shape, then erases a rectangle from it to leave a transparent hole. The shape
 * is drawn into an offscreen layer. When the callback is a View, that view is switched to a
 * hardware layer; otherwise a canvas layer is saved before drawing and restored afterwards. The
 * erase uses a DST_OUT paint, so the hole removes only this drawable's pixels inside that layer
 * and not whatever lies beneath.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * CutoutShapeDrawable
 * desc: 绘制后清除一块矩形区域的形状图
 */
public class CutoutShapeDrawable extends MaterialShapeDrawable {
    public final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Cutout rectangle in canvas coordinates; an empty rect means no hole, and hasCutout then
     * returns false.
     */
    public final RectF bounds;

    /**
     * Count returned by saveLayer for restoreLayer; it is only set when the callback is not a
     * View.
     */
    public int saveCount;

    public CutoutShapeDrawable() {
        this(null);
    }

    public boolean hasCutout() {
        return !this.bounds.isEmpty();
    }

    public void clearBounds() {
        this.setRect(0.0F, 0.0F, 0.0F, 0.0F);
    }

    public final void initPaint() {
        this.clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.clearPaint.setColor(Color.WHITE);
        // DST_OUT keeps the destination only where the source is transparent, so the opaque fill
        // clears those pixels; the white colour itself never shows.
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    public void setRect(float l, float t, float r, float b) {
        // The drawable is invalidated only on a real change, so setting the same rect again causes
        // no redraw.
        if (l != this.bounds.left || t != this.bounds.top || r != this.bounds.right || b != this.bounds.bottom) {
            this.bounds.set(l, t, r, b);
            this.invalidateSelf();
        }
    }

    public void setRect(RectF bounds) {
        this.setRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public CutoutShapeDrawable(ShapeAppearanceModel shapeAppearanceModel) {
        // A null model falls back to a default ShapeAppearanceModel.
        super(shapeAppearanceModel == null ? new ShapeAppearanceModel() : shapeAppearanceModel);
        this.bounds = new RectF();
        this.initPaint();
    }

    @Override
    public void draw(Canvas canvas) {
        this.prepareLayer(canvas);
        super.draw(canvas);
        canvas.drawRect(this.bounds, this.clearPaint);
        this.restoreLayer(canvas);
    }

    public final void restoreLayer(Canvas canvas) {
        // This mirrors prepareLayer, which saved a layer only for callbacks that are not a View,
        // so only then is there a layer to restore.
        if (!this.isViewCallback(this.getCallback())) {
            canvas.restoreToCount(this.saveCount);
        }

    }

    public final void prepareLayer(Canvas canvas) {
        Drawable.Callback callback = this.getCallback();
        if (this.isViewCallback(callback)) {
            View view = (View)callback;
            // The hardware layer gives DST_OUT an offscreen buffer, and the view keeps it after
            // drawing.
            if (view.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        } else {
            this.saveLayer(canvas);
        }

    }

    public final boolean isViewCallback(Drawable.Callback callback) {
        return callback instanceof View;
    }

    public final void saveLayer(Canvas canvas) {
        // Below API 21 the overload that takes save flags is used instead.
        if (Build.VERSION.SDK_INT >= 21) {
            this.saveCount = canvas.saveLayer(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), null);
        } else {
            this.saveCount = canvas.saveLayer(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        }

    }

}
