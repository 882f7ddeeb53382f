/*
 * Builds one ViewPager page per table in the table list stored in the session, showing its name,
 * host, seats, free seats and access type. getCount reloads that list into the shared data field
 * on each call, and instantiateItem indexes the same field, so pages follow the list loaded by the
 * latest count. Each page offers three ways in: pressing Enter in the code field, tapping the
 * access button beside it, or tapping join. A successful path writes the table id, resume flag,
 * page position and seat count to the session, then starts GameActivity with the table's title as
 * an extra.
 */
package com.synoren.garame;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_sha1;
import com.synoren.garame.Config.Class_webservice;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPagerAdapter extends PagerAdapter {

    private LayoutInflater layoutInflater;
    /**
     * Prefix put in front of the table name in the "table" extra sent to GameActivity.
     */
    String En_tete;
    Class_webservice WS;
    Class_session Session;
    private Context context;
    /**
     * Loaded only by getCount and read by instantiateItem, so a position is only meaningful
     * against the list from the latest count.
     */
    JSONArray data;
    /**
     * The table list is not loaded here; it is first loaded when the pager asks for the count.
     */
    public ViewPagerAdapter(Context context,String en_tete) {
        this.En_tete=en_tete;
        this.WS=new Class_webservice(context);
        this.Session=new Class_session(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Because the list is re-read on every count, a new list saved through setlisteTable shows
        // up once the pager refreshes its data.
        data=this.Session.getlisteTable();
        // no stored table list yet means no pages
        return data == null ? 0 : data.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is the inflated view itself, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it is attached to the pager further down at index 0.
        final View view = layoutInflater.inflate(R.layout.table_linear, null);
        TextView tbl_name = view.findViewById(R.id.tbl_name);
        final TextView tbl_hote = view.findViewById(R.id.tbl_hote);
        final TextView tbl_nbplace = view.findViewById(R.id.tbl_nbplace);
        final TextView tbl_nbfreeplace = view.findViewById(R.id.tbl_nbfreeplace);
        final TextView tbl_access = view.findViewById(R.id.tbl_access);
        final EditText edt_code = view.findViewById(R.id.edt_code);
        final TextView tbl_access_join = view.findViewById(R.id.tbl_access_join);
        final TextView tbl_join = view.findViewById(R.id.tbl_join);
        final LinearLayout access_private = view.findViewById(R.id.access_private);
        // A missing key in the table object throws at the first failing read and skips the rest of
        // this block. The page is still added, but it may be partly filled and have no listeners.
        try {
            final JSONObject Table = data.getJSONObject(position);
            Log.d("TableVoir", "Voir_" + Table);
            tbl_name.setText(Table.getString("table_name"));
            tbl_hote.setText(context.getResources().getString(R.string.hote) + " : " + Table.getString("creatby"));
            tbl_nbplace.setText(context.getResources().getString(R.string.place) + " : " + Table.getString("nb_place"));
            tbl_nbfreeplace.setText(context.getResources().getString(R.string.free) + " : " + Table.getString("place_libre"));
            tbl_access.setText(context.getResources().getString(R.string.access) + " : " + Table.getString("access_type"));

            Log.d("PLace_libre",String.valueOf(Table.getInt("place_libre")));
                Log.d("Is_join",this.Session.getIsJoin()+"_"+String.valueOf(Table.getInt("place_libre")));
            // The join button is hidden only when there are no free seats and the session says
            // "No". For example, place_libre 0 with Is_Join "no" hides it, while Is_Join "Yes"
            // keeps it visible.
            if (Table.getInt("place_libre")<=0 && this.Session.getIsJoin().equalsIgnoreCase("No")){
                tbl_join.setVisibility(View.GONE);
            }


            edt_code.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the key-down Enter is handled. The key-up and every other key return
                    // false and go on to the EditText's normal handling.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // Perform action on key press

                        Log.d("Mety", "Mety_" + edt_code.getText());
                        try {
                            // the table code is stored as a SHA-1 hash of the typed code
                            if (Table.getString("code_table").equals(Class_sha1.SHA1(String.valueOf(edt_code.getText())))) {
                                // The four session writes are committed synchronously, so they are
                                // stored before the activity is started.
                                Session.setTable( Table.getString("id") );
                                Session.setResume("false");
                                Session.settablee(position);
                                Session.setNbPlace(Table.getString("nb_place") );
                                Log.d("Sessiontablee",String.valueOf(position));
                                Intent jeu = new Intent(ViewPagerAdapter.this.context, GameActivity.class);
                                // The extra joins the prefix and name with nothing between them: a
                                // prefix "Table: " and name "Alpha" give "Table: Alpha".
                                jeu.putExtra("table", En_tete + Table.getString("table_name"));
                                ViewPagerAdapter.this.context.startActivity(jeu);
                            } else {
                                // A wrong code shows a dialog that can only be closed with its Ok
                                // button, which does nothing else.
                                AlertDialog.Builder builder404 = new AlertDialog.Builder(context);
                                builder404.setMessage("Code error").setCancelable(false).setPositiveButton("Ok", new
                                        DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert404 = builder404.create();
                                alert404.show();
                            }

                        }

                        catch (JSONException e) {
                            // Any of these failures is only logged; the user sees no dialog and
                            // stays on the page.
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // The Enter press is consumed whether or not the code matched.
                        return true;
                    }
                    return false;
                }
            });


            // Tapping the access button runs the same hash check and session writes as pressing
            // Enter in the code field.
            tbl_access_join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Table.getString("code_table").equals(Class_sha1.SHA1(String.valueOf(edt_code.getText())))) {
                            Session.setTable( Table.getString("id") );
                            Session.setResume("false");
                            Session.settablee(position);
                            Session.setNbPlace(Table.getString("nb_place") );
                            Log.d("Sessiontablee",String.valueOf(position));
                            Intent jeu = new Intent(ViewPagerAdapter.this.context, GameActivity.class);
                            jeu.putExtra("table", En_tete + Table.getString("table_name") );
                            ViewPagerAdapter.this.context.startActivity(jeu);
                        } else {
                            AlertDialog.Builder builder404 = new AlertDialog.Builder(context);
                            builder404.setMessage("Code error").setCancelable(false).setPositiveButton("Ok", new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog alert404 = builder404.create();
                            alert404.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Tables whose access type is exactly "all" (case-sensitive) are joined directly
            // without a code; any other value reveals the code entry.
            tbl_join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    try {
                        if (Table.getString("access_type").equals("all")) {
                            Session.setTable( Table.getString("id") );
                            Session.setResume("false");
                            Session.settablee(position);
                            Session.setNbPlace(Table.getString("nb_place") );
                            Log.d("Sessiontablee",Table.getString("id"));
                            Intent jeu = new Intent(ViewPagerAdapter.this.context, GameActivity.class);
                            jeu.putExtra("table", En_tete + Table.getString("table_name") );
                            // Uses the same context field as the other two paths.
                            context.startActivity(jeu);
                        }
                        else {
                            // private table: show the code entry instead of the join button
                            access_private.setVisibility(View.VISIBLE);
                            tbl_join.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        ((ViewPager) container).addView(view, 0);
        // Returns the view itself, which isViewFromObject compares against by identity.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view also drops its listeners and the table object they captured.
        ViewPager vp = (ViewPager) container;
        View view = (View) object;
        vp.removeView(view);
    }
}
