/*
 * Styles rows of a list bound from string maps, after the SimpleAdapter base class has written
 * each map's strings into the line, fnam and tnam views. The row's look depends on that bound text
 * and on Global.SpAdapterCallingActivity, which a caller must set before the list builds rows. For
 * callers other than the two filter screens, row 0 is treated as a title row. For the FilterLines
 * and InPlaceFilterLines callers, each row shows a toggle or a checkbox whose state comes from
 * onofftext. Changes to it are written into shared lists in Global, keyed by the fnam text.
 */
package com.norlarix.berlinsubway;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.List;

public class SpAdapter extends SimpleAdapter {

	/**
	 * Default text colours of the line view, captured once and shared by all rows, so that rows
	 * recoloured white on an earlier bind can be restored when their views are reused.
	 */
	ColorStateList textCols;
	private Context myContext;
	public SpAdapter(Context context,
			List<HashMap<String, String>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	    // Kept for colour and string lookups and for the toast shown from the toggle listener.
	    myContext = context;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The base class reuses convertView when given and binds this position's strings first, so
		// every text check below reads the current row and not a recycled one.
		View v = super.getView(position, convertView, parent);
		// All six views are used below without null checks, so any row layout given to this
		// adapter must contain each of these ids.
		TextView line = v.findViewById(R.id.line);
		TextView fnam = v.findViewById(R.id.fnam);
		TextView tnam = v.findViewById(R.id.tnam);
		TextView onoffview = v.findViewById(R.id.onofftext);
		ToggleButton toggle = v.findViewById(R.id.onoff);
		CheckBox cb = v.findViewById(R.id.checkBox);
		// This is set on the first call, before this adapter has changed any colour, so it holds
		// the layout's own default.
		if (textCols == null) {
			textCols = line.getTextColors();
		}
		line.setBackgroundColor(Color.TRANSPARENT);//unset background colour if held onto
		line.setTextColor(textCols);//unset text colour if held onto
		// Rows after the first get white text by default; row 0 keeps the default colour, and the
		// branches below may still change either.
		if (position>0) {
			line.setTextColor(myContext.getResources().getColor(R.color.white));
		}
		fnam.setBackgroundColor(Color.TRANSPARENT);//unset background colour if held onto
		tnam.setBackgroundColor(Color.TRANSPARENT);//unset background colour if held onto
		// Read back from the views after binding: ln picks the colour, while empty or non-empty fn
		// and tn pick the layout case below.
		String ln = line.getText().toString();
		String fn = fnam.getText().toString();
		String tn = tnam.getText().toString();
		// Matching is exact string equality on the bound text. Some names share a colour, e.g.
		// "U55" uses U5 and "S46" uses S45. "Bus" uses contains, so any name holding it matches.
		// Unmatched names keep a transparent background.
		if (ln.equals("U1"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.U1));
		if (ln.equals("U2"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.U2));
		if (ln.equals("U3"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.U3));
		if (ln.equals("U4"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.U4));
		if ((ln.equals("U5"))||(ln.equals("U55")))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.U5));
		if (ln.equals("U6"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.U6));
		if (ln.equals("U7"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.U7));
		if (ln.equals("U8"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.U8));
		if (ln.equals("U9"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.U9));
		if (ln.equals("S1"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.S1));
		if ((ln.equals("S2")) ||
			(ln.equals("S25")) ||
			(ln.equals("S26")))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.S2));
		if (ln.equals("S3"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.S3));
		if (ln.equals("S41"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.S41));
		if (ln.equals("S42"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.S42));
		if ((ln.equals("S45")) || (ln.equals("S46")) || (ln.equals("S47")))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.S45));
		if (ln.equals("S5"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.S5));
		if ((ln.equals("S7")) || (ln.equals("S75")))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.S7));
		if ((ln.equals("S8")) || (ln.equals("S85")))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.S8));
		if (ln.equals("S9"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.S9));
		// Checked last, so a name that both equals an earlier code and contains "Bus" ends with
		// the Bus colour.
		if (ln.contains("Bus"))
			line.setBackgroundColor(  myContext.getResources().getColor(R.color.Bus));

		// Row 0 is a title only for callers other than the filter screens; on those screens row 0
		// is an ordinary line row. setTextAppearance can apply the style's own colour, so textCols
		// is set again after it.
		if ((position==0) && 
			(!Global.SpAdapterCallingActivity.equals("FilterLines")) && 
			(!Global.SpAdapterCallingActivity.equals("InPlaceFilterLines"))
			){
			line.setTextAppearance(myContext, android.R.style.TextAppearance_Medium);
			line.setTextColor(textCols);
		}else {
			// An empty line cell with a non-empty fnam marks a heading row: all three cells get
			// the back colour, which replaces any line colour set above.
			if (ln.equals("") && (!fn.equals(""))) {
				line.setBackgroundColor(myContext.getResources().getColor(R.color.back));
				fnam.setBackgroundColor(myContext.getResources().getColor(R.color.back));
				tnam.setBackgroundColor(myContext.getResources().getColor(R.color.back));
				line.setTextAppearance(myContext, android.R.style.TextAppearance_Medium);
			}
			// When both branches match, the later one decides. For example, line "U2", fnam "via
			// X" and tnam "" passes both this check and the next, and ends with medium white text.
			if ((!ln.equals("")) && (!fn.equals(""))) {
				line.setTextAppearance(myContext, android.R.style.TextAppearance_Small);
				line.setTextColor(myContext.getResources().getColor(R.color.white));
			}
			if ((!ln.equals("")) && (tn.equals(""))) {
				line.setTextAppearance(myContext, android.R.style.TextAppearance_Medium);
				line.setTextColor(myContext.getResources().getColor(R.color.white));
			}
		}


		//for the caller of FilterLines
		String onoff = onoffview.getText().toString();
		// Any onofftext other than exactly "OFF", including empty, shows as checked. For other
		// callers neither branch runs, so the layout's own visibility stays.
		if (Global.SpAdapterCallingActivity.equals("FilterLines")) {
			toggle.setVisibility(View.VISIBLE);
			cb.setVisibility(View.GONE);

			if (onoff.equals("OFF")) {
				toggle.setChecked(false);
			} else {
				toggle.setChecked(true);
			}
		}
		//for the caller of InPlaceFilterLines
		if (Global.SpAdapterCallingActivity.equals("InPlaceFilterLines")) {
			// Mirror of the FilterLines case, with the checkbox shown and the toggle hidden.
			toggle.setVisibility(View.GONE);
			cb.setVisibility(View.VISIBLE);
			if (onoff.equals("OFF")) {
				cb.setChecked(false);
			} else {
				cb.setChecked(true);
			}
		}

		//for the caller of FilterLines, update Global.lineinclusion and Global.linesExcluded
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{			
			// setChecked above runs while the listener from this view's previous bind may still be
			// attached. Because the state was just set from onofftext, that listener sees onoff
			// equal to was and changes nothing. A change that is applied is written back to
			// onofftext, so the next change of the same row compares with it.
			String onoff="";
			String was="";
			// The button's current state is read from the view itself; the isChecked argument
			// carries the same value.
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (buttonView.isChecked()) {
					onoff="ON";
				}else {
					onoff="OFF";
				}

				// The row's root is taken to be the button's direct parent, so the button must sit
				// at the top level of the row layout for fnam and onofftext to be found.
				ViewParent vP=buttonView.getParent();
				View rV=(View)vP;
				TextView fnam=rV.findViewById(R.id.fnam);
				String lin=fnam.getText().toString();
				TextView txtV=rV.findViewById(R.id.onofftext);
				// was is the value bound from the data, or the last change applied to this row.
				was=txtV.getText().toString();

				// Acts only when the new state differs from onofftext. Writing onofftext first
				// keeps a repeat of the same state from being applied twice.
				if (!onoff.equals(was)) {
					txtV.setText(onoff);
					// Every entry whose "line" equals the fnam text is updated, since the loop has
					// no break, and each is marked "changed" so later code can tell edited entries
					// apart.
					if (Global.lineinclusion!=null) {
						if (Global.lineinclusion.size()>0) {
							int nlines=Global.lineinclusion.size();
							for (int i=0;i<nlines;i++) {
								HashMap<String,String> map=Global.lineinclusion.get(i);
								String lnn=map.get("line");
								if (lnn.equals(lin)) {
									map.put("include", onoff);
									//also update list of excluded lines 
									map.put("changed", "Y");
									// Keeps linesExcluded free of duplicates: OFF adds the name
									// once and ON removes it.
									if (onoff.equals("OFF"))
										if (!Global.linesExcluded.contains(lin)) {
											Global.linesExcluded.add(lin);
										}
									if (onoff.equals("ON"))
										if (Global.linesExcluded.contains(lin)) {
											Global.linesExcluded.remove(lin);
										}
								}
							}
						}
					}
					// The hint shows once while toastFilterOnce is "" and toggleToast is "ON";
					// setting it to "done" stops later ones until something resets it.
					if ( (Global.toggleToast.equals("ON")) && (Global.toastFilterOnce.equals("")) ) {
						String line1= myContext.getResources().getString(R.string.filterToast1);
						// filterToast2 is a format string that takes the filterSave text as its
						// argument.
						String line2= String.format(myContext.getResources().getString(R.string.filterToast2),myContext.getResources().getString(R.string.filterSave));
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(myContext, line1+line2, duration);
						toast.show();
						Global.toastFilterOnce="done";
					}


				}


			}

		});



		//for the caller of InPlaceFilterLines, update Global.linefiltration and Global.routesLinesExcl
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{			
			// Each bind attaches a fresh listener, which replaces the one left on a recycled view.
			// This one follows the toggle listener but works on linefiltration and routesLinesExcl
			// and shows no toast.
			String onoff="";
			String was="";
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (buttonView.isChecked()) {
					onoff="ON";
				}else {
					onoff="OFF";
				}

				ViewParent vP=buttonView.getParent();
				View rV=(View)vP;
				TextView fnam=rV.findViewById(R.id.fnam);
				String lin=fnam.getText().toString();
				TextView txtV=rV.findViewById(R.id.onofftext);
				was=txtV.getText().toString();
				// Same change check as the toggle: onofftext is updated first, then every matching
				// entry in linefiltration.
				if (!onoff.equals(was)) {
					txtV.setText(onoff);
					if (Global.linefiltration!=null) {
						if (Global.linefiltration.size()>0) {
							int nlines=Global.linefiltration.size();
							for (int i=0;i<nlines;i++) {
								HashMap<String,String> map=Global.linefiltration.get(i);
								String lnn=map.get("line");
								if (lnn.equals(lin)) {
									map.put("include", onoff);
									map.put("changed", "Y");
									//also update list of excluded lines 
									if (onoff.equals("OFF"))
										if (!Global.routesLinesExcl.contains(lin)) {
											Global.routesLinesExcl.add(lin);
										}
									if (onoff.equals("ON"))
										if (Global.routesLinesExcl.contains(lin)) {
											Global.routesLinesExcl.remove(lin);
										}

								}
							}
						}
					}
				}
			}

		});
		// Returns the view the base class built or reused, now restyled.
		return v;
	}


}
