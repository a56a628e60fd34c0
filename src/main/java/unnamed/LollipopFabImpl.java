package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.material.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;
import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shadow.ShadowViewDelegate;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The shadow comes from the view's own elevation and translationZ, so v() reports false and e()
 * reads the view's elevation.
 */
public class LollipopFabImpl extends FloatingActionButtonImpl {

    public LollipopFabImpl(FloatingActionButton floatingActionButton, ShadowViewDelegate shadowViewDelegate) {
        super(floatingActionButton, shadowViewDelegate);
    }

    @Override
    public void a(ColorStateList colorStateList, PorterDuff.Mode mode, ColorStateList colorStateList2, int i) {
        // Rebuilds the background as a tinted shape with an optional border underneath, all
        // wrapped in a ripple coloured from colorStateList2.
        this.b = a();
        this.b.setTintList(colorStateList);
        if (mode != null) {
            this.b.setTintMode(mode);
        }
        this.b.a(this.y.getContext());
        Drawable[] drawableArr;
        Drawable layerDrawable;
        // A border width of zero or less clears d and uses the shape alone as the ripple content.
        if (i > 0) {
            this.d = createBorderDrawable(i, colorStateList);
            drawableArr = new Drawable[2];
            Preconditions.checkNotNull(this.d);
            drawableArr[0] = this.d;
            Preconditions.checkNotNull(this.b);
            drawableArr[1] = this.b;
            layerDrawable = new LayerDrawable(drawableArr);
        } else {
            this.d = null;
            layerDrawable = this.b;
        }
        colorStateList = RippleUtils.b(colorStateList2);
        // With a null mask, the ripple is clipped to the content layer.
        c = new RippleDrawable(colorStateList, layerDrawable, null);
        e = this.c;
    }

    @Override
    public void b(ColorStateList colorStateList) {
        // Only the ripple built by a(...) is recoloured in place; any other drawable is handled by
        // the superclass.
        Drawable drawable = this.c;
        if (drawable instanceof RippleDrawable) {
            ((RippleDrawable) drawable).setColor(RippleUtils.b(colorStateList));
        } else {
            super.b(colorStateList);
        }
    }

    @Override
    public float e() {
        return this.y.getElevation();
    }

    @Override
    public void o() {
    }

    @Override
    public void z() {
    }

    @Override
    public void q() {
        B();
    }

    @Override
    public boolean v() {
        return false;
    }

    @Override
    public boolean w() {
        return this.z.a() || !y();
    }

    @Override
    public void a(float f, float f2, float f3) {
        // API 21 gets no StateListAnimator; a(int[]) applies the values directly on each state
        // change.
        if (Build.VERSION.SDK_INT == 21) {
            this.y.refreshDrawableState();
        } else {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(G, createElevationAnimator(f, f3));
            stateListAnimator.addState(H, createElevationAnimator(f, f2));
            stateListAnimator.addState(I, createElevationAnimator(f, f2));
            stateListAnimator.addState(J, createElevationAnimator(f, f2));
            AnimatorSet animatorSet = new AnimatorSet();
            List arrayList = new ArrayList();
            arrayList.add(ObjectAnimator.ofFloat(this.y, "elevation", new float[]{f}).setDuration(0));
            // On API 22 to 24, a 100 ms step to the translationZ captured now delays the drop to
            // 0.
            if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT <= 24) {
                ImageButton imageButton = this.y;
                arrayList.add(ObjectAnimator.ofFloat(imageButton, View.TRANSLATION_Z, new float[]{imageButton.getTranslationZ()}).setDuration(100));
            }
            arrayList.add(ObjectAnimator.ofFloat(this.y, View.TRANSLATION_Z, new float[]{0.0f}).setDuration(100));
            animatorSet.playSequentially((Animator[]) arrayList.toArray(new Animator[0]));
            animatorSet.setInterpolator(F);
            stateListAnimator.addState(K, animatorSet);
            stateListAnimator.addState(L, createElevationAnimator(0.0f, 0.0f));
            this.y.setStateListAnimator(stateListAnimator);
        }
        if (w()) {
            B();
        }
    }

    /**
     * Elevation jumps at once (0 ms) while translationZ animates over 100 ms, both with
     * interpolator F.
     */
    public final Animator createElevationAnimator(float f, float f2) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(this.y, "elevation", new float[]{f}).setDuration(0)).with(ObjectAnimator.ofFloat(this.y, View.TRANSLATION_Z, new float[]{f2}).setDuration(100));
        animatorSet.setInterpolator(F);
        return animatorSet;
    }

    @Override
    public void a(int[] iArr) {
        // When disabled, elevation and translationZ are 0. Otherwise elevation is h and
        // translationZ is j when pressed, i when focused or hovered, else 0.
        if (Build.VERSION.SDK_INT == 21) {
            if (this.y.isEnabled()) {
                this.y.setElevation(h);
                if (this.y.isPressed()) {
                    this.y.setTranslationZ(j);
                    return;
                } else if (!this.y.isFocused()) {
                    if (!this.y.isHovered()) {
                        this.y.setTranslationZ(0.0f);
                        return;
                    }
                }
                this.y.setTranslationZ(i);
                return;
            }
            this.y.setElevation(0.0f);
            this.y.setTranslationZ(0.0f);
        }
    }

    /**
     * The four gradient colours come from resources, and the border uses the same tint list as the
     * shape.
     */
    public FabBorderDrawable createBorderDrawable(int i, ColorStateList colorStateList) {
        Context context = this.y.getContext();
        ShapeAppearanceModel shapeAppearanceModel = this.a;
        Preconditions.checkNotNull(shapeAppearanceModel);
        FabBorderDrawable borderDrawable = new FabBorderDrawable(shapeAppearanceModel);
        borderDrawable.setGradientColors(ColorResources.getColor(context, R.color.design_fab_stroke_top_outer_color), ColorResources.getColor(context, R.color.design_fab_stroke_top_inner_color), ColorResources.getColor(context, R.color.design_fab_stroke_end_inner_color), ColorResources.getColor(context, R.color.design_fab_stroke_end_outer_color));
        borderDrawable.setBorderWidth(i);
        borderDrawable.setBorderTint(colorStateList);
        return borderDrawable;
    }

    @Override
    public MaterialShapeDrawable a() {
        ShapeAppearanceModel shapeAppearanceModel = this.a;
        Preconditions.checkNotNull(shapeAppearanceModel);
        return new StatefulShapeDrawable(shapeAppearanceModel);
    }

    @Override
    public void a(Rect rect) {
        if (this.z.a()) {
            super.a(rect);
        } else if (!y()) {
            // Centres the button inside k: k=56 with size 40 gives 8 on each side, and an odd
            // difference rounds down.
            int sizeDimension = (this.k - this.y.getSizeDimension()) / 2;
            rect.set(sizeDimension, sizeDimension, sizeDimension, sizeDimension);
        } else {
            rect.set(0, 0, 0, 0);
        }
    }

    public static class StatefulShapeDrawable extends MaterialShapeDrawable {
        public StatefulShapeDrawable(ShapeAppearanceModel shapeAppearanceModel) {
            super(shapeAppearanceModel);
        }

        /**
         * Always stateful, so the view pushes every state change to this drawable.
         */
        @Override
        public boolean isStateful() {
            return true;
        }
    }
}
