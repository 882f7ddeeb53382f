package com.synoren.garame;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StatGroupActivity extends AppCompatActivity {

    int nbTble, nb_TableParlign, nbTotaltable, nblign, nb_parLign;
    String packName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_group);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Mets l'app en paysage
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        int normal = Configuration.SCREENLAYOUT_SIZE_NORMAL;
        int mask = Configuration.SCREENLAYOUT_SIZE_MASK;
        int screenSize = this.getResources().getConfiguration().screenLayout & mask;

        // Only the normal size class gets 4 cells per row. Small, large, xlarge and undefined
        // sizes all get 3.
        if(screenSize == normal) {
            nb_TableParlign = 4;
        }
        else {
            nb_TableParlign = 3;
        }

        Intent intent = getIntent();
        // Falls back to a single table when the extra is absent.
        nbTble = intent.getIntExtra("nbTble", 1);
        if (intent.getStringExtra("packName") != null) {
            packName = intent.getStringExtra("packName");
        }

        Log.d("NBTable", "Table+" + String.valueOf(nbTble));
        showListeTable(nbTble,packName);
    }

    //Methode pour construire dynamiquement la liste des tables
    private void showListeTable(int nbTable,String packName){
        this.nbTotaltable=nbTable;//On recupere le nombre total de table
        // Row count is the ceiling of nbTotaltable / nb_TableParlign. For example, 10 tables at 4
        // per row give 3 rows, and the last row holds 2 tables and 2 blank cells. With 0 tables no
        // row is built.
        if(this.nbTotaltable%this.nb_TableParlign!=0){//On determine le nombre de ligne
            this.nblign=(this.nbTotaltable/this.nb_TableParlign)+1;
        }
        else{
            this.nblign=this.nbTotaltable/this.nb_TableParlign;
        }

        LinearLayout[] tr_head = new LinearLayout[this.nblign];
        int compter=0;//Pour définir l'id des vues
        int RoomNb=0;//Le nbre de table
        //view refers to an entire Layout in this case
        LinearLayout tour = findViewById(R.id.liste_table);

        for(int i=0;i<tr_head.length;i++){ //Boucle pour afficher les lignes

            tr_head[i] = new LinearLayout(getApplicationContext());
            tr_head[i].setId(i+1);
            tr_head[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tr_head[i].setOrientation(LinearLayout.HORIZONTAL);//ICI ON METS EN HORIZONTAL

            this.nb_parLign=this.nb_TableParlign;
            //Tableau des cases de la ligne
            View[] roomForm = new View[this.nb_TableParlign];

            //Elements d'inflater
            for(int c=0;c<this.nb_TableParlign;c++){//Bloucle pour afficher chaque case d'une ligne
                if(RoomNb<this.nbTotaltable){//Si la ligne contient encore des elements
                    roomForm[c]=getLayoutInflater().inflate(R.layout.tourn_linear_table,null);//Recuperation du layout par inflater
                    // Cell ids run from 0 across all rows and count blank cells too. Row ids run
                    // from 1 to nblign.
                    roomForm[c].setId(compter);//Instanciation de l'id comteur
                    compter+=1;//Compter +1
                    TextView tour_table = roomForm[c].findViewById(R.id.tour_table);
                    // compter was already incremented, so labels start at TABLE 1 while view ids
                    // start at 0.
                    tour_table.setText(packName+" TABLE "+compter);

                    LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Width 0 with weight 1 makes each cell take an equal share of the row width.
                    Params.width=0;
                    Params.weight=1.0f;
                    Params.height=450;
                    Params.setMargins(7, 7, 7, 7);
                    roomForm[c].setLayoutParams(Params);

                    tr_head[i].addView(roomForm[c]);//Ajout de l'element de la boucle dans la ligne en construction
                }
                else {//Sinon
                    LinearLayout vide = new LinearLayout(getApplicationContext());//initialisation d'un objet compatible a vue
                    vide.setId(compter);//On defini l'id de la case vide
                    compter+=1;// compter ++
                    LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    Params.width=0;
                    Params.weight=1.0f;
                    Params.height=450;
                    Params.setMargins(7, 7, 7, 7);
                    vide.setLayoutParams(Params);

                    tr_head[i].addView(vide);//Ajout de l'element de la boucle dans la ligne en construction
                }
                RoomNb+=1;
                // A row is attached to liste_table only once its last cell has been added.
                if(c==this.nb_TableParlign-1){//On attend que la boucle arrive au bout de la ligne

                    tour.addView(tr_head[i]);//On ajoute la ligne dans le view principal

                }


            }
        }
    }


    //Retour vers l'activite des tournois
    @Override
    public void onBackPressed() {
        // Starts TournamentActivity explicitly and finishes this screen, instead of the default
        // back behaviour, so this screen does not stay on the stack.
        Intent intent = new Intent(this, TournamentActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        this.finish();
    }

}
