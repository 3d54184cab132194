/*
 * Serves two screens chosen by Global.webservice: "settings" shows vibration, toast and
 * station-search toggles plus the language spinner and theme chooser, and "terms" loads a bundled
 * HTML page into a WebView. onCreate copies the saved user settings from DBOps into Global fields.
 * The toggles and the spinner change those fields directly, and onPause writes them back, but only
 * in settings mode. The theme is kept apart in the "localPreferences" SharedPreferences. A
 * language or search-mode change sets restartMain, and onStop then relaunches Main so the change
 * takes effect there.
 */
package com.norlarix.berlinsubway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

public class Service extends AppCompatActivity {

    DBOps db = new DBOps(this);
    Spinner langSpinner;
    /**
     * Set to "Y" and never cleared, so once set, every later onStop of this instance relaunches
     * Main.
     */
    String restartMain = "";
    SharedPreferences defaultSettings;
    TextView themeLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service);

        //set default theme in string from sharedpref to label above changeTheme button
        defaultSettings = getSharedPreferences("localPreferences",MODE_PRIVATE);
        themeLabel = findViewById(R.id.themeLabel);
        // An empty default means no saved theme, and the label then shows the default-theme text,
        // as does any unknown stored value.
        String usertheme= defaultSettings.getString("theme","");

        if (usertheme!= null && !usertheme.equals("")){
            switch(usertheme){
                case "dark":
                    themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDark)));
                    break;
                case "light":
                    themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeLight)));
                    break;
                default:
                    themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDef)));
                    break;
            }

        } else {
            themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDef)));
        }

        try {

            // createDataBase runs before openDataBase. Failures in either are only printed, and
            // getUserSettings still runs.
            db.createDataBase();

        } catch (IOException ioe) {

            ioe.printStackTrace();

        }

        try {

            db.openDataBase();

        } catch (SQLException sqle) {

            sqle.printStackTrace();

        }

        db.getUserSettings(); //see if any user settings available already and populate locals if so
        db.close();

        langSpinner = findViewById(R.id.langSpinner);

        // These indexes assume the spinner entries are ordered Default, English, Deutsch; any
        // other langset leaves the spinner's initial selection.
        if(Global.langset.equals("Default")) {langSpinner.setSelection(0);}
        if(Global.langset.equals("English")) {langSpinner.setSelection(1);}
        if(Global.langset.equals("Deutsch")) {langSpinner.setSelection(2);}

        //detect language button change and retrigger right language build in linenames if changed:
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Captured once, when the listener is created. Selecting English and then Default
            // again, having started from Default, shows one toast, but restartMain stays "Y".
            String langtemp = Global.langset;

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The entry's display text becomes the language setting, so the entry labels must
                // match the strings compared above. The spinner's first callback for its initial
                // selection equals langtemp and so triggers nothing.
                Global.langset = langSpinner.getSelectedItem().toString();
                if(!(langtemp.equals(Global.langset))){
                    Global.tooltip=1;
                    Toast.makeText(getBaseContext(), String.format(getResources().getString(R.string.langmess), Global.langset), Toast.LENGTH_SHORT).show();
                    // An empty list makes the line names build again in the new language.
                    Global.linenames = new ArrayList<>();
                    restartMain = "Y"; //flag to let Main restart; if the language has been changed on this screen
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });
    }


    @Override
    protected void onStart() {
        super.onStart();

        WebView mywebView = findViewById(R.id.webview);
        WebView mapView = findViewById(R.id.mapview);

        RelativeLayout SettingsLayout = findViewById(R.id.RLsettings);

        // A plain WebViewClient keeps pages loaded by links inside this WebView instead of handing
        // them to a browser.
        mywebView.setWebViewClient(new WebViewClient());
        mywebView.getSettings().setJavaScriptEnabled(true);

        // The map view is hidden in both modes. Any other webservice value leaves every view as
        // the layout declares it.
        if (Global.webservice.equals("settings")) {

            setTitle(getResources().getString(R.string.ServTitleSettings));

            mapView.setVisibility(View.GONE);
            mywebView.setVisibility(View.GONE);
            SettingsLayout.setVisibility(View.VISIBLE);

            ToggleButton vibrationToggle = findViewById(R.id.toggleVibration);
            ToggleButton toastToggle = findViewById(R.id.toggleToast);
            ToggleButton stnsearchToggle = findViewById(R.id.toggleStnSearch);

            //set toggle ON/OFF based on Global.toggel..
            if(Global.toggleVibration.equals("ON")){vibrationToggle.setChecked(true);}else{vibrationToggle.setChecked(false);}
            if(Global.toggleToast.equals("ON")){toastToggle.setChecked(true);}else{toastToggle.setChecked(false);}
            if(Global.toggleEnhStationSearch.equals("E")){stnsearchToggle.setChecked(true);}else{stnsearchToggle.setChecked(false);}
        }

        if (Global.webservice.equals("terms")) {
            setTitle(getResources().getString(R.string.ServTitleTerms));

            mywebView.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
            SettingsLayout.setVisibility(View.GONE);
            mywebView.loadUrl("file:///android_asset/eula.html");
        }
    }

    //show changeTheme alert dialog after clicking on button:
    public void changeTheme(View view){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.changeTheme));
        // The item order fixes the meaning of which: 0 is light, 1 is dark and 2 is the default.
        builder.setItems(new CharSequence[]{getResources().getString(R.string.themeLight), getResources().getString(R.string.themeDark), getResources().getString(R.string.themeDef)}, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){

                    case 0:
                        defaultSettings.edit().putString("theme","light").apply();
                        themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeLight)));
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        recreate();
                        break;
                    case 1:
                        defaultSettings.edit().putString("theme","dark").apply();
                        themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDark)));
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        recreate();
                        break;
                    case 2:
                        // Removing the key, rather than storing a value, makes onCreate fall back
                        // to the default label.
                        defaultSettings.edit().remove("theme").apply();
                        themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDef)));
                        // recreate() rebuilds this activity so the new night mode applies at once.
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        recreate();
                        break;
                }
            }
        });
        builder.show();
    }

    public void toggleVibration(View view) {
        // The clicked view is cast to ToggleButton, so this handler must be attached only to a
        // toggle; the same holds for the two handlers below.
        if (((ToggleButton) view).isChecked()) {Global.toggleVibration = "ON";}else{Global.toggleVibration = "OFF";}
    }

    public void toggleToast(View view) {
        if (((ToggleButton) view).isChecked()) {Global.toggleToast = "ON";}else{Global.toggleToast = "OFF";}
    }

    public void toggleStnSearch(View view) {
        if (((ToggleButton) view).isChecked()) {Global.toggleEnhStationSearch = "E";}else{Global.toggleEnhStationSearch = "S";}
        // Set on every click, even when the mode is switched back.
        restartMain = "Y"; //flag to restart Main screen as station search mode changed
    }


    @Override
    protected void onPause() {
        super.onPause();

        //save any user defined preference to local DB if in settings view:
        if (Global.webservice.equals("settings")) {
        try {
            db.openDataBase();
        } catch (SQLException sqle){
            sqle.printStackTrace();
        }
        db.saveUserSettings();
        db.close();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(restartMain.equals("Y")){
            Intent intent = new Intent(getApplicationContext(), Main.class); //relaunch Main so changed settings are applied
            // CLEAR_TOP brings an existing Main to the front and removes the activities above it,
            // including this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

}
