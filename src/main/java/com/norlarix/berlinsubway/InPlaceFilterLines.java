package com.norlarix.berlinsubway;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the lines of the routes found (Global.routesLines) with a checkbox. SpAdapter writes each
 * change into Global.linefiltration and Global.routesLinesExcl, which RouteList's onStart applies.
 */
public class InPlaceFilterLines extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_lines);

        // Name and branch come from the line's entry in Global.lineinclusion.
        Global.linefiltration = new ArrayList<HashMap<String, String>>();
        for (String line : Global.routesLines) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("line", line);
            map.put("linename", "");
            map.put("branch", "");
            for (HashMap<String, String> lineMap : Global.lineinclusion) {
                if (line.equals(lineMap.get("line"))) {
                    map.put("linename", lineMap.get("linename"));
                    map.put("branch", lineMap.get("branch"));
                }
            }
            map.put("include", Global.routesLinesExcl.contains(line) ? "OFF" : "ON");
            map.put("changed", "");
            Global.linefiltration.add(map);
        }

        ListView list = findViewById(R.id.listLines);
        String[] from = new String[]{"linename", "line", "branch", "include"};
        int[] to = new int[]{R.id.line, R.id.fnam, R.id.tnam, R.id.onofftext};

        Global.SpAdapterCallingActivity = "InPlaceFilterLines";
        list.setAdapter(new SpAdapter(InPlaceFilterLines.this, Global.linefiltration, R.layout.listrows, from, to));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up only closes this screen and returns to RouteList, which applies the filter.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
