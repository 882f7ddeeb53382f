/*
 * Lets a signed-in user request a payout. A country picked from Class_currency's list, a phone
 * number and an amount are posted with the stored credentials to payout.html. The credentials are
 * read once, in onCreate, from the session's user-info JSON; the form values are copied into
 * fields on click and read by the background task. On success, the session's money is replaced by
 * the credit the server returns, and the message is shown.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.synoren.garame.Config.Class_currency;
import com.synoren.garame.Config.Class_params;
import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_webservice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

/** Withdraws tokens to a mobile-money number of one of Class_currency's countries. */
public class PayoutActivity extends AppCompatActivity {

    Class_session Session;
    Class_webservice WS;
    Spinner edt_country;
    String mail, psw, country, phone, amount;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payout);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Session = new Class_session(this);
        WS = new Class_webservice(this);
        try {
            // The session keeps the login reply as JSON text. If it cannot be parsed, mail and psw
            // stay null and are sent as empty fields.
            JSONObject UserInfo = new JSONObject(Session.getUserInfo());
            psw = UserInfo.getString("user_password");
            // The field mail is filled from user_pseudo and sent as user_garame.
            mail = UserInfo.getString("user_pseudo");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        edt_country = findViewById(R.id.edt_country);
        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(PayoutActivity.this, android.R.layout.simple_spinner_item,
                Class_currency.pays_array());
        myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        edt_country.setAdapter(myAdapter);

        Button btn_payout = findViewById(R.id.btn_payout);
        btn_payout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCC is given the position in the same list that pays_array filled, so both are
                // read with the same index.
                country = Class_currency.getCC(edt_country.getSelectedItemPosition());
                phone = ((EditText) findViewById(R.id.edt_phone)).getText().toString();
                // Sent as typed text; no number check is made here.
                amount = ((EditText) findViewById(R.id.edt_amount)).getText().toString();
                new Payout(PayoutActivity.this).execute();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Returns to HomeActivity explicitly and finishes, whatever screen opened this one.
        startActivity(new Intent(PayoutActivity.this, HomeActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    private class Payout extends AsyncTask<String, Void, String> {

        GifTextView img_load = findViewById(R.id.img_load);

        public Payout(Activity activity) {
            img_load.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            List<Class_params> Parameter = new ArrayList<>();
            // The fields are read on the worker thread after being set on the main thread before
            // execute, and AsyncTask makes those writes visible here.
            Parameter.add(new Class_params("user_garame", mail));
            Parameter.add(new Class_params("pwd_garame", psw));
            Parameter.add(new Class_params("pwd_sh1", "true"));
            Parameter.add(new Class_params("country", country));
            Parameter.add(new Class_params("phone", phone));
            Parameter.add(new Class_params("amount", amount));
            // Blocks on the network, which is why it runs here and not on the main thread.
            return WS.Request("/payout.html", Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            img_load.setVisibility(View.INVISIBLE);
            // "404" covers both a lost network and a non-200 status.
            if (ResultJSON.equals("404")) {
                WS.Error404();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    if (jsonObject.getString("status").equals("error")) {
                        WS.Error500(jsonObject.getString("message"));
                    } else {
                        // The new balance replaces the session's money before the message shows. A
                        // reply without data.credit throws, so the message is skipped as well.
                        Session.setMoney(jsonObject.getJSONObject("data").getString("credit"));
                        WS.Succes200(jsonObject.getString("message"));
                    }
                } catch (JSONException ignored) {}
            }
        }
    }
}
