/*
 * Applies the app language, then shows the splash layout for one second before opening
 * LoginActivity and finishing. The language starts from the device locale and is overridden by a
 * saved choice. It is then stored back and applied to the resources through changeLang. Errors
 * during that step are logged to Crashlytics, and the timer still starts.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

import org.fenvatro.android.utils.Preference;

public class SplashActivity extends Activity{
	private CountDownTimer timerCount;
	
	Preference preference;
	 @Override
	  protected void onCreate(Bundle savedInstanceState) {		
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_splash);
	        preference = new Preference(this);
	        try{
	        	String lang = Locale.getDefault().getLanguage();
				// A saved choice overrides the device language. Example: a device language of "en"
				// with lang_fr saved gives "fr", so the fr pair below stores lang_fr and calls
				// changeLang("fr").
				int savedLang = Preference.getlang(getApplication());
				if (savedLang == R.id.lang_en) lang = "en";
				if (savedLang == R.id.lang_fr) lang = "fr";
				if (savedLang == R.id.lang_es) lang = "es";
				if (savedLang == R.id.lang_pt) lang = "pt";
	            
	            // Each pair stores the language when it matches, then applies the stored one. A
	            // lang outside the four stores nothing.
	            if (lang.equals("en")) Preference.setLanguage(R.id.lang_en);
				if (Preference.getlang(this) == R.id.lang_en)   changeLang("en");
				if (lang.equals("fr")) Preference.setLanguage(R.id.lang_fr);
				if (Preference.getlang(this) == R.id.lang_fr)   changeLang("fr");
				if (lang.equals("es")) Preference.setLanguage(R.id.lang_es);
				if (Preference.getlang(this) == R.id.lang_es)   changeLang("es");
				if (lang.equals("pt")) Preference.setLanguage(R.id.lang_pt);
				if (Preference.getlang(this) == R.id.lang_pt)   changeLang("pt");
	        }catch (Exception e) {
	        	Crashlytics.logException(e);
			}
	 	
	        if (timerCount != null) {
				timerCount.cancel();
			}
			// One second in total; the 100 ms ticks do nothing.
			timerCount = new CountDownTimer(1000,100) {

				public void onTick(long millisUntilFinished) {
				}
				public void onFinish() {
					Intent i = new Intent(SplashActivity.this, LoginActivity.class);
					SplashActivity.this.startActivity(i);
					SplashActivity.this.finish();
				}
			};
			timerCount.start();
	    }
	    @Override
	    protected void onDestroy() {
	     // Cancelling stops onFinish from opening LoginActivity after the splash has been left
	     // early.
	     if (timerCount != null) {	 	
	      timerCount.cancel();
	     }
	     super.onDestroy();
	    }    
	    
	    private void changeLang(String lang) {
			Locale myLocale = new Locale(lang);
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			// Setting the locale and updating the resources' configuration makes later string
			// lookups use the chosen language.
			conf.locale = myLocale;
			res.updateConfiguration(conf, dm);	
		}
}
