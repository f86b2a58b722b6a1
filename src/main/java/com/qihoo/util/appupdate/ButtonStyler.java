/*
 * Builds state-dependent backgrounds for views and buttons, and a close-icon image, all driven by
 * one theme color. A lazily created singleton stores the application context in a static field.
 * The static dpToPx forwards that context to AppUpdater.dpToPx, so getInstance must run before any
 * dp conversion; CloseIconDrawable makes that call inside draw. Each styling method expands four
 * corner radii into the eight-value array that RoundRectShape and GradientDrawable expect. It then
 * fills a StateListDrawable where focused or pressed states map to a darker variant and every
 * other state to the normal one. Finally it installs that drawable through a background setter
 * that checks the API level.
 */
package com.qihoo.util.appupdate;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * 按钮、窗口和关闭图标的样式工具
 */
public final class ButtonStyler {
    /**
     * The one shared instance, created on the first getInstance call and reused afterwards.
     */
    private static ButtonStyler instance = null;
    /**
     * Public and mutable: the styling methods read it when they build drawables, so a change
     * affects only drawables built after it, not backgrounds already applied.
     */
    public int themeColor = Color.parseColor("#0A93DB");
    /**
     * Static so that the static helpers, dpToPx in particular, can reach it; it stays null until
     * getInstance has run once.
     */
    private static Context appContext = null;

    /**
     * The context argument matters only on the first call; later calls ignore it and keep the
     * first application context.
     */
    public static ButtonStyler getInstance(final Context context) {
        if (instance == null) {
            // Storing the application context rather than the given one means a short-lived
            // context such as an Activity is not kept by this static field.
            appContext = context.getApplicationContext();
            instance = new ButtonStyler(appContext);
        }
        return instance;
    }

    private ButtonStyler(final Context context) {
        // Reassigns the same application context that getInstance has just stored.
        appContext = context;
    }

    /**
     * Gives the view a theme-colored rounded background that turns darker while focused or
     * pressed; the radii are in pixels.
     */
    public final void applyRoundedStyle(final View view,
                                        float topLeftRadius, float topRightRadius,
                                        float bottomLeftRadius, float bottomRightRadius) {
        // Each corner takes an x and a y radius in the order top-left, top-right, bottom-right,
        // bottom-left, so bottomRight is placed before bottomLeft. For example, (8, 8, 0, 0) gives
        // {8,8,8,8,0,0,0,0}, which rounds only the top corners.
        final float[] outerRadii = new float[] { topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius, bottomRightRadius,
                bottomRightRadius, bottomLeftRadius, bottomLeftRadius }; // 圆角路径
        StateListDrawable stateListDrawable = new StateListDrawable();

        RoundRectShape rect = new RoundRectShape(
                outerRadii, null, null);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(themeColor);
        normal.setCornerRadii(outerRadii);
        // A 1 dp outline in the fill color; dpToPx works here because an instance exists only
        // after getInstance has set the context.
        normal.setStroke(dpToPx(1), themeColor);

        // The pressed look is a ShapeDrawable over the same rounded rectangle, filled with the
        // darkened theme color and drawn without an outline.
        ShapeDrawable pressed = new ShapeDrawable(rect);
        pressed.getPaint().setColor(darken(themeColor));

        // StateListDrawable uses the first entry whose states all match the view's current states,
        // so the focused and pressed entries must come before the plain enabled entry, or an
        // enabled view would never show them.
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled,
                android.R.attr.state_focused}, pressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed,
                android.R.attr.state_enabled}, pressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused},
                pressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                pressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                normal);
        // An empty state set matches every state, so this entry is the fallback for a disabled,
        // unfocused and unpressed view, and it must stay last.
        stateListDrawable.addState(new int[]{}, normal);

        setViewBackground(view, stateListDrawable);

    }

    /**
     * Gives the button a white rounded background with a 1 dp theme-colored outline and
     * theme-colored text; the pressed or focused variant keeps the outline over darkened white.
     */
    public final void applyButtonStyle(final Button button,
                                       float topLeftRadius, float topRightRadius,
                                       float bottomLeftRadius, float bottomRightRadius) {
        final float[] outerRadii = new float[] { topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius, bottomRightRadius,
                bottomRightRadius, bottomLeftRadius, bottomLeftRadius }; // 圆角路径
        StateListDrawable stateListDrawable = new StateListDrawable();

        RoundRectShape rect = new RoundRectShape(
                outerRadii, null, null);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.WHITE);
        normal.setCornerRadii(outerRadii);
        normal.setStroke(dpToPx(1), themeColor);

        GradientDrawable pressed = new GradientDrawable();
        // darken on white lowers the HSV value from 1.0 to 0.8, which gives a light grey with the
        // same outline.
        pressed.setColor(darken(Color.WHITE));
        pressed.setCornerRadii(outerRadii);
        pressed.setStroke(dpToPx(1), themeColor);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled,
                android.R.attr.state_focused}, pressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed,
                android.R.attr.state_enabled}, pressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused},
                pressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                pressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                normal);
        stateListDrawable.addState(new int[]{}, normal);

        setViewBackground(button, stateListDrawable);
        // The text color does not depend on state, so it stays the theme color while the button is
        // pressed.
        button.setTextColor(themeColor);
    }

    /**
     * Static and independent of the singleton: a single flat color with the given radii, no
     * outline and no pressed variant, and it needs no dp conversion.
     */
    public static void applyCornerRadii(final View view, final int color,
                                        float topLeftRadius, float topRightRadius,
                                        float bottomLeftRadius, float bottomRightRadius) {
        float[] radii = new float[] { topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius, bottomRightRadius,
                bottomRightRadius, bottomLeftRadius, bottomLeftRadius };
        StateListDrawable stateListDrawable = new StateListDrawable();

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(color);
        normal.setCornerRadii(radii);

        // Only the catch-all entry, so the view looks the same in every state.
        stateListDrawable.addState(new int[]{}, normal);
        setViewBackground(view, stateListDrawable);
    }

    /**
     * Shows a close icon in the given color, and the same icon darkened while focused or pressed;
     * both icons get the context stored by getInstance.
     */
    public final void applyImageStyle(final ImageView view, int color) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        CloseIconDrawable icon = new CloseIconDrawable(appContext);
        icon.setColor(color);
        CloseIconDrawable iconPressed = new CloseIconDrawable(
                appContext);
        iconPressed.setColor(darken(color));
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled,
                android.R.attr.state_focused}, iconPressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed,
                android.R.attr.state_enabled}, iconPressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused},
                iconPressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                iconPressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, icon);
        stateListDrawable.addState(new int[]{}, icon);

        view.setImageDrawable(stateListDrawable);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setViewBackground(final View view,
                                          final Drawable drawable) {
        // View.setBackground exists only from API 16, so older versions take the deprecated
        // setBackgroundDrawable; @TargetApi keeps lint quiet about the newer call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Subtracts 0.2 from the HSV value and converts back. For example, a value of 0.86 becomes
     * 0.66. Color.HSVToColor(float[]) returns an opaque color, so any alpha in the input is
     * dropped.
     */
    private static int darken(final int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] -= 0.2f;
        return Color.HSVToColor(hsv);
    }

    /**
     * The counterpart of darken: adds 0.2 to the HSV value, and the result is opaque as well.
     */
    public static int lighten(final int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] += 0.2f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Relies on appContext, so it needs getInstance to have been called first.
     */
    public static int dpToPx(float dp) {
        return AppUpdater.dpToPx(appContext, dp);
    }
}
