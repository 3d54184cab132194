/*
 * Lists the possible routes between Global.sstn and Global.dstn, lets the user hide routes that
 * use excluded lines, and opens a route leg in LineDetails. onCreate queries the routes once into
 * mylist. onStart, which runs after onCreate and again each time the screen comes back into view,
 * rebuilds the filtered list from Global.routesLinesExcl, rebinds the adapter, restores the scroll
 * position and refreshes the filter icons. So a change made on a filter screen shows up on return.
 * A tap writes the leg's stations and direction to Global, loads its station list through DBOps
 * and starts LineDetails.
 */
package com.norlarix.berlinsubway;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class RouteList extends AppCompatActivity {

    DBOps db = new DBOps(this);
    /**
     * The first visible row saved at each tap, so that onStart can scroll back to it after the
     * adapter is replaced.
     */
    int topScrollPos;
    private final Context myContext = this;
    /**
     * All routes as loaded in onCreate; later filtering never modifies it, so removing an
     * exclusion brings rows back.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
    ArrayList<HashMap<String, String>> inplaceFilteredList = new ArrayList<>();

    Vibrator Vib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_list);

        //get system service to start device vibrator:
        Vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        //close activity if called without from and to stations
        if(Global.sstn.equals("") || Global.dstn.equals("")){
            Log.i(getClass().getSimpleName(), "Global.sstn/dstn are empty, closing RouteList activity to avoid crashes");
            finish();
            // Returning stops the database work below from running with empty stations.
            return;
        }

        try {
            db.openDataBase();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        // The route tables are reset before searchRoutes, and the connection is closed at once
        // because the result is held in mylist.
        db.createEmptyRoutetables();
        mylist = db.searchRoutes();
        db.close();

        if(Global.toggleToast.equals("ON")){
            // The format arguments, in order, are Global.counter, the start name and the
            // destination name.
            Toast.makeText(getBaseContext(), String.format(getResources().getString(R.string.RLShowingToast), Global.counter, Global.sname, Global.dname), Toast.LENGTH_LONG).show();
        }

        setTitle(String.format(getResources().getString(R.string.RLTitle), Global.sname, Global.dname));

        final ListView list = findViewById(R.id.listRoutes);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                topScrollPos = list.getFirstVisiblePosition();

                HashMap<String, String> map = (HashMap<String, String>) list.getItemAtPosition(arg2);
                // The row's line comes from key "6". Position 0 and rows with an empty line do
                // nothing at all, with no vibration and no navigation.
                Global.line = map.get("6");

                if (arg2>0 && !(Global.line.equals(""))) {
                    //vibrate on non-header touch
                    if(Global.toggleVibration.equals("ON")){Vib.vibrate(50);} //50ms vibration duration

                String fromstn = map.get("4");
                String tostn = map.get("5");
                // Keys "4" and "5" must parse as integers, and they are reordered so that stnrf
                // holds the smaller one. For example, from 30 to 12 gives stnrf "12", stnrt "30"
                // and DESC. Equal values also take the DESC branch.
                int frm = Integer.parseInt(fromstn);
                int to = Integer.parseInt(tostn);
                if (to > frm) {
                    Global.stnrf = fromstn;
                    Global.stnrt = tostn;
                    Global.ascdesc = "ASC";
                } else {
                    Global.stnrf = tostn;
                    Global.stnrt = fromstn;
                    Global.ascdesc = "DESC";
                }
                // The names from keys "2" and "3" are copied as they are, without the swap above;
                // LineDetails uses them in its title.
                Global.stnrfnam = map.get("2");
                Global.stnrtnam = map.get("3");

                try {
                    db.openDataBase();
                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }

                // Set before LineDetails starts so that it chooses header mode and this title
                // format.
                Global.lineDetailsCallingActivity = "RouteList";
                // A fresh list replaces the previous leg's stations before db.lineDetails() runs.
                // LineDetails closes itself if this list is still empty.
                Global.stnlineslist = new ArrayList<>();
                db.lineDetails();
                db.close();
                Intent nextScreen = new Intent(myContext, LineDetails.class);
                startActivity(nextScreen);
                }
            }
        });
    }

            @Override
            protected void onStart() {
                super.onStart();

                final ListView list = findViewById(R.id.listRoutes);

                String[] from = new String[]{"1", "2", "3"};
                int[] to = new int[]{R.id.line, R.id.fnam, R.id.tnam};

                // A row is hidden when its "rL" text contains any excluded string as a substring.
                // A row with null "rL" is always kept. With no exclusions, the full list is shown.
                if (Global.routesLinesExcl != null && Global.routesLinesExcl.size() > 0) {
                    inplaceFilteredList = new ArrayList<>(); //initalize new list to store filtered data
                    HashMap<String, String> looprowdata; //current loop temp object
                    String currentRowText; //current row string with lines
                    String HitFlag; //X if any of the lines in routesLinesExcl is found


                    int mysize = mylist.size();

                    for(int i = 0; i<mysize; i++){
                        HitFlag = "";

                        looprowdata = mylist.get(i);
                        currentRowText = looprowdata.get("rL");

                        int filtersize = Global.routesLinesExcl.size();

                        // The loop keeps scanning after a hit; only the flag matters, and a second
                        // hit just sets it again.
                        for (int j = 0; j<filtersize; j++){
                            String eachfiltered = Global.routesLinesExcl.get(j);

                            if(currentRowText != null && currentRowText.contains(eachfiltered)){
                                HitFlag = "X"; //any line in routesLinesExcl found in this row triggers this flag - as if that particular row has to be hidden
                            }
                        }

                        //write this row to filteredList if HitFlag is not "X", hence doesn't have the "eachfiltered" line(s)
                        if(!HitFlag.equals("X")){inplaceFilteredList.add(looprowdata);}

                    }
                }else{
                    // This shares the mylist reference rather than copying it.
                    inplaceFilteredList = mylist; //just display full list if routesLinesExcl is not populated
                }

                Global.SpAdapterCallingActivity = "RouteList";
                list.setAdapter(new SpAdapter(RouteList.this, inplaceFilteredList, R.layout.listrows, from, to));
                // A new adapter would otherwise start at the top. If filtering removed rows, the
                // same index may point at a different route.
                list.setSelection(topScrollPos); //after applying new list, reposition it where it was before

                invalidateOptionsMenu(); //make sure any change in filter icon is actually shown
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.route_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //change icon of option menus to show if filter applied or not
        MenuItem filterline = menu.findItem(R.id.filterLin);
        // Two separate exclusion lists drive two icons: Global.linesExcluded for the gear item and
        // Global.routesLinesExcl for the in-place route filter.
        if (Global.linesExcluded != null && Global.linesExcluded.size() > 0){
            filterline.setIcon(R.drawable.geared);
        } else {
            filterline.setIcon(R.drawable.gear);
        }

        MenuItem filterroutesline = menu.findItem(R.id.filterRoutesLin);
        if (Global.routesLinesExcl != null && Global.routesLinesExcl.size() > 0){
            filterroutesline.setIcon(R.drawable.filtered);
        } else {
            filterroutesline.setIcon(R.drawable.filter);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes up to the parent activity declared for this one, rather than simply
                // finishing.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.filterLin:
                // Both filter screens are told that RouteList opened them, through the same Global
                // field.
                Global.FilterLineCallingActivity = "RouteList";
                Intent nextScreen = new Intent(RouteList.this, FilterLines.class);
                startActivity(nextScreen);
                return true;
            case R.id.filterRoutesLin:
                Global.FilterLineCallingActivity = "RouteList";
                Intent RoutesScreen = new Intent(RouteList.this, InPlaceFilterLines.class);
                startActivity(RoutesScreen);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }

}
