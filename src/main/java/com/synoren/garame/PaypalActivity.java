/*
 * Posts a token purchase of the typed amount, with the pseudo and password stored in the session,
 * to paypal.html on a background task. It then hands the payment's state to PaymentDetails. The
 * credentials are read once in onCreate, and the amount on each click. An error status shows the
 * server's message and stays here. Any other status opens PaymentDetails and finishes this screen,
 * so back from there does not land on this form.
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
import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_webservice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

/** Buys tokens: the amount goes to the server's billing, whose payment state PaymentDetails shows. */
public class PaypalActivity extends AppCompatActivity {

    Class_session Session;
    Class_webservice WS;
    String mail, psw, amount;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Session = new Class_session(this);
        WS = new Class_webservice(this);
        // If the session JSON cannot be parsed, psw and mail stay null and go out as empty fields.
        try {
            JSONObject UserInfo = new JSONObject(Session.getUserInfo());
            psw = UserInfo.getString("user_password");
            mail = UserInfo.getString("user_pseudo");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Button btn_buy = findViewById(R.id.btn_buy);
        btn_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read on the main thread and kept in a field for doInBackground, which must not
                // touch views.
                amount = ((EditText) findViewById(R.id.edt_amount)).getText().toString();
                new Pay(PaypalActivity.this).execute();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Returns to HomeActivity explicitly and finishes this screen.
        startActivity(new Intent(PaypalActivity.this, HomeActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    private class Pay extends AsyncTask<String, Void, String> {

        /**
         * Looked up during construction on the main thread, so the loader shows before the request
         * starts.
         */
        GifTextView img_load = findViewById(R.id.img_load);

        public Pay(Activity activity) {
            img_load.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            List<Class_params> Parameter = new ArrayList<>();
            Parameter.add(new Class_params("user_garame", mail));
            Parameter.add(new Class_params("pwd_garame", psw));
            Parameter.add(new Class_params("pwd_sh1", "true"));
            Parameter.add(new Class_params("amount", amount));
            // Blocks on the network, which is why it runs on the worker thread.
            return WS.Request("/paypal.html", Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            img_load.setVisibility(View.INVISIBLE);
            // "404" stands for both a network failure and a non-200 status.
            if (ResultJSON.equals("404")) {
                WS.Error404();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    if (jsonObject.getString("status").equals("error")) {
                        WS.Error500(jsonObject.getString("message"));
                    } else {
                        // PaymentDetails reads an empty status as paid, any other as the payment in progress
                        String state = jsonObject.getString("state");
                        // For example, state "paid" is passed as "" and "pending" is passed
                        // unchanged. A reply without state throws JSONException, so nothing opens.
                        startActivity(new Intent(getApplicationContext(), PaymentDetails.class)
                                .putExtra("PaymentStatus", state.equals("paid") ? "" : state));
                        // Finished so that the purchase form is not left under the details screen.
                        finish();
                    }
                } catch (JSONException ignored) {}
            }
        }
    }
}
