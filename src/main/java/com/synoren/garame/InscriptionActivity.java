/*
 * Runs a two-step sign-up on one screen: a registration form, then a confirmation code. Both are
 * posted to inscription.html through the same task, and an action parameter tells them apart. The
 * user id the code is checked against comes either from the intent or from the server's answer to
 * registration, and it is kept in id_user between the two steps. Linsc and Lconfirm are swapped so
 * that the right step shows; a confirmed account returns to MainActivity.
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
import android.widget.LinearLayout;

import com.synoren.garame.Config.Class_params;
import com.synoren.garame.Config.Class_webservice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

/** Sign-up form, then the confirmation code the server sends to the new user. */
public class InscriptionActivity extends AppCompatActivity {

    Class_webservice WS;
    /**
     * The two panels: Linsc holds the registration fields and Lconfirm holds the code field.
     */
    LinearLayout Linsc, Lconfirm;
    /**
     * Null until the intent extra or a successful register reply sets it; it is sent along with
     * the code.
     */
    String id_user;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        WS = new Class_webservice(this);
        Linsc = findViewById(R.id.Linsc);
        Lconfirm = findViewById(R.id.Lconfirm);

        // An account that is not confirmed yet comes from the login with its id: only the code is asked
        id_user = getIntent().getStringExtra("id_user");
        // Without the extra, the layout's own visibilities decide which panel shows first.
        if (id_user != null) {
            Linsc.setVisibility(View.GONE);
            Lconfirm.setVisibility(View.VISIBLE);
        }

        Button btn_register = findViewById(R.id.btn_register);
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Class_params> Parameter = new ArrayList<>();
                // The action must stay first in the list, because the task reads element 0 to
                // choose how to treat the reply.
                Parameter.add(new Class_params("action", "register"));
                Parameter.add(new Class_params("user_pseudo", text(R.id.edt_pseudo)));
                Parameter.add(new Class_params("user_name", text(R.id.edt_name)));
                Parameter.add(new Class_params("user_lastname", text(R.id.edt_lastname)));
                Parameter.add(new Class_params("user_email", text(R.id.edt_email)));
                Parameter.add(new Class_params("user_password", text(R.id.edt_password)));
                // The list is the task's single varargs argument, read back as params[0].
                new Inscription(InscriptionActivity.this).execute(Parameter);
            }
        });
        Button btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Class_params> Parameter = new ArrayList<>();
                Parameter.add(new Class_params("action", "confirm"));
                // id_user is read at click time, so an id stored by an earlier register reply in
                // this session is the one sent.
                Parameter.add(new Class_params("user_id", id_user));
                Parameter.add(new Class_params("code", text(R.id.edt_code)));
                new Inscription(InscriptionActivity.this).execute(Parameter);
            }
        });
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(InscriptionActivity.this, MainActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    private class Inscription extends AsyncTask<List<Class_params>, Void, String> {

        /**
         * Found during construction on the main thread, so the loader shows before the request
         * starts.
         */
        GifTextView img_load = findViewById(R.id.img_load);
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
         */
        boolean confirm;

        public Inscription(Activity activity) {
            img_load.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(List<Class_params>... params) {
            // For example, a list starting with action=confirm sets confirm to true, while
            // action=register leaves it false.
            confirm = params[0].get(0).value.equals("confirm");
            return WS.Request("/inscription.html", params[0]);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            img_load.setVisibility(View.INVISIBLE);
            if (ResultJSON.equals("404")) {
                WS.Error404();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    if (jsonObject.getString("status").equals("error")) {
                        WS.Error500(jsonObject.getString("message"));
                    } else if (confirm) {
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    } else {
                        // The reply's data object carries the new user_id, kept here for the
                        // confirm click. A reply without it throws JSONException, and the form
                        // panel stays shown with no message.
                        id_user = jsonObject.getJSONObject("data").getString("user_id");
                        WS.Succes200(jsonObject.getString("message"));
                        // The panels switch only after the id has been stored.
                        Linsc.setVisibility(View.GONE);
                        Lconfirm.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ignored) {}
            }
        }
    }
}
