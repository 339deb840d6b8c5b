/*
 * Stateless static helpers: a TLS socket factory that trusts one bundled certificate, a reflective
 * read of a device system property, two day/month/year hour:minute formatters and an application
 * restart through a delayed alarm. Any of them can be called on its own, in any order; the file
 * browser formats modification times with the seconds-based formatter.
 */
package com.ixvibex.virtual_keyboard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class Utils {
	
	// socket factory che accetta solo la CA del certificato negli asset
	public static SSLSocketFactory createSslSocketFactory(Context ctx) throws Exception {

		// Parses one X.509 certificate from the ssl asset folder and builds a trust manager that
		// accepts only server chains ending at it; the system CAs are not consulted. A missing
		// asset, bad certificate or unknown algorithm propagates as an exception.
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		InputStream caInput = ctx.getAssets().open("ssl/update-server.example.crt");
		Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);
		} finally {
			// The finally block closes the asset stream even when parsing throws.
			caInput.close();
		}

		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with a null stream creates an empty in-memory keystore, which must be done
		// before any entry can be set.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);

		// Create an SSLContext that uses our TrustManager
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered, and a null SecureRandom uses
		// the default source.
		context.init(null, tmf.getTrustManagers(), null);

		return context.getSocketFactory();
	}

	public static String getPartNumber() {
		String partNumber = null;
		try {
			// SystemProperties is not public API, so it is reached by reflection; any failure is
			// printed and null is returned.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			partNumber = (String)get.invoke(null, "ro.boot.device_pn");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return partNumber;
	}
	
	public static String getDateTimeString(long unixTime) {
	    
    	// Formats a time in seconds since the epoch as dd/MM/yyyy HH:mm in the default time zone;
    	// callers holding milliseconds divide by 1000 first.
    	String dateTime = "";
    	Calendar cal = new GregorianCalendar();
    	cal.setTimeInMillis(unixTime*1000);
    	
    	// Adding the '0' character to a String concatenates it, so day 7 gives "07".
    	dateTime = cal.get(Calendar.DAY_OF_MONTH)<10?'0'+Integer.toString(cal.get(Calendar.DAY_OF_MONTH)):Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
    	dateTime += '/';
    	// Calendar months start at 0, hence the test against 9 and the +1: September (8) becomes
    	// "09" and October (9) becomes "10".
    	dateTime += cal.get(Calendar.MONTH)<9?'0'+Integer.toString(cal.get(Calendar.MONTH)+1):Integer.toString(cal.get(Calendar.MONTH)+1);
    	dateTime += '/';
    	dateTime += cal.get(Calendar.YEAR);
    	dateTime += ' ';
    	dateTime += cal.get(Calendar.HOUR_OF_DAY)<10?'0'+Integer.toString(cal.get(Calendar.HOUR_OF_DAY)):Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
    	dateTime += ':';
    	dateTime += cal.get(Calendar.MINUTE)<10?'0'+Integer.toString(cal.get(Calendar.MINUTE)):Integer.toString(cal.get(Calendar.MINUTE));
    	
    	return dateTime;
    }
    
    
    //con secondi optional
    public static String getDateTimeString(boolean seconds) {
    	
    	// Same format for the current moment, with ":ss" appended when seconds is true, e.g.
    	// 09:05:03 instead of 09:05.
    	String dateTime = "";
    	Calendar cal = new GregorianCalendar();
    	
    	dateTime = cal.get(Calendar.DAY_OF_MONTH)<10?'0'+Integer.toString(cal.get(Calendar.DAY_OF_MONTH)):Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
    	dateTime += '/';
    	dateTime += cal.get(Calendar.MONTH)<9?'0'+Integer.toString(cal.get(Calendar.MONTH)+1):Integer.toString(cal.get(Calendar.MONTH)+1);
    	dateTime += '/';
    	dateTime += cal.get(Calendar.YEAR);
    	dateTime += ' ';
    	dateTime += cal.get(Calendar.HOUR_OF_DAY)<10?'0'+Integer.toString(cal.get(Calendar.HOUR_OF_DAY)):Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
    	dateTime += ':';
    	dateTime += cal.get(Calendar.MINUTE)<10?'0'+Integer.toString(cal.get(Calendar.MINUTE)):Integer.toString(cal.get(Calendar.MINUTE));
    	if(seconds) {
    		dateTime += ':';
    		dateTime += cal.get(Calendar.SECOND)<10?'0'+Integer.toString(cal.get(Calendar.SECOND)):Integer.toString(cal.get(Calendar.SECOND));
    	}
    	return dateTime;
    }
	

    /**
     * Force the application restart
     */
    public static void restartApplication(Context ctx)	{
        // Schedules Main to start 500 ms from now and then ends the process, so the app starts
        // again from scratch; FLAG_CANCEL_CURRENT replaces any pending intent with the same
        // request code.
        Intent intent = new Intent(ctx.getApplicationContext(), Main.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)ctx.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device, so the launch waits until
        // the device wakes.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
        System.exit(0);
    }
    
}
