/*
 * Shows a text screen whose string resource comes from the text field. RegulationActivity swaps in
 * another resource from an instance initializer, which runs before onCreate reads the field. Back
 * returns to HomeActivity.
 */
package com.synoren.garame;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.TextView;

/** The game's rules, a scrolling text. */
public class ReglesActivity extends AppCompatActivity {

    /**
     * Read in onCreate, after any subclass initializers have run, so a subclass value wins.
     */
    int text = R.string.regles;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regles);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ((TextView) findViewById(R.id.txt_regles)).setText(text);
    }

    @Override
    public void onBackPressed() {
        // Opens HomeActivity and finishes, whatever screen opened this one.
        startActivity(new Intent(this, HomeActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }
}
