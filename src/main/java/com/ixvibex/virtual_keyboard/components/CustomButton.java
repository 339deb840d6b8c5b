/*
 * Styles a button from boolean XML attributes. init reads the flags and picks a background
 * drawable, a text colour and an icon tint. The other methods reuse the same flags to colour icons
 * set later and to reapply the text colour after new text is set. Transparent takes precedence and
 * ends init early. Otherwise the outlined flag chooses between outlined and solid styles, and
 * within each a chain of colour flags is checked in a fixed order so only the first match applies.
 * Action buttons are orange when Platform.isWallE() is true and green otherwise.
 */
package com.ixvibex.virtual_keyboard.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.ixvibex.core.platform.Platform;
import com.ixvibex.virtual_keyboard.R;

@SuppressLint("AppCompatCustomView")
public class CustomButton extends AppCompatButton {

    /**
     * Style flags are assigned only in init and read by colorizeDrawable and setCustomText
     * afterwards.
     */
    private boolean isTransparent, isOutlined, isRounded, isSecondary, isAction,
            isWhite, isBlack, isPrimary, isDanger, isWarning, isInfo;
    AttributeSet attrs;
    String label;
    int orientation = 0;
    float labelSize;
    View rootView;
    private int buttonSelector = 0;
    private int textSelector = R.color.table_grid_button_text_selector;
    /**
     * Kept from the constructor; the int overload of setCompoundDrawablesWithIntrinsicBounds loads
     * its resources through it.
     */
    private Context context;

    /**
     * With no AttributeSet, init reads no XML attributes, so the flags come only from their
     * defaults and no icon is loaded.
     */
    public CustomButton(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        init();
    }

    private void init() {

        // Flags are read from the CustomButton styleable; any flag not set defaults to false.
        @SuppressLint("Recycle")
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0);

        isTransparent = a.getBoolean(R.styleable.CustomButton_buttonIsTransparent, false);
        isOutlined = a.getBoolean(R.styleable.CustomButton_buttonIsOutlined, false);
        isRounded = a.getBoolean(R.styleable.CustomButton_buttonIsRounded, false);
        isWhite = a.getBoolean(R.styleable.CustomButton_buttonIsWhite, false);
        isBlack = a.getBoolean(R.styleable.CustomButton_buttonIsBlack, false);
        isPrimary = a.getBoolean(R.styleable.CustomButton_buttonIsPrimary, false);
        isSecondary = a.getBoolean(R.styleable.CustomButton_buttonIsSecondary, false);
        isDanger = a.getBoolean(R.styleable.CustomButton_buttonIsDanger, false);
        isAction = a.getBoolean(R.styleable.CustomButton_buttonIsAction, false);
        isWarning = a.getBoolean(R.styleable.CustomButton_buttonIsWarning, false);
        isInfo = a.getBoolean(R.styleable.CustomButton_buttonIsInfo, false);

        Drawable drawable = null;
        // getResourceId returns -1 when buttonDrawable is absent, so only a real resource id
        // passes the > 0 test. The resource has to be a bitmap drawable because it is cast to
        // BitmapDrawable. It is rescaled to 25x25 pixels with filtering.
        int buttonDrawableId = a.getResourceId(R.styleable.CustomButton_buttonDrawable, -1);
        if (buttonDrawableId > 0) {
            drawable = ContextCompat.getDrawable(getContext(), buttonDrawableId);
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            Bitmap bitmapResized = Bitmap.createScaledBitmap(b, 25, 25, true);
            drawable = new BitmapDrawable(getResources(), bitmapResized);
        }

        // Width wraps content; height is a fixed 40 in pixels, not dp.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 40));
        // This calls the Drawable overload, not the int override below, so colorizeDrawable is not
        // applied; the tint for this icon comes from the branches that follow.
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        setIncludeFontPadding(false);

        // Transparent overrides the other styles and returns early, so isOutlined and every colour
        // flag except isAction have no effect on it.
        if (isTransparent) {
            setBackgroundResource(R.drawable.transparent_button_selector);

            int color;
            if (isAction) {
                color = R.color.md_orange_700;
            } else {
                color = R.color.dark_grey;
            }

            if (drawable != null) {
                drawable.mutate().setColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
            }

            setTextColor(getResources().getColor(color));
            // Converts 5 dp to pixels; for example, density 2.0 gives 10 px between icon and text.
            setCompoundDrawablePadding((int) (5 * getResources().getDisplayMetrics().density));
            return;
        }

