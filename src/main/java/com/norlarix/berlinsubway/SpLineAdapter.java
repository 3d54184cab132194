/*
 * Lists stations with the lines serving each and supports filtering by name. Although the class
 * extends SimpleAdapter, its count, items and views all come from FilteredList, and getView
 * inflates listrowd itself, writing each map value into a fixed TextView. FilteredList starts as
 * the same list object as OriginalList. getFilter matches names against OriginalList, and
 * publishing a result swaps FilteredList and refreshes the list.
 */
package com.norlarix.berlinsubway;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SpLineAdapter extends SimpleAdapter implements Filterable {

	/**
	 * Full data as passed in, never replaced; each filter pass searches this.
	 */
	private ArrayList<HashMap<String, String>> OriginalList;
	/**
	 * What the list shows. It is only replaced by publishResults.
	 */
	private ArrayList<HashMap<String, String>> FilteredList;
	private LayoutInflater mInflater;
	private Context myContext;
	/**
	 * Default name colour, taken once from the first row before any greying, then used to undo
	 * greying on reused views.
	 */
	ColorStateList textCols;

	public SpLineAdapter(Context context,  ArrayList<HashMap<String, String>> data, int resource, String[] from,
						 int[] to) {
		super(context, data, resource, from, to);

		myContext = context;
		OriginalList = data;
		FilteredList = data;
		mInflater = LayoutInflater.from(myContext);
	}

	@Override
	public int getCount() {
		return FilteredList.size();
	}

	@Override
	public Object getItem(int location) {
		return FilteredList.get(location);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position within the current filtered list, so the same station can get a
		// different id after filtering.
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		View itemView=view;
		// Reuses the recycled row when given; otherwise inflates listrowd with no parent.
		if (itemView == null) {
			itemView = mInflater.inflate(R.layout.listrowd, null);
		} 
		TextView onam       = itemView.findViewById(R.id.nam);
		TextView u1   = itemView.findViewById(R.id.U1);
		TextView u2 = itemView.findViewById(R.id.U2);
		TextView u3 = itemView.findViewById(R.id.U3);
		TextView u4 = itemView.findViewById(R.id.U4);
		TextView u5 = itemView.findViewById(R.id.U5);
		TextView u55  = itemView.findViewById(R.id.U55);
		TextView u6 = itemView.findViewById(R.id.U6);
		TextView u7 = itemView.findViewById(R.id.U7);
		TextView u8 = itemView.findViewById(R.id.U8);
		TextView u9 = itemView.findViewById(R.id.U9);
		TextView s1 = itemView.findViewById(R.id.S1);
		TextView s2 = itemView.findViewById(R.id.S2);
		TextView s25 = itemView.findViewById(R.id.S25);
		TextView s26  = itemView.findViewById(R.id.S26);
		TextView s3 = itemView.findViewById(R.id.S3);
		TextView s41 = itemView.findViewById(R.id.S41);
		TextView s42 = itemView.findViewById(R.id.S42);
		TextView s45 = itemView.findViewById(R.id.S45);
		TextView s46 = itemView.findViewById(R.id.S46);
		TextView s47 = itemView.findViewById(R.id.S47);
		TextView s5 = itemView.findViewById(R.id.S5);
		TextView s7 = itemView.findViewById(R.id.S7);
		TextView s75 = itemView.findViewById(R.id.S75);
		TextView s8  = itemView.findViewById(R.id.S8);
		TextView s85 = itemView.findViewById(R.id.S85);
		TextView s9 = itemView.findViewById(R.id.S9);
		TextView bus1 = itemView.findViewById(R.id.Bus1);
		TextView bus2 = itemView.findViewById(R.id.Bus2);
		TextView bus3 = itemView.findViewById(R.id.Bus3);
		TextView bus4 = itemView.findViewById(R.id.Bus4);
		TextView bus5 = itemView.findViewById(R.id.Bus5);
		TextView live = itemView.findViewById(R.id.live);
		if (textCols == null) {
			textCols = onam.getTextColors();
		}
		// Each key maps to one fixed view in order, for example "a1" to U1, "e2" to U55 and "t1"
		// to Bus1.
		HashMap<String,String> map = FilteredList.get(position);
		String n = map.get("name");
		String a1 = map.get("a1");
		String b1 = map.get("b1");
		String c1 = map.get("c1");
		String d1 = map.get("d1");
		String e1 = map.get("e1");
		String e2 = map.get("e2");
		String f1 = map.get("f1");
		String g1 = map.get("g1");
		String h1 = map.get("h1");
		String i1 = map.get("i1");
		String j1 = map.get("j1");
		String k1 = map.get("k1");
		String k2 = map.get("k2");
		String k3 = map.get("k3");
		String l1 = map.get("l1");
		String m1 = map.get("m1");
		String n1 = map.get("n1");
		String o1 = map.get("o1");
		String o2 = map.get("o2");
		String o3 = map.get("o3");
		String p1 = map.get("p1");
		String q1 = map.get("q1");
		String q2 = map.get("q2");
		String r1 = map.get("r1");
		String r2 = map.get("r2");
		String s1Text = map.get("s1");
		String t1 = map.get("t1");
		String t2 = map.get("t2");
		String t3 = map.get("t3");
		String t4 = map.get("t4");
		String t5 = map.get("t5");
		String l = map.get("live");
		onam.setText(n);
		u1.setText(a1);
		u2.setText(b1);
		u3.setText(c1);
		u4.setText(d1);
		u5.setText(e1);
		u55.setText(e2);
		u6.setText(f1);
		u7.setText(g1);
		u8.setText(h1);
		u9.setText(i1);
		s1.setText(j1);
		s2.setText(k1);
		s25.setText(k2);
		s26.setText(k3);
		s3.setText(l1);
		s41.setText(m1);
		s42.setText(n1);
		s45.setText(o1);
		s46.setText(o2);
		s47.setText(o3);
		s5.setText(p1);
		s7.setText(q1);
		s75.setText(q2);
		s8.setText(r1);
		s85.setText(r2);
		s9.setText(s1Text);
		bus1.setText(t1);
		bus2.setText(t2);
		bus3.setText(t3);
		bus4.setText(t4);
		bus5.setText(t5);
		live.setText(l);
		// The colour is reset before the live check because a reused view may still be grey from
		// another station.
		onam.setTextColor(textCols);

		String isLive = map.get("live");
		if ((isLive!=null) && isLive.equals("N")) {
			onam.setTextColor(Color.LTGRAY);
		}
		
		return itemView;
	}


	public Filter getFilter() {

		return new Filter() {
			@Override  
			@SuppressWarnings("unchecked")
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				ArrayList<HashMap<String, String>> all = OriginalList;
				ArrayList<HashMap<String, String>> cf = new ArrayList<HashMap<String, String>>();

				// A null or empty constraint shows the whole original list.
				if (constraint != null && constraint.length() != 0) {

					for (int i = 0, l = all.size(); i < l; i++) {
						HashMap<String, String> m = all.get(i);
						String onam = m.get("name");
						// The name is lowercased and searched for the constraint as given;
						// "Alexanderplatz" with "alex" matches.
						if(onam.toLowerCase().contains(constraint.toString())) {
							cf.add(m);
						}
					}

					results.values = cf;
					results.count = cf.size();

				} else {
					// The result is OriginalList itself, so after clearing a filter both fields
					// point at the same list again.
					results.values = OriginalList;
					results.count = OriginalList.size();
				}
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Filter calls this on the UI thread after performFiltering ran in the background,
				// so swapping the list and notifying here updates the view safely.
				FilteredList = (ArrayList<HashMap<String, String>>) results.values;
				notifyDataSetChanged();
			}
		};

	}

}
