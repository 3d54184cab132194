/*
 * Checks what Main does from start-up on: the database file and station spinners, the about dialog
 * on the first run only, typed and swapped stations, stations kept across starts, the menu's mail,
 * share, store and about actions, the review counter and the sunset notice. Tests write to the
 * "localPreferences" file before starting Main to set counters and first-run state, and read it
 * afterwards to see what Main stored. Dialogs are read through ShadowAlertDialog, which keeps the
 * last dialog shown until it is reset, so several tests reset it before they look for a new one.
 */
package com.norlarix.berlinsubway;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class MainTest extends AppTest {

    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, the same preferences file Main reads and writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("localPreferences", 0);
    }

    static String title(AlertDialog dialog) {
        // The title as Robolectric recorded it when the dialog was built.
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void startsWithTheStationsAndTheAboutDialog() {
        Main main = startMain();
        // The berlin2 database file has to exist with content once Main has started.
        assertTrue(new File(main.getDatabasePath("berlin2").getPath()).length() > 0);
        Spinner source = main.findViewById(R.id.sourceval);
        Spinner destination = main.findViewById(R.id.destinationval);
        assertEquals("select", source.getSelectedItem());
        assertEquals("select", destination.getSelectedItem());
        // the live stations below 1000, without the other names a station bears on some lines
        assertEquals(1 + 123, source.getCount());
        assertEquals("Adenauerplatz", destination.getItemAtPosition(1));
        assertEquals(-1, Global.stations.indexOf("Messe Nord/ICC"));
        assertEquals(main.getString(R.string.aboutApp), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void aboutDialogShowsOnlyOnTheFirstRun() {
        startMain();
        // Closing the about dialog with its negative button and idling lets its handler finish
        // before Main is started a second time.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Without the reset, the dialog from the first start would still be returned and the
        // assertNull below would fail.
        ShadowAlertDialog.reset();
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void typedStationIsSelectedInItsSpinner() {
        Main main = startMain();
        AutoCompleteTextView typeSearch = main.findViewById(R.id.typeSearch);
        // Opens the suggestion field for the destination, so it must show the destination hint.
        main.typeDestination(null);
        assertEquals(View.VISIBLE, typeSearch.getVisibility());
        assertEquals(main.getString(R.string.MainTypeD), typeSearch.getHint().toString());
        // what the suggestion list does when a suggestion is picked
        typeSearch.setText("Wannsee");
        typeSearch.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        // Only the destination spinner changes, the source stays at "select" and the field hides
        // again.
        assertEquals("Wannsee", ((Spinner) main.findViewById(R.id.destinationval)).getSelectedItem());
        assertEquals("select", ((Spinner) main.findViewById(R.id.sourceval)).getSelectedItem());
        assertEquals(View.GONE, typeSearch.getVisibility());
    }

    @Test
    public void swapExchangesSourceAndDestination() {
        Main main = startMain();
        Spinner source = main.findViewById(R.id.sourceval);
        Spinner destination = main.findViewById(R.id.destinationval);
        select(source, "Pankow");
        select(destination, "Rudow");
        main.swapButton(null);
        // Idling lets the spinner listeners run, and they copy the swapped stations into
        // Global.sname and Global.dname.
        idle();
        assertEquals("Rudow", source.getSelectedItem());
        assertEquals("Pankow", destination.getSelectedItem());
        assertEquals("Rudow", Global.sname);
        assertEquals("Pankow", Global.dname);
    }

    @Test
    public void lastStationsAreRestoredAtTheNextStart() throws Exception {
        ActivityController<Main> first = Robolectric.buildActivity(Main.class).setup();
        select(first.get().findViewById(R.id.sourceval), "Ostkreuz");
        select(first.get().findViewById(R.id.destinationval), "Westkreuz");
        // The first Main is destroyed and Global reset, so the stations seen at the next start can
        // only come from what Main stored, not from statics left over.
        first.pause().stop().destroy();
        freshGlobal();
        Main main = startMain();
        assertEquals("Ostkreuz", ((Spinner) main.findViewById(R.id.sourceval)).getSelectedItem());
        assertEquals("Westkreuz", ((Spinner) main.findViewById(R.id.destinationval)).getSelectedItem());
    }

    @Test
    public void menuOffersMailShareOtherAppsAndAbout() {
        Main main = startMain();
        // The about dialog from the first start is cleared so the one opened from the menu is the
        // one read below.
        ShadowAlertDialog.reset();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.contactDev));
        // The mail intent is wrapped in a chooser, so the send intent itself is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("developer@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Android - Berlin Subway", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.shareApp));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.MainMessText)
                + "\n\nGoogle Play Store: https://play.google.com/store/apps/details?id=com.norlarix.berlinsubway"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.otherApps));
        Intent other = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("market://search?q=pub:ExamplePublisher", other.getDataString());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.aboutApp));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.aboutApp), title(about));
        // The about dialog's positive button sets Global.webservice to "terms" and starts the
        // Service screen.
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("terms", Global.webservice);
        assertEquals(Service.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reviewIsAskedAfterTheTwentiethSearchAndTheCounterStaysWithoutAStore() {
        // With 19 stored, this single search brings the counter to 20.
        prefs().edit().putInt("searchCounter", 19).commit();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        select(main.findViewById(R.id.sourceval), "Pankow");
        select(main.findViewById(R.id.destinationval), "Rudow");
        main.searchButton(null);
        idle();
        // Pausing runs Main's onPause before the stored counter is read.
        controller.pause();
        // the review request fails with no Play Store, so the counter is not reset
        assertEquals(20, prefs().getInt("searchCounter", 0));
        // The search itself still opens RouteList whether or not a review was asked.
        assertEquals(RouteList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sunsetNoticeShowsEveryFifthTimeUnlessIgnored() {
        // isFirstRun false keeps the about dialog away, and a stored counter of 3 makes the next
        // line button press show the notice.
        prefs().edit().putBoolean("isFirstRun", false).putInt("sunsetNoticeCounter", 3).commit();
        Main main = startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.U1Button(null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.sunsetTitle), title(notice));
        // Showing the notice resets the stored counter to 0.
        assertEquals(0, prefs().getInt("sunsetNoticeCounter", -1));

        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Y", Global.ignoreSunset);
        ShadowAlertDialog.reset();
        // After the notice is ignored, five more presses still raise the counter to 5 but show no
        // dialog, so ignoring stops the notice, not the counting.
        for (int i = 0; i < 5; i++) {
            main.U1Button(null);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(5, prefs().getInt("sunsetNoticeCounter", -1));
    }
}
