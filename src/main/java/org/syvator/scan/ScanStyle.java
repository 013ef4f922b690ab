/*
 * Maps the app's theme setting and the system night flag to one of two fixed colour sets, then
 * styles buttons and text fields in code with the chosen set. Both styling methods draw their
 * backgrounds with box, a rounded rectangle measured through dp, so corner radius, stroke and
 * padding scale with screen density.
 */
package org.syvator.scan;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * The app theme resolved to concrete colours: the user's explicit choice
 * wins, otherwise the system night mode decides.
 */
public final class ScanStyle {

    static final ScanStyle LIGHT =
            new ScanStyle(0xFFFFFFFF, 0xFFFFFFFF, 0xFF1C1E26, 0xFF606574,
                    0xFFCED1DA, 0xFF5956CE, 0xFFF2F3F7);
    public static final ScanStyle DARK =
            new ScanStyle(0xFF101114, 0xFF191A1F, 0xFFF2F2F5, 0xFFA8ABB9,
                    0xFF40434F, 0xFF615DCC, 0xFF22242B);

    public final int page;
    final int panel, ink, muted, border, primary, subtle;

    private ScanStyle(int page, int panel, int ink, int muted,
                      int border, int primary, int subtle) {
        this.page = page;
        this.panel = panel;
        this.ink = ink;
        this.muted = muted;
        this.border = border;
        this.primary = primary;
        this.subtle = subtle;
    }

    /**
     * An app value of "dark" or "light" wins; anything else, null included, falls back to the
     * night bits of a Configuration uiMode value, and only UI_MODE_NIGHT_YES gives DARK.
     */
    static ScanStyle resolve(String app, int night) {
        if ("dark".equals(app)) return DARK;
        if ("light".equals(app)) return LIGHT;
        return (night & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES
                ? DARK : LIGHT;
    }

    /**
     * Converts density-independent pixels to whole pixels by rounding: at density 2.75, 8 dp
     * becomes 22 px.
     */
    static int dp(View view, int value) {
        return Math.round(view.getResources().getDisplayMetrics().density
                * value);
    }

    /**
     * A stroke colour of 0 means no border, so a fully transparent black stroke cannot be
     * requested.
     */
    static GradientDrawable box(View view, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(view, 8));
        if (stroke != 0) drawable.setStroke(dp(view, 1), stroke);
        return drawable;
    }

    /**
     * Buttons made elsewhere keep full opacity when disabled, so buttons styled by button() that
     * can be disabled should come from this factory.
     */
    public static Button newButton(Context context) {
        return new Button(context) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                // The background has no disabled state, so dim the button.
                setAlpha(enabled ? 1f : 0.48f);
            }
        };
    }

    public void button(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTypeface(button.getResources()
                .getFont(R.font.instrument_semibold));
        button.setTextSize(15);
        button.setTextColor(primary ? 0xFFFFFFFF : this.ink);
        button.setMinimumHeight(dp(button, 48));
        // Dropping the state list animator stops the platform's press elevation change on the flat
        // background.
        button.setStateListAnimator(null);
        // With a null mask the ripple is clipped to the rounded box. Primary buttons get a
        // borderless primary fill, and the others get a panel fill with a border.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x326663DF),
                box(button, primary ? this.primary : this.panel,
                        primary ? 0 : this.border), null));
        button.setPadding(dp(button, 6), dp(button, 8),
                dp(button, 6), dp(button, 8));
    }

    void field(EditText field) {
        field.setTypeface(field.getResources()
                .getFont(R.font.instrument_sans));
        field.setTextSize(16);
        field.setTextColor(this.ink);
        field.setHintTextColor(this.muted);
        // The border colour follows focus only at the moment of this call and does not update by
        // itself, so this method must run again when focus changes.
        field.setBackground(box(field, this.panel,
                field.hasFocus() ? this.primary : this.border));
        field.setPadding(dp(field, 12), dp(field, 10),
                dp(field, 12), dp(field, 10));
    }
}
