/*
 * Shows the app's lines in a switch list backed directly by Global.lineinclusion, so SpAdapter
 * edits the shared state in place. Save opens the database, writes those edits through
 * DBOps.updateLineInclusion, closes it and leaves; Up leaves without writing.
 */
package com.norlarix.berlinsubway;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.SQLException;

/**
 * Lists every line of Global.lineinclusion with a switch. SpAdapter writes each change into
 * Global.lineinclusion and Global.linesExcluded; Save stores the changed lines in the database.
 */
public class FilterLines extends AppCompatActivity {

    /**
     * Created along with the activity and used as its context; closed after Save and again in
     * onDestroy.
     */
    DBOps db = new DBOps(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_lines);

        ListView list = findViewById(R.id.listLines);
        // Keys and view ids pair by index, so linename fills R.id.line and include fills
        // R.id.onofftext.
        String[] from = new String[]{"linename", "line", "branch", "include"};
        int[] to = new int[]{R.id.line, R.id.fnam, R.id.tnam, R.id.onofftext};

        // Set before the adapter is built because SpAdapter reads it in getView.
        Global.SpAdapterCallingActivity = "FilterLines";
        list.setAdapter(new SpAdapter(FilterLines.this, Global.lineinclusion, R.layout.listrows, from, to));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_lines, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Edits already made in Global stay in memory for this run but are not stored.
                finish();
                return true;
            case R.id.filterSave:
                try {
                    // If opening fails, the trace is printed and the update below still runs.
                    db.openDataBase();
                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }
                db.updateLineInclusion();
                db.close();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }
}
