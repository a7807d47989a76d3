/*
 * Supplies the app's dark theme as static helpers: ARGB color constants, factories for rounded,
 * outlined, gradient, ripple and dot drawables, and preconfigured TextViews. Sizes given in dp go
 * through dp, which every Context-taking factory here except ripple calls to convert them to
 * pixels, so callers pass dp values while the plain round and outline helpers take raw pixel
 * radii. The composite backgrounds (primaryBg, secondaryBg, inputBg) are built from the
 * lower-level gradient and outline helpers.
 */
package com.norrofen.ufsmodel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * 统一的 UI 样式工具：深色主题、圆角背景、dp 转换。
 */
public final class Ui {
    private Ui() {}

    /**
     * Colors are ARGB ints; the translucent ones such as CARD (0x12FFFFFF) are white at a low
     * alpha, so they lighten whatever lies behind them.
     */
    public static final int BG_TOP      = 0xFF090B11;
    public static final int BG_BOT      = 0xFF141A2B;
    public static final int CARD        = 0x12FFFFFF;
    public static final int CARD_EDGE   = 0x1FFFFFFF;
    public static final int HAIRLINE    = 0x14FFFFFF;
    public static final int TEXT        = 0xFFF3F5FC;
    public static final int TEXT_DIM    = 0xFF9AA1B8;
    public static final int TEXT_MUTE   = 0xFF636A82;
    public static final int ACCENT_A    = 0xFF6E8BFF;
    public static final int ACCENT_B    = 0xFFA76BFF;
    public static final int ACCENT_SOFT = 0x336E8BFF;
    public static final int OK          = 0xFF35D6A0;
    public static final int ERR         = 0xFFF2705F;
    public static final int WARN        = 0xFFF6C453;
    public static final int IDLE        = 0xFF5A6178;
    public static final int LINK        = 0xFF9DA9E8;

    /**
     * Rounds the device-scaled value to whole pixels; for example, at density 2.75, 1 dp gives
     * 2.75, which rounds to 3 px.
     */
    public static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    public static GradientDrawable round(int color, float radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        // The radius is in pixels, not dp.
        d.setCornerRadius(radiusPx);
        return d;
    }

    /** 玻璃质感卡片：半透明填充 + 细描边。 */
    public static GradientDrawable glassCard(Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(CARD);
        d.setCornerRadius(dp(c, 22));
        // The max(1, …) keeps the border from vanishing on a display where 1 dp would round to 0
        // px.
        d.setStroke(Math.max(1, dp(c, 1)), CARD_EDGE);
        return d;
    }

    /** 弹窗背景：比 glassCard 更实一点，圆角更大。 */
    public static GradientDrawable dialogBg(Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(0xFF161A28);
        d.setCornerRadius(dp(c, 24));
        d.setStroke(Math.max(1, dp(c, 1)), 0x26FFFFFF);
        return d;
    }

    /**
     * The colors are passed through as given, listed from the start edge of the orientation to its
     * end.
     */
    public static GradientDrawable gradient(GradientDrawable.Orientation o, int... colors) {
        GradientDrawable d = new GradientDrawable(o, colors);
        d.setShape(GradientDrawable.RECTANGLE);
        // 注意：不在这里 setCornerRadius，统一由调用方按需 setCornerRadius。
        return d;
    }

    /** 描边 + 填充（次要按钮 / 输入框底），带细描边。 */
    public static GradientDrawable outline(int stroke, int fill, float radiusPx, int strokeWidthPx) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(fill);
        d.setCornerRadius(radiusPx);
        // The stroke width is in pixels; callers convert from dp first.
        d.setStroke(strokeWidthPx, stroke);
        return d;
    }

    /** 水波纹：content 为底，同圆角的矩形作遮罩。 */
    public static RippleDrawable ripple(Context c, GradientDrawable content,
                                        float radiusPx, int color) {
        // Only the mask's shape matters here: the opaque black rectangle with the same radius
        // keeps the ripple inside the rounded corners.
        GradientDrawable mask = round(Color.BLACK, radiusPx);
        return new RippleDrawable(
                ColorStateList.valueOf(color),
                content,
                mask);
    }

    /** 彩色小圆点 shape。 */
    public static ShapeDrawable dot(Context c, int color, float sizeDp) {
        ShapeDrawable s = new ShapeDrawable(new OvalShape());
        // The intrinsic size makes the oval render at sizeDp when it is used, for example, as a
        // compound drawable.
        int px = dp(c, sizeDp);
        s.setIntrinsicWidth(px);
        s.setIntrinsicHeight(px);
        s.getPaint().setColor(color);
        s.getPaint().setStyle(Paint.Style.FILL);
        s.getPaint().setAntiAlias(true);
        return s;
    }

    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // The single-argument setTextSize interprets the value as sp.
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // 额外行距 3dp。
        t.setLineSpacing(dp(c, 3), 1.0f);
        return t;
    }

    /** 主按钮：强调色渐变 + 圆角 18dp。 */
    public static GradientDrawable primaryBg(Context c) {
        // Runs horizontally from ACCENT_A to ACCENT_B.
        GradientDrawable d = gradient(GradientDrawable.Orientation.LEFT_RIGHT, ACCENT_A, ACCENT_B);
        d.setCornerRadius(dp(c, 18));
        return d;
    }

    /** 次要按钮：浅填充 + 浅描边。 */
    public static GradientDrawable secondaryBg(Context c) {
        // Arguments are stroke color, fill, 16 dp radius and a stroke width of at least 1 px.
        return outline(0x33FFFFFF, 0x0AFFFFFF, dp(c, 16), Math.max(1, dp(c, 1)));
    }

    /** 输入框 / 选择框：描边 + 浅底。 */
    public static GradientDrawable inputBg(Context c) {
        return outline(0x26FFFFFF, 0x0FFFFFFF, dp(c, 14), Math.max(1, dp(c, 1)));
    }

    /** 关闭点击音效。 */
    public static void noClickSound(View v) { v.setSoundEffectsEnabled(false); }

    /** 颜色线性插值，alpha=1 完全取 b，alpha=0 完全取 a。 */
    public static int blend(int a, int b, float alpha) {
        // Mixes each RGB channel and forces full opacity, ignoring both inputs' alpha; for
        // example, black and white at 0.5 give 127 per channel after truncation.
        float k = 1 - alpha;
        int r = (int) (Color.red(a) * k + Color.red(b) * alpha);
        int g = (int) (Color.green(a) * k + Color.green(b) * alpha);
        int bl = (int) (Color.blue(a) * k + Color.blue(b) * alpha);
        return Color.argb(255, r, g, bl);
    }

    /** 等宽字体紧凑样式。 */
    public static TextView mono(Context c, float sp, int color) {
        TextView t = new TextView(c);
        t.setTypeface(Typeface.MONOSPACE);
        t.setTextSize(sp);
        t.setTextColor(color);
        // The mono style uses 4 dp of extra spacing, where text uses 3 dp.
        t.setLineSpacing(dp(c, 4), 1.0f);
        return t;
    }

    /** 页面背景：自上而下的深色渐变。 */
    public static GradientDrawable pageBackground() {
        // No corner radius is set, so the gradient fills a plain rectangle.
        return gradient(GradientDrawable.Orientation.TOP_BOTTOM, BG_TOP, BG_BOT);
    }

    /** 细分隔线。 */
    public static void drawHairline(Canvas c, float y, int width) {
        // A fresh Paint keeps the default stroke width of 0, which Canvas draws as a one-pixel
        // hairline.
        Paint p = new Paint();
        p.setColor(HAIRLINE);
        c.drawLine(0, y, width, y, p);
    }
}
