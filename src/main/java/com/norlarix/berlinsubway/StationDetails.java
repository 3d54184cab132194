/*
 * Shows the lines that stop at the station held in Global.stationMap. On each start it builds a
 * title row and then one row per known line whose code has a non-empty entry in the station map,
 * adding any "via" text found in Global.vialist. Line names come from Global.linenames, or from
 * the database when that is empty, and the result is cached there. googMap opens the station's
 * coordinates with a geo intent.
 */
package com.norlarix.berlinsubway;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class StationDetails extends AppCompatActivity {

	/**
	 * Opened and closed only when line names are not already cached.
	 */
	DBOps db = new DBOps(this);	
	Vibrator vibrator;
	ConnectivityManager connectivityManager;
	NetworkInfo networkInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_details);
		// Both services are fetched once and used only by googMap.
		vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
		connectivityManager = (ConnectivityManager) 
				getSystemService(CONNECTIVITY_SERVICE);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Without a selected station there is nothing to show; the return stops the code below
		// from reading stationMap.
		if (Global.stationMap==null) {
			finish();
			return;
		}
		
		setTitle(
				String.format(
						getResources().getString(R.string.SDTitle),
						Global.station
						)
				);

		//get lines from app's variable 
		ArrayList<HashMap<String,String>> lines;
		// An empty cached list is treated like a missing one and reloaded.
		if ((Global.linenames!=null) && (Global.linenames.size()>0)) {
			lines =Global.linenames;
		}else {
			//if not found then get lines data from db
			try {
				// A failed open is only printed; fetchLines is still called.
				db.openDataBase();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
			lines =db.fetchLines();
			db.close();
			// A null result is not cached, so the next start tries the database again.
			if (lines!=null) {
				//store in app's variable
				Global.linenames =lines;
			}
		}
		HashMap<String,String> lnmap;
		HashMap<String,String> vmap;
		ArrayList<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>();
		//first put the station name in listview 
		HashMap<String, String> map = new HashMap<String, String>();
		// Title row, bound to line only; SpAdapter styles position 0 as a title for this caller.
		map.put("1", String.format(
				getResources().getString(R.string.SDLines),
				Global.station
				));
		data.add(map);
		if (lines!=null) {
			int nlines = lines.size();
			
			for (int i = 0; i < nlines; ++i) {
				lnmap = lines.get(i);
				String lncode = lnmap.get("lincode");
				String lname = lnmap.get("name");
				// Codes are lowercased with a fixed locale to match the keys of stationMap and the
				// "line" values in vialist.
				lncode=lncode.toLowerCase(Locale.UK);
				Integer vianum = Global.vialist.size();
				Integer j = 0;
				String stn = Global.stationMap.get("stn");
				String vianame = "";
				// Linear scan in which the first entry with the same station and line wins. With
				// no match vianame stays "", otherwise it is for example "via X".
				while (j < vianum) {
					vmap = Global.vialist.get(j);
					String st = vmap.get("stn");
					String lc = vmap.get("line");
					if (st.equals(stn) && lc.equals(lncode)) {
						vianame = "via " + vmap.get("vianame");
						break;
					}
					++j;
				}

				//add a row for each line that stops at the station
				String stnr = Global.stationMap.get(lncode);
				// A non-empty value under the line code means the line stops here.
				if ((stnr != null) && (!stnr.equals(""))) {
					HashMap<String, String> maptmp = new HashMap<String, String>();
					maptmp.put("1", lname);
					maptmp.put("2", vianame);
					// Empty tnam with a non-empty name gives these rows medium white text in
					// SpAdapter.
					maptmp.put("3", "");
					data.add(maptmp);
				}

			}
		}
		//display the data using adapter
		ListView lv = findViewById(R.id.listStationDetails);
		// Must be set before the adapter creates rows, since SpAdapter reads it in every getView.
		Global.SpAdapterCallingActivity="StationDetails";

		SpAdapter adapter = new SpAdapter(
				this, data, R.layout.liststndet,
				new String[] { "1", "2", "3" }, new int[] { R.id.line,
						R.id.fnam, R.id.tnam });
				lv.setAdapter(adapter);
				
				String isLive = Global.stationMap.get("live");
				if (isLive.equals("N")) {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.underconsS),
							Toast.LENGTH_SHORT).show();
				}
				
	}

	public void googMap(View view) {
		String lat = Global.stationMap.get("lat");
		String lon = Global.stationMap.get("lon");

		// Both coordinates are required, giving for example "geo:52.52,13.41".
		if ((lat!=null) && (lon!=null) ) {
			String uri = "geo:" + lat + "," + lon;
			// No active network means a toast instead of the map.
			networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				if (Global.toggleVibration.equals("ON")) {
					vibrator.vibrate(100);
				}

				Intent googleMapIntent = new Intent(Intent.ACTION_VIEW);
				googleMapIntent.setData(Uri.parse(uri));

				// Starts only if some installed app handles the geo URI; otherwise nothing
				// happens.
				if (googleMapIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(googleMapIntent);
				}

			} else {
				Toast.makeText(getBaseContext(), "Internet OFF, Map cannot be shown",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}
	


}
