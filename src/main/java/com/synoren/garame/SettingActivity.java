/*
 * Switches the screens' language between French and English with two buttons. The chosen code is
 * stored in the session and in the Setting preferences, then applied to the default locale and to
 * this context's resources. The user is then sent to HomeActivity, and this screen finishes at
 * once.
 */
package com.synoren.garame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.synoren.garame.Config.Class_session;

import java.util.Locale;

/** The language of the screens, French or English. */
public class SettingActivity extends AppCompatActivity {

    Class_session Session;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Session = new Class_session(this);

        Button btn_fr = findViewById(R.id.btn_fr);
        btn_fr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLocal("fr");
            }
        });
        Button btn_en = findViewById(R.id.btn_en);
        btn_en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLocal("en");
            }
        });
    }

    private void setLocal(String lang) {
        // The choice is written to both the session and the Setting preferences under My_Lang,
        // each time a button is pressed.
        Session.setLang(lang);
        Locale local = new Locale(lang);
        // Locale lookups in this process now use the chosen language.
        Locale.setDefault(local);
        Configuration config = new Configuration();
        config.locale = local;
        // Updates the resources behind the base context, so later string lookups through it use
        // the new locale; screens already shown keep the text they loaded.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        SharedPreferences.Editor editor = getSharedPreferences("Setting", Context.MODE_PRIVATE).edit();
        editor.putString("My_Lang", lang);
        // apply writes to disk in the background, but readers of the same preferences see the
        // value at once.
        editor.apply();
        // Reuses the back handler, so HomeActivity is created anew after the change and this
        // screen closes.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(SettingActivity.this, HomeActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }
}
