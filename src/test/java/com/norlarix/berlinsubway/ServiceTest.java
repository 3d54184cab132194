/*
 * Robolectric tests for the screen that the main activity opens from its settings and terms menu
 * items. Each test starts the main activity with startMain, selects a menu item, and takes the
 * launched Service activity from next(). It then works that activity's views and checks the
 * result. The settings and theme tests start the main activity again to check that the choices
 * were kept.
 */
package com.norlarix.berlinsubway;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ServiceTest extends AppTest {

    @Test
    public void settingsAreSavedAndUsedAtTheNextStart() throws Exception {
        Main main = startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        ActivityController<Service> controller = next(main, Service.class);
        Service service = controller.get();
        assertEquals(View.VISIBLE, service.findViewById(R.id.RLsettings).getVisibility());
        ToggleButton vibration = service.findViewById(R.id.toggleVibration);
        assertTrue(vibration.isChecked());
        // Vibration starts checked, so one click turns it off, which matches the "OFF" expected
        // later.
        vibration.performClick();
        ((ToggleButton) service.findViewById(R.id.toggleToast)).performClick();
        service.findViewById(R.id.toggleStnSearch).performClick();
        Spinner language = service.findViewById(R.id.langSpinner);
        assertEquals("Default", language.getSelectedItem());
        language.setSelection(2);
        idle();
        // Pausing the activity is where the test expects the choices to be stored before the
        // restart.
        controller.pause();

        freshGlobal();
        main = startMain();
        // These checks come after a new startMain, so they test what that start reads back.
        assertEquals("OFF", Global.toggleVibration);
        assertEquals("OFF", Global.toggleToast);
        assertEquals("E", Global.toggleEnhStationSearch);
        assertEquals("Deutsch", Global.langset);
        assertEquals("de", Global.language);
        // The German string shows the language choice changes the app's resources, not only the
        // Global fields.
        assertEquals("Suchen", main.getString(R.string.search));
    }

    @Test
    public void themeChoiceIsKeptForTheNextStart() {
        Main main = startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        Service service = next(main, Service.class).get();
        // Called directly with a null view instead of through a click.
        service.changeTheme(null);
        // Item 1 is expected to be the dark theme, as the later MODE_NIGHT_YES and themeDark label
        // checks show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        // Resetting the process-wide night mode first means MODE_NIGHT_YES after the restart must
        // come from the saved choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        main = startMain();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        service = next(main, Service.class).get();
        assertEquals(String.format(service.getString(R.string.themeLabel), service.getString(R.string.themeDark)),
                ((TextView) service.findViewById(R.id.themeLabel)).getText().toString());
    }

    @Test
    public void termsShowTheEulaPage() throws Exception {
        Main main = startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.terms));
        Service service = next(main, Service.class).get();
        WebView page = service.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, service.findViewById(R.id.RLsettings).getVisibility());
        assertEquals("file:///android_asset/eula.html", shadowOf(page).getLastLoadedUrl());
        // The shadow WebView only records the loaded URL, so the asset is read directly to check
        // its text.
        try (InputStream eula = service.getAssets().open("eula.html")) {
            assertTrue(new String(eula.readAllBytes(), StandardCharsets.UTF_8).contains("Terms of use"));
        }
    }
}
