/*
 * Copies a bundled SQLite database from the app assets into the app's database directory, then
 * answers station, line, route, nearby-station and settings queries against it, exchanging inputs
 * and results through static fields of Global. The order of calls matters: createDataBase, then
 * openDataBase, which sets the DB connection every query method uses, then createEmptyRoutetables
 * on that connection before searchRoutes. searchRoutes builds two filtered temporary connection
 * tables, calls directRoute for each line the source and destination share and indirectRoute for
 * each pair of differing lines, and each route is written as leg rows plus one header row. It then
 * reads the headers back sorted and expands them into display rows. Instance fields such as
 * counter, dupCheck, routeLines and the line codes fline, tline and dirline carry state between
 * these methods, and dupCheck accumulates for the life of the instance.
 */
package com.norlarix.berlinsubway;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DBOps extends SQLiteOpenHelper {

	/**
	 * Initial value is replaced by the result of getDatabasePath in checkDataBase, copyDataBase
	 * and openDataBase before each use; being static, the last assigned path is shared by all
	 * instances.
	 */
	private static String DB_PATH = "/data/data/com.norlarix.berlinsubway/databases/";
	/**
	 * Used both as the asset file name to copy and as the database file name, so the helper and
	 * the copy step always point at the same file.
	 */
	private static String DB_NAME = "berlin2";
	/**
	 * Connection opened by openDataBase, separate from the helper's own connection from
	 * getWritableDatabase; it is null until openDataBase runs, and every query method below
	 * dereferences it.
	 */
	private SQLiteDatabase DB;
	private final Context myContext;
	/**
	 * Passed to the helper constructor; when it is higher than the version stored in the file, the
	 * next getWritableDatabase call runs onUpgrade, which recopies the asset.
	 */
	private static int DB_VERSION = 1;		//	UPDATE THIS WHEN YOU UPDATE THE DATABASE, NEW DB WILL BE USED IN THE NEXT UPGRADE
	/**
	 * Reused by searchRoutes for each result row it builds; every row uses the keys "1" to "6" and
	 * "rL".
	 */
	HashMap<String, String> map;
	ArrayList<HashMap<String, String>> mylist2;
	/**
	 * Working values for the route methods: searchRoutes sets dirline before directRoute and fline
	 * and tline before indirectRoute, which read them as fields rather than parameters.
	 */
	String dirlinnam = "";
	String fline = "";
	String tline = "";
	String flinnam = "";
	String tlinnam = "";
	String dirline = "";
	String constnname = "";
	String constn = "";
	String sstnr = "";
	String dstnr = "";
	String sname = "";
	String dname = "";
	/**
	 * Key linking a routelist header to its routelistdet legs; route methods increment it before
	 * writing a route, and searchRoutes then reuses it to count the rows it reads back.
	 */
	int counter = 0;
	int stops = 0;
	int changes = 0;
	/**
	 * Offset added to a position on a ring line when travel wraps past the end; with a source at
	 * 25 and a target at 3, the target becomes 30, giving 5 stops.
	 */
	int circle = 27;
	/**
	 * Line codes treated as rings by the wrap checks; searchRoutes appends m1 and n1 on each call,
	 * which does not affect the contains checks.
	 */
	List<String> circleline = new ArrayList<String>();
	/**
	 * Keys of routes already stored; directRoute keys on the first letter of the line code,
	 * indirectRoute on line-code initials plus connecting station codes. This class never clears
	 * it, so keys persist across searches made through the same instance.
	 */
	List<String> dupCheck = new ArrayList<String>();
	/**
	 * Comma-joined line codes of the route being built; updateRouteListDet prepends to it and
	 * updateRouteListHeader stores and empties it, so all legs of a route must be written before
	 * its header.
	 */
	String routeLines = "";
	/***
	 * Constructor Takes and keeps a reference
	 * of the passed context in order to access to the application assets and
	 * resources.
	 * 
	 * @param context
	 */
	public DBOps(Context context) {
		// A null cursor factory selects the default; because the helper uses DB_NAME,
		// getWritableDatabase opens and version-checks the same file that copyDataBase writes.
		super(context, DB_NAME, null, DB_VERSION);
		// Kept for asset access, database path lookup and string resources used to label results.
		this.myContext = context;
	}

	/**
	 * DB Upgrade Method, checks if DB version has changed i.e. if any data has changed. 
	 * If it has, then existing database is deleted and a new DB is copied.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.i(this.getClass().getSimpleName(), "Inside OnUpgrade");
		// Removes the current file under DB_NAME so the copy below writes a fresh asset over the
		// same path, discarding any rows written since, such as userparams and line inclusion
		// changes.
		myContext.deleteDatabase(DB_NAME);
		Log.i(this.getClass().getSimpleName(), "Existing Database Deleted");
		
		try {
			
			Log.i(DBOps.class.getName(),	"Upgrading database from version " + oldVersion	+ " to " + newVersion);
			Log.i(this.getClass().getSimpleName(), "Copy Database Method called from onUpgrade");
			copyDataBase();
			
		} catch (IOException e) {

			// Wraps the IOException in an unchecked Error, so the failure propagates out of the
			// helper's upgrade path instead of being handled here.
			throw new Error("Error copying database");

		}
	}

	/**
	 * Nothing to create here, the database is copied from the assets.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {


	}

	/***
	 * Creates a empty database on the system and rewrites it with your own
	 * database. DB VERSION is checked as well if it has increased then the Database is copied again, overriding the existing one.
	 * */
	
	public void createDataBase() throws IOException {
		
		Log.i(this.getClass().getSimpleName(), "Check if DB already exists");
		// Probes by trying to open the file read-only; see checkDataBase.
		boolean dbExist = checkDataBase();

		if (dbExist) {
			Log.i(this.getClass().getSimpleName(), "DB Already exists");
			Log.i(this.getClass().getSimpleName(), "Get Writable Database called to check if DBVERSION has increased and if DB needs copying");
			// The file exists, so this call only serves to compare DB_VERSION with the stored
			// version and run onUpgrade when it is higher.
			this.getWritableDatabase();
			
		} else {
			
			Log.i(this.getClass().getSimpleName(), "DB Does not Exist, to be created");
			// By calling this method and empty database will be created into
			// the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.
			
			Log.i(this.getClass().getSimpleName(), "Get Writable Database being called to create empty DB file");
			this.getWritableDatabase();
			
			// Releases the helper's connection to the freshly created empty file before
			// copyDataBase overwrites its bytes.
			close();
			try {

				Log.i(this.getClass().getSimpleName(), "Copy Database being called from createDB");
				copyDataBase();

			} catch (IOException e) {

				throw new Error("Error copying database");

			}
		}

	}

	/***
	 * Check if the database already exists
	 * @return true if it exists, false if it doesn't
	 */
	
	private boolean checkDataBase() {
		
		SQLiteDatabase checkDB = null;

		// Resolves the real database path through the context rather than relying on the fixed
		// initial string.
		DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();

		try {

			// A missing or unreadable file raises SQLiteException, which is caught below, leaving
			// checkDB null.
			checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {

			// database does't exist yet.

		}

		if (checkDB != null) {

			checkDB.close();

		}

		// A successful open alone counts as existence; the probe connection has already been
		// closed above so no handle leaks.
		return checkDB != null;
	}

	/***
	 * Open the asset DB from the assets folder and copy it to the android system folder.
	 * 
	 * */
	
	private void copyDataBase() throws IOException {

		Log.i(this.getClass().getSimpleName(), "Inside copyDatabase");
		// The asset carries the same name as the target database file.
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();

		OutputStream myOutput = new FileOutputStream(DB_PATH);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;

		// read returns -1 at end of stream, so the loop ends there; each pass copies at most 1024
		// bytes.
		while ((length = myInput.read(buffer)) > 0) {

			myOutput.write(buffer, 0, length);

		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
		Log.i(this.getClass().getSimpleName(), "Copy Database completed");

	}

	/***
	 * Open the database
	 * @throws SQLException
	 */
	
	public void openDataBase() throws SQLException {

		Log.i(this.getClass().getSimpleName(), "Inside openDatabse DB being opened");
		// Open the database
		DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
		// Opened read-write because the route and settings methods create temporary tables and
		// write rows.
		DB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		Log.i(this.getClass().getSimpleName(), "DB opened");

	}

	/***
	 * Close the database
	 */
	
	@Override
	public synchronized void close() {

		Log.i(this.getClass().getSimpleName(), "Inside close, DB being closed");
		// DB is null when openDataBase was never called, so only the helper's connection is closed
		// in that case.
		if (DB != null) {

			DB.close();

		}

		// Closes the helper's own connection obtained through getWritableDatabase.
		super.close();
		Log.i(this.getClass().getSimpleName(), "Database Closed");

	}

	/**
	 * Fetch stations details when user has selected a station from the Spinner
	 */
	
	public void spinnerStationSelect() {

		// These locals stay empty when no station matches, so the chosen Global fields are cleared
		// rather than keeping a previous selection.
		String stn = "";
		String lat = "";
		String lon = "";
		String zone = "";
		String xcoord = "";
		String ycoord = "";
		List<String> lincodes = new ArrayList<String>();
		String lincode = "";
		String spinstationname = "";

		// Global.spinner picks which selection is looked up: S for source, D for destination; any
		// other value leaves the name empty and writes nothing at the end.
		if (Global.spinner.equals("S")) {

			spinstationname = Global.sname;

		}

		if (Global.spinner.equals("D")) {

			spinstationname = Global.dname;

		}

		String query = "SELECT * FROM stations where name = ?";
		// The name is bound as a parameter; only the first matching row is used.
		Cursor cursor = DB.rawQuery(query, new String[] { String.valueOf(spinstationname) });
		if (cursor != null) {

			if (cursor.moveToFirst()) {

				stn = cursor.getString(cursor.getColumnIndex("stn"));
				lat = cursor.getString(cursor.getColumnIndex("latitude"));
				lon = cursor.getString(cursor.getColumnIndex("longitude"));
				zone = cursor.getString(cursor.getColumnIndex("zone"));
				xcoord = cursor.getString(cursor.getColumnIndex("x"));
				ycoord = cursor.getString(cursor.getColumnIndex("y"));
				// Global.linesAll must already be filled, which fetchLineInclusion does; each line
				// code is also a column of stations holding the station's position on that line.
				int i = Global.linesAll.size();

				for (int o = 0; o < i; o++) {

					lincode = Global.linesAll.get(o);

					// A non-empty position column means the station lies on that line; lines
					// listed in Global.linesExcluded are left out of the result.
					if (!cursor.getString(cursor.getColumnIndex(lincode)).equals("") && !Global.linesExcluded.contains(lincode)) {

						lincodes.add(lincode);

					}
				}

			} else {

				stn = "";
				lat = "";
				lon = "";
				zone = "";
				xcoord = "";
				ycoord = "";
			}

			cursor.close();

		} else {
			
			stn = "";
			lat = "";
			lon = "";
			zone = "";
			xcoord = "";
			ycoord = "";
		}

		if (Global.spinner.equals("S")) {

			// Publishes the station code, its usable lines, coordinates and zone to the source
			// fields; searchRoutes later reads Global.sline and Global.dline.
			Global.sstn = stn;
			Global.sline = lincodes;
			Global.slat = lat;
			Global.slon = lon;
			Global.szone = zone;
			Global.sx = xcoord;
			Global.sy = ycoord;
		}

		if (Global.spinner.equals("D")) {

			Global.dstn = stn;
			Global.dline = lincodes;
			Global.dlat = lat;
			Global.dlon = lon;
			Global.dzone = zone;
			Global.dx = xcoord;
			Global.dy = ycoord;

		}
	}

	/**
	 * Search for Routes between Source and Destination
	 * @return the array of maps containing the details of the routes
	 */
	
	public ArrayList<HashMap<String, String>> searchRoutes() {

		// A fresh result list per call, so earlier results are not mixed in.
		mylist2 = new ArrayList<HashMap<String, String>>();
		map = new HashMap<String, String>();
		List<String> sline = new ArrayList<String>();
		List<String> dline = new ArrayList<String>();
		// Reset here; updateRouteListDet adds each line used by a stored route to
		// Global.routesLines.
		Global.routesLines = new ArrayList<String>();
		Global.routesLinesExcl = new ArrayList<String>();
		Global.linefiltration = new ArrayList<HashMap<String, String>>();
		int i = 0;
		int o = 0;
		String s = "";
		String d = "";


		// A null source line list leaves i at 0, so both search loops below do nothing for it.
		if (Global.sline != null) {

			sline = Global.sline;
			i = sline.size();

		}

		if (Global.dline != null) {

			dline = Global.dline;
			o = dline.size();

		}

		// below are the exceptions where line needs to be renamed (as per the input DB) in order to account for
		// circularity, which is handled through "stn" value from DB for now,
		//the exceptions also need to be added to below variable: circleline
		// m1 Clockwise
		// n1 Counterclockwise

		circleline.add("m1");
		circleline.add("n1");

		// Turns a list's text form into an SQL IN list: [m1, n1] becomes "[m1, n1]", then "('m1','
		// n1')", and after removing spaces "('m1','n1')"; an empty list gives "('')".
		String excl = Global.linesExcluded.toString();
		if (excl != null && !excl.equals("")) {

			excl = excl.replace("[", "('");
			excl = excl.replace("]", "')");
			excl = excl.replace(",", "','");
			excl = excl.replace(" ", "");

		} else {

			excl = "(' ')";

		}

		// Same conversion for the source lines, e.g. [a1] gives "('a1')".
		s = sline.toString();
		if (s != null && !s.equals("")) {

			s = s.replace("[", "('");
			s = s.replace("]", "')");
			s = s.replace(",", "','");
			s = s.replace(" ", "");

		} else {

			s = "(' ')";

		}

		// Temporary table of connections leaving any source line where neither end is excluded;
		// indirectRoute joins it with tconnections for two-change routes.
		String temptblCreate = "CREATE TEMPORARY TABLE fconnections AS SELECT * FROM connections WHERE fline in " + s + " AND fline NOT IN " + excl + " AND tline NOT IN " + excl;
		DB.execSQL(temptblCreate);
		d = dline.toString();


		if (d != null && !d.equals("")) {

			d = d.replace("[", "('");
			d = d.replace("]", "')");
			d = d.replace(",", "','");
			d = d.replace(" ", "");

		} else {

			d = "(' ')";

		}

		// Temporary table of connections arriving at any destination line, filtered by the same
		// exclusion list.
		temptblCreate = "CREATE TEMPORARY TABLE tconnections AS SELECT * FROM connections WHERE tline in " + d + " AND fline NOT IN " + excl + " AND tline NOT IN " + excl;
		DB.execSQL(temptblCreate);
		// Cleared so a value from an earlier search cannot leak into this one.
		dirline = "";

		/* Needs a bit of an explanation...
		 * 1st we check the array from the source spinner, by iterating through all the lines of the selected station,
		 * The outer loop does that.
		 * In the inner loop we iterate through all the lines of the destination station and check for "if (sline.get(s).equals(dline.get(d)))",
		 * in other words we check if Source line matches Dest line,
		 * if yes then the get the direct route using directroute method. 
		 */

		for (int s2 = 0; s2 < i; s2++) {

			if (sline.get(s2) != null && !sline.get(s2).equals("")) {

				for (int d2 = 0; d2 < o; d2++) {

					if (dline.get(d2) != null && !dline.get(d2).equals("")) { 
						
						if (sline.get(s2).equals(dline.get(d2))) {

							// directRoute reads the shared line from this field, not from a
							// parameter.
							dirline = sline.get(s2);

							if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "line: " +  dirline); }
							directRoute(); 

						}

					}
				}
			}
		}

		/* Needs a bit of an explanation...
		 * 1st we check the array from the source spinner, by iterating through all the lines of the selected station,
		 * The outer loop does that.
		 * In the inner loop we iterate through all the lines of the destination station and check for "if (!sline.get(s).equals(dline.get(d)))",
		 * in other words we check if Source line doesn't match Dest line,
		 * if it doesn't then get the FROM Line (break) and TO Line (connect), 
		 * finally we pass that to the indirectroute method to get the route. 
		 */		

		for (int s2 = 0; s2 < i; s2++) {

			if (sline.get(s2) != null && !sline.get(s2).equals("")) { 

				for (int d2 = 0; d2 < o; d2++) { 

					if (dline.get(d2) != null && !dline.get(d2).equals("")) { 

						// Both codes are reset for every pair; indirectRoute reads them from these
						// fields.
						fline = "";
						tline = "";
						if (!sline.get(s2).equals(dline.get(d2))) {

							fline = sline.get(s2);
							tline = dline.get(d2);

							if (Global.log == 1) { Log.i(this.getClass().getSimpleName(), "Fline: " + fline + " Tline: " + tline); }

							indirectRoute(); 

						}

					}
				}
			}
		}

		// Title row placed first in the result, using resource strings as column headings.
		map = new HashMap<String, String>();
		map.put("1", myContext.getResources().getString(R.string.sRline));
		map.put("2", myContext.getResources().getString(R.string.sRfrom));
		map.put("3", myContext.getResources().getString(R.string.sRto));
		map.put("4", "");
		map.put("5", "");
		map.put("6", "");
		map.put("rL", "");
		mylist2.add(map);
		// From here counter numbers the routes in display order instead of serving as a storage
		// key.
		counter = 0;


		String snipp = "";
		// CAST is needed because the values were inserted as quoted text, and text would sort "10"
		// before "9"; sortByChanges is checked second, so it wins when both flags are Y. LIMIT
		// caps the number of routes by Global.limit.
		if (Global.sortByStops.equals("Y")) { snipp = "SELECT * FROM routelist ORDER BY CAST(stops AS INTEGER), CAST(changes AS INTEGER) LIMIT " + Global.limit; }
		if (Global.sortByChanges.equals("Y")) { snipp = "SELECT * FROM routelist ORDER BY CAST(changes AS INTEGER), CAST(stops AS INTEGER) LIMIT " + Global.limit; }
		int stps = 0;
		int chngs = 0;
		String rL = "";

		if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Start read Routes from Temp table"); }
		Cursor cursor = DB.rawQuery(snipp, null);

		if (cursor != null) {

			while (cursor.moveToNext()) {

				// Display number, independent of the stored key cntr used to fetch this route's
				// legs.
				counter++;
				String cntr = cursor.getString(cursor.getColumnIndex("counter"));
				String chng = cursor.getString(cursor.getColumnIndex("changes"));
				String stop = cursor.getString(cursor.getColumnIndex("stops"));
				String rLn = cursor.getString(cursor.getColumnIndex("routeLines"));

				chngs = Integer.parseInt(chng);
				stps = Integer.parseInt(stop);
				rL = rLn;
				
				// Each route expands into a title row with its number, one row per leg, a totals
				// row and an empty spacer row, all carrying the route's line list under rL.
				map = new HashMap<String, String>();
				map.put("1", "");
				map.put("2", String.format(myContext.getResources().getString(R.string.sRCounter),counter));
				map.put("3", "");
				map.put("4", "");
				map.put("5", "");
				map.put("6", "");
				map.put("rL", rLn);
				mylist2.add(map);
				// Legs are matched by the stored key, which is the counter value the route methods
				// wrote.
				Cursor cursor5 = DB.rawQuery("SELECT * FROM routelistdet WHERE counter = '" + cntr + "'", null);

				if (cursor5 != null) {

					while (cursor5.moveToNext()) {

						String linnam = cursor5.getString(cursor5.getColumnIndex("linnam"));
						String sname = cursor5.getString(cursor5.getColumnIndex("sname"));
						String dname = cursor5.getString(cursor5.getColumnIndex("dname"));
						String sstnr = cursor5.getString(cursor5.getColumnIndex("sstnr"));
						String dstnr = cursor5.getString(cursor5.getColumnIndex("dstnr"));
						String line = cursor5.getString(cursor5.getColumnIndex("line"));

						map = new HashMap<String, String>();
						map.put("1", linnam);
						map.put("2", sname);
						map.put("3", dname);
						map.put("4", sstnr);
						map.put("5", dstnr);
						map.put("6", line);
						map.put("rL", rLn);
						mylist2.add(map);
					}
					cursor5.close();

				}

				// Totals row built from the raw text values of the header.
				map = new HashMap<String, String>();
				map.put("1", "");
				map.put("2", String.format(myContext.getResources().getString(R.string.sRChanges),chng));
				map.put("3", String.format(myContext.getResources().getString(R.string.sRStops),stop));
				map.put("4", "");
				map.put("5", "");
				map.put("6", "");
				map.put("rL", rLn);
				mylist2.add(map);

				map = new HashMap<String, String>();
				map.put("1", "");
				map.put("2", "");
				map.put("3", "");
				map.put("4", "");
				map.put("5", "");
				map.put("6", "");
				map.put("rL", rLn);
				mylist2.add(map);

			}

			cursor.close();

		}

		if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "End of reading Routes from Temp table"); }
		// Exposes the number of routes shown, as text.
		Global.counter = Integer.toString(counter);

		return mylist2;
	}
	
	/**
	 * Find the Indirect Routes between Source and Destinations
	 */
	
	private void indirectRoute() {

		if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Start Indirect Route class"); }
		

		// sstnr2 is the source's position on fline and dstnr2 the destination's on tline; sfline
		// holds the source's position on tline and dfline the destination's on fline, empty when
		// the station is not on that line.
		String sfline = "";
		String dfline = "";
		String flinnam = "";
		String tlinnam = "";
		String constname = "";
		String constnr = "";
		String constnr2 = "";
		String sstnr2 = "";
		String dstnr2 = "";
		int skip =0;

		//1st fetch all stations from DB where source or destination

		String query = "SELECT * FROM stations where stn = '" + Global.sstn + "' OR stn = '" + Global.dstn + "'";
		Cursor cursor = DB.rawQuery(query, null);

		if (cursor != null) {

			while (cursor.moveToNext()) {

				String st = cursor.getString(cursor.getColumnIndex("stn")); 

				if (st.equals(Global.sstn)) {

					sstnr2 = cursor.getString(cursor.getColumnIndex(fline));
					sfline = cursor.getString(cursor.getColumnIndex(tline));
				}

				if (st.equals(Global.dstn)) {

					dstnr2 = cursor.getString(cursor.getColumnIndex(tline)); 
					dfline = cursor.getString(cursor.getColumnIndex(fline));

				}

			}
			cursor.close();
		}

		//2nd fetch from LINES DB the line names for from and to lines

		cursor = DB.rawQuery("SELECT * FROM lines where line = '" + fline + "' or line = '" + tline + "'", null);

		if (cursor != null) {

			while (cursor.moveToNext()) {

				String li = cursor.getString(cursor.getColumnIndex("line"));

				if (li.equals(fline)) {

					flinnam = cursor.getString(cursor.getColumnIndex("name"));  

				}

				if (li.equals(tline)) {

					tlinnam = cursor.getString(cursor.getColumnIndex("name"));

				}

			}
			cursor.close();
		}

		//3rd fetch from connections DB the intermediate station connections on the from and to lines(break and connections)

		if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Reading One Change Connection"); }

		// Same list-to-IN conversion as in searchRoutes.
		String excl = Global.linesExcluded.toString();
		if (excl != null && !excl.equals("")) {

			excl = excl.replace("[", "('");
			excl = excl.replace("]", "')");
			excl = excl.replace(",", "','");
			excl = excl.replace(" ", "");

		} else {

			excl = "(' ')";

		}

		// One-change candidates: each row is a connection from fline to tline at the station in
		// constn, where the rider changes lines.
		cursor = DB.rawQuery("SELECT * FROM connections where fline = '" + fline + "' AND tline ='" + tline + "' AND fline NOT IN " + excl + " AND tline NOT IN " + excl, null);

		if (cursor != null) {

			while (cursor.moveToNext()) {

				String cn = cursor.getString(cursor.getColumnIndex("constn"));
				skip =0;

				// A change at the source or destination itself is not a real transfer, so it is
				// skipped.
				if (cn.equals(Global.sstn) || cn.equals(Global.dstn)) { 

					skip = 1;
					if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Skipped: connection same as source/dest: " + fline + tline + cn); } 

				}

				if (skip != 1) {

					//4th fetch from STATIONS DB the intermediate station details and its details on its own lines(break and connections)

					query = "SELECT * FROM stations where stn = '" + cn + "'";
					Cursor cursor2 = DB.rawQuery(query, null);

					if (cursor2 != null) {

						if (cursor2.moveToFirst()) {

							constname = cursor2.getString(cursor2.getColumnIndex("name"));
							constnr = cursor2.getString(cursor2.getColumnIndex(fline));
							constnr2 = cursor2.getString(cursor2.getColumnIndex(tline));

						}
						cursor2.close();


					}

					//5th check if the intermediate connections make sense and are appropriate for the given source/destination break and get off points,
					//particularly if they lie between the source break and get off points, then skip

					if (!dfline.equals("")) {

						int sstnr3 = Integer.parseInt(sstnr2);
						int dstnr3 = Integer.parseInt(dfline);
						int constnr3 = Integer.parseInt(constnr);

						if ((dstnr3 > sstnr3 && dstnr3 < constnr3) || (dstnr3 > constnr3 && dstnr3 < sstnr3)) {

							if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Skip: " + fline + " - " + tline); }
							continue;

						}
					}

					// Mirror check on tline: with transfer at 2, destination at 8 and the source
					// at 5 on tline, the rider could board tline at the source directly, so skip.
					if (!sfline.equals("")) { 

						int sstnr3 = Integer.parseInt(sfline);
						int dstnr3 = Integer.parseInt(dstnr2);
						int constnr3 = Integer.parseInt(constnr2);

						if ((sstnr3 > constnr3 && sstnr3 < dstnr3) || (sstnr3 > dstnr3 && sstnr3 < constnr3)) {

							if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Skip: " + fline + " - " + tline); }
							continue;

						}
					}

					// Requires both legs to move, i.e. the transfer is not at the same position as
					// the source on fline or the destination on tline.
					if (!sstnr2.equals(constnr) && !dstnr2.equals(constnr2)) {

						// Key is the first letter of each line code plus the transfer station;
						// fline k1 or k2 with tline a1 at station 120 both give "ka120", so the
						// second is treated as a duplicate.
						if (!dupCheck.contains(fline.substring(0, 1) + tline.substring(0, 1) + cn)) {

							dupCheck.add(fline.substring(0, 1) + tline.substring(0, 1) + cn); 

						} else { 

							if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Duplicate InDirect Route: " + fline + tline + cn); }
							continue;

						}

						// Starts a new stored route; changes counts transfers and stops is summed
						// at the end.
						counter++;
						changes = 0;
						stops = 0;
						sname = Global.sname;
						dname = Global.dname;

						//6th fetch the "real" source/destination vianames of the source/destination stations, which can be different from the main station name
						int vialistsize = Global.vialist.size(); 
						int s = 0; 
						for (int i = 0; i < vialistsize; i++) { 

							HashMap<String, String> mapxx = Global.vialist.get(i);
							String st2 = mapxx.get("stn");
							String li2 = mapxx.get("line");

							if (st2.equals(Global.sstn) && li2.equals(fline)) {

								sname = mapxx.get("vianame"); 
								s = s + 1;

							}

							if (st2.equals(Global.dstn) && li2.equals(tline)) {

								dname = mapxx.get("vianame");  
								s = s + 1;

							}

							if (s == 2) {

								break; 
							}

						}

						//7th update db with Line/source/final break/final get off on the from line
						String sfltemp=constnr;
						// On a ring line, a transfer position below the source position means
						// travel wraps: source 25, transfer 3 gives an end position of 30.
						if ((Integer.parseInt(sstnr2) > Integer.parseInt(constnr) && circleline.contains(fline))) { sfltemp = Integer.toString(Integer.parseInt(constnr)+circle); }
						updateRouteListDet(Integer.toString(counter), flinnam, sname, constname, sstnr2, sfltemp, fline);
						if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "InDir " + Integer.toString(counter) + "', '" + flinnam + "', '" + sname + "', '" + constname + "', '" + sstnr2 + "', '" + sfltemp + "', '" + fline); }

						//8th fetch the "real" source/destination vianames of the source/destination stations, which can be different from the main station name
						changes = changes +1;	
						for (int i = 0; i < vialistsize; i++) { 

							HashMap<String, String> mapxx = Global.vialist.get(i);
							String st2 = mapxx.get("stn");
							String li2 = mapxx.get("line");

							if (st2.equals(cn) && li2.equals(tline)) {

								constname = mapxx.get("vianame");
								break;
							}
						}

						//9th update db with Line/source/final break/final get off on the to line
						String ctltemp=dstnr2;
						// Same wrap rule for the tline leg ending at the destination.
						if ((Integer.parseInt(constnr2) > Integer.parseInt(dstnr2) && circleline.contains(tline))) { ctltemp = Integer.toString(Integer.parseInt(dstnr2)+circle); }
						updateRouteListDet(Integer.toString(counter), tlinnam, constname, dname, constnr2, ctltemp, tline);
						if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "InDir " + Integer.toString(counter) + "', '" + tlinnam + "', '" + constname + "', '" + dname + "', '" + constnr2 + "', '" + ctltemp + "', '" + tline); }

						//10th calculate the number of stops taken on both lines
						stops = (Math.abs(Integer.parseInt(sstnr2) - Integer.parseInt(sfltemp))) + (Math.abs(Integer.parseInt(constnr2) - Integer.parseInt(ctltemp))); 
						// Written after both legs so routeLines holds both line codes.
						updateRouteListHeader(Integer.toString(counter), changes, stops);

					}
				}
			}

			cursor.close();

		} else {

			if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "No One Change Connection found"); }

		}

		//11th check the same as above, but for 2 change connections
		//all the above remains the same, except we take the common (mutually exclusive) interim stations from the connections DB, 
		//in order to find which interim stations are connected to the from and to lines.

		if (Global.limit > 20 || counter < 20) {

			if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Reading Two Change Connections"); }

			// Joins the two temporary tables from searchRoutes on a middle line: change from fline
			// to ftline at fconstn, then from ftline to tline at tconstn.
			cursor = DB.rawQuery("SELECT f.fline AS 'ffline', f.tline AS 'ftline', f.constn AS 'fconstn', t.fline AS 'tfline', t.tline AS 'ttline', t.constn AS 'tconstn' FROM fconnections AS f JOIN tconnections AS t ON f.tline = t.fline WHERE ffline = '" + fline + "' AND ttline = '" + tline + "'", null);

			if (cursor != null) {

				String constnAr = "";
				String constnBr = "";
				String constnAname = "";
				String constnArA = "";
				String constnArB = "";
				String sstnrF = "";
				String constnBname = "";
				String dstnrF = "";
				String ftlinnam = "";

				while (cursor.moveToNext()) {

					String constnA = cursor.getString(cursor.getColumnIndex("fconstn"));  
					String ftline = cursor.getString(cursor.getColumnIndex("ftline")); 
					String constnB = cursor.getString(cursor.getColumnIndex("tconstn"));  

					// Display name of the middle line.
					query = "SELECT * FROM lines where line = '" + ftline + "'";
					Cursor cursor2 = DB.rawQuery(query, null);

					if (cursor2 != null) {

						if (cursor2.moveToFirst()) {

							ftlinnam = cursor2.getString(cursor2.getColumnIndex("name")); 

						}
						cursor2.close();

					}

					// Skips candidates where a transfer is the source or destination, or both
					// transfers are the same station.
					if (constnA.equals(Global.sstn) || constnA.equals(Global.dstn) || constnB.equals(Global.sstn) || constnB.equals(Global.dstn) || constnA.equals(constnB)) {


						if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Skipped: connection same as source/dest: " + fline + "-" + constnA + "-" + ftline + "-" + constnB + "-" + tline); }
						continue;

					}

					// One query fetches all four stations; the positions collected are A on fline
					// and on the middle line, B on the middle line and on tline, and source and
					// destination on the middle line.
					query = "SELECT * FROM stations where stn = '" + constnA + "' OR stn = '" + constnB + "' OR stn = '" + Global.sstn + "' OR stn = '" + Global.dstn + "'";
					cursor2 = DB.rawQuery(query, null);

					if (cursor2 != null) {

						while (cursor2.moveToNext()) {

							String stt = cursor2.getString(cursor2.getColumnIndex("stn")); 

							if (stt.equals(constnA)) {

								constnAname = cursor2.getString(cursor2.getColumnIndex("name"));
								constnAr = cursor2.getString(cursor2.getColumnIndex(fline));
								constnArA = cursor2.getString(cursor2.getColumnIndex(ftline));

							}

							if (stt.equals(constnB)) {

								constnBname = cursor2.getString(cursor2.getColumnIndex("name"));
								constnArB = cursor2.getString(cursor2.getColumnIndex(ftline));
								constnBr = cursor2.getString(cursor2.getColumnIndex(tline));

							}

							if (stt.equals(Global.sstn)) {

								sstnrF = cursor2.getString(cursor2.getColumnIndex(ftline));

							}

							if (stt.equals(Global.dstn)) {

								dstnrF = cursor2.getString(cursor2.getColumnIndex(ftline));

							}

						}

						cursor2.close();
					}

					// Same fline check as the one-change case, with transfer A in place of the
					// single transfer.
					if (!dfline.equals("")) { 

						int sstnr3 = Integer.parseInt(sstnr2);
						int dstnr3 = Integer.parseInt(dfline);
						int constnr3 = Integer.parseInt(constnAr);

						if ((dstnr3 > sstnr3 && dstnr3 < constnr3) || (dstnr3 > constnr3 && dstnr3 < sstnr3)) { 

							if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Skip: " + flinnam + Global.sname + constnAname + sstnr2 + constnAr + fline); }

							continue;

						}
					}

					// Same tline check as the one-change case, with transfer B.
					if (!sfline.equals("")) {

						int sstnr3 = Integer.parseInt(sfline);
						int dstnr3 = Integer.parseInt(dstnr2);
						int constnr3 = Integer.parseInt(constnBr);

						if ((sstnr3 > constnr3 && sstnr3 < dstnr3) || (sstnr3 > dstnr3 && sstnr3 < constnr3)) {

							if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Skip: " + tlinnam + constnBname + Global.dname + constnBr + dstnr2 + tline); }

							continue;

						}
					}

					// If the source lies on the middle line between A and B, for example A at 2, B
					// at 9 and source at 5, the first leg is pointless, so skip.
					if (!sstnrF.equals("")) { 

						int sstnr4 = Integer.parseInt(constnArA); 
						int sstnr3 = Integer.parseInt(sstnrF);
						int constnr3 = Integer.parseInt(constnArB);

						if ((sstnr3 > sstnr4 && sstnr3 < constnr3) || (sstnr3 > constnr3 && sstnr3 < sstnr4)) { 

							if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Skip: S " + ftlinnam + constnAname + constnBname + constnArA + constnArB + ftline); }

							continue;

						}
					}

					// Same check for the destination lying on the middle line between A and B.
					if (!dstnrF.equals("")) { 

						int sstnr4 = Integer.parseInt(constnArA); 
						int sstnr3 = Integer.parseInt(dstnrF);
						int constnr3 = Integer.parseInt(constnArB);

						if ((sstnr3 > sstnr4 && sstnr3 < constnr3) || (sstnr3 > constnr3 && sstnr3 < sstnr4)) {

							if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Skip: D " + ftlinnam + constnAname + constnBname + constnArA + constnArB + ftline); }
							continue;

						}
					}					
					
					// Each of the three legs must cover at least one position.
					if (!sstnr2.equals(constnAr) && !constnArA.equals(constnArB) && !constnBr.equals(dstnr2)) { 

						// Key combines line-code initials with both transfer stations, so the same
						// transfers via lines sharing first letters count once.
						if (!dupCheck.contains(fline.substring(0, 1) + constnA + ftline.substring(0, 1) + constnB + tline.substring(0, 1))) {

							dupCheck.add(fline.substring(0, 1) + constnA + ftline.substring(0, 1) + constnB + tline.substring(0, 1)); 

						} else {

							if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Duplicate InDirect Route: " + fline + constnA + ftline + constnB + tline); }
							continue;

						}

						counter = counter + 1;
						changes = 0;
						stops = 0;
						sname = Global.sname;
						dname = Global.dname;

						int vialistsize = Global.vialist.size(); 
						int s = 0; 
						for (int i = 0; i < vialistsize; i++) { 

							HashMap<String, String> mapxx = Global.vialist.get(i);
							String st2 = mapxx.get("stn");
							String li2 = mapxx.get("line");

							if (st2.equals(Global.sstn) && li2.equals(fline)) {

								sname = mapxx.get("vianame"); 
								s = s + 1;

							}

							if (st2.equals(Global.dstn) && li2.equals(tline)) {

								dname = mapxx.get("vianame");  
								s = s + 1;

							}

							if (s == 2) {

								break; 
							}

						}


						// First leg, with the ring wrap rule applied on fline.
						String sfltemp=constnAr;
						if ((Integer.parseInt(sstnr2) > Integer.parseInt(constnAr) && circleline.contains(fline))) { sfltemp = Integer.toString(Integer.parseInt(constnAr)+circle); }

						updateRouteListDet(Integer.toString(counter), flinnam, sname, constnAname, sstnr2, sfltemp, fline);
						if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "InDir " + Integer.toString(counter) + "', '" + flinnam + "', '" +sname + "', '" + constnAname + "', '" + sstnr2 + "', '" + sfltemp + "', '" + fline); }




						changes = changes + 1;	
						for (int i = 0; i < vialistsize; i++) { 

							HashMap<String, String> mapxx = Global.vialist.get(i);
							String st2 = mapxx.get("stn");
							String li2 = mapxx.get("line");

							// Start name of the middle leg is A as named for the middle line.
							if (st2.equals(constnA) && li2.equals(ftline)) {

								constnAname = mapxx.get("vianame");
								break;
							}
						}

						// Middle leg, with the ring wrap rule applied on the middle line.
						String crltemp=constnArB;
						if ((Integer.parseInt(constnArA) > Integer.parseInt(constnArB) && circleline.contains(ftline))) { crltemp = Integer.toString(Integer.parseInt(constnArB)+circle); }
						updateRouteListDet(Integer.toString(counter), ftlinnam, constnAname, constnBname, constnArA, crltemp, ftline);
						if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "InDir " + Integer.toString(counter) + "', '" + ftlinnam + "', '" + constnAname + "', '" + constnBname + "', '" + constnArA + "', '" + crltemp + "', '" + ftline); }

						changes = changes + 1;	
						for (int i = 0; i < vialistsize; i++) { 

							HashMap<String, String> mapxx = Global.vialist.get(i);
							String st2 = mapxx.get("stn");
							String li2 = mapxx.get("line");

							if (st2.equals(constnB) && li2.equals(tline)) {

								constnBname = mapxx.get("vianame");
								break;
							}
						}

						// Last leg, with the ring wrap rule applied on tline.
						String ctltemp=dstnr2;
						if ((Integer.parseInt(constnBr) > Integer.parseInt(dstnr2) && circleline.contains(tline))) { ctltemp = Integer.toString(Integer.parseInt(dstnr2)+circle); }
						updateRouteListDet(Integer.toString(counter), tlinnam, constnBname, dname, constnBr, ctltemp, tline);
						if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "InDir " + Integer.toString(counter) + "', '" + tlinnam + "', '" + constnBname + "', '" + dname + "', '" + constnBr + "', '" + ctltemp + "', '" + tline); }

						// Stops are the sum of all three legs' position differences; changes is 2
						// here.
						stops = (Math.abs(Integer.parseInt(sstnr2) - Integer.parseInt(sfltemp))) + (Math.abs(Integer.parseInt(constnArA) - Integer.parseInt(crltemp))) + (Math.abs(Integer.parseInt(constnBr) - Integer.parseInt(ctltemp)));
						updateRouteListHeader(Integer.toString(counter), changes, stops);

					}

				}
				cursor.close();
			}

		}
		if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "End Indirect Route class"); }
	}

	/*Update the Routes - Line, Source and destination coords db table*/

	private void updateRouteListDet(String counter, String linnam, String sname, String dname, String sstnr, String dstnr, String line) {

		// Values go in the column order defined by createEmptyRoutetables; all are quoted, so they
		// are stored as text.
		String insRouteListDet = "INSERT INTO routelistdet VALUES ('" + counter + "', '" + linnam + "', '" + sname + "', '" + dname + "', '" + sstnr + "', '" + dstnr + "', '" + line + "' )";
		DB.execSQL(insRouteListDet);
		// Prepending reverses leg order and leaves a trailing comma: legs a1 then k1 give
		// "k1,a1,".
		routeLines = line + "," + routeLines;
		// Collects each distinct line used by any stored route.
		if (!Global.routesLines.contains(line)) Global.routesLines.add(line);

	}

	/* Update the Routes list details, no of changes and stops*/
	
	private void updateRouteListHeader(String counter, int changes, int stops) {

		// Stores the line codes accumulated since the previous header, then resets them for the
		// next route.
		String insRouteList = "INSERT INTO routelist VALUES ('" + counter + "', '" + changes + "', '" + stops + "', '" + routeLines + "' )";
		DB.execSQL(insRouteList);
		routeLines = "";
	}

	/* Find the Direct Route*/
	
	private void directRoute() {

		if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Start Direct Route class"); }
		// Key is only the first letter of the line code, so when source and destination share k1
		// and k2 only the first gives a direct route.
		if (dupCheck.contains(dirline.substring(0, 1))) { 

			if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Duplicate Direct Route: " + dirline); }
			return;

		} else {

			dupCheck.add(dirline.substring(0, 1));

		}

		//fetch station details for src station
		String query = "SELECT * FROM stations where stn = '" + Global.sstn + "'";
		Cursor cursor = DB.rawQuery(query, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {

				// Source position on the shared line, read from the column named by dirline.
				sstnr = cursor.getString(cursor.getColumnIndex(dirline));


			}
			cursor.close();
		}

		query = "SELECT * FROM stations where stn = '" + Global.dstn + "'";
		cursor = DB.rawQuery(query, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {

				dstnr = cursor.getString(cursor.getColumnIndex(dirline));

			}
			cursor.close();
		}

		// Counter advances before the route is written so its legs and header share the new key.
		counter++;

		query = "SELECT name FROM lines where line = '" + dirline + "'";
		cursor = DB.rawQuery(query, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {

				dirlinnam = cursor.getString(cursor.getColumnIndex("name"));

			}
			cursor.close();
		}

		// Defaults to the selected names; vialist entries for this line override them below.
		sname = Global.sname;
		dname = Global.dname;

		//fetch the "real" source/destination vianames of the source/destination stations, which can be different from the main station name
		int vialistsize = Global.vialist.size(); 
		int s = 0; 
		for (int i = 0; i < vialistsize; i++) { 

			HashMap<String, String> mapxx = Global.vialist.get(i);
			String st2 = mapxx.get("stn");
			String li2 = mapxx.get("line");

			if (st2.equals(Global.sstn) && li2.equals(dirline)) {

				sname = mapxx.get("vianame"); 
				s = s + 1;

			}

			if (st2.equals(Global.dstn) && li2.equals(dirline)) {

				dname = mapxx.get("vianame");  
				s = s + 1;

			}

			if (s == 2) {

				break; 

			}

		}

		//insert into route db details for the line including station, direction and numero of stops
		int sstnrInt = Integer.parseInt(sstnr);
		int dstnrInt = Integer.parseInt(dstnr);
		String dstnrorig = dstnr;
		// Ring wrap: source 25 and destination 3 on a ring line store 30 as the end position.
		if ((sstnrInt > dstnrInt && circleline.contains(dirline))) { dstnr = Integer.toString(dstnrInt+circle); }
		updateRouteListDet(Integer.toString(counter), dirlinnam, sname, dname, sstnr, dstnr, dirline);
		if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "Dir " + Integer.toString(counter) + "', '" + dirlinnam + "', '" + sname + "', '" + dname + "', '" + sstnr + "', '" + dstnr + "', '" + dirline + "' )"); }

		changes = 0;
		stops = 0;
		// Worked case: 25 to 30 gives 5 stops; with no wrap, 3 to 25 gives 22.
		stops = Math.abs(Integer.parseInt(sstnr) - Integer.parseInt(dstnr));
		updateRouteListHeader(Integer.toString(counter), changes, stops);

		// dstnr is a shared field, so the unwrapped value is restored for later reads.
		dstnr = dstnrorig;
		if (Global.log ==1) { Log.i(this.getClass().getSimpleName(), "End Direct Route class"); }

	}

	/*Fetch the Coordinates of the stations*/
	public void lineDetails() {

		Global.linemap = new HashMap<String, String>();
		
		
		// Only the Main and RouteList callers get a header row for Global.line; the joins supply
		// the names of the two end stations.
		if (Global.lineDetailsCallingActivity.equals("Main") || Global.lineDetailsCallingActivity.equals("RouteList")) {


			//Below to fetch the line details, i.e. to populate the row at the top of the table
			String query = "SELECT a.line AS 'line', a.name AS 'linename', a.branfrom AS 'branfrom', b.name AS 'branfromname', a.branto AS 'branto', c.name AS 'brantoname', a.include AS 'include' FROM lines AS a INNER JOIN stations AS b ON b.stn = a.branfrom INNER JOIN stations AS c ON c.stn = a.branto ";
			query += " where a.line = '" + Global.line + "'";

			Cursor cursor = DB.rawQuery(query, null);

			String linenam = "";
			String brfrom = "";
			String brto = "";

			if (cursor != null) {

				if (cursor.moveToFirst()) {

					linenam = cursor.getString(cursor.getColumnIndex("linename"));  
					brfrom = cursor.getString(cursor.getColumnIndex("branfromname"));  
					brto = cursor.getString(cursor.getColumnIndex("brantoname"));  
				}
				cursor.close();
			}

			String branch = "";
			// Global.ascdesc selects the direction shown; an empty value is treated as ascending.
			if (Global.ascdesc.equals("ASC") || Global.ascdesc.equals("")) { 

				branch = brfrom + " -> " + brto; 

			} else {

				branch = brto + " -> " + brfrom; 

			}


			Global.linenam = linenam;
			Global.linebranch = linenam + " (" + branch + ")";


			// Ring lines show a direction string from resources instead of end stations.
			if (Global.line.equals("m1")) { Global.linebranch = linenam + " (" + myContext.getResources().getString(R.string.clockwise) + ")"; }
			if (Global.line.equals("n1")) { Global.linebranch = linenam + " (" + myContext.getResources().getString(R.string.counterclockwise) + ")"; }

			// Empty row added to Global.stnlineslist before the station rows; the list is not
			// cleared here, so the caller owns its reset.
			Global.linemap.put("name", "");  	
			Global.linemap.put("lat", "");  	
			Global.linemap.put("lon", "");
			Global.stnlineslist.add(Global.linemap);

		}

		// Rebuilt on every call; the route methods read this list for alternative station names.
		Global.vialist = new ArrayList<HashMap<String, String>>();
		String query = "SELECT a.stn, a.line, a.viastn, b.name AS 'vianame' FROM viastn AS a JOIN stations AS b ON b.stn = a.viastn";
		Cursor cursor = DB.rawQuery(query, null);

		if (cursor != null) {

			while (cursor.moveToNext()) {

				HashMap<String, String> mapxx = new HashMap<String, String>();
				mapxx.put("stn", cursor.getString(cursor.getColumnIndex("stn"))); 
				mapxx.put("line", cursor.getString(cursor.getColumnIndex("line"))); 
				mapxx.put("viastn", cursor.getString(cursor.getColumnIndex("viastn"))); 
				mapxx.put("vianame", cursor.getString(cursor.getColumnIndex("vianame"))); 
				Global.vialist.add(mapxx);


			}

			cursor.close();

		}


		// The caller tag picks the station query: Main lists stations on Global.line by position,
		// RouteList those between stnrf and stnrt in ascdesc order, and MainSpinnerTouch or an
		// empty tag lists live stations with codes below 1000 by name, resetting Global.stations
		// with "select" first.
		query = "SELECT * FROM stations ";
		if (Global.lineDetailsCallingActivity.equals("Main")) { query = "SELECT * FROM stations where " + Global.line + " <> ''  ORDER BY CAST(" + Global.line + " AS INTEGER) "; }
		if (Global.lineDetailsCallingActivity.equals("RouteList")) { query = "SELECT * FROM stations WHERE CAST(\"" + Global.line + "\" AS INTEGER) >= " + Global.stnrf + " AND CAST(\"" + Global.line + "\" AS INTEGER) <= " + Global.stnrt + " ORDER BY CAST(\"" + Global.line + "\" AS INTEGER) " + Global.ascdesc; }
		if (Global.lineDetailsCallingActivity.equals("MainSpinnerTouch") || Global.lineDetailsCallingActivity.equals("")) { Global.stations.clear(); Global.stations.add("select"); query = "SELECT * FROM stations  WHERE CAST (stn AS INTEGER) < 1000 AND live = 'Y' order by name"; }		

		//Fetch stations for ROUTES screen in case of Ring Line as Source, and station needs to be fetched between lower and upper limits (which can be > 27 and hence
		//normal fetch in ASCending order would not work properly
		if (Global.lineDetailsCallingActivity.equals("RouteList")) {
			// A ring-line range can end beyond circle, e.g. 25 to 30; the first insert takes
			// positions 25 to 30 and the second adds positions up to 3 from the start of the ring.
			if (Global.line.equals("m1") || Global.line.equals("n1")) {

				int stnupr = Integer.parseInt(Global.stnrt);								
				// WHERE 0 copies the stations columns with no rows.
				DB.execSQL("CREATE TEMPORARY TABLE ibstations AS SELECT * FROM stations WHERE 0");				
				//fetch regular stations based on Lower and Upper limits
				DB.execSQL("INSERT INTO ibstations SELECT * FROM stations WHERE CAST(" + Global.line + " AS INTEGER) >= '" + Global.stnrf + "' AND CAST(" + Global.line + " AS INTEGER) <= '" + Global.stnrt + "' ORDER BY CAST(" + Global.line + " AS INTEGER) ASC");
				//if Upper limit > 27 fetch the rest of the stations 
				if (stnupr > circle) {
					DB.execSQL("INSERT INTO ibstations SELECT * FROM stations WHERE " + Global.line + " <> '' AND CAST(" + Global.line + " AS INTEGER) <= '" + (stnupr - circle) + "' ORDER BY CAST(" + Global.line + " AS INTEGER) ASC");
				}			
				query = "SELECT * FROM ibstations";

			}			
		}
		

		cursor = DB.rawQuery(query, null);

		if (cursor != null) {

			while (cursor.moveToNext()) {
				
				Global.linemap = new HashMap<String, String>();
				String stname = cursor.getString(cursor.getColumnIndex("name"));
				String stn = cursor.getString(cursor.getColumnIndex("stn"));
				String srcdest = ""; 
				
				// For table callers, a station listed in vialist for this line is skipped; srcdest
				// is reset per entry, so only a match followed by the break leaves it Y.
				if (Global.lineDetailsCallingActivity.equals("Main") || Global.lineDetailsCallingActivity.equals("RouteList")) {

					Integer vialistsize = Global.vialist.size();
					for (Integer i = 0; i < vialistsize; i++) { 

						HashMap<String, String> mapxx = Global.vialist.get(i);
						String st2 = mapxx.get("stn");
						String li2 = mapxx.get("line");

						srcdest = "";
						if (st2.equals(stn) && li2.equals(Global.line)) {

							srcdest = "Y";
							break;

						}
						
					}
					
				}
				
				if (srcdest.equals("Y")) { continue; }
				
				Global.linemap.put("stn", stn);  	
				Global.linemap.put("name", stname);

				// shortlin gathers the two-letter prefixes of every line the station is on; lineex
				// becomes Y when at least one of those lines is not excluded.
				int linesAllsize = Global.linesAll.size();
				String lineex = "";
				List<String> shortlin = new ArrayList<String>();
				for (int o = 0; o < linesAllsize; o++) {

					String li = Global.linesAll.get(o);
					String lincheck = cursor.getString(cursor.getColumnIndex(li));
					if (!lincheck.equals("")) { 

						shortlin.add(li.substring(0, 2));
						
						if (!Global.linesExcluded.contains(li)) { 
							
							lineex = "Y";
							
						}						
					}
				}

				// Each known prefix maps to a fixed display label and others to an empty string;
				// codes sharing a prefix, such as e1 and e2 only when both present, are checked by
				// their full two characters.
				if (shortlin.contains("a1")) { Global.linemap.put("a1", " U1 "); } else {  Global.linemap.put("a1", "");  }
				if (shortlin.contains("b1")) { Global.linemap.put("b1", " U2 ");  } else {  Global.linemap.put("b1", "");  }
				if (shortlin.contains("c1")) { Global.linemap.put("c1", " U3 "); } else {  Global.linemap.put("c1", "");  }
				if (shortlin.contains("d1")) { Global.linemap.put("d1", " U4 ");  } else {  Global.linemap.put("d1", "");  }
				if (shortlin.contains("e1")) { Global.linemap.put("e1", " U5 "); } else {  Global.linemap.put("e1", "");  }
				if (shortlin.contains("e2")) { Global.linemap.put("e2", " U55 "); } else {  Global.linemap.put("e2", "");  }
				if (shortlin.contains("f1")) { Global.linemap.put("f1", " U6 "); } else {  Global.linemap.put("f1", "");  }
				if (shortlin.contains("g1")) { Global.linemap.put("g1", " U7 "); } else {  Global.linemap.put("g1", "");  }
				if (shortlin.contains("h1")) { Global.linemap.put("h1", " U8 "); } else {  Global.linemap.put("h1", "");  }
				if (shortlin.contains("i1")) { Global.linemap.put("i1", " U9 "); } else {  Global.linemap.put("i1", "");  }
				if (shortlin.contains("j1")) { Global.linemap.put("j1", " S1 "); } else {  Global.linemap.put("j1", "");  }
				if (shortlin.contains("k1")) { Global.linemap.put("k1", " S2 "); } else {  Global.linemap.put("k1", "");  }
				if (shortlin.contains("k2")) { Global.linemap.put("k2", " S25 "); } else {  Global.linemap.put("k2", "");  }
				if (shortlin.contains("k3")) { Global.linemap.put("k3", " S26 "); } else {  Global.linemap.put("k3", "");  }
				if (shortlin.contains("l1")) { Global.linemap.put("l1", " S3 "); } else {  Global.linemap.put("l1", "");  }
				if (shortlin.contains("m1")) { Global.linemap.put("m1", " S41 "); } else {  Global.linemap.put("m1", "");  }
				if (shortlin.contains("n1")) { Global.linemap.put("n1", " S42 "); } else {  Global.linemap.put("n1", "");  }
				if (shortlin.contains("o1")) { Global.linemap.put("o1", " S45 "); } else {  Global.linemap.put("o1", "");  }
				if (shortlin.contains("o2")) { Global.linemap.put("o2", " S46 "); } else {  Global.linemap.put("o2", "");  }
				if (shortlin.contains("o3")) { Global.linemap.put("o3", " S47 "); } else {  Global.linemap.put("o3", "");  }
				if (shortlin.contains("p1")) { Global.linemap.put("p1", " S5 "); } else {  Global.linemap.put("p1", "");  }
				if (shortlin.contains("q1")) { Global.linemap.put("q1", " S7 "); } else {  Global.linemap.put("q1", "");  }
				if (shortlin.contains("q2")) { Global.linemap.put("q2", " S75 "); } else {  Global.linemap.put("q2", "");  }
				if (shortlin.contains("r1")) { Global.linemap.put("r1", " S8 "); } else {  Global.linemap.put("r1", "");  }
				if (shortlin.contains("r2")) { Global.linemap.put("r2", " S85 "); } else {  Global.linemap.put("r2", "");  }
				if (shortlin.contains("s1")) { Global.linemap.put("s1", " S9 "); } else {  Global.linemap.put("s1", "");  }
				if (shortlin.contains("t1")) { Global.linemap.put("t1", " Bus X9 "); } else {  Global.linemap.put("t1", "");  }
				if (shortlin.contains("t2")) { Global.linemap.put("t2", " Bus 109 "); } else {  Global.linemap.put("t2", "");  }
				if (shortlin.contains("t3")) { Global.linemap.put("t3", " Bus TXL "); } else {  Global.linemap.put("t3", "");  }
				if (shortlin.contains("t4")) { Global.linemap.put("t4", " Bus 128 "); } else {  Global.linemap.put("t4", "");  }
				if (shortlin.contains("t5")) { Global.linemap.put("t5", " Bus X7-171-N7 "); } else {  Global.linemap.put("t5", "");  }
				Global.linemap.put("lat", cursor.getString(cursor.getColumnIndex("latitude")));  	
				Global.linemap.put("lon", cursor.getString(cursor.getColumnIndex("longitude")));
				Global.linemap.put("xcoord", cursor.getString(cursor.getColumnIndex("x")));  	
				Global.linemap.put("ycoord", cursor.getString(cursor.getColumnIndex("y")));
				Global.linemap.put("live", cursor.getString(cursor.getColumnIndex("live")));

				//For table population
				if (Global.lineDetailsCallingActivity.equals("RouteList") || Global.lineDetailsCallingActivity.equals("Main")) { Global.stnlineslist.add(Global.linemap); }

				//For Spinner population
				if ((Global.lineDetailsCallingActivity.equals("MainSpinnerTouch") || Global.lineDetailsCallingActivity.equals("")) && lineex.equals("Y")) { Global.stnlineslist.add(Global.linemap);  Global.stations.add(stname);  }

			}

			// Trailing empty row closes the station list.
			Global.linemap = new HashMap<String, String>();
			Global.linemap.put("name", "");  	
			Global.linemap.put("lat", "");  	
			Global.linemap.put("lon", "");
			Global.stnlineslist.add(Global.linemap);
			cursor.close();
		}
	}

