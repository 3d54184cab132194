/*
 * Runs the main route-search screen. The user picks a source and a destination station from two
 * spinners, by typing into an autocomplete field, through the station list screen, or by taking
 * the station nearest the device's last network location. Each selection is looked up through
 * DBOps, and the result decides which line badges and which zone label appear beside that spinner.
 * The methods share state through static Global fields and the "localPreferences"
 * SharedPreferences, and the database is opened and closed around each query. Lifecycle order
 * matters: onCreate prepares the database, settings and locale before inflating the layout;
 * onStart restores the selections and requests location updates; onStop removes those updates;
 * onPause writes settings and the last stations back.
 */
package com.norlarix.berlinsubway;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/******************************************************************************
 * The main screen of the application.
 *****************************************************************************/
public class Main extends AppCompatActivity {

    /**
     * One helper is used for every query on this screen. Each handler opens it, runs one call and
     * closes it again, and onDestroy closes it once more.
     */
    DBOps db = new DBOps(this);
    /**
     * Both spinners share spinneradapter, so a position returned by its getPosition is valid for
     * either spinner. autocompadapter is a separate adapter over the same Global.stations list,
     * used only by the typed search field.
     */
    ArrayAdapter<String> spinneradapter, autocompadapter;
    Spinner sourspinner, destspinner;
    /**
     * manufacturer and installSource are filled in onStart. The menu checks installSource with
     * contains(), so onStart replaces a null installer with "not found".
     */
    String manufacturer;
    String installSource;
    LocationManager locationManager;
    /**
     * Holds the last value read in nearbyStation. It is overwritten only when the permission check
     * passes and the lookup does not throw.
     */
    Location lastKnownLocation;
    SharedPreferences defaultSettings;

    /**
     * mapS holds the "geo:" URI built by a long press just before stationMap runs. typeSour and
     * typeDest are "X" for the side the typed search should fill, and "" otherwise.
     */
    String mapS = "", typeSour = "", typeDest = "";
    AutoCompleteTextView typeSearch;

    /**
     * Badge views for the source side (s prefix) and the destination side (d prefix). The item
     * listeners hide all of them and then show only those matching the station's line codes.
     */
    TextView sU1, sU2, sU3, sU4, sU5, sU55, sU6, sU7, sU8, sU9, sS1, sS2, sS25, sS26, sS3;
    TextView sS41, sS42, sS45, sS46, sS47, sS5, sS7, sS75, sS8, sS85, sS9, sBus, szone;
    TextView dU1, dU2, dU3, dU4, dU5, dU55, dU6, dU7, dU8, dU9, dS1, dS2, dS25, dS26, dS3;
    TextView dS41, dS42, dS45, dS46, dS47, dS5, dS7, dS75, dS8, dS85, dS9, dBus, dzone;
    ImageButton sourceButton, destinationButton;
    ImageView sourceButtontt, sourceTypett, destinationButtontt, destinationTypett, menutt, filtertt;
    InputMethodManager imm;
    /**
     * searchCounter is the number of searches, stored under "searchCounter". Once it reaches 20,
     * each search asks for an in-app review until a successful review request resets it to 0.
     */
    int androidVers, searchCounter;
    Vibrator Vib;
    ConnectivityManager cm;
    /**
     * Active network info from the last check. It is null when there is no active network, which
     * blocks the map and the location update request.
     */
    NetworkInfo ni;
    LocationListener locLis;
    ProgressBar pb;

