/*
 * Drives both line filters through their screens as a user would: FilterLines, whose Save writes
 * to the berlin2 database and changes later searches from Main, and InPlaceFilterLines, which only
 * narrows the routes a RouteList already holds. Each test clicks the row of line "b1" three times
 * to show that switching it back on removes the exclusion and switching it off again adds it once,
 * without a duplicate. The covered screen is then restarted through its controller so its start
 * code runs again, and menu icons are compared by the drawable resource they were created from.
 */
package com.norlarix.berlinsubway;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

public class FilterTest extends AppTest {

    /** The row of a line in a filter screen, as the screen shows it. */
    static View row(ListView list, String line) {
        // Finds the row by its "line" value instead of a fixed position, and asks the adapter for
        // a new view with a null convertView, so the returned row carries whatever click handling
        // SpAdapter attaches; an unknown line ends the test with the line key as message.
        for (int i = 0; i < list.getCount(); i++) {
            if (line.equals(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("line"))) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(line);
    }

    /**
     * Drawable has no public way to say which resource it came from, so the Robolectric shadow
     * supplies the id that the assertions compare with R.drawable values.
     */
    static int icon(Menu menu, int item) {
        return shadowOf(menu.findItem(item).getIcon()).getCreatedFromResId();
    }

    @Test
    public void lineSwitchedOffAndSavedIsLeftOutOfLaterSearches() {
        // The controller is kept so Main can be paused, stopped and later restarted, as Android
        // does while another screen covers it.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.filterLines(null);
        // Main is stopped before FilterLines is built, matching the order Android uses when the
        // new screen starts on top.
        controller.pause().stop();
        ActivityController<FilterLines> filter = next(main, FilterLines.class);
        ListView lines = filter.get().findViewById(R.id.listLines);
        // One row per entry of Global.lineinclusion, 31 lines as loaded at start.
        assertEquals(31, lines.getCount());
        ToggleButton u2 = row(lines, "b1").findViewById(R.id.onoff);
        assertTrue(u2.isChecked());
        // Off adds "b1" to Global.linesExcluded, on removes it, and off again leaves exactly one
        // entry.
        u2.performClick();
        assertEquals(List.of("b1"), Global.linesExcluded);
        u2.performClick();
        assertEquals(List.of(), Global.linesExcluded);
        u2.performClick();
        assertEquals(List.of("b1"), Global.linesExcluded);
        filter.get().onOptionsItemSelected(new RoboMenuItem(R.id.filterSave));
        assertTrue(filter.get().isFinishing());

        // Reads the saved value straight from the database file rather than from Global, so it
        // checks what Save actually stored; flag 0 is OPEN_READWRITE.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("berlin2").getPath(), null, 0);
        try (Cursor c = db.rawQuery("SELECT include FROM lines WHERE line = ?", new String[]{"b1"})) {
            c.moveToFirst();
            assertEquals("OFF", c.getString(0));
        }
        db.close();

        // restart runs Main's restart and start code, after which its filter button is expected to
        // show the geared drawable.
        controller.restart();
        ImageButton icon = main.findViewById(R.id.filter);
        assertEquals(R.drawable.geared, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Sorting by changes would put a direct U2 route first for this pair, so its absence below
        // shows the saved filter took effect.
        main.findViewById(R.id.byChanges).performClick();
        ListView routes = RouteTest.search(main, "Pankow", "Zoologischer Garten");
        for (String route : RouteTest.routes(routes)) {
            assertFalse(route, route.contains("U2"));
        }
        // The list's context is the RouteList activity that search built and started.
        RouteList routeList = (RouteList) routes.getContext();
        // onPrepareOptionsMenu sets the icons, so the route menu is inflated into a MenuBuilder
        // and prepared by hand to read them.
        Menu menu = new MenuBuilder(routeList);
        routeList.getMenuInflater().inflate(R.menu.route_list, menu);
        routeList.onPrepareOptionsMenu(menu);
        // The saved filter shows as geared on filterLin, while filterRoutesLin keeps the plain
        // filter icon because nothing was excluded in place.
        assertEquals(R.drawable.geared, icon(menu, R.id.filterLin));
        assertEquals(R.drawable.filter, icon(menu, R.id.filterRoutesLin));
    }

    @Test
    public void uncheckedLineHidesTheRoutesThatUseIt() {
        Main main = startMain();
        // With routes sorted by changes, the direct U2 route comes first, which the assertion
        // below relies on.
        main.findViewById(R.id.byChanges).performClick();
        ActivityController<RouteList> screen = RouteTest.searchScreen(main, "Pankow", "Zoologischer Garten");
        RouteList routeList = screen.get();
        ListView routes = routeList.findViewById(R.id.listRoutes);
        // The route count before filtering, compared with the count after it.
        int all = RouteTest.routes(routes).size();
        assertTrue(RouteTest.routes(routes).get(0).startsWith("U2 "));

        routeList.onOptionsItemSelected(new RoboMenuItem(R.id.filterRoutesLin));
        screen.pause().stop();
        ActivityController<InPlaceFilterLines> filter = next(routeList, InPlaceFilterLines.class);
        ListView lines = filter.get().findViewById(R.id.listLines);
        // One row for each line used by the routes found, taken from Global.routesLines.
        assertEquals(Global.routesLines.size(), lines.getCount());
        CheckBox u2 = row(lines, "b1").findViewById(R.id.checkBox);
        // This screen shows a checkbox in each row where FilterLines shows a switch.
        assertEquals(View.VISIBLE, u2.getVisibility());
        u2.performClick();
        assertEquals(List.of("b1"), Global.routesLinesExcl);
        u2.performClick();
        assertEquals(List.of(), Global.routesLinesExcl);
        u2.performClick();
        assertEquals(List.of("b1"), Global.routesLinesExcl);
        // Destroying the filter screen and restarting RouteList makes the route screen apply
        // Global.routesLinesExcl to its rows.
        filter.pause().stop().destroy();

        screen.restart();
        List<String> shown = RouteTest.routes(routes);
        assertTrue(shown.size() < all);
        for (String route : shown) {
            assertFalse(route, route.contains("U2"));
        }
        Menu menu = new MenuBuilder(routeList);
        routeList.getMenuInflater().inflate(R.menu.route_list, menu);
        routeList.onPrepareOptionsMenu(menu);
        // Once a line is excluded in place, filterRoutesLin shows the filtered drawable.
        assertEquals(R.drawable.filtered, icon(menu, R.id.filterRoutesLin));

        screen.pause().stop();
        // Built without an intent, the screen fills its rows from Global.routesLines and
        // Global.routesLinesExcl alone, so "b1" still comes up unchecked.
        filter = Robolectric.buildActivity(InPlaceFilterLines.class).setup();
        lines = filter.get().findViewById(R.id.listLines);
        u2 = row(lines, "b1").findViewById(R.id.checkBox);
        assertFalse(u2.isChecked());
        // Checking the line again clears the exclusion, so after the restart the full route count
        // returns.
        u2.performClick();
        screen.restart();
        assertEquals(all, RouteTest.routes(routes).size());
    }
}