/*Search for station nearby
 */
	
public void searchStationNearby() {
		
		// Temporary table holding each candidate's distance score; it is created per call.
		DB.execSQL("CREATE TEMPORARY TABLE nearstation (name,diffsum)");

		String query = "SELECT stn, name, latitude, longitude FROM stations WHERE CAST (stn AS INTEGER) < 1000 AND live = 'Y'";
		Cursor cursor = DB.rawQuery(query, null);

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				do {		

					String name = cursor.getString(cursor.getColumnIndex("name"));   
					// Only stations already offered in Global.stations are scored.
					if (Global.stations.contains(name)) {
						double slat = cursor.getDouble(cursor.getColumnIndex("latitude"));
						double slon = cursor.getDouble(cursor.getColumnIndex("longitude"));
						// Score is the sum of absolute degree differences, not a true distance:
						// 0.01 in latitude and 0.02 in longitude give 0.03.
						double diff = Math.abs(slat - Global.lastKnownLat) + Math.abs(slon - Global.lastKnownLon); 
						String sql = "INSERT into nearstation(name,diffsum) VALUES(?, ?)"; 
						DB.execSQL(sql, new Object[] { name, diff });
					}
				} while (cursor.moveToNext());
			}

			cursor.close();

		}
		
		query = "SELECT * FROM nearstation ORDER by diffsum";
		cursor = DB.rawQuery(query, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The lowest score wins; with no candidates Global.nearbystation keeps its
				// previous value.
				Global.nearbystation = cursor.getString(cursor.getColumnIndex("name"));
			}
			cursor.close();
		}
	}
	
	/* Create the temporary Routes list tables (header with no of changes and stops, and details)*/

	public void createEmptyRoutetables() {

		// Columns are untyped, so values keep the text form they are inserted with, hence the CAST
		// in searchRoutes; temporary tables belong to the DB connection, so this must run on it
		// before searchRoutes.
		String insRouteList = "CREATE TEMPORARY TABLE routelist (counter, changes, stops, routeLines)";
		DB.execSQL(insRouteList);
		insRouteList = "CREATE TEMPORARY TABLE routelistdet (counter, linnam, sname, dname, sstnr, dstnr, line)";
		DB.execSQL(insRouteList);

	}
	
	public void saveUserSettings() {

		// Settings live in a persistent table keyed by fixed ids 10 to 14.
		String spq = "CREATE TABLE IF NOT EXISTS userparams (_id INTEGER PRIMARY KEY, value)";
		DB.execSQL(spq);
		// INSERT OR REPLACE overwrites the row with the same id, so each setting keeps one value.
		spq = "INSERT OR REPLACE INTO userparams VALUES (10,'" + Global.toggleVibration + "')";
		DB.execSQL(spq);
		spq = "INSERT OR REPLACE INTO userparams VALUES (11,'" + Global.toggleToast + "')";
		DB.execSQL(spq);
		spq = "INSERT OR REPLACE INTO userparams VALUES (12,'" + Global.langset + "')";
		DB.execSQL(spq);
		spq = "INSERT OR REPLACE INTO userparams VALUES (13,'" + Global.tooltip + "')";
		DB.execSQL(spq);
		spq = "INSERT OR REPLACE INTO userparams VALUES (14,'" + Global.toggleEnhStationSearch + "')";
		DB.execSQL(spq);

	}
	
	public void getUserSettings() {

		// Creating the table if absent lets a first run read no rows and keep the Global defaults.
		String spq = "CREATE TABLE IF NOT EXISTS userparams (_id INTEGER PRIMARY KEY, value)";
		DB.execSQL(spq);

		String query = "SELECT * FROM userparams";
		Cursor cursor = DB.rawQuery(query, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {		

					if (cursor.getInt(cursor.getColumnIndex("_id")) == 10) { Global.toggleVibration = cursor.getString(cursor.getColumnIndex("value"));  } 
					if (cursor.getInt(cursor.getColumnIndex("_id")) == 11) { Global.toggleToast = cursor.getString(cursor.getColumnIndex("value"));  } 
					if (cursor.getInt(cursor.getColumnIndex("_id")) == 12) { Global.langset = cursor.getString(cursor.getColumnIndex("value"));  } 
					if (cursor.getInt(cursor.getColumnIndex("_id")) == 13) {

						String t = cursor.getString(cursor.getColumnIndex("value")); 
						// A null or empty stored tooltip leaves the current Global.tooltip in
						// place; otherwise it is parsed as an integer.
						if (t == null || t.equals("")) { } else Global.tooltip = Integer.parseInt(t);

					} 

					if (cursor.getInt(cursor.getColumnIndex("_id")) == 14) { Global.toggleEnhStationSearch = cursor.getString(cursor.getColumnIndex("value"));  } 


				} while (cursor.moveToNext());
			}

			cursor.close();

		}

	}
	
	public ArrayList<HashMap<String, String>> fetchLines() {

		// A local list, so the mylist2 field used by searchRoutes is untouched.
		ArrayList<HashMap<String, String>> mylist2 = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;		
		List<String> triplist = new ArrayList<String>();
		
		String query = "SELECT * from lines";
		Cursor cursor = DB.rawQuery(query, null);

		if (cursor != null) {

			while (cursor.moveToNext()) {
				
				String line = cursor.getString(cursor.getColumnIndex("line"));
				String linename = cursor.getString(cursor.getColumnIndex("name"));
				
				// triplist drops repeated line codes, keeping the first row seen.
				if (!triplist.contains(line)) { 

					map = new HashMap<String, String>();
					// Upper-casing with a fixed locale keeps codes independent of the device
					// locale.
					map.put("lincode", line.toUpperCase(Locale.UK));    
					map.put("name", linename);
					
					mylist2.add(map);
					triplist.add(line);
					
				}
			
			}
			
			cursor.close();
			
		}
		
		return mylist2;

	}
	
	public void fetchLineInclusion() {

		ArrayList<HashMap<String, String>> mylist2 = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;		
		
		// Inner joins drop any line whose end-station codes have no stations row.
		String query = "SELECT a.line AS 'line', a.name AS 'linename', a.branfrom AS 'branfrom', b.name AS 'branfromname', a.branto AS 'branto', c.name AS 'brantoname', a.include AS 'include' FROM lines AS a INNER JOIN stations AS b ON b.stn = a.branfrom INNER JOIN stations AS c ON c.stn = a.branto";
		Cursor cursor = DB.rawQuery(query, null);

		if (cursor != null) {

			while (cursor.moveToNext()) {
				
				String line = cursor.getString(cursor.getColumnIndex("line"));
				String linename = cursor.getString(cursor.getColumnIndex("linename"));
				String brfrom = cursor.getString(cursor.getColumnIndex("branfromname"));  
				String brto = cursor.getString(cursor.getColumnIndex("brantoname"));  
				String include = cursor.getString(cursor.getColumnIndex("include")); 

				String branch = brfrom + " -> " + brto; 
				
				map = new HashMap<String, String>();
				map.put("line", line);    
				map.put("linename", linename);
				map.put("branch", branch);
				map.put("include", include);
				map.put("changed", "");
				
				mylist2.add(map);
				// Appended without clearing, so repeated calls add the codes again.
				Global.linesAll.add(line);
				
				// Keeps Global.linesExcluded in step with the stored include flag: OFF adds the
				// line and ON removes it; other values leave it unchanged.
				if (include.equals("OFF") && !Global.linesExcluded.contains(line)) { Global.linesExcluded.add(line); }
				if (include.equals("ON") && Global.linesExcluded.contains(line)) { Global.linesExcluded.remove(line); }
								
			}
			
			cursor.close();
			
		}
		
		// The caller edits this list and marks rows changed with Y for updateLineInclusion.
		Global.lineinclusion = mylist2;

	}

	public void updateLineInclusion() {

		if (Global.lineinclusion != null && Global.lineinclusion.size() > 0) {
			
			int linesize = Global.lineinclusion.size();
			
			for (int i = 0; i < linesize; i++) {
				
				HashMap<String, String> map = Global.lineinclusion.get(i);
				String changed = map.get("changed");
				
				// Only rows flagged Y are written back, then the flag is cleared so a later call
				// does not write them again.
				if (changed.equals("Y")) {
					
					String line = map.get("line");
					String include = map.get("include");
					// Persists the flag in the lines table of the copied file; a recopy by
					// onUpgrade replaces it.
					String query = "UPDATE lines SET include = '" + include + "' WHERE line = '" + line + "'";
					DB.execSQL(query); 
					map.put("changed", "");
					
				}
				
			}
			
		}

	}
	
}
