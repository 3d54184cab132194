/*
 * Tests the route search and the screens it leads to, each started from Main the way a user would:
 * station badges and zone, sorting by changes or stops, routes with two changes, the limit
 * spinner, a search missing a station, ring lines across the ring's end, line and station details,
 * the nearby-station buttons and the enhanced station search. Route and detail rows are read as
 * string maps keyed "1", "2", "3", "6" or "name", and routes folds the route rows into one string
 * per route so a whole route can be compared in one assertion. search and searchScreen chain
 * select, searchButton and next, and FilterTest uses them as well.
 */
package com.norlarix.berlinsubway;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RouteTest extends AppTest {

    /** Searches from Main as a user does and returns the route list's rows. */
    static ListView search(Main main, String source, String destination) {
        // Only the list is returned; tests that must pause or restart RouteList call searchScreen
        // for its controller.
        return searchScreen(main, source, destination).get().findViewById(R.id.listRoutes);
    }

    static ActivityController<RouteList> searchScreen(Main main, String source, String destination) {
        select(main.findViewById(R.id.sourceval), source);
        select(main.findViewById(R.id.destinationval), destination);
        main.searchButton(null);
        return next(main, RouteList.class);
    }

    static HashMap<String, String> row(ListView list, int position) {
        // The cast is unchecked; callers read rows only through string keys.
        return (HashMap<String, String>) list.getItemAtPosition(position);
    }

    /** Each route as "legs|changes|stops", legs as "line from-to". */
    static List<String> routes(ListView list) {
        // Legs collect in one string until a summary row closes the route, so the text for a route
        // needs all of its leg rows before its summary row.
        List<String> routes = new ArrayList<>();
        String legs = "";
        // Position 0 is skipped and never read as a leg or a summary.
        for (int i = 1; i < list.getCount(); i++) {
            HashMap<String, String> r = row(list, i);
            // A row with a non-empty "6" is a leg, appended as "line from-to,"; every row needs a
            // "6" value, or equals throws. A row whose "2" starts with "Changes" closes the route,
            // so a U2 leg from Pankow to Zoologischer Garten with summary "Changes: 0" and "Stops:
            // 19" gives "U2 Pankow-Zoologischer Garten,|Changes: 0|Stops: 19". Other rows are
            // skipped.
            if (!r.get("6").equals("")) {
                legs += r.get("1") + " " + r.get("2") + "-" + r.get("3") + ",";
            } else if (r.get("2").startsWith("Changes")) {
                routes.add(legs + "|" + r.get("2") + "|" + r.get("3"));
                legs = "";
            }
        }
        return routes;
    }

    @Test
    public void pickingAStationShowsItsLineBadgesAndZone() {
        Main main = startMain();
        select(main.findViewById(R.id.sourceval), "Alexanderplatz");
        // Each badge of the chosen source station must show, while the other lines' badges and the
        // destination side, where nothing is picked, stay hidden.
        for (int id : new int[]{R.id.sU2, R.id.sU5, R.id.sU8, R.id.sS5, R.id.sS7, R.id.sS9, R.id.sBus}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.sU1, R.id.sU6, R.id.sS41, R.id.dU2, R.id.dzone}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        assertEquals("Zone A", ((TextView) main.findViewById(R.id.szone)).getText().toString());

        // Picking another station replaces the badges and zone instead of adding to them.
        select(main.findViewById(R.id.sourceval), "Bernau");
        assertEquals(View.GONE, main.findViewById(R.id.sU2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sS2).getVisibility());
        assertEquals("Zone C", ((TextView) main.findViewById(R.id.szone)).getText().toString());
    }

    @Test
    public void searchSortsByChangesOrByStops() {
        Main main = startMain();
        // Clicking the sort button before the search sets the order the search uses.
        main.findViewById(R.id.byChanges).performClick();
        List<String> byChanges = routes(search(main, "Pankow", "Zoologischer Garten"));
        assertEquals("U2 Pankow-Zoologischer Garten,|Changes: 0|Stops: 19", byChanges.get(0));
        assertEquals("S2 Pankow-Friedrichstraße,S5 Friedrichstraße-Zoologischer Garten,|Changes: 1|Stops: 10",
                byChanges.get(1));

        // Switching to sorting by stops on the same Main and searching again opens a new RouteList
        // with the other order.
        main.findViewById(R.id.byStops).performClick();
        // the S42 leg runs from ring stop 27 past 1 to 3
        List<String> byStops = routes(search(main, "Pankow", "Zoologischer Garten"));
        assertEquals("U2 Pankow-Schönhauser Allee,S42 Schönhauser Allee-Westhafen,"
                + "U9 Westhafen-Zoologischer Garten,|Changes: 2|Stops: 9", byStops.get(0));
        // Ten routes match the default Global.limit of 10, and Global.counter holds that count as
        // text.
        assertEquals(10, byStops.size());
        assertEquals("10", Global.counter);
    }

    @Test
    public void searchFindsTwoChangeRoutesWhereNoLineMeetsBoth() {
        Main main = startMain();
        List<String> routes = routes(search(main, "Uhlandstraße", "Hönow"));
        assertEquals("U1 Uhlandstraße-Warschauer Straße,S5 Warschauer Straße-Wuhletal,U5 Wuhletal-Hönow,"
                + "|Changes: 2|Stops: 23", routes.get(0));
        // Every route listed needs two changes, so no route with fewer changes exists for this
        // pair.
        for (String route : routes) {
            assertTrue(route, route.contains("Changes: 2"));
        }
    }

    @Test
    public void limitSpinnerCapsTheRoutes() {
        Main main = startMain();
        ((Spinner) main.findViewById(R.id.limitSpinner)).setSelection(2);
        assertEquals(200, routes(search(main, "Pankow", "Zoologischer Garten")).size());
        ((Spinner) main.findViewById(R.id.limitSpinner)).setSelection(1);
        assertEquals(20, routes(search(main, "Pankow", "Zoologischer Garten")).size());
    }

    @Test
    public void searchWithoutBothStationsAsksForThem() {
        Main main = startMain();
        select(main.findViewById(R.id.sourceval), "Pankow");
        main.searchButton(null);
        assertEquals(main.getString(R.string.MainSelStations), ShadowToast.getTextOfLatestToast());
        // Drains every started intent; the location permission request has no component, which
        // String.valueOf turns into "null" instead of throwing.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(RouteList.class.getName(), String.valueOf(started.getComponent()));
        }
        // started without a destination, the route screen closes before it searches
        RouteList routeList = Robolectric.buildActivity(RouteList.class).create().get();
        // The route screen closes itself and shows the same prompt as Main.
        assertTrue(routeList.isFinishing());
        assertEquals(main.getString(R.string.MainSelStations), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringLegListsItsStationsAcrossTheEndOfTheRing() {
        Main main = startMain();
        ListView routes = search(main, "Westhafen", "Schönhauser Allee");
        // Row 2 is the S41 leg, and clicking it opens the line details for that leg alone.
        assertEquals("S41", row(routes, 2).get("1"));
        routes.performItemClick(null, 2, 2);
        LineDetails details = next((RouteList) routes.getContext(), LineDetails.class).get();
        ListView list = details.findViewById(R.id.lineDetails);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(row(list, i).get("name"));
        }
        // Only the leg's stations are listed, between empty rows at each end.
        assertEquals(List.of("", "Westhafen", "Wedding", "Gesundbrunnen", "Schönhauser Allee", ""), names);
        assertEquals("Westhafen to Schönhauser Allee", details.getTitle().toString());
    }

    @Test
    public void lineButtonListsTheLineAndAStationItsLinesWithOtherNames() {
        Main main = startMain();
        main.U2Button(null);
        LineDetails details = next(main, LineDetails.class).get();
        TextView header = details.findViewById(R.id.lineHeader);
        // The header names the line with its two end stations and takes the line's colour.
        assertEquals("U2 (Pankow -> Ruhleben)", header.getText().toString());
        assertEquals(details.getColor(R.color.U2), ((ColorDrawable) header.getBackground()).getColor());
        ListView list = details.findViewById(R.id.lineDetails);
        assertEquals("Pankow", row(list, 1).get("name"));
        // Keys "k1" and "r2" of a station row hold the padded names of other lines at that
        // station.
        assertEquals(" S2 ", row(list, 1).get("k1"));
        assertEquals(" S85 ", row(list, 1).get("r2"));
        assertEquals("Ruhleben", row(list, list.getCount() - 2).get("name"));

        // Kaiserdamm is found by name rather than by a fixed position; if it were missing the loop
        // would run past the end and fail on a null row.
        int kaiserdamm = 1;
        while (!row(list, kaiserdamm).get("name").equals("Kaiserdamm")) {
            kaiserdamm++;
        }
        list.performItemClick(null, kaiserdamm, kaiserdamm);
        StationDetails station = next(details, StationDetails.class).get();
        assertEquals("Kaiserdamm", station.getTitle().toString());
        ListView lines = station.findViewById(R.id.listStationDetails);
        List<String> rows = new ArrayList<>();
        // Each row after the first joins the line in "1" with the note in "2", which names the
        // other station the ring lines reach Kaiserdamm through.
        for (int i = 1; i < lines.getCount(); i++) {
            rows.add(row(lines, i).get("1") + " " + row(lines, i).get("2"));
        }
        assertEquals(List.of("U2 ", "S41 via Messe Nord/ICC", "S42 via Messe Nord/ICC", "S46 via Messe Nord/ICC"), rows);
    }

    @Test
    public void ringLineShowsItsDirectionAndTheOtherNameOfAStation() {
        Main main = startMain();
        main.S42Button(null);
        LineDetails details = next(main, LineDetails.class).get();
        // A ring line shows its direction in the header where other lines show their end stations.
        assertEquals("S42 (counterclockwise)", ((TextView) details.findViewById(R.id.lineHeader)).getText().toString());
        ListView list = details.findViewById(R.id.lineDetails);
        // The 27 ring stations plus an empty row at each end.
        assertEquals(1 + 27 + 1, list.getCount());
        assertEquals("Gesundbrunnen", row(list, 1).get("name"));
        assertEquals("Wedding", row(list, 2).get("name"));
        assertEquals("Messe Nord/ICC", row(list, 7).get("name"));
    }

    @Test
    public void nearbyPicksTheClosestStationOrSaysThereIsNoFix() {
        // With the permission granted but no last known location set, the nearby button can only
        // report that no position is available.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Main main = startMain();
        main.findViewById(R.id.sourceButton).performClick();
        assertEquals(main.getString(R.string.MainGeoNotAvailable), ShadowToast.getTextOfLatestToast());

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.5060);
        here.setLongitude(13.3330);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The network provider's last known location is what the nearby buttons read, so setting
        // it lets the destination button pick the closest station and say so in a toast.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        main.findViewById(R.id.destinationButton).performClick();
        idle();
        assertEquals("Zoologischer Garten", ((Spinner) main.findViewById(R.id.destinationval)).getSelectedItem());
        assertEquals(String.format(main.getString(R.string.MainNearbyDest), "Zoologischer Garten"),
                ShadowToast.getTextOfLatestToast());
        // standing by the station, its distance is below 0.001 degrees
        here.setLatitude(52.5066);
        here.setLongitude(13.3323);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        main.findViewById(R.id.sourceButton).performClick();
        idle();
        assertEquals("Zoologischer Garten", ((Spinner) main.findViewById(R.id.sourceval)).getSelectedItem());

        // a long press shows the station in a map app
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:52.5069,13.3323"));
        // Registers an activity for exactly this geo intent so the package manager can resolve it
        // when the long press starts it.
        ResolveInfo mapApp = new ResolveInfo();
        mapApp.activityInfo = new ActivityInfo();
        mapApp.activityInfo.packageName = "maps";
        mapApp.activityInfo.name = "maps.Map";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(map, mapApp);
        main.findViewById(R.id.destinationButton).performLongClick();
        assertEquals("geo:52.5069,13.3323", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void enhancedStationSearchPicksFromAFilteredList() throws Exception {
        // Set before Main starts, "E" makes typeSource open the LineDetails picker instead of the
        // suggestion field.
        Global.toggleEnhStationSearch = "E";
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.typeSource(null);
        // Main is stopped so that restarting it later runs the code that takes over the station
        // chosen in the picker.
        controller.pause().stop();
        LineDetails details = next(main, LineDetails.class).get();
        assertEquals(main.getString(R.string.MainTypeSelectS), details.getTitle().toString());
        ListView list = details.findViewById(R.id.lineDetails);
        ((EditText) details.findViewById(R.id.lineEditText)).setText("zoo");
        // The list does not narrow at once, so the loop sleeps and idles the main looper until one
        // row remains, giving up after 200 rounds.
        for (int i = 0; i < 200 && list.getCount() != 1; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Zoologischer Garten", row(list, 0).get("name"));
        // a long press shows the map, and does not pick the station too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View station = list.getChildAt(0);
        int x = station.getWidth() / 2, y = station.getHeight() / 2;
        // Down and up two seconds apart, past the long-press timeout, make a long press rather
        // than a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The long press leaves the picker open, so it did not also pick the station.
        assertFalse(details.isFinishing());
        // A plain click picks the station and closes the picker, and restarting Main shows it in
        // the source spinner.
        list.performItemClick(null, 0, 0);
        assertTrue(details.isFinishing());
        controller.restart();
        assertEquals("Zoologischer Garten", ((Spinner) main.findViewById(R.id.sourceval)).getSelectedItem());
    }
}
