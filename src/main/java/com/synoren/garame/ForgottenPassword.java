/*
 * Collects an email address and posts it as user_email to forgotpassword.html on a background
 * task, then shows the server's reply in a dialog. The click stores the address in mail before the
 * task starts, and the task reads it on its worker thread. A loading GIF shows from the moment the
 * task is created until the answer arrives. Back returns to MainActivity with a slide animation.
 */
package com.synoren.garame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.synoren.garame.Config.Class_params;
import com.synoren.garame.Config.Class_webservice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

/** Sends the account's email to the server, which mails a new password. */
public class ForgottenPassword extends AppCompatActivity {

    Class_webservice WS;
    String mail;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        WS = new Class_webservice(this);

        Button btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read on the main thread and kept in a field, because doInBackground must not
                // touch views.
                mail = ((EditText) findViewById(R.id.edt_email)).getText().toString();
                // Each click starts its own task, so repeated clicks send repeated requests.
                new SendPassword(ForgottenPassword.this).execute();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Starts MainActivity explicitly and finishes this screen, rather than relying on the back
        // stack.
        startActivity(new Intent(ForgottenPassword.this, MainActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    private class SendPassword extends AsyncTask<String, Void, String> {

        /**
         * Looked up while the task object is built on the main thread, so the constructor can show
         * it at once.
         */
        GifTextView img_load = findViewById(R.id.img_load);

        public SendPassword(Activity activity) {
            img_load.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            List<Class_params> Parameter = new ArrayList<>();
            Parameter.add(new Class_params("user_email", mail));
            return WS.Request("/forgotpassword.html", Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            img_load.setVisibility(View.INVISIBLE);
            // "404" is what Request returns for both a network failure and a non-200 status.
            if (ResultJSON.equals("404")) {
                WS.Error404();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    // An "error" status shows the server's message as a failure, and any other
                    // status shows it as a success. A body that is not JSON, or lacks these keys,
                    // ends with only the loader hidden.
                    if (jsonObject.getString("status").equals("error")) {
                        WS.Error500(jsonObject.getString("message"));
                    } else {
                        WS.Succes200(jsonObject.getString("message"));
                    }
                } catch (JSONException ignored) {}
            }
        }
    }
}
