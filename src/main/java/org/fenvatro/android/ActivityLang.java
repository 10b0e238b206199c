/*
 * Lets the user pick the app's display language. onCreate shows the marker image whose view id was
 * saved as the language preference. changeLang runs with the tapped view, saves the matching
 * marker id, switches the resources' locale and relaunches this same activity so every string
 * reloads in the new language.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.fenvatro.android.utils.Preference;

public class ActivityLang extends Activity {
	private TextView tv_title_bar;
	private ImageView imvBack ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_lang);
		// Both checks only log; they read the stored id again each time and change nothing on
		// screen.
		if (Preference.getlang(this) == R.id.lang_fr )
		{
			Log.e("French","French");
		}
		if (Preference.getlang(this) == R.id.lang_en )
		{
			Log.e("English","English");
		}

		// The stored preference is a view id, so it is looked up directly; an id not found in this
		// layout, or one that names no marker image (saved by another build), marks nothing.
		View langImage = findViewById(Preference.getlang(this));
		if (langImage instanceof ImageView)
		{
			langImage.setVisibility(View.VISIBLE);
		}

		tv_title_bar = (TextView) findViewById(R.id.tv_title_bar);
		tv_title_bar.setText(getString(R.string.activity_settings_lang));
		imvBack = (ImageView)findViewById(R.id.imv_back);
		imvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		// The shared title-bar button is not used on this screen, so it is hidden.
		Button btn = (Button)findViewById(R.id.btn);
		btn.setVisibility(View.GONE);

    }
    
    /**
     * Maps the tapped view's id to a language code and a marker id. An unmatched id leaves the
     * code at "en" and the preference untouched, yet still applies the English locale and
     * restarts.
     */
    public void changeLang(View v)
    {
    	String lang = "en";
    	 switch (v.getId()) {
		case R.id.en:
			lang="en";
			 v.setVisibility(View.VISIBLE);
			 findViewById(R.id.lang_fr).setVisibility(View.INVISIBLE);
			 Preference.setLanguage(R.id.lang_en);
			break;
		case R.id.fr:
			lang="fr";
			 v.setVisibility(View.VISIBLE);
			 findViewById(R.id.lang_en).setVisibility(View.INVISIBLE);
			 Preference.setLanguage(R.id.lang_fr);
			break;
		case R.id.pt:
			lang="pt";
			 v.setVisibility(View.VISIBLE);
			 findViewById(R.id.lang_en).setVisibility(View.INVISIBLE);
			 Preference.setLanguage(R.id.lang_pt);
			break;
		case R.id.es:
			lang="es";
			 v.setVisibility(View.VISIBLE);
			 findViewById(R.id.lang_en).setVisibility(View.INVISIBLE);
			 Preference.setLanguage(R.id.lang_es);
			break;

		default:
			break;
		}
         
         // Example: tapping fr saves R.id.lang_fr and builds Locale("fr"). Updating the shared
         // Resources configuration before relaunching makes the new instance's getString calls
         // return French text.
         Locale myLocale = new Locale(lang); 
         Resources res = getResources(); 
         DisplayMetrics dm = res.getDisplayMetrics(); 
         Configuration conf = res.getConfiguration(); 
         conf.locale = myLocale; 
         res.updateConfiguration(conf, dm); 
         // Starting a new instance and finishing this one rebuilds the layout, so onCreate redraws
         // the marker from the saved preference.
         Intent refresh = new Intent(this, ActivityLang.class); 
         startActivity(refresh); 
         finish();
    }


}
