/*
 * Builds and maintains the drawables behind a MaterialCardView: a background shape, a foreground
 * shape that carries the stroke and foreground color, a ripple, and a checked-icon layer. All
 * shapes share one ShapeAppearanceModel, set through setShapeAppearanceModel. The helper also
 * computes the insets and content padding needed when compat padding or corner-overlap prevention
 * is on. The constructor creates the shapes, but loadAttributes must run before
 * foreground-dependent calls such as setCornerSize, since it installs the background and sets
 * foregroundDrawable; getCheckedLayer creates the ripple and layer lazily.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

public class MaterialCardViewHelper {
  /**
   * Used to find how far a rounded corner's arc sits inside its bounding box: (1 - cos 45°) × r,
   * about 0.293 r, so r = 10 gives about 2.93 px.
   */
  public static final double COS_45 = Math.cos(Math.toRadians(45.0));
  /**
   * Layers in checkedLayer are ripple (0), foreground shape (1) and checked icon (2).
   */
  private static final int CHECKED_ICON_LAYER_INDEX = 2;
  /**
   * State set under which the checked icon is shown in its StateListDrawable.
   */
  public static final int[] CHECKED_STATE_SET = new int[] {android.R.attr.state_checked};
  public final MaterialCardView materialCardView;
  public final MaterialShapeDrawable backgroundShape;
  public final int checkedIconMargin;
  /**
   * Together with checkedIconMargin, places the icon in setCheckedLayerInset.
   */
  public final int checkedIconSize;
  public int strokeWidth;
  public final MaterialShapeDrawable foregroundShape;

  /**
   * Created only for the fallback ripple, when framework ripples are not used.
   */
  public MaterialShapeDrawable pressedRippleShape;

  public Drawable rippleDrawable;

  public Drawable checkedIcon;

  /**
   * The shape passed to the framework RippleDrawable, kept so corner and shape changes reach it.
   */
  public MaterialShapeDrawable rippleShape;

  public LayerDrawable checkedLayer;

  public ColorStateList checkedIconTint;

  public ColorStateList rippleColor;

  public ShapeAppearanceModel shapeAppearanceModel;

  /**
   * Either checkedLayer (clickable card) or foregroundShape; whichever was last installed as the
   * view's foreground.
   */
  public Drawable foregroundDrawable;

  public ColorStateList strokeColor;

  /**
   * Caller-set content padding, added on top of the corner offset in updateInsets.
   */
  public final Rect contentBounds = new Rect();

  /**
   * When true, updateBackground leaves the view's background alone.
   */
  public boolean backgroundOverwritten = false;

  public boolean checkable;

  public MaterialCardViewHelper(
      MaterialCardView materialCardView,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    this.materialCardView = materialCardView;

    // The background shape reads the same attrs and style as the card.
    backgroundShape = new MaterialShapeDrawable(materialCardView.getContext(), attrs, defStyleAttr, defStyleRes);
    backgroundShape.initializeElevationOverlay(materialCardView.getContext());
    backgroundShape.setShadowColor(Color.DKGRAY);

    ShapeAppearanceModel.Builder shapeAppearanceModel = backgroundShape.getShapeAppearanceModel().toBuilder();

    TypedArray attributes =
        materialCardView.getContext()
            .obtainStyledAttributes(attrs, R.styleable.CardView, defStyleAttr, R.style.CardView);

    // A card corner radius, when set, is applied to all four corners; otherwise the shape's own
    // model is kept.
    if (attributes.hasValue(R.styleable.CardView_cardCornerRadius)) {
      shapeAppearanceModel.setAllCornerSizes(attributes.getDimension(R.styleable.CardView_cardCornerRadius, 0));
    }

    // The foreground shape must exist before setShapeAppearanceModel below so it receives the same
    // model.
    foregroundShape = new MaterialShapeDrawable();
    setShapeAppearanceModel(shapeAppearanceModel.build());

    Resources resources = materialCardView.getResources();
    checkedIconMargin = resources.getDimensionPixelSize(R.dimen.mtrl_card_checked_icon_margin);
    checkedIconSize = resources.getDimensionPixelSize(R.dimen.mtrl_card_checked_icon_size);

    // Recycled only after the corner radius and resources have been read.
    attributes.recycle();
  }

  /**
   * True only when overlap prevention, round-rect support and compat padding are all on.
   */
  public final boolean shouldAddCornerPadding() {
    return(materialCardView.getPreventCornerOverlap()
        && isRoundRectSupported()
        && materialCardView.getUseCompatPadding());
  }

  public final void setForegroundDrawable(Drawable d) {
    // On API 23+, an existing InsetDrawable keeps its insets and only its inner drawable is
    // swapped (InsetDrawable.setDrawable needs API 23); otherwise a new inset wrapper is built.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && materialCardView.getForeground() instanceof InsetDrawable) {
      ((InsetDrawable) materialCardView.getForeground()).setDrawable(d);
    } else {
      materialCardView.setForeground(wrapWithInset(d));
    }
  }

  /**
   * Insets apply only below API 21 or with compat padding. E.g. max elevation 4 and no corner
   * padding give a vertical inset of ceil(6) = 6 and a horizontal inset of ceil(4) = 4.
   */
  public final Drawable wrapWithInset(Drawable d) {
    int horizontalInset = 0;
    int verticalInset = 0;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || materialCardView.getUseCompatPadding()) {
      verticalInset = (int) Math.ceil(getMaxElevationPadding());
      horizontalInset = (int) Math.ceil(getMaxElevationOffset());
    }

    return new InsetDrawable(d, horizontalInset, verticalInset, horizontalInset, verticalInset) {

      // Reporting no padding stops the view from taking these insets as its own padding when the
      // wrapper is set as background.
      @Override
      public boolean getPadding(Rect padding) {
        return false;
      }
    };
  }

  public void updateForeground() {
    Drawable previousDrawable = foregroundDrawable;
    // A clickable card shows the checked layer with ripple; otherwise only the plain foreground
    // shape.
    foregroundDrawable = materialCardView.isClickable() ? getCheckedLayer() : foregroundShape;
    Drawable currentDrawable = foregroundDrawable;
    // The foreground is reinstalled only when the chosen drawable object changes.
    if (previousDrawable != currentDrawable) {
      setForegroundDrawable(currentDrawable);
    }
  }

  /**
   * Content padding is the largest corner inset, when either corner-padding case holds, minus the
   * corner padding offset, truncated toward zero and added to each side of contentBounds. E.g. a
   * 4.69 offset and contentBounds (2,2,2,2) give 6 px padding on each side.
   */
  public void updateInsets() {
    float offset = 0f;
    if (isCornerPaddingNeeded() || shouldAddCornerPadding()) {
      offset = getMaxCornerInset();
    }
    offset -= getCornerPaddingOffset();

    final int paddingOffset = (int) offset;
    materialCardView.setContentPadding(
        paddingOffset + contentBounds.left,
        paddingOffset + contentBounds.top,
        paddingOffset + contentBounds.right,
        paddingOffset + contentBounds.bottom);
  }

  public void updateElevation() {
    // The card's elevation drives the shape's shadow.
    backgroundShape.setElevation(materialCardView.getCardElevation());
  }

  /**
   * An overwritten background is kept. The foreground is always rewrapped so that new
   * insets apply.
   */
  public void updateBackground() {
    if (!isBackgroundOverwritten()) {
      materialCardView.setBackgroundDrawable(wrapWithInset(backgroundShape));
    }
    materialCardView.setForeground(wrapWithInset(foregroundDrawable));
  }

  public final void updateRippleColor() {
    // Colors the framework ripple when it exists; otherwise the fallback pressed shape. If neither
    // has been created yet, nothing changes here and the color is applied when one is built.
    if (RippleUtils.USE_FRAMEWORK_RIPPLE) {
      if (rippleDrawable != null) {
        ((RippleDrawable) rippleDrawable).setColor(rippleColor);
        return;
      }
    }
    if (pressedRippleShape != null) {
      pressedRippleShape.setFillColor(rippleColor);
    }
  }

  public void updateStroke() {
    // The stroke is drawn by the foreground shape, not the background.
    foregroundShape.setStroke(strokeWidth, strokeColor);
  }

  /**
   * This method loads the host MaterialCardView's properties from its attributes.
   *
   * @param attributes An TypedArray which contains the custom attributes that were defined in the theme.
   * @attr ref R.styleable#MaterialCardView_strokeColor
   * @attr ref R.styleable#MaterialCardView_strokeWidth
   * @attr ref R.styleable#MaterialCardView_android_checkable
   * @attr ref R.styleable#MaterialCardView_checkedIcon
   * @attr ref R.styleable#MaterialCardView_checkedIconTint
   * @attr ref R.styleable#MaterialCardView_rippleColor
   * @attr ref R.styleable#MaterialCardView_cardForegroundColor
   */
  public void loadAttributes(TypedArray attributes) {
    strokeColor =
        MaterialResources.getColorStateList(
            materialCardView.getContext(), attributes, R.styleable.MaterialCardView_strokeColor);
    // A missing stroke color defaults to white.
    if (strokeColor == null) {
      strokeColor = ColorStateList.valueOf(Color.WHITE);
    }

    strokeWidth =
        attributes.getDimensionPixelSize(
            R.styleable.MaterialCardView_strokeWidth, 0);

    checkable = attributes.getBoolean(R.styleable.MaterialCardView_android_checkable, false);

    // A checkable card is also made long-clickable.
    materialCardView.setLongClickable(checkable);

    checkedIconTint =
        MaterialResources.getColorStateList(
            materialCardView.getContext(),
            attributes,
            R.styleable.MaterialCardView_checkedIconTint);

    // Runs after checkedIconTint is read so the new icon is tinted at once.
    setCheckedIcon(
        MaterialResources.getDrawable(
            materialCardView.getContext(),
            attributes,
            R.styleable.MaterialCardView_checkedIcon));

    rippleColor =
        MaterialResources.getColorStateList(
            materialCardView.getContext(),
            attributes,
            R.styleable.MaterialCardView_rippleColor);
    // A missing ripple color falls back to the theme's colorControlHighlight.
    if (rippleColor == null) {
      rippleColor =
          ColorStateList.valueOf(
              MaterialColors.getColor(materialCardView, R.attr.colorControlHighlight));
    }

    ColorStateList cardForegroundColor =
        MaterialResources.getColorStateList(
            materialCardView.getContext(),
            attributes,
            R.styleable.MaterialCardView_cardForegroundColor);
    // A missing foreground color leaves the foreground transparent.
    foregroundShape.setFillColor(
        cardForegroundColor == null
            ? ColorStateList.valueOf(Color.TRANSPARENT)
            : cardForegroundColor);

    updateRippleColor();
    updateElevation();
    updateStroke();

    // Unlike updateBackground, this installs the background regardless of backgroundOverwritten.
    materialCardView.setBackgroundDrawable(wrapWithInset(backgroundShape));

    foregroundDrawable = materialCardView.isClickable() ? getCheckedLayer() : foregroundShape;
    materialCardView.setForeground(wrapWithInset(foregroundDrawable));
  }

  /**
   * Sets the size directly on the three shapes without changing the stored shapeAppearanceModel;
   * pressedRippleShape is not touched here.
   */
  public void setCornerRadius(float cornerRadius) {
    backgroundShape.setCornerSize(cornerRadius);
    if (foregroundShape != null) {
      foregroundShape.setCornerSize(cornerRadius);
    }
    if (rippleShape != null) {
      rippleShape.setCornerSize(cornerRadius);
    }
  }

  /**
   * Goes through the model, so every shape including pressedRippleShape follows.
   * foregroundDrawable must already be set, which loadAttributes does.
   */
  public void setCornerSize(float cornerSize) {
    setShapeAppearanceModel(shapeAppearanceModel.withCornerSize(cornerSize));
    foregroundDrawable.invalidateSelf();
    if (shouldAddCornerPadding() || isCornerPaddingNeeded()) {
      updateInsets();
    }
    if (shouldAddCornerPadding()) {
      // Only in the compat-padding case is the background rewrapped, since only then do its insets
      // include the corner inset.
      updateBackground();
    }
  }

  public void setRippleColor(ColorStateList rippleColor) {
    this.rippleColor = rippleColor;
    updateRippleColor();
  }

  public void setStrokeColor(ColorStateList strokeColor) {
    // Compared by identity, so an equal but different ColorStateList still triggers updateStroke.
    if (this.strokeColor == strokeColor) {
      return;
    }

    this.strokeColor = strokeColor;
    updateStroke();
  }

  /**
   * With no icon the StateListDrawable stays empty, so layer 2 of checkedLayer always exists.
   */
  public final Drawable createCheckedIconBackground() {
    final StateListDrawable checkedBackground = new StateListDrawable();
    if (checkedIcon != null) {
      checkedBackground.addState(CHECKED_STATE_SET, checkedIcon);
    }
    return checkedBackground;
  }

  /**
   * Shows a shape filled with the ripple color only while the card is pressed.
   */
  public final Drawable createFallbackRipple() {
    final StateListDrawable fallbackRipple = new StateListDrawable();
    pressedRippleShape = createRippleShape();
    pressedRippleShape.setFillColor(rippleColor);
    fallbackRipple.addState(new int[] {android.R.attr.state_pressed}, pressedRippleShape);
    return fallbackRipple;
  }

  public final Drawable createRippleDrawable() {
    if (RippleUtils.USE_FRAMEWORK_RIPPLE) {
      rippleShape = createRippleShape();
      return new RippleDrawable(rippleColor, null, rippleShape);
    }
    return createFallbackRipple();
  }

  public final MaterialShapeDrawable createRippleShape() {
    return new MaterialShapeDrawable(shapeAppearanceModel);
  }

  /**
   * Places the icon in the top-end corner. E.g. width 200, margin 8, size 24 give left 168 and
   * bottom height - 32; in LTR the insets are 168, 8, 8, height - 32, and in RTL the left and
   * right values swap. Nothing happens before checkedLayer exists.
   */
  public void setCheckedLayerInset(int measuredWidth, int measuredHeight) {
    if (checkedLayer != null) {
      int left = measuredWidth - checkedIconMargin - checkedIconSize;
      int bottom = measuredHeight - checkedIconMargin - checkedIconSize;
      int rightCorner = checkedIconMargin;
      int leftCorner = left;
      if (ViewCompat.getLayoutDirection(materialCardView) == View.LAYOUT_DIRECTION_RTL) {
        leftCorner = checkedIconMargin;
        rightCorner = left;
      }
      checkedLayer.setLayerInset(
          CHECKED_ICON_LAYER_INDEX, leftCorner, checkedIconMargin, rightCorner, bottom);
    }
  }

  public void refreshRippleBounds() {
    if (rippleDrawable != null) {
      final Rect bounds = rippleDrawable.getBounds();
      int bottom = bounds.bottom;
      // Drawable.setBounds calls onBoundsChange only when bounds differ, so shrinking by 1 and
      // restoring makes the ripple recompute with unchanged bounds.
      rippleDrawable.setBounds(bounds.left, bounds.top, bounds.right, bottom - 1);
      rippleDrawable.setBounds(bounds.left, bounds.top, bounds.right, bottom);
    }
  }

  /**
   * Creates the ripple and layer once and reuses them afterward.
   */
  public final Drawable getCheckedLayer() {
    if (rippleDrawable == null) {
      rippleDrawable = createRippleDrawable();
    }

    if (checkedLayer == null) {
      Drawable checkedBackgroundDrawable = createCheckedIconBackground();
      Drawable[] layers = new Drawable[] {rippleDrawable, foregroundShape, checkedBackgroundDrawable};
      checkedLayer = new LayerDrawable(layers);
      // The id lets setCheckedIcon replace layer 2 through setDrawableByLayerId.
      checkedLayer.setId(CHECKED_ICON_LAYER_INDEX, R.id.mtrl_card_checked_layer_id);
    }

    return checkedLayer;
  }

  public void setStrokeWidth(int strokeWidth) {
    // An unchanged width returns early without restroking.
    if (strokeWidth == this.strokeWidth) {
      return;
    }

    this.strokeWidth = strokeWidth;
    updateStroke();
  }

  public float getCornerRadius() {
    // Reports only the top-left corner's resolved size.
    return backgroundShape.getTopLeftCornerResolvedSize();
  }

  public void setCardBackgroundColor(ColorStateList color) {
    backgroundShape.setFillColor(color);
  }

  public void setContentBounds(int left, int top, int right, int bottom) {
    contentBounds.set(left, top, right, bottom);
    // New bounds take effect at once through updateInsets.
    updateInsets();
  }

  public float getBackgroundStrokeWidth() {
    return backgroundShape.getStrokeWidth();
  }

  /**
   * (1 - cos 45°) × the card radius when overlap prevention is on and either below API 21 or
   * compat padding applies; radius 10 gives about 2.93, otherwise 0.
   */
  public final float getCornerPaddingOffset() {
    if (materialCardView.getPreventCornerOverlap()
        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
            || materialCardView.getUseCompatPadding())) {
      return (float) ((1 - COS_45) * materialCardView.getRadius());
    } else {
      return 0;
    }
  }

  /**
   * Vertical padding is 1.5 × max elevation plus the corner inset when compat corner padding
   * applies; e.g. elevation 4 with a 2.93 corner inset gives 8.93.
   */
  public final float getMaxElevationPadding() {
    return materialCardView.getMaxCardElevation() * 1.5f
        + (shouldAddCornerPadding() ? getMaxCornerInset() : 0f);
  }

  /**
   * Horizontal offset uses 1 × max elevation, plus the same corner inset when it applies.
   */
  public final float getMaxElevationOffset() {
    float elevationOffset = materialCardView.getMaxCardElevation();
    if (shouldAddCornerPadding()) {
      elevationOffset = elevationOffset + getMaxCornerInset();
    }
    return elevationOffset;
  }

  /**
   * Takes the largest inset over all four corners, so mixed corners are padded for the deepest
   * one.
   */
  public final float getMaxCornerInset() {
    float maxCornerInset =
        getCornerInset(shapeAppearanceModel.getTopLeftCorner(), backgroundShape.getTopLeftCornerResolvedSize());
    maxCornerInset =
        Math.max(
            maxCornerInset, getCornerInset(shapeAppearanceModel.getTopRightCorner(), backgroundShape.getTopRightCornerResolvedSize()));
    maxCornerInset =
        Math.max(
            maxCornerInset, getCornerInset(shapeAppearanceModel.getBottomRightCorner(), backgroundShape.getBottomRightCornerResolvedSize()));
    maxCornerInset =
        Math.max(
            maxCornerInset, getCornerInset(shapeAppearanceModel.getBottomLeftCorner(), backgroundShape.getBottomLeftCornerResolvedSize()));

    return maxCornerInset;
  }

  /**
   * A rounded corner of radius 8 gives about 2.34; a cut corner gives 8 / 2 = 4; any other
   * treatment gives 0.
   */
  public final float getCornerInset(CornerTreatment treatment, float maxRadius) {
    if (treatment instanceof RoundedCornerTreatment) {
      return (float) ((1 - COS_45) * maxRadius);
    } else if (treatment instanceof CutCornerTreatment) {
      return maxRadius / 2f;
    }
    return 0;
  }

  /**
   * True when overlap prevention is on but the background cannot be drawn as a round rect, which
   * is below API 21 or when backgroundShape.isRoundRect() is false.
   */
  public final boolean isCornerPaddingNeeded() {
    return materialCardView.getPreventCornerOverlap() && !isRoundRectSupported();
  }

  public final boolean isRoundRectSupported() {
    // Needs API 21 or higher and a background shape that is a round rect.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && backgroundShape.isRoundRect();
  }

  public ShapeAppearanceModel getShapeAppearanceModel() {
    return shapeAppearanceModel;
  }

  /**
   * Keeps every shape on one model; the ripple shapes are null until created, so they are checked
   * first.
   */
  public void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel) {
    this.shapeAppearanceModel = shapeAppearanceModel;
    backgroundShape.setShapeAppearanceModel(shapeAppearanceModel);
    if (foregroundShape != null) {
      foregroundShape.setShapeAppearanceModel(shapeAppearanceModel);
    }
    if (rippleShape != null) {
      rippleShape.setShapeAppearanceModel(shapeAppearanceModel);
    }
    if (pressedRippleShape != null) {
      pressedRippleShape.setShapeAppearanceModel(shapeAppearanceModel);
    }
  }

  public void setCheckable(boolean checkable) {
    this.checkable = checkable;
  }

  public boolean isCheckable() {
    return checkable;
  }

  public void setCheckedIconTint(ColorStateList checkedIconTint) {
    this.checkedIconTint = checkedIconTint;

    if (checkedIcon != null) {
      // Retints an existing icon at once; a later icon is tinted in setCheckedIcon.
      DrawableCompat.setTintList(checkedIcon, checkedIconTint);
    }
  }

  public ColorStateList getCheckedIconTint() {
    return checkedIconTint;
  }

  public void setCheckedIcon(Drawable checkedIcon) {
    this.checkedIcon = checkedIcon;

    if (checkedIcon != null) {
      // mutate() before wrapping keeps the tint from reaching other users of the same drawable
      // state.
      this.checkedIcon = DrawableCompat.wrap(checkedIcon.mutate());
      DrawableCompat.setTintList(this.checkedIcon, checkedIconTint);
    }
    // Once the layer exists, layer 2 is rebuilt so the new icon, or its removal, shows.
    if (checkedLayer != null) {
      final Drawable checkedBackgroundDrawable = createCheckedIconBackground();
      checkedLayer.setDrawableByLayerId(
          R.id.mtrl_card_checked_layer_id, checkedBackgroundDrawable);
    }
  }

  public Drawable getCheckedIcon() {
    return checkedIcon;
  }

  public void setBackgroundOverwritten(boolean backgroundOverwritten) {
    // Read by updateBackground to decide whether to install the background.
    this.backgroundOverwritten = backgroundOverwritten;
  }

  public boolean isBackgroundOverwritten() {
    return backgroundOverwritten;
  }

  public ColorStateList getCardBackgroundColor() {
    return backgroundShape.getFillColor();
  }

  public MaterialShapeDrawable getCardBackground() {
    return backgroundShape;
  }

  public ColorStateList getRippleColor() {
    return rippleColor;
  }

  public ColorStateList getStrokeColor() {
    return strokeColor;
  }

  public int getStrokeColorValue() {
    // A null stroke color reads as white; otherwise the list's default color.
    return strokeColor == null ? Color.WHITE : strokeColor.getDefaultColor();
  }

  public int getStrokeWidth() {
    return strokeWidth;
  }

  public Rect getContentBounds() {
    // Returns the field itself, so changes made through it take effect only after updateInsets
    // runs.
    return contentBounds;
  }
}
