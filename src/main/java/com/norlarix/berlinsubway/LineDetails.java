/*
 * Shows the stations of one line, or a searchable station list for picking a start or destination,
 * from Global.stnlineslist, which the caller must fill before starting it.
 * Global.lineDetailsCallingActivity picks the mode: "RouteList" and "Main" show a coloured line
 * header, while "MainSpinnerTouch" shows a filter box and writes the picked station back. onCreate
 * builds the header or filter box, binds the list through SpLineAdapter and attaches listeners. A
 * tap opens StationDetails or returns a picked name. A long press opens the station's coordinates
 * in a map app. All state passes through Global fields, not intent extras.
 */
package com.norlarix.berlinsubway;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

public class LineDetails extends AppCompatActivity {

    /**
     * Built in a field initializer with the activity as context, before onCreate runs; it is only
     * closed, in onDestroy.
     */
    DBOps db = new DBOps(this);
    /**
     * Refreshed on every long press, so the network check reflects the moment of the press.
     */
    NetworkInfo ni;
    ConnectivityManager cm;
    SpLineAdapter rAdapter;
    Vibrator Vib;
    /**
     * Kept so the anonymous listeners below can pass the activity as a context, because inside
     * them this is the listener.
     */
    Context myContext = this;

    InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_details);

        //get system service to start device vibrator:
        Vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        //close activity if called without lines list
        if(Global.stnlineslist.isEmpty()){
            Log.i(getClass().getSimpleName(), "Global.linelist is empty, closing LineDetails activity to avoid crashes");
            finish();
        }

        // A RouteList caller also sets Global.stnrfnam and Global.stnrtnam, which fill the two
        // placeholders of the title format.
        if (Global.lineDetailsCallingActivity.equals("RouteList")) {
            setTitle(String.format(getResources().getString(R.string.LDTitle), Global.stnrfnam, Global.stnrtnam));
        }

        TextView header = findViewById(R.id.lineHeader);
        final EditText lineEditText = findViewById(R.id.lineEditText);

        //Get android input method framework service to hide keyboard later
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // Header mode: the line branch text is shown on a background coloured for the line key in
        // Global.line.
        if (Global.lineDetailsCallingActivity.equals("RouteList") || Global.lineDetailsCallingActivity.equals("Main")) {
            header.setVisibility(View.VISIBLE);
            lineEditText.setVisibility(View.GONE);

            header.setText(Global.linebranch);
            header.setTextColor(Color.WHITE);

            // White is the fallback, so a key matched by no test below gives white text on a white
            // background.
            int fillcolor = Color.WHITE;
            String line = Global.line;

            if (line.equals("a1")) {fillcolor = getResources().getColor(R.color.U1);}
            if (line.equals("b1")) {fillcolor = getResources().getColor(R.color.U2);}
            if (line.equals("c1")) {fillcolor = getResources().getColor(R.color.U3);}
            if (line.equals("d1")) {fillcolor = getResources().getColor(R.color.U4);}
            if (line.equals("e1") || line.equals("e2")) {fillcolor = getResources().getColor(R.color.U5);}
            if (line.equals("f1")) {fillcolor = getResources().getColor(R.color.U6);}
            if (line.equals("g1")) {fillcolor = getResources().getColor(R.color.U7);}
            if (line.equals("h1")) {fillcolor = getResources().getColor(R.color.U8);}
            if (line.equals("i1")) {fillcolor = getResources().getColor(R.color.U9);}
            if (line.equals("j1")) {fillcolor = getResources().getColor(R.color.S1);}
            if (line.equals("k1") || line.equals("k2") || line.equals("k3")) {fillcolor = getResources().getColor(R.color.S2);}
            if (line.equals("l1")) {fillcolor = getResources().getColor(R.color.S3);}
            if (line.equals("m1")) {fillcolor = getResources().getColor(R.color.S41);}
            if (line.equals("n1")) {fillcolor = getResources().getColor(R.color.S42);}
            if (line.equals("o1") || line.equals("o2") || line.equals("o3")) {fillcolor = getResources().getColor(R.color.S45);}
            if (line.equals("p1")) {fillcolor = getResources().getColor(R.color.S5);}
            if (line.equals("q1") || line.equals("q2")) {fillcolor = getResources().getColor(R.color.S7);}
            if (line.equals("r1") || line.equals("r2")) {fillcolor = getResources().getColor(R.color.S8);}
            if (line.equals("s1")) {fillcolor = getResources().getColor(R.color.S9);}

            // Runs after all the exact matches, so any key longer than one character that starts
            // with "t" gets the bus colour; for example, "t3" ends up with R.color.Bus.
            if(line.length() > 1 && line.substring(0,1).equals("t")){fillcolor = getResources().getColor(R.color.Bus);}
            header.setBackgroundColor(fillcolor);

            }

        // Picker mode: the title and the hint depend on whether Global.spinner is "S" or "D".
        if(Global.lineDetailsCallingActivity.equals("MainSpinnerTouch")){
            //set search view visible
            header.setVisibility(View.GONE);
            lineEditText.setVisibility(View.VISIBLE);
            if(Global.spinner.equals("S")){
                setTitle(getResources().getString(R.string.MainTypeSelectS));
                lineEditText.setHint(getResources().getString(R.string.MainTypeS));
            }
            if(Global.spinner.equals("D")){
                setTitle(getResources().getString(R.string.MainTypeSelectD));
                lineEditText.setHint(getResources().getString(R.string.MainTypeD));
            }
        }

        final ListView list = findViewById(R.id.lineDetails);
        // from and to pair by index, 33 entries each: each row map value under from[i] is shown in
        // view to[i]. For example, "e2" fills R.id.U55. Adding a column means inserting at the
        // same index in both arrays.
        String[] from = new String[]{"name", "a1", "b1", "c1", "d1", "e1", "e2", "f1", "g1", "h1", "i1", "j1", "k1", "k2", "k3", "l1", "m1", "n1", "o1", "o2", "o3", "p1", "q1", "q2", "r1", "r2", "s1", "t1", "t2", "t3", "t4", "t5", "live"};
        int[] to = new int[]{R.id.nam, R.id.U1, R.id.U2, R.id.U3, R.id.U4, R.id.U5, R.id.U55, R.id.U6, R.id.U7, R.id.U8, R.id.U9, R.id.S1, R.id.S2, R.id.S25, R.id.S26, R.id.S3, R.id.S41, R.id.S42, R.id.S45, R.id.S46, R.id.S47, R.id.S5, R.id.S7, R.id.S75, R.id.S8, R.id.S85, R.id.S9, R.id.Bus1, R.id.Bus2, R.id.Bus3, R.id.Bus4, R.id.Bus5, R.id.live};

        rAdapter = new SpLineAdapter(LineDetails.this, Global.stnlineslist, R.layout.listrowd, from, to);
        list.setAdapter(rAdapter);

        if(Global.lineDetailsCallingActivity.equals("MainSpinnerTouch")){
            // A stored spinner position of 5 scrolls to row 4; positions 0 and 1 leave the list at
            // the top.
            if(Global.spinner.equals("S") && Global.sspinnerpos > 1){
                list.setSelection(Global.sspinnerpos-1); //currentSpinner position is seleced (-1 to account for List header)
            }
            if(Global.spinner.equals("D") && Global.dspinnerpos > 1){
                list.setSelection(Global.dspinnerpos-1); //currentSpinner position is seleced (-1 to account for List header)
            }
        }

        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // Rows are HashMaps produced by the adapter; "lat" and "lon" are inserted into the
                // geo: URI as they are.
                HashMap<String, String> map = (HashMap<String, String>) list.getItemAtPosition(arg2);
                String Lat = map.get("lat");
                String Lon = map.get("lon");

                ni = cm.getActiveNetworkInfo();

                //vibrate on long click
                if(Global.toggleVibration.equals("ON")){Vib.vibrate(100);} //100ms vibration duration

                // The map opens only when the row has a non-empty latitude and some network is
                // active. The toast appears if either test fails, including for rows with no
                // coordinates.
                if (!Lat.equals("") && (ni != null)) {

                    Uri geoLocation = Uri.parse("geo:" + Lat + "," + Lon);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(geoLocation);
                    // resolveActivity guards startActivity, so a device with no app for geo: URIs
                    // does nothing and shows no toast.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Internet OFF, Map cannot be shown", Toast.LENGTH_SHORT).show();
                }
                // true reports the long press as consumed, so no tap follows it.
                return true;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // The tapped row is stored globally before any branch, so StationDetails can read
                // Global.stationMap and Global.station after it starts.
                Global.stationMap = (HashMap<String, String>) list.getItemAtPosition(arg2);
                String StnLink = Global.stationMap.get("lat");
                Global.station = Global.stationMap.get("name");

                // StationDetails opens only for rows that carry a latitude; rows without one do
                // nothing in these modes.
                if((Global.lineDetailsCallingActivity.equals("RouteList") || Global.lineDetailsCallingActivity.equals("Main")) && (StnLink != null && !StnLink.equals(""))){
                    Intent nextScreen = new Intent(myContext, StationDetails.class);
                    startActivity(nextScreen);
                }

                if(Global.lineDetailsCallingActivity.equals("MainSpinnerTouch")){
                    //go back to Main if not header row
                    if (!Global.station.equals("")) {
                        // The name goes back into Global.sname or Global.dname according to which
                        // spinner opened the picker, and finishing returns to that screen.
                        if (Global.spinner.equals("S")) {
                            Global.sname = Global.station;}
                        if (Global.spinner.equals("D")) {
                            Global.dname = Global.station;}
                        finish();
                    }
                }

            }
        });

            //add text change listener only if edittext is visible
            if (lineEditText.getVisibility() == View.VISIBLE) {
                // Each edit re-filters the adapter with the whole current text, so deleting
                // characters widens the list again.
                lineEditText.addTextChangedListener(new TextWatcher() {
                    @SuppressWarnings("unchecked")
                    public void afterTextChanged(Editable s) {
                        //activate filter
                        rAdapter.getFilter().filter(s);
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

            // hide keyboard on list scroll
            if (lineEditText.getVisibility() == View.VISIBLE){
            // Any change of scroll state, including the start of a drag or a fling, hides the soft
            // keyboard so it does not cover the rows.
            list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                imm.hideSoftInputFromWindow(lineEditText.getWindowToken(), 0);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
            });
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home button only finishes, returning to whichever screen started this
            // one.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the action bar shows no option items here.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closes the DBOps instance built at construction.
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }


}