    /**
     * The order here matters. The theme is set first, the database is created, opened and read
     * before Global.langset is tested, and the locale is applied before setContentView so the
     * inflated layout uses the chosen language.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Theme settings ranging from system default, light or dark
        defaultSettings = getSharedPreferences("localPreferences", MODE_PRIVATE);
        // An empty stored value leaves the night mode untouched. "light" and "dark" force a mode,
        // and any other non-empty value, for example "system", follows the device setting.
        String userThemePref = defaultSettings.getString("theme", "");
        if (userThemePref != null) {
            if (!userThemePref.equals("")) {
                switch (userThemePref) {
                    case "light":
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                    case "dark":
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                    default:
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        break;
                }
            }
        }

        //Count of searches done to initiate in-app review
        searchCounter = defaultSettings.getInt("searchCounter", searchCounter);

        // The vibrator, the connectivity manager and the input method manager are fetched once
        // here and reused by the handlers.
        Vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Failures in creating or opening the database are only printed. onCreate carries on with
        // the next steps either way.
        try {
            db.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            db.openDataBase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The locale block below reads Global.langset after this call, so the call has to stay
        // before it.
        db.getUserSettings();

        //Language Change based on user settings
        Locale locale = Locale.getDefault();
        // "Default" keeps the device locale, "Deutsch" selects German, and any other value selects
        // English.
        if (!Global.langset.equals("Default")) {
            if (Global.langset.equals("Deutsch")) {
                locale = new Locale("de");
            } else {
                locale = new Locale("en");
            }
        }
        Locale.setDefault(locale);
        // A fresh Configuration carrying only the locale is applied to the base context's
        // resources. Strings resolved after this point, including those in the layout, use that
        // language.
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources()
                .updateConfiguration(config, getBaseContext().getResources()
                .getDisplayMetrics());
        // Global.language receives the two-letter code of the locale just set, for example "de".
        Global.language = Locale.getDefault().getLanguage();

        setContentView(R.layout.main);
        // setColour looks up views from the layout, so it can only run after setContentView.
        setColour();

        // The inclusion list is loaded only when Global has none or an empty one. A list kept in
        // Global from an earlier run of this screen is reused.
        if (Global.lineinclusion == null || Global.lineinclusion.size() <= 0) {
            db.fetchLineInclusion();
        }

        // Clearing the caller marker means the first call to enhancedStationSearch sees a
        // different caller and rebuilds Global.stnlineslist.
        Global.lineDetailsCallingActivity = "";
        db.lineDetails();

        //Uses the complete list of stations to be displayed in both the spinners
        spinneradapter = new ArrayAdapter<>(this, R.layout.list_item, Global.stations);
        autocompadapter = new ArrayAdapter<>(this, R.layout.list_item, Global.stations);
        sourspinner = findViewById(R.id.sourceval);
        destspinner = findViewById(R.id.destinationval);
        typeSearch = findViewById(R.id.typeSearch);

        sourspinner.setAdapter(spinneradapter);
        destspinner.setAdapter(spinneradapter);

        sourceButtontt = findViewById(R.id.sourceButtontt);
        sourceTypett = findViewById(R.id.sourceTypett);
        destinationButtontt = findViewById(R.id.destinationButtontt);
        destinationTypett = findViewById(R.id.destinationTypett);
        menutt = findViewById(R.id.menutt);
        filtertt = findViewById(R.id.filtertt);

        //Restore the last selected stations from the preferences when none is selected
        if (Global.sname.equals("") || Global.sname.equals("select")) {
            String userPrefs = defaultSettings.getString("sname", "");
            if (userPrefs != null) {
                if (!userPrefs.equals("")) {
                    Global.sname = userPrefs;
                }
            }
        }
        if (Global.dname.equals("") || Global.dname.equals("select")) {
            String userPrefs = defaultSettings.getString("dname", "");
            if (userPrefs != null) {
                if (!userPrefs.equals("")) {
                    Global.dname = userPrefs;
                }
            }
        }


        typeSearch.setAdapter(autocompadapter);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        //Once a station has been confirmed with the suggestion list it is filled in the spinner
        typeSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String station = typeSearch.getText().toString();
                int pos = spinneradapter.getPosition(station);

                //If SOURCE was chosen as station, it is mentioned locally
                if (typeSour.equals("X")) {
                    sourspinner.setSelection(pos);
                }

                //If DESTINATION was chosen as station, it is mentioned locally
                if (typeDest.equals("X")) {
                    destspinner.setSelection(pos);
                }

                // The field and the keyboard are hidden once a station is taken.
                typeSearch.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(typeSearch.getWindowToken(), 0);
            }
        });

        // Closes the connection after the startup queries. Every later handler reopens it for its
        // own query.
        db.close();

        //Source Side Initialisation
        sU1 = findViewById(R.id.sU1);
        sU2 = findViewById(R.id.sU2);
        sU3 = findViewById(R.id.sU3);
        sU4 = findViewById(R.id.sU4);
        sU5 = findViewById(R.id.sU5);
        sU55 = findViewById(R.id.sU55);
        sU6 = findViewById(R.id.sU6);
        sU7 = findViewById(R.id.sU7);
        sU8 = findViewById(R.id.sU8);
        sU9 = findViewById(R.id.sU9);

        sS1 = findViewById(R.id.sS1);
        sS2 = findViewById(R.id.sS2);
        sS25 = findViewById(R.id.sS25);
        sS26 = findViewById(R.id.sS26);
        sS3 = findViewById(R.id.sS3);
        sS41 = findViewById(R.id.sS41);
        sS42 = findViewById(R.id.sS42);
        sS45 = findViewById(R.id.sS45);
        sS46 = findViewById(R.id.sS46);
        sS47 = findViewById(R.id.sS47);
        sS5 = findViewById(R.id.sS5);
        sS7 = findViewById(R.id.sS7);
        sS75 = findViewById(R.id.sS75);
        sS8 = findViewById(R.id.sS8);
        sS85 = findViewById(R.id.sS85);
        sS9 = findViewById(R.id.sS9);

        sBus = findViewById(R.id.sBus);
        szone = findViewById(R.id.szone);

        //Destination Side Initialisation
        dU1 = findViewById(R.id.dU1);
        dU2 = findViewById(R.id.dU2);
        dU3 = findViewById(R.id.dU3);
        dU4 = findViewById(R.id.dU4);
        dU5 = findViewById(R.id.dU5);
        dU55 = findViewById(R.id.dU55);
        dU6 = findViewById(R.id.dU6);
        dU7 = findViewById(R.id.dU7);
        dU8 = findViewById(R.id.dU8);
        dU9 = findViewById(R.id.dU9);

        dS1 = findViewById(R.id.dS1);
        dS2 = findViewById(R.id.dS2);
        dS25 = findViewById(R.id.dS25);
        dS26 = findViewById(R.id.dS26);
        dS3 = findViewById(R.id.dS3);
        dS41 = findViewById(R.id.dS41);
        dS42 = findViewById(R.id.dS42);
        dS45 = findViewById(R.id.dS45);
        dS46 = findViewById(R.id.dS46);
        dS47 = findViewById(R.id.dS47);
        dS5 = findViewById(R.id.dS5);
        dS7 = findViewById(R.id.dS7);
        dS75 = findViewById(R.id.dS75);
        dS8 = findViewById(R.id.dS8);
        dS85 = findViewById(R.id.dS85);
        dS9 = findViewById(R.id.dS9);

        dBus = findViewById(R.id.dBus);
        dzone = findViewById(R.id.dzone);

        //Display the applicable U, S and Bus lines next to spinner for the selected Source station 
        sourspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Every badge, the zone label and the typed search field are hidden first. Without
            // this, badges from the previously chosen station would stay visible.
            public void onItemSelected(AdapterView<?> parent, View view, final int sspinnerpos,
                                       long id) {

                sU1.setVisibility(View.GONE);
                sU2.setVisibility(View.GONE);
                sU3.setVisibility(View.GONE);
                sU4.setVisibility(View.GONE);
                sU5.setVisibility(View.GONE);
                sU55.setVisibility(View.GONE);
                sU6.setVisibility(View.GONE);
                sU7.setVisibility(View.GONE);
                sU8.setVisibility(View.GONE);
                sU9.setVisibility(View.GONE);

                sS1.setVisibility(View.GONE);
                sS2.setVisibility(View.GONE);
                sS25.setVisibility(View.GONE);
                sS26.setVisibility(View.GONE);
                sS3.setVisibility(View.GONE);
                sS41.setVisibility(View.GONE);
                sS42.setVisibility(View.GONE);
                sS45.setVisibility(View.GONE);
                sS46.setVisibility(View.GONE);
                sS47.setVisibility(View.GONE);
                sS5.setVisibility(View.GONE);
                sS7.setVisibility(View.GONE);
                sS75.setVisibility(View.GONE);
                sS8.setVisibility(View.GONE);
                sS85.setVisibility(View.GONE);
                sS9.setVisibility(View.GONE);

                sBus.setVisibility(View.GONE);
                szone.setVisibility(View.GONE);
                typeSearch.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(typeSearch.getWindowToken(), 0);

                // The "select" entry is a placeholder. Choosing it triggers no lookup and leaves
                // all badges hidden.
                String sourtext = sourspinner.getSelectedItem().toString();
                if (!sourtext.equals("select")) {
                    // "S" in Global.spinner marks the source side. Name and position are stored in
                    // Global before the lookup runs.
                    Global.spinner = "S";           //S for Source spinner
                    Global.sname = sourtext;
                    Global.sspinnerpos = sspinnerpos;

                    try {
                        db.openDataBase();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // After this call, the listener reads the station's lines from Global.sline
                    // and its zone from Global.szone.
                    db.spinnerStationSelect();
                    db.close();

                    int len;
                    String SourLineName;

                    // Each non-empty entry's first two characters are its line code, so a
                    // non-empty entry needs at least two characters. For example, an entry
                    // starting "e2" shows sU55. Several entries can each show a badge.
                    if (Global.sline != null) {
                        len = Global.sline.size();
                        for (int i = 0; i < len; i++) {
                            if (Global.sline.get(i).length() != 0) {
                                SourLineName = Global.sline.get(i).substring(0, 2);
                                if (SourLineName.equals("a1")) {
                                    sU1.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("b1")) {
                                    sU2.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("c1")) {
                                    sU3.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("d1")) {
                                    sU4.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("e1")) {
                                    sU5.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("e2")) {
                                    sU55.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("f1")) {
                                    sU6.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("g1")) {
                                    sU7.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("h1")) {
                                    sU8.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("i1")) {
                                    sU9.setVisibility(View.VISIBLE);
                                }

                                if (SourLineName.equals("j1")) {
                                    sS1.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("k1")) {
                                    sS2.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("k2")) {
                                    sS25.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("k3")) {
                                    sS26.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("l1")) {
                                    sS3.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("m1")) {
                                    sS41.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("n1")) {
                                    sS42.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("o1")) {
                                    sS45.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("o2")) {
                                    sS46.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("o3")) {
                                    sS47.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("p1")) {
                                    sS5.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("q1")) {
                                    sS7.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("q2")) {
                                    sS75.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("r1")) {
                                    sS8.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("r2")) {
                                    sS85.setVisibility(View.VISIBLE);
                                }
                                if (SourLineName.equals("s1")) {
                                    sS9.setVisibility(View.VISIBLE);
                                }

                                // Any of the codes t1 to t5 shows the single bus badge.
                                if (SourLineName.equals("t1") || SourLineName.equals("t2")
                                        || SourLineName.equals("t3")
                                        || SourLineName.equals("t4") || SourLineName.equals("t5")) {
                                    sBus.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    // The zone label appears only for a non-empty zone. A zone value "A" would be
                    // shown as "Zone A".
                    if (!Global.szone.equals("")) {
                        szone.setVisibility(View.VISIBLE);
                        szone.setText("Zone " + Global.szone);
                    }

                    // Choosing a real station hides any tooltip that is still showing.
                    dismissTooltips();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Display the applicable U, S and Bus lines next to spinner for the selected 
        //  Destination station 
        destspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Same flow as the source listener, but with "D" in Global.spinner, Global.dname,
            // Global.dspinnerpos, Global.dline and Global.dzone, and the d-prefixed views.
            public void onItemSelected(AdapterView<?> parent, View view, final int dspinnerpos,
                                       long id) {

                dU1.setVisibility(View.GONE);
                dU2.setVisibility(View.GONE);
                dU3.setVisibility(View.GONE);
                dU4.setVisibility(View.GONE);
                dU5.setVisibility(View.GONE);
                dU55.setVisibility(View.GONE);
                dU6.setVisibility(View.GONE);
                dU7.setVisibility(View.GONE);
                dU8.setVisibility(View.GONE);
                dU9.setVisibility(View.GONE);

                dS1.setVisibility(View.GONE);
                dS2.setVisibility(View.GONE);
                dS25.setVisibility(View.GONE);
                dS26.setVisibility(View.GONE);
                dS3.setVisibility(View.GONE);
                dS41.setVisibility(View.GONE);
                dS42.setVisibility(View.GONE);
                dS45.setVisibility(View.GONE);
                dS46.setVisibility(View.GONE);
                dS47.setVisibility(View.GONE);
                dS5.setVisibility(View.GONE);
                dS7.setVisibility(View.GONE);
                dS75.setVisibility(View.GONE);
                dS8.setVisibility(View.GONE);
                dS85.setVisibility(View.GONE);
                dS9.setVisibility(View.GONE);

                dBus.setVisibility(View.GONE);
                dzone.setVisibility(View.GONE);
                typeSearch.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(typeSearch.getWindowToken(), 0);

                // The "select" placeholder again triggers no lookup and leaves the destination
                // badges hidden.
                String desttext = destspinner.getSelectedItem().toString();
                if (!desttext.equals("select")) {
                    Global.spinner = "D";           //D for Destination spinner
                    Global.dname = desttext;
                    Global.dspinnerpos = dspinnerpos;
                    try {
                        db.openDataBase();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    db.spinnerStationSelect();
                    db.close();
                    int len;
                    String DestLineName;

                    if (Global.dline != null) {
                        len = Global.dline.size();
                        for (int i = 0; i < len; i++) {

                            // Line codes are read the same way as on the source side: the first
                            // two characters of each non-empty entry. For example, "k2" shows
                            // dS25.
                            if (Global.dline.get(i).length() != 0) {
                                DestLineName = Global.dline.get(i).substring(0, 2);

                                if (DestLineName.equals("a1")) {
                                    dU1.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("b1")) {
                                    dU2.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("c1")) {
                                    dU3.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("d1")) {
                                    dU4.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("e1")) {
                                    dU5.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("e2")) {
                                    dU55.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("f1")) {
                                    dU6.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("g1")) {
                                    dU7.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("h1")) {
                                    dU8.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("i1")) {
                                    dU9.setVisibility(View.VISIBLE);
                                }

                                if (DestLineName.equals("j1")) {
                                    dS1.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("k1")) {
                                    dS2.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("k2")) {
                                    dS25.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("k3")) {
                                    dS26.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("l1")) {
                                    dS3.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("m1")) {
                                    dS41.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("n1")) {
                                    dS42.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("o1")) {
                                    dS45.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("o2")) {
                                    dS46.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("o3")) {
                                    dS47.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("p1")) {
                                    dS5.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("q1")) {
                                    dS7.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("q2")) {
                                    dS75.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("r1")) {
                                    dS8.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("r2")) {
                                    dS85.setVisibility(View.VISIBLE);
                                }
                                if (DestLineName.equals("s1")) {
                                    dS9.setVisibility(View.VISIBLE);
                                }
                                // Any code from t1 to t5 shows the destination bus badge.
                                if (DestLineName.equals("t1") || DestLineName.equals("t2")
                                        || DestLineName.equals("t3")
                                        || DestLineName.equals("t4") || DestLineName.equals("t5")) {
                                    dBus.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    // The zone label is shown only when Global.dzone is non-empty, using the same
                    // "Zone " prefix.
                    if (!Global.dzone.equals("")) {
                        dzone.setVisibility(View.VISIBLE);
                        dzone.setText("Zone " + Global.dzone);
                    }

                    dismissTooltips();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //NEARBY based on user's current geolocation
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(this, new String[]{Manifest.permission
                            .ACCESS_COARSE_LOCATION}, 0);
        }

        // Used by nearbyStation for the last known fix and by onStart and onStop to add and remove
        // locLis.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The fix itself is not used here; updates stop after the first one, or when the screen
        // stops. nearbyStation later reads getLastKnownLocation instead.
        locLis = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // Logging is only done when Global.log is 1.
                if (Global.log == 1) {
                    Log.i(getClass().getSimpleName(), "Inside onLocation Changed - New loc found");
                }

                locationManager.removeUpdates(this);
            }

            @Override
            public void onProviderDisabled(String provider) {
                // A disabled provider also stops the updates. The next onStart asks for them again
                // if the provider is enabled by then.
                locationManager.removeUpdates(this);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // A tap fills the source with the nearest station. A long press opens a map of the current
        // source station.
        sourceButton = findViewById(R.id.sourceButton);
        sourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearbySource();
            }
        });

        sourceButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Both coordinates must be non-empty, otherwise no map opens. For example, slat
                // "52.5" and slon "13.4" give "geo:52.5,13.4". Returning true consumes the long
                // press, so the tap handler does not run as well.
                if (!Global.slat.equals("") && !Global.slon.equals("")) {
                    mapS = "geo:" + Global.slat + "," + Global.slon;
                    stationMap();
                }

                return true;
            }
        });

        // The same two gestures for the destination side, using Global.dlat and Global.dlon.
        destinationButton = findViewById(R.id.destinationButton);
        destinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearbyDestination();
            }
        });

        destinationButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!Global.dlat.equals("") && !Global.dlon.equals("")) {
                    mapS = "geo:" + Global.dlat + "," + Global.dlon;
                    stationMap();
                }

                return true;
            }
        });

        // Each radio button is checked when its Global sort flag is "Y". onRadioButtonClicked
        // keeps the two flags opposite.
        RadioButton sbs = findViewById(R.id.byStops);
        if (Global.sortByStops.equals("Y")) {
            sbs.setChecked(true);
        }
        RadioButton sbc = findViewById(R.id.byChanges);
        if (Global.sortByChanges.equals("Y")) {
            sbc.setChecked(true);
        }

        //E - enhanced station search: touching a spinner opens the station list instead
        if (Global.toggleEnhStationSearch.equals("E")) {
            sourspinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Only ACTION_DOWN opens the station list. Returning true consumes every
                    // touch, so the spinner's own dropdown never opens in this mode.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Global.spinner = "S";
                        enhancedStationSearch();
                    }

                    return true;
                }
            });
            destspinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Global.spinner = "D";
                        enhancedStationSearch();
                    }
                    return true;
                }
            });

        }

        sunsetNotice();
    }

    //Opens the station list in LineDetails to pick a station for the touched spinner
    protected void enhancedStationSearch() {

        //Global.stnlineslist is refilled unless it was already filled for this search
        if (!Global.lineDetailsCallingActivity.equals("MainSpinnerTouch")) {
            // Rebuilding Global.stnlineslist is needed because a list left by another caller, such
            // as LineButton, would hold different contents.
            Global.stnlineslist.clear();
        }

        // The marker is set after the check. A repeated call from the same flow therefore keeps
        // the list, and only the size check below decides whether to query.
        Global.lineDetailsCallingActivity = "MainSpinnerTouch";

        // Station lists for this screen are requested in ascending order.
        Global.ascdesc = "ASC";
        // Queries only when the list is empty, either after the clear above or when nothing was
        // loaded yet. The caller has already stored "S" or "D" in Global.spinner to mark the side.
        if (Global.stnlineslist.size() == 0) {
            try {
                db.openDataBase();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            db.lineDetails();
            db.close();
        }

        startActivity(new Intent(this, LineDetails.class));

    }

    //NEARBY - sets the source of the user according to user's current geolocation
    public void nearbySource() {
        // nearbyStation leaves its answer in Global.nearbystation. An empty value means no station
        // was found, and then nothing changes and no toast appears.
        nearbyStation();

        if (!Global.nearbystation.equals("")) {
            int source = spinneradapter.getPosition(Global.nearbystation);
            // A name missing from the adapter gives -1 and leaves the spinner as it is. The
            // vibration and the toast still follow.
            if (source >= 0) {
                sourspinner.setSelection(source);
                Global.sspinnerpos = source;
            }

            if (Global.toggleVibration.equals("ON")) {
                Vib.vibrate(50);
            }

            // The toast's format string receives the station name.
            Toast.makeText(getBaseContext(), String.format(getResources().getString(R.string.MainNearbySource), Global.nearbystation), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    //NEARBY - sets the destination of the user according to user's current geolocation
    public void nearbyDestination() {

        // Same flow as nearbySource, but it fills the destination spinner and Global.dspinnerpos.
        nearbyStation();

        if (!Global.nearbystation.equals("")) {
            int dest = spinneradapter.getPosition(Global.nearbystation);
            if (dest >= 0) {
                destspinner.setSelection(dest);
                Global.dspinnerpos = dest;
            }

            if (Global.toggleVibration.equals("ON")) {
                Vib.vibrate(50);
            }

            Toast.makeText(getBaseContext(), String.format(getResources().getString(R.string.MainNearbyDest), Global.nearbystation), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    //ACTION of finding the geolocation provided by the OS and comparing it with lat long of all the stations 
    // and pick the nearest station
    public void nearbyStation() {

        // Reads the cached network fix only when permission is granted. A SecurityException shows
        // the permission toast and keeps the previous value.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException e) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.permitlocation), Toast.LENGTH_SHORT).show();
            }
        }

        // The coordinates go into Global before searchStationNearby runs with the database open.
        // With no fix at all, the user gets a toast instead.
        if (lastKnownLocation != null) {
            Global.lastKnownLat = lastKnownLocation.getLatitude();
            Global.lastKnownLon = lastKnownLocation.getLongitude();
            try {
                db.openDataBase();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            db.searchStationNearby();
            db.close();
        } else {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.MainGeoNotAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    //SWAP of Source and Destination stations
    public void swapButton(View v) {

        // The spinners are looked up again, their shown items are swapped through Global, and each
        // spinner is set to the other's old position. For example, source "A" and destination "B"
        // become source "B" and destination "A". A name missing from the adapter leaves that
        // spinner unchanged.
        sourspinner = findViewById(R.id.sourceval);
        destspinner = findViewById(R.id.destinationval);

        String sour = sourspinner.getSelectedItem().toString();
        String dest = destspinner.getSelectedItem().toString();

        Global.sname = dest;
        Global.dname = sour;

        int source = spinneradapter.getPosition(Global.sname);
        if (source >= 0) {
            sourspinner.setSelection(source);
            Global.sspinnerpos = source;
        }
        int destination = spinneradapter.getPosition(Global.dname);
        if (destination >= 0) {
            destspinner.setSelection(destination);
            Global.dspinnerpos = destination;
        }
    }

    //Lets the user type the Source station, or opens the enhanced station search
    public void typeSource(View v) {
        // Any visible tooltip is hidden before the search input opens.
        dismissTooltips();

        if (Global.toggleEnhStationSearch.equals("E")) {
            Global.spinner = "S";
            enhancedStationSearch();
        } else {
            // Marks the source as the side the suggestion click fills. The field is cleared so the
            // previous text does not filter the suggestions.
            typeSour = "X";
            typeDest = "";
            typeSearch.setVisibility(View.VISIBLE);
            typeSearch.setText("");
            typeSearch.setHint(getResources().getString(R.string.MainTypeS));
            imm.showSoftInput(typeSearch, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    //Lets the user type the Destination station, or opens the enhanced station search
    public void typeDestination(View v) {
        dismissTooltips();

        if (Global.toggleEnhStationSearch.equals("E")) {
            Global.spinner = "D";
            enhancedStationSearch();
        } else {
            // Marks the destination as the target and clears the source flag, so only one spinner
            // can be filled by a suggestion.
            typeSour = "";
            typeDest = "X";
            typeSearch.setText("");
            typeSearch.setHint(getResources().getString(R.string.MainTypeD));
            typeSearch.setVisibility(View.VISIBLE);
            imm.showSoftInput(typeSearch, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    //Starts the route search for the selected Source and Destination stations
    public void searchButton(View v) {
        if (Global.toggleVibration.equals("ON")) {
            Vib.vibrate(50);
        }

        sourspinner = findViewById(R.id.sourceval);
        destspinner = findViewById(R.id.destinationval);
        String sour = "", dest = "";
        // An unfound spinner leaves its text as "", which does not match "select". The Global.sstn
        // and Global.dstn checks still apply.
        if (sourspinner != null) {
            sour = sourspinner.getSelectedItem().toString();
        }
        if (destspinner != null) {
            dest = destspinner.getSelectedItem().toString();
        }
        //If either Source or Destination stations are empty-NO FOCUS
        if (Global.sstn.equals("") || Global.dstn.equals("") || sour.equals("select") || dest
                .equals("select")) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.MainSelStations), Toast.LENGTH_SHORT)
                    .show();
        } else {
            // From the 20th search on, every search asks for a review until a successful request
            // resets the counter.
            searchCounter++;
            if (searchCounter >= 20) {
                inAppReview();
            }
            sunsetNotice();

            // The progress bar stays visible until onStop hides it.
            ProgressBar pb = findViewById(R.id.progressBar);
            pb.setVisibility(View.VISIBLE);

            Spinner spn = findViewById(R.id.limitSpinner);
            String searchLimit = spn.getSelectedItem().toString();

            // Labels map to limits: "upto 10" gives 10, "upto 20" gives 20 and "all" gives 200.
            // Any other label keeps the previous Global.limit. onStart maps these values back to
            // spinner positions.
            if (searchLimit.equals("upto 10")) {
                Global.limit = 10;
            }
            if (searchLimit.equals("upto 20")) {
                Global.limit = 20;
            }
            if (searchLimit.equals("all")) {
                Global.limit = 200;
            }

            startActivity(new Intent(this, RouteList.class));
        }
    }

    //Colouring the background based on the current minute of the hour
    private void setColour() {

        // Splits the hour into three-minute bands, except the last band, which covers minutes 54
        // to 59. The ranges do not overlap, so exactly one band applies. For example, minute 31
        // falls in 30 to 32 and gives S2back, and minute 57 gives Busback.
        int min;
        Calendar cal = Calendar.getInstance();
        min = cal.get(Calendar.MINUTE);

        RelativeLayout set = findViewById(R.id.rl);
        ScrollView sv = findViewById(R.id.scrollView1);

        if ((min >= 00) && (min <= 02)) {
            set.setBackgroundColor(getResources().getColor(R.color.U1back));
            sv.setBackgroundColor(getResources().getColor(R.color.U1back));
        }
        if ((min >= 03) && (min <= 05)) {
            set.setBackgroundColor(getResources().getColor(R.color.U2back));
            sv.setBackgroundColor(getResources().getColor(R.color.U2back));
        }
        if ((min >= 06) && (min <= 8)) {
            set.setBackgroundColor(getResources().getColor(R.color.U3back));
            sv.setBackgroundColor(getResources().getColor(R.color.U3back));
        }
        if ((min >= 9) && (min <= 11)) {
            set.setBackgroundColor(getResources().getColor(R.color.U4back));
            sv.setBackgroundColor(getResources().getColor(R.color.U4back));
        }
        if ((min >= 12) && (min <= 14)) {
            set.setBackgroundColor(getResources().getColor(R.color.U5back));
            sv.setBackgroundColor(getResources().getColor(R.color.U5back));
        }
        if ((min >= 15) && (min <= 17)) {
            set.setBackgroundColor(getResources().getColor(R.color.U6back));
            sv.setBackgroundColor(getResources().getColor(R.color.U6back));
        }
        if ((min >= 18) && (min <= 20)) {
            set.setBackgroundColor(getResources().getColor(R.color.U7back));
            sv.setBackgroundColor(getResources().getColor(R.color.U7back));
        }
        if ((min >= 21) && (min <= 23)) {
            set.setBackgroundColor(getResources().getColor(R.color.U8back));
            sv.setBackgroundColor(getResources().getColor(R.color.U8back));
        }
        if ((min >= 24) && (min <= 26)) {
            set.setBackgroundColor(getResources().getColor(R.color.U9back));
            sv.setBackgroundColor(getResources().getColor(R.color.U9back));
        }
        if ((min >= 27) && (min <= 29)) {
            set.setBackgroundColor(getResources().getColor(R.color.S1back));
            sv.setBackgroundColor(getResources().getColor(R.color.S1back));
        }
        if ((min >= 30) && (min <= 32)) {
            set.setBackgroundColor(getResources().getColor(R.color.S2back));
            sv.setBackgroundColor(getResources().getColor(R.color.S2back));
        }
        if ((min >= 33) && (min <= 35)) {
            set.setBackgroundColor(getResources().getColor(R.color.S3back));
            sv.setBackgroundColor(getResources().getColor(R.color.S3back));
        }
        if ((min >= 36) && (min <= 38)) {
            set.setBackgroundColor(getResources().getColor(R.color.S41back));
            sv.setBackgroundColor(getResources().getColor(R.color.S41back));
        }
        if ((min >= 39) && (min <= 41)) {
            set.setBackgroundColor(getResources().getColor(R.color.S45back));
            sv.setBackgroundColor(getResources().getColor(R.color.S45back));
        }
        if ((min >= 42) && (min <= 44)) {
            set.setBackgroundColor(getResources().getColor(R.color.S5back));
            sv.setBackgroundColor(getResources().getColor(R.color.S5back));
        }
        if ((min >= 45) && (min <= 47)) {
            set.setBackgroundColor(getResources().getColor(R.color.S7back));
            sv.setBackgroundColor(getResources().getColor(R.color.S7back));
        }
        if ((min >= 48) && (min <= 50)) {
            set.setBackgroundColor(getResources().getColor(R.color.S8back));
            sv.setBackgroundColor(getResources().getColor(R.color.S8back));
        }
        if ((min >= 51) && (min <= 53)) {
            set.setBackgroundColor(getResources().getColor(R.color.S9back));
            sv.setBackgroundColor(getResources().getColor(R.color.S9back));
        }
        if ((min >= 54) && (min <= 59)) {
            set.setBackgroundColor(getResources().getColor(R.color.Busback));
            sv.setBackgroundColor(getResources().getColor(R.color.Busback));
        }
    }


    //Station details of the individual lines
    public void U1Button(View v) {
        // Each line handler stores its two-character code and then calls LineButton. The codes
        // match the badge mapping in the spinner listeners, for example "a1" for the U1 badge here
        // and "k2" for S25 below.
        Global.line = "a1";
        LineButton(v);
    }

    public void U2Button(View v) {
        Global.line = "b1";
        LineButton(v);
    }

    public void U3Button(View v) {
        Global.line = "c1";
        LineButton(v);
    }

    public void U4Button(View v) {
        Global.line = "d1";
        LineButton(v);
    }

    public void U5Button(View v) {
        Global.line = "e1";
        LineButton(v);
    }

    public void U55Button(View v) {
        Global.line = "e2";
        LineButton(v);
    }

    public void U6Button(View v) {
        Global.line = "f1";
        LineButton(v);
    }

    public void U7Button(View v) {
        Global.line = "g1";
        LineButton(v);
    }

    public void U8Button(View v) {
        Global.line = "h1";
        LineButton(v);
    }

    public void U9Button(View v) {
        Global.line = "i1";
        LineButton(v);
    }


    public void S1Button(View v) {
        Global.line = "j1";
        LineButton(v);
    }

    public void S2Button(View v) {
        Global.line = "k1";
        LineButton(v);
    }

    public void S25Button(View v) {
        Global.line = "k2";
        LineButton(v);
    }

    public void S26Button(View v) {
        Global.line = "k3";
        LineButton(v);
    }

    public void S3Button(View v) {
        Global.line = "l1";
        LineButton(v);
    }

    public void S41Button(View v) {
        Global.line = "m1";
        LineButton(v);
    }

    public void S42Button(View v) {
        Global.line = "n1";
        LineButton(v);
    }

    public void S45Button(View v) {
        Global.line = "o1";
        LineButton(v);
    }

    public void S46Button(View v) {
        Global.line = "o2";
        LineButton(v);
    }

    public void S47Button(View v) {
        Global.line = "o3";
        LineButton(v);
    }

    public void S5Button(View v) {
        Global.line = "p1";
        LineButton(v);
    }

    public void S7Button(View v) {
        Global.line = "q1";
        LineButton(v);
    }

    public void S75Button(View v) {
        Global.line = "q2";
        LineButton(v);
    }

    public void S8Button(View v) {
        Global.line = "r1";
        LineButton(v);
    }

    public void S85Button(View v) {
        Global.line = "r2";
        LineButton(v);
    }

    public void S9Button(View v) {
        Global.line = "s1";
        LineButton(v);
    }


    /**
     * Counts toward the sunset notice. It then loads the stations of Global.line into a fresh list
     * before opening LineDetails.
     */
    public void LineButton(View v) {
        sunsetNotice();

        Global.stnlineslist = new ArrayList<>();
        // The "Main" marker makes a later enhancedStationSearch clear this list instead of reusing
        // it.
        Global.lineDetailsCallingActivity = "Main";
        Global.ascdesc = "ASC";
        try {
            db.openDataBase();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        db.lineDetails();
        db.close();

        if (Global.toggleVibration.equals("ON")) {
            Vib.vibrate(50);
        }

        startActivity(new Intent(this, LineDetails.class));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the counter from preferences, so a value saved in onPause is picked up again
        // here.
        searchCounter = defaultSettings.getInt("searchCounter", searchCounter);

        //Displaying the spinners based on the user's earlier selection of stations
        if (spinneradapter != null) {
            if (!Global.sname.equals("") && !Global.sname.equals("select")) {
                int source = spinneradapter.getPosition(Global.sname);
                if (source >= 0) {
                    sourspinner.setSelection(source);
                    Global.sspinnerpos = source;
                }
            }

            if (!Global.dname.equals("") && !Global.dname.equals("select")) {
                int destination = spinneradapter.getPosition(Global.dname);
                if (destination >= 0) {
                    destspinner.setSelection(destination);
                    Global.dspinnerpos = destination;
                }
            }
        }

        // Reverse of the mapping in searchButton: 10 selects position 0, 20 selects 1 and 200
        // selects 2. These positions must match the order of the limitSpinner entries.
        Spinner spn = findViewById(R.id.limitSpinner);
        if (Global.limit == 10) {
            spn.setSelection(0);
        }
        if (Global.limit == 20) {
            spn.setSelection(1);
        }
        if (Global.limit == 200) {
            spn.setSelection(2);
        }

        //shows the about details in a dialog on the first run
        if (defaultSettings.getBoolean("isFirstRun", true)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.aboutApp));
            builder.setMessage(R.string.appinfo);
            builder.setIcon(R.mipmap.ic_launcher);

            builder.setNegativeButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            defaultSettings.edit().putBoolean("isFirstRun", false).commit();
                            d.cancel();
                        }
                    });
            builder.setPositiveButton(getResources().getString(R.string.ServTitleTerms), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int i) {
                    // Refreshes the network info before the terms screen opens.
                    ni = cm.getActiveNetworkInfo();
                    termsOfUsage();
                }
            });

            builder.show();

        }

        manufacturer = Build.MANUFACTURER;

        androidVers = Build.VERSION.SDK_INT;

        final String appPackageName = getApplicationInfo().packageName;

        PackageManager packagemanager = getPackageManager();
        // The installer package name can be null, for example for an installation outside any
        // store. It is then replaced so the later contains() calls work.
        installSource = packagemanager.getInstallerPackageName(appPackageName);

        if (installSource == null) {
            installSource = "not found";
        }

        // Updates are requested only with an active network, the coarse permission, and a network
        // provider that exists and is enabled. A minimum time and distance of 0 ask for the first
        // fix as soon as possible, and locLis stops after it.
        ni = cm.getActiveNetworkInfo();

        //NETWORK BASED LOCATION lookup
        if (ni != null) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    try {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 0, 0, locLis);
                    } catch (SecurityException ignored) {
                    }

                }

            }

        }

        // Each start may show the next tooltip and advance Global.tooltip.
        showTooltips();

        ImageButton filter = findViewById(R.id.filter);
        // The geared icon marks that some lines are excluded from routing.
        if (Global.linesExcluded != null && Global.linesExcluded.size() > 0) {
            filter.setImageResource(R.drawable.geared);
        } else {
            filter.setImageResource(R.drawable.gear);
        }


    }

    protected void termsOfUsage() {
        // Sets Global.webservice to "terms" and then starts Service. The settings menu item
        // follows the same pattern with "settings".
        Global.webservice = "terms";
        startActivity(new Intent(this, Service.class));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the progress bar shown by searchButton, so it is gone when the user returns.
        ProgressBar pb = findViewById(R.id.progressBar);
        pb.setVisibility(View.GONE);
        dismissTooltips();
        // onStart requests the updates again.
        locationManager.removeUpdates(locLis);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the counter on resume, as in onStart.
        searchCounter = defaultSettings.getInt("searchCounter", searchCounter);
    }

    @Override
    public void onPause() {
        super.onPause();

        //Write Global preference settings into DB
        if (Global.tooltip <= Global.maxtips + 1) {
            try {
                db.openDataBase();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            db.saveUserSettings();
            db.close();
        }

        // Only real station names are stored, and they are written with commit. The search counter
        // is written with apply.
        if (!Global.sname.equals("") && !Global.sname.equals("select")) {
            defaultSettings.edit().putString("sname", Global.sname).commit();
        }
        if (!Global.dname.equals("") && !Global.dname.equals("select")) {
            defaultSettings.edit().putString("dname", Global.dname).commit();
        }
        defaultSettings.edit().putInt("searchCounter", searchCounter).apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper on the way out, in case a handler left it open.
        if (db != null) {
            db.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {

            case R.id.settings:
                // "settings" in Global.webservice is set before Service starts.
                Global.webservice = "settings";
                startActivity(new Intent(this, Service.class));
                return true;

            case R.id.terms:
                ni = cm.getActiveNetworkInfo();
                termsOfUsage();
                return true;

            case R.id.contactDev:

                // The mail subject starts with "Android - " and the app name. A matching installer
                // marker changes the prefix, and because the checks run in order, the last match
                // wins.
                String space = "Android - " + getResources().getString(R.string.app_name);

                if (installSource.contains("amazon")) {
                    space = "Android Amazon - " + getResources().getString(R.string.app_name);
                }

                if (installSource.contains("nokia")) {
                    space = "Android Nokia - " + getResources().getString(R.string.app_name);
                }
                if (installSource.contains("samsung")) {
                    space = "Android Samsung - " + getResources().getString(R.string.app_name);
                }

                // Builds a mail intent with one address and the subject above, and lets the user
                // pick the mail app through a chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("plain/text");
                String mail[] = new String[1];
                mail[0] = "developer@mail.example";
                sendIntent.putExtra(Intent.EXTRA_EMAIL, mail);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, space);
                startActivity(Intent.createChooser(sendIntent, "Send mail..."));

                return true;

            case R.id.aboutApp:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.aboutApp));
                builder.setMessage(R.string.appinfo);
                builder.setIcon(R.mipmap.ic_launcher);

                builder.setNegativeButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                d.cancel();
                            }
                        });

                builder.setPositiveButton(getResources().getString(R.string.ServTitleTerms), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        ni = cm.getActiveNetworkInfo();
                        termsOfUsage();
                    }
                });
                builder.show();
                return true;

            case R.id.shareApp:
                // Builds four store lines, each preceded by two newlines, with the package name
                // appended to the first three. The default order starts with the Play store line.
                // A matching installer marker moves that installer's store to the front.
                String APPLINK_PRE = "\n\n";
                String PLAYSTORE = "Google Play Store: https://play.google.com/store/apps/details?id=";
                String SAMSUNG = "Samsung Galaxy Store: http://apps.samsung.com/appquery/appDetail.as?appId=";
                String AMAZON = "Amazon Appstore: http://www.amazon.com/gp/mas/dl/android?p=";
                String IOS = "Apple App Store: https://apps.apple.com/app/idAPPLE_APP_ID";
                String link = APPLINK_PRE + PLAYSTORE + getApplication().getPackageName()
                        + APPLINK_PRE + SAMSUNG + getApplication().getPackageName()
                        + APPLINK_PRE + AMAZON + getApplication().getPackageName()
                        + APPLINK_PRE + IOS;

                if (installSource.contains("amazon")) {
                    link = APPLINK_PRE + AMAZON + getApplication().getPackageName()
                            + APPLINK_PRE + PLAYSTORE + getApplication().getPackageName()
                            + APPLINK_PRE + SAMSUNG + getApplication().getPackageName()
                            + APPLINK_PRE + IOS;
                }

                if (installSource.contains("samsung")) {
                    link = APPLINK_PRE + SAMSUNG + getApplication().getPackageName()
                            + APPLINK_PRE + PLAYSTORE + getApplication().getPackageName()
                            + APPLINK_PRE + AMAZON + getApplication().getPackageName()
                            + APPLINK_PRE + IOS;
                }

                // Shares the intro text resource followed by the links as plain text.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent
                        .putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.MainMessText) + link);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                shareIntent.setType("text/plain");

                startActivity(shareIntent);
                return true;

            case R.id.otherApps:

                // Picks one listing link. The Play search link is the default, later marker checks
                // override earlier ones, and the chosen link opens with ACTION_VIEW.
                String PLAYSTORE_LINK = "market://search?q=pub:ExamplePublisher";
                String NOKIA_LINK = "http://android.oms.apps.bemobi.com/en_gb/?vendor_id=VENDOR_ID";
                String AMAZON_LINK = "http://www.amazon.com/gp/mas/dl/android?p=com.norlarix.berlinsubway&showAll=1";
                String SAMSUNG_LINK = "http://www.samsungapps.com/appquery/sellerProductList.as?SellerID=SELLER_ID";

                //Android Nokia or 'Opera mini' download
                String link2 = PLAYSTORE_LINK;

                if (installSource.contains("amazon")) {
                    link2 = AMAZON_LINK;
                }
                if (installSource.contains("nokia") || installSource.contains("opera") || installSource
                        .contains("bemobi")) {
                    link2 = NOKIA_LINK;
                }
                if (installSource.contains("samsung")) {
                    link2 = SAMSUNG_LINK;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link2));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Based on the radiobutton selection Sorting displayed list by STOPS or CHANGES OF LINES
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.byChanges:
                if (checked) {
                    Global.sortByChanges = "Y";
                    Global.sortByStops = "N";
                }
                break;
            case R.id.byStops:
                if (checked) {
                    Global.sortByStops = "Y";
                    Global.sortByChanges = "N";
                }
                break;
        }
    }

    //On a long press of nearby button of source or destination
    //  the map of that particular station is displayed highlighting the station's exact geolocation
    public void stationMap() {
        // The map opens only with an active network, and only when some installed app can handle
        // the geo URI in mapS. Otherwise nothing starts. Without a network, a toast is shown.
        ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            if (Global.toggleVibration.equals("ON")) {
                Vib.vibrate(100);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mapS));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            Toast.makeText(getBaseContext(), "Internet OFF, Map cannot be shown", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows at most one tooltip per call and then advances the counter while it is at most
     * Global.maxtips. Values 1 to 6, 7 to 12 and 13 to 18 map to the same six views in turn. For
     * example, 8 shows sourceButtontt and moves the counter to 9. Values above 18 show nothing but
     * still advance it.
     */
    public void showTooltips() {

        if (Global.tooltip <= Global.maxtips) {

            if (Global.tooltip == 1 || Global.tooltip == 7 || Global.tooltip == 13) {
                sourceTypett.setVisibility(View.VISIBLE);
            }

            if (Global.tooltip == 2 || Global.tooltip == 8 || Global.tooltip == 14) {
                sourceButtontt.setVisibility(View.VISIBLE);
            }

            if (Global.tooltip == 3 || Global.tooltip == 9 || Global.tooltip == 15) {
                destinationTypett.setVisibility(View.VISIBLE);
            }

            if (Global.tooltip == 4 || Global.tooltip == 10 || Global.tooltip == 16) {
                destinationButtontt.setVisibility(View.VISIBLE);
            }

            if (Global.tooltip == 5 || Global.tooltip == 11 || Global.tooltip == 17) {
                menutt.setVisibility(View.VISIBLE);
            }

            if (Global.tooltip == 6 || Global.tooltip == 12 || Global.tooltip == 18) {
                filtertt.setVisibility(View.VISIBLE);
            }

            Global.tooltip++;
        }
    }

    /**
     * Hides all six tooltip views. It is called on selection, on typing, and from onStop.
     */
    public void dismissTooltips() {
        sourceButtontt.setVisibility(View.GONE);
        sourceTypett.setVisibility(View.GONE);
        destinationButtontt.setVisibility(View.GONE);
        destinationTypett.setVisibility(View.GONE);
        menutt.setVisibility(View.GONE);
        filtertt.setVisibility(View.GONE);
    }

    public void filterLines(View v) {
        // "Main" in Global.FilterLineCallingActivity is set before FilterLines starts.
        Global.FilterLineCallingActivity = "Main";
        startActivity(new Intent(this, FilterLines.class));
    }

    //Shows the Google Play in-app review dialog over this screen
    public void inAppReview() {
        // The review request runs asynchronously. Only on success is the counter reset to 0 and
        // the review flow launched over this activity, and the flow's outcome is ignored. A failed
        // request keeps the counter, so the next search tries again.
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                searchCounter = 0;
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                });
            }
        });
    }


    //Shows the sunset notice every fifth time unless the user chose to ignore it
    public void sunsetNotice() {
        // The counter lives in preferences and grows by one on each call: from onCreate, each
        // search and each line button. For example, a stored 4 becomes 5 and the notice shows, and
        // the counter goes back to 0.
        int counter = defaultSettings.getInt("sunsetNoticeCounter", 0);
        counter++;
        defaultSettings.edit().putInt("sunsetNoticeCounter", counter).apply();

        // Once Global.ignoreSunset is non-empty, the counter keeps rising past 5 and no notice
        // appears.
        if (counter >= 5 && (Global.ignoreSunset == null || Global.ignoreSunset.length() == 0)) {
            defaultSettings.edit().putInt("sunsetNoticeCounter", 0).apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sunsetTitle));
            builder.setMessage(R.string.sunsetMessage);
            builder.setIcon(R.mipmap.ic_launcher);

            builder.setNegativeButton(
                    "Done",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            d.cancel();
                        }
                    });

            builder.setPositiveButton(getResources().getString(R.string.ignore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int i) {
                    // Choosing ignore sets Global.ignoreSunset, which stops later notices while
                    // the value stays set.
                    Global.ignoreSunset = "Y";
                    d.cancel();
                }
            });

            builder.show();

        }
    }
}