        // Outlined order is danger, info or primary, action, warning, secondary, white, then a
        // fallback that keeps the existing background and uses dark grey. For example, isWarning
        // together with isSecondary gives the yellow outline.
        if (isOutlined) {
            if (isDanger) {
                if (isRounded) {
                    setBackgroundResource(R.drawable.btn_red_outlined_round);
                } else {
                    setBackgroundResource(R.drawable.btn_red_outlined_squared);
                }
                if (drawable != null) {
                    drawable.mutate().setColorFilter(getResources().getColor(R.color.soft_red), PorterDuff.Mode.SRC_ATOP);
                }
                setTextColor(getResources().getColor(R.color.soft_red));
            } else if (isInfo || isPrimary) {
                if (isRounded) {
                    setBackgroundResource(R.drawable.btn_blue_outlined_round);
                } else {
                    setBackgroundResource(R.drawable.btn_blue_outlined_squared);
                }
                if (drawable != null) {
                    drawable.mutate().setColorFilter(getResources().getColor(R.color.md_blue_500), PorterDuff.Mode.SRC_ATOP);
                }

                // The icon uses md_blue_500 while the text uses md_blue_600.
                setTextColor(getResources().getColor(R.color.md_blue_600));
            } else if (isPrimary) {
                if (isRounded) {
                    setBackgroundResource(R.drawable.btn_gray_outlined_round);
                } else {
                    setBackgroundResource(R.drawable.btn_gray_outlined_squared);
                }
                if (drawable != null) {
                    drawable.mutate().setColorFilter(Color.parseColor("#777"), PorterDuff.Mode.SRC_ATOP);
                }
                setTextColor(Color.parseColor("#777"));
            } else if (isAction) {
                if (Platform.isWallE()) {
                    if (isRounded) {
                        setBackgroundResource(R.drawable.btn_orange_outlined_round);
                    } else {
                        setBackgroundResource(R.drawable.btn_orange_outlined_squared);
                    }
                    if (drawable != null) {
                        drawable.mutate().setColorFilter(getResources().getColor(R.color.md_orange_500), PorterDuff.Mode.SRC_ATOP);
                    }
                    setTextColor(getResources().getColor(R.color.md_orange_500));
                } else {
                    if (isRounded) {
                        setBackgroundResource(R.drawable.btn_green_outlined_round);
                    } else {
                        setBackgroundResource(R.drawable.btn_green_outlined_squared);
                    }
                    if (drawable != null) {
                        drawable.mutate().setColorFilter(getResources().getColor(R.color.soft_green), PorterDuff.Mode.SRC_ATOP);
                    }
                    setTextColor(getResources().getColor(R.color.soft_green));
                }
            } else if (isWarning) {
                if (isRounded) {
                    setBackgroundResource(R.drawable.btn_yellow_outlined_round);
                } else {
                    setBackgroundResource(R.drawable.btn_yellow_outlined_squared);
                }
                if (drawable != null) {
                    drawable.mutate().setColorFilter(getResources().getColor(R.color.soft_yellow), PorterDuff.Mode.SRC_ATOP);
                }
                setTextColor(getResources().getColor(R.color.soft_yellow));
            } else if (isSecondary) {
                if (isRounded) {
                    setBackgroundResource(R.drawable.btn_gray_outlined_round);
                } else {
                    setBackgroundResource(R.drawable.btn_gray_outlined_squared);
                }
                if (drawable != null) {
                    drawable.mutate().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
                }
                setTextColor(getResources().getColor(R.color.dark_grey));
            } else if (isWhite) {
                if (isRounded) {
                    setBackgroundResource(R.drawable.btn_white_outlined_round);
                } else {
                    setBackgroundResource(R.drawable.btn_white_outlined_squared);
                }
                if (drawable != null) {
                    drawable.mutate().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
                }
                setTextColor(getResources().getColor(R.color.dark_grey));
            } else {
                if (drawable != null) {
                    drawable.mutate().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
                }
                setTextColor(getResources().getColor(R.color.dark_grey));
            }
        } else { // not outlined
            // Solid order differs: danger, info or primary, action, secondary, white, then
            // warning. So isWarning together with isSecondary gives the grey background here. With
            // no colour flag the background is left unchanged.
            if (isDanger) {
                if (isRounded) {
                    setBackgroundResource(R.drawable.btn_red_solid_round);
                } else {
                    setBackgroundResource(R.drawable.btn_red_solid_squared);
                }
            } else if (isInfo || isPrimary) {
                if (isRounded) {
                    setBackgroundResource(R.drawable.btn_blue_solid_round);
                } else {
                    setBackgroundResource(R.drawable.btn_blue_solid_squared);
                }
            } else if (isAction) {
                if (Platform.isWallE()) {
                    if (isRounded) {
                        setBackgroundResource(R.drawable.btn_orange_solid_round);
                    } else {
                        setBackgroundResource(R.drawable.btn_orange_solid_squared);
                    }
                } else {
                    if (isRounded) {
                        setBackgroundResource(R.drawable.btn_green_solid_round);
                    } else {
                        setBackgroundResource(R.drawable.btn_green_solid_squared);
                    }
                }
            } else if (isSecondary) {
                if (isRounded) {
                    setBackgroundResource(R.drawable.btn_gray_solid_round);
                } else {
                    setBackgroundResource(R.drawable.btn_gray_solid_squared);
                }
                // In solid mode only secondary, white and warning icons get a dark grey tint;
                // other icons keep their own colours.
                if (drawable != null) {
                    drawable.mutate().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
                }
            } else if (isWhite) {
                if (isRounded) {
                    setBackgroundResource(R.drawable.btn_white_solid_round);
                } else {
                    setBackgroundResource(R.drawable.btn_white_solid_squared);
                }
                if (drawable != null) {
                    drawable.mutate().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
                }
            } else if (isWarning) {
                if (isRounded) {
                    setBackgroundResource(R.drawable.btn_yellow_solid_round);
                } else {
                    setBackgroundResource(R.drawable.btn_yellow_solid_squared);
                }
                if (drawable != null) {
                    drawable.mutate().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
                }
            }

            // Warning, secondary and white get dark grey text. Every other solid case gets white
            // text, including one with no colour flag.
            if (isWarning || isSecondary || isWhite) {
                setTextColor(getResources().getColor(R.color.dark_grey));
            } else {
                setTextColor(getResources().getColor(R.color.white));
            }

        }
    }

    public void setSelector(int selector) {
        this.buttonSelector = selector;
    }

    public void setTextSelector(int selector) {
        this.textSelector = selector;
    }

    /**
     * A resource id of 0 means no drawable on that side. Each non-zero id is loaded through the
     * stored context and tinted by colorizeDrawable. All four are then handed to the Drawable
     * overload, which sizes them to their intrinsic bounds.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(@DrawableRes int left, @DrawableRes int top, @DrawableRes int right, @DrawableRes int bottom) {
        Drawable mLeft = null, mTop = null, mRight = null, mBottom = null;

        if (left != 0) {
            mLeft = this.context.getResources().getDrawable(left);
            colorizeDrawable(mLeft);
        }

        if (top != 0) {
            mTop = this.context.getResources().getDrawable(top);
            colorizeDrawable(mTop);
        }

        if (right != 0) {
            mRight = this.context.getResources().getDrawable(right);
            colorizeDrawable(mRight);
        }

        if (bottom != 0) {
            mBottom = this.context.getResources().getDrawable(bottom);
            colorizeDrawable(mBottom);
        }

        setCompoundDrawablesWithIntrinsicBounds(mLeft, mTop, mRight, mBottom);
    }

    /**
     * mutate is called before setting the filter so the tint stays on this drawable instance
     * rather than its shared state. isTransparent is not checked, so a transparent button's icons
     * follow its outlined and colour flags. Callers pass only loaded, non-null drawables.
     */
    private void colorizeDrawable(Drawable drawable) {
        if (isOutlined) {
            if (isDanger) {
                drawable.mutate().setColorFilter(getResources().getColor(R.color.soft_red), PorterDuff.Mode.SRC_ATOP);
            } else if (isInfo || isPrimary) {
                drawable.mutate().setColorFilter(getResources().getColor(R.color.md_blue_500), PorterDuff.Mode.SRC_ATOP);
            } else if (isAction) {
                // Same choice as in init: orange when Platform.isWallE() is true, green otherwise.
                drawable.mutate().setColorFilter(getResources().getColor(Platform.isWallE() ? R.color.md_orange_500 : R.color.soft_green), PorterDuff.Mode.SRC_ATOP);
            } else if (isWarning) {
                drawable.mutate().setColorFilter(getResources().getColor(R.color.soft_yellow), PorterDuff.Mode.SRC_ATOP);
            } else {
                drawable.mutate().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            if (isWarning) {
                drawable.mutate().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Sets the text, then reapplies the text colour with the same precedence as init, so the
     * colour matches the flags whatever setTextColor was called since. Outlined secondary and
     * white reach the final dark grey branch, which gives the same colour init chose.
     */
    public void setCustomText(String text) {
        setText(text);
        if (isTransparent) {
            setTextColor(getResources().getColor(isAction ? R.color.md_orange_700 : R.color.dark_grey));
        } else if (isOutlined) {
            if (isDanger) {
                setTextColor(getResources().getColor(R.color.soft_red));
            } else if (isInfo || isPrimary) {
                setTextColor(getResources().getColor(R.color.md_blue_600));
            } else if (isAction) {
                setTextColor(getResources().getColor(Platform.isWallE() ? R.color.md_orange_500 : R.color.soft_green));
            } else if (isWarning) {
                setTextColor(getResources().getColor(R.color.soft_yellow));
            } else {
                setTextColor(getResources().getColor(R.color.dark_grey));
            }
        } else {
            if (isWarning || isSecondary || isWhite) {
                setTextColor(getResources().getColor(R.color.dark_grey));
            } else {
                setTextColor(getResources().getColor(R.color.white));
            }
        }
    }
}
