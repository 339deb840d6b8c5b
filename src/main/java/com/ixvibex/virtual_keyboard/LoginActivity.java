/*
 * Gates access to the virtual keyboard behind a numeric PIN typed on on-screen digit buttons. Each
 * digit handler appends to the private pin buffer and calls updatePin, which masks the field with
 * one bullet per digit, while the cancel handler drops the last digit. okKeyPressed compares the
 * buffer with the fixed code: a match launches VirtualKeyboardActivity flagged as standalone, and
 * a mismatch shows a styled error toast and clears both the buffer and the field.
 */
package com.ixvibex.virtual_keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvibex.pos.fiscal.italy.virtual_keyboard.VirtualKeyboardActivity;

public class LoginActivity extends Activity{
	
	private final static String LOGIN_PWD = "14863"; 
	private final static String LOG_TAG = LoginActivity.class.getSimpleName();
	TextView pin_input;
	/**
	 * Holds the real digits; the TextView only ever shows bullets, so this buffer is the only
	 * value compared on OK.
	 */
	private String pin = ""; 
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");
		setContentView(R.layout.login_layout);
		
		pin_input = (TextView)findViewById(R.id.pin_input);
		pin_input.setText("");		
	}	
	
	private void startVirtualKeyboard() {
        Intent intent = new Intent(this, VirtualKeyboardActivity.class);
        intent.putExtra(VirtualKeyboardActivity.IS_STANDALONE_EXTRA, true);
        startActivity(intent);
    }	
	
	/**
	 * Each handler takes a View so its signature fits the form Android requires for onClick
	 * attributes in a layout.
	 */
	public void pinKeyPressed0(View view) {
		pin += "0";
		updatePin();
	}
	
	public void pinKeyPressed1(View view) {
		pin += "1";
		updatePin();
	}
	
	public void pinKeyPressed2(View view) {
		pin += "2";
		updatePin();
	}
	
	public void pinKeyPressed3(View view) {
		pin += "3";
		updatePin();
	}
	
	public void pinKeyPressed4(View view) {
		pin += "4";
		updatePin();
	}	
	
	public void pinKeyPressed5(View view) {
		pin += "5";
		updatePin();
	}

	public void pinKeyPressed6(View view) {
		pin += "6";
		updatePin();
	}	
	
	public void pinKeyPressed7(View view) {
		pin += "7";
		updatePin();
	}
	
	public void pinKeyPressed8(View view) {
		pin += "8";
		updatePin();
	}	
	
	public void pinKeyPressed9(View view) {
		pin += "9";
		updatePin();
	}
	
	public void pinKeyPressedCanc(View view) {
		// The guard stops substring from being called with an end index of -1 on an empty buffer,
		// which would throw.
		if(pin.length() > 0)
			pin = pin.substring(0, pin.length() - 1);
		
		updatePin();
	}	

	public void okKeyPressed(View view) {
		
		if(pin.equals(LOGIN_PWD)) {
			startVirtualKeyboard();
		} else {
			errorToast(this, R.string.auth_failed);
			pin_input.setText("");
			pin = "";
		}		
	}
	
	void updatePin(){
		// One bullet per stored digit, so "123" is shown as three bullets.
		String shown_pin = "";
		for(int i = 0; i < pin.length(); i++)
			shown_pin += "\u2022";
		pin_input.setText(shown_pin);
	}	
	
	/**
	 * Static so other screens can reuse it with any Context; it inflates a custom layout, applies
	 * Roboto Light from the app assets, and shows the toast for the long duration near the bottom,
	 * offset 50 pixels upward.
	 */
	public static void errorToast(Context c,int text) {
        LayoutInflater inflater = (LayoutInflater)
                c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.error_toast,
                null);
        Typeface tf = Typeface.createFromAsset(c.getAssets(),
                "fonts/roboto/Roboto-Light.ttf");
        TextView txtTmpEr = (TextView) layout.findViewById(R.id.error_toast_text);
        txtTmpEr.setText(c.getString(text));
        txtTmpEr.setTypeface(tf);
        Toast toast = new Toast(c);
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
