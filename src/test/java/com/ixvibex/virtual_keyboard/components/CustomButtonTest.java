/*
 * Checks how CustomButton picks its background drawable and text colour from boolean style
 * attributes, each case built as a fresh button from its own attribute set. Backgrounds are
 * compared by resource entry name, so a failure shows readable names, and the colour is checked
 * again after setCustomText.
 */
package com.ixvibex.virtual_keyboard.components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.ixvibex.virtual_keyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CustomButtonTest {

    /**
     * Application context from Robolectric, used both to build buttons and to resolve the expected
     * resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void styleComesFromTheFlags() {
        // transparent wins over every other flag
        check(R.drawable.transparent_button_selector, R.color.dark_grey, R.attr.buttonIsTransparent, R.attr.buttonIsOutlined, R.attr.buttonIsDanger);
        // Text colour still follows the other flags under a transparent background: dark grey with
        // danger, orange with action.
        check(R.drawable.transparent_button_selector, R.color.md_orange_700, R.attr.buttonIsTransparent, R.attr.buttonIsAction);
        // outlined: border colour and text alike; primary takes the info branch
        check(R.drawable.btn_red_outlined_round, R.color.soft_red, R.attr.buttonIsOutlined, R.attr.buttonIsDanger, R.attr.buttonIsRounded);
        check(R.drawable.btn_blue_outlined_squared, R.color.md_blue_600, R.attr.buttonIsOutlined, R.attr.buttonIsPrimary);
        check(R.drawable.btn_green_outlined_squared, R.color.soft_green, R.attr.buttonIsOutlined, R.attr.buttonIsAction);
        // solid: dark text on the light ones, white on the others
        check(R.drawable.btn_yellow_solid_round, R.color.dark_grey, R.attr.buttonIsWarning, R.attr.buttonIsRounded);
        check(R.drawable.btn_white_solid_squared, R.color.dark_grey, R.attr.buttonIsWhite);
        check(R.drawable.btn_red_solid_squared, R.color.white, R.attr.buttonIsDanger);
        // an action button is orange on WallE
        ShadowBuild.setModel("WALLE8T");
        check(R.drawable.btn_orange_outlined_squared, R.color.md_orange_500, R.attr.buttonIsOutlined, R.attr.buttonIsAction);
        check(R.drawable.btn_orange_solid_round, R.color.white, R.attr.buttonIsAction, R.attr.buttonIsRounded);
    }

    private void check(int background, int textColor, int... flags) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        // Each listed flag is set to true; flags not listed keep their default.
        for (int flag : flags)
            attrs.addAttribute(flag, "true");
        CustomButton b = new CustomButton(context, attrs.build());
        assertEquals(context.getResources().getResourceEntryName(background),
                context.getResources().getResourceEntryName(shadowOf(b.getBackground()).getCreatedFromResId()));
        // Colours are compared as ints resolved through the context.
        assertEquals(context.getColor(textColor), b.getCurrentTextColor());
        // a text set later keeps the colour
        b.setCustomText("OK");
        assertEquals(context.getColor(textColor), b.getCurrentTextColor());
    }
}
