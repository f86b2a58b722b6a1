/*
 * Builds the same themed state-dependent backgrounds and close-icon images as a separate
 * singleton, with its own static context and theme color. Its dpToPx depends only on this class's
 * getInstance having run; CloseIconDrawable initialises the other styler, not this one. Every
 * styling method converts four corner radii into the eight-value radius array. It builds a
 * StateListDrawable in which focused or pressed states select a darker variant, and every other
 * state the normal one. The result goes onto the view through a setter that checks the API level.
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

public final class ThemeStyler {
    /**
     * Lazily created on the first getInstance call and then reused for the life of the process.
     */
    private static ThemeStyler instance = null;
    /**
     * Read each time a drawable is built, so changing this public field affects only later styling
     * calls.
     */
    public int themeColor = Color.parseColor("#0A93DB");
    /**
     * Static so that dpToPx and other static helpers can use it; null until getInstance has run.
     */
    private static Context appContext = null;

    /**
     * Only the first call's context is used; later callers get the existing instance regardless of
     * the context they pass.
     */
    public static ThemeStyler getInstance(final Context context) {
        if (instance == null) {
            // Keeps the application context so this static field never holds a shorter-lived
            // context.
            appContext = context.getApplicationContext();
            instance = new ThemeStyler(appContext);
        }
        return instance;
    }

    private ThemeStyler(final Context context) {
        // Stores again the value getInstance has just assigned.
        appContext = context;
    }

    /**
     * Theme-colored rounded background that switches to a darker fill, with no outline, while
     * focused or pressed; radii are in pixels.
     */
    public final void applyRoundedStyle(final View view,
                                        float topLeftRadius, float topRightRadius,
                                        float bottomLeftRadius, float bottomRightRadius) {
        // Corners go in the order top-left, top-right, bottom-right, bottom-left, each as an x and
        // y pair. For example, (0, 0, 12, 12) gives {0,0,0,0,12,12,12,12} and rounds only the
        // bottom.
        final float[] outerRadii = new float[] { topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius, bottomRightRadius,
                bottomRightRadius, bottomLeftRadius, bottomLeftRadius }; // 圆角路径
        StateListDrawable stateListDrawable = new StateListDrawable();
        new RoundRectShape(outerRadii, null, null);

        RoundRectShape rect = new RoundRectShape(
                outerRadii, null, null);

        GradientDrawable paint1 = new GradientDrawable();
        paint1.setColor(themeColor);
        paint1.setCornerRadii(outerRadii);
        // dpToPx is usable here because an instance exists only after getInstance has stored the
        // context.
        paint1.setStroke(dpToPx(1), themeColor);

        ShapeDrawable paint2 = new ShapeDrawable(rect);
        // The pressed variant's color is the theme color with its HSV value lowered by 0.2.
        paint2.getPaint().setColor(darken(themeColor));

        // The first matching entry wins, so the focused and pressed entries must be added before
        // the enabled-only entry to take effect on an enabled view.
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled,
                android.R.attr.state_focused}, paint2);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed,
                android.R.attr.state_enabled}, paint2);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused},
                paint2);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                paint2);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                paint1);
        // The empty state set matches anything and must be added last as the final fallback.
        stateListDrawable.addState(new int[]{}, paint1);

        setViewBackground(view, stateListDrawable);

    }

    /**
     * White button with a 1 dp theme outline and theme text; focused or pressed shows darkened
     * white with the same outline.
     */
    public final void applyButtonStyle(final Button button,
                                       float topLeftRadius, float topRightRadius,
                                       float bottomLeftRadius, float bottomRightRadius) {
        final float[] outerRadii = new float[] { topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius, bottomRightRadius,
                bottomRightRadius, bottomLeftRadius, bottomLeftRadius }; // 圆角路径
        StateListDrawable stateListDrawable = new StateListDrawable();
        new RoundRectShape(outerRadii, null, null);

        RoundRectShape rect = new RoundRectShape(
                outerRadii, null, null);
        GradientDrawable paint1 = new GradientDrawable();
        paint1.setColor(Color.WHITE);
        paint1.setCornerRadii(outerRadii);
        paint1.setStroke(dpToPx(1), themeColor);

        GradientDrawable paint2 = new GradientDrawable();
        // White at HSV value 1.0 becomes 0.8 after darken, giving a light grey.
        paint2.setColor(darken(Color.WHITE));
        paint2.setCornerRadii(outerRadii);
        paint2.setStroke(dpToPx(1), themeColor);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled,
                android.R.attr.state_focused}, paint2);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed,
                android.R.attr.state_enabled}, paint2);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused},
                paint2);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                paint2);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                paint1);
        stateListDrawable.addState(new int[]{}, paint1);

        setViewBackground(button, stateListDrawable);
        // Text color is a single value, not a state list, so it does not change when the button is
        // pressed.
        button.setTextColor(themeColor);
    }

    /**
     * A flat single color with no outline and no state variants; static, and needs no instance or
     * context.
     */
    public static void applyCornerRadii(final View view, final int color,
                                        float topLeftRadius, float topRightRadius,
                                        float bottomLeftRadius, float bottomRightRadius) {
        float[] radii = new float[] { topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius, bottomRightRadius,
                bottomRightRadius, bottomLeftRadius, bottomLeftRadius };
        StateListDrawable stateListDrawable = new StateListDrawable();

        GradientDrawable paint1 = new GradientDrawable();
        paint1.setColor(color);
        paint1.setCornerRadii(radii);

        // Only the wildcard entry, so every state shows the same drawable.
        stateListDrawable.addState(new int[]{}, paint1);
        setViewBackground(view, stateListDrawable);
    }

    /**
     * Close icon in the given color, with a darkened copy for focused or pressed states; both use
     * the context stored by getInstance.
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

    @TargetApi(16)
    private static void setViewBackground(final View view,
                                          final Drawable drawable) {
        // API 16 introduced View.setBackground; earlier versions fall back to
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Lowers the HSV value by 0.2. For example, 0.5 becomes 0.3. HSVToColor(float[]) returns an
     * opaque color.
     */
    private static int darken(final int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] -= 0.2f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Raises the HSV value by 0.2; the output is opaque.
     */
    public static int lighten(final int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] += 0.2f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Returns through AppUpdater.dpToPx with appContext, which is null until this class's
     * getInstance has been called.
     */
    public static int dpToPx(float dp) {
        return AppUpdater.dpToPx(appContext, dp);
    }


}
