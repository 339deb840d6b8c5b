/*
 * Clicks LoginActivity's on-screen PIN keys and checks the masked field, the error toast and the
 * started activity. A wrong PIN starts nothing, shows auth_failed and clears the field. The right
 * PIN starts VirtualKeyboardActivity with the standalone extra set true.
 */
package com.ixvibex.virtual_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ixvibex.pos.fiscal.italy.virtual_keyboard.VirtualKeyboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void pinOpensTheKeyboardOnlyWhenRight() {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        TextView pin = a.findViewById(R.id.pin_input);

        // keyCanc on an empty field leaves it empty; after two digits it removes one, and each
        // digit shows as a bullet, not as itself.
        press(a, R.id.keyCanc);
        assertEquals("", pin.getText().toString());
        press(a, R.id.key1, R.id.key2, R.id.keyCanc);
        assertEquals("\u2022", pin.getText().toString());

        // "13": refused, told and cleared
        press(a, R.id.key3, R.id.keyOk);
        assertNull(shadowOf(a).getNextStartedActivity());
        // The toast uses a custom layout, so its text is read from the error_toast_text view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.error_toast_text);
        assertEquals(a.getString(R.string.auth_failed), toast.getText().toString());
        assertEquals("", pin.getText().toString());

        press(a, R.id.key1, R.id.key4, R.id.key8, R.id.key6, R.id.key3);
        assertEquals("\u2022\u2022\u2022\u2022\u2022", pin.getText().toString());
        press(a, R.id.keyOk);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VirtualKeyboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(VirtualKeyboardActivity.IS_STANDALONE_EXTRA, false));
    }

    /**
     * Clicks the key views one after another in the given order.
     */
    private static void press(LoginActivity a, int... keys) {
        for (int key : keys)
            a.findViewById(key).performClick();
    }
}
