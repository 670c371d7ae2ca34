/*
 * Lists installed apps with checkboxes so the user can pick which apps to exclude from
 * notification recording. Row 0 is an "exclude all" switch. Choices are saved in the
 * "ExcludingPackages" preferences, as a boolean for exclude-all and a string set for the packages.
 * createArrayAdapter loads the saved set into mSelectedPackages and builds mInstalledItems,
 * getView draws rows from those two lists, and onCheckedChanged writes each change back.
 * mSelectionMode comes from the SELECTION_MODE extra, and every method calls equals on it, so
 * starting the activity without that extra throws.
 */
package com.zalnovia.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectAppsActivity extends SubActivityListView 
							 implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Kept so onCheckedChanged can redraw all rows after the exclude-all switch changes.
	 */
	private SelectAppsAdapter mAdapter;
	/**
	 * The rows below the header in display order, with already-excluded apps first; row n shows
	 * element n - 1.
	 */
	private ArrayList<Item> mInstalledItems;
	/**
	 * The in-memory copy of the excluded package set; every app-row change updates it and then
	 * rewrites the whole stored set from it.
	 */
	private ArrayList<String> mSelectedPackages;
	private String mSelectionMode;
	
    /**
     * One app row: label, package name and icon; toString returns the label for display.
     */
    public static class Item {
        public final String text;
        public final String packageName;
        public final Drawable icon;
        public Item(String text, String packageName, Drawable icon) {
            this.text = text;
            this.packageName = packageName;
            this.icon = icon;
        }
        @Override
        public String toString() {
            return text;
        }
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		 // The header row always toggles. App rows toggle only while exclude-all is off, so their
		 // checkboxes stay fixed while it is on.
		 if (position == 0) {
			 CheckBox cb = (CheckBox)view.findViewById(R.id.checkbox);
	         cb.setChecked(cb.isChecked() ? false : true);
		 } else {
			SharedPreferences sp = this.getSharedPreferences("ExcludingPackages", 0);
			Boolean bUseAllInstalledApps;
			if (mSelectionMode.equals("SelectAppsToExcludeFromRecording")) {
				bUseAllInstalledApps = sp.getBoolean(getString(R.string.KeyExcludeAllInstalledAppsFromRecording), 
		        		getResources().getBoolean(R.bool.ValExcludeAllInstalledAppsFromRecording)); 
			} else {
				bUseAllInstalledApps = false;
			}
	        if (bUseAllInstalledApps == false) {
	        	CheckBox cb = (CheckBox)view.findViewById(R.id.checkbox);
		        cb.setChecked(cb.isChecked() ? false : true);
	        }
		 }
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		return false;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences sp = this.getSharedPreferences("ExcludingPackages", 0);
		SharedPreferences.Editor spE = sp.edit();

		// The checkbox key tells the header ("USE_ALL_APPS_CHECKBOX") apart from app rows, whose
		// key is their package name.
		if (((TCheckBox)buttonView).getKey().equals("USE_ALL_APPS_CHECKBOX")) {
			if (mSelectionMode.equals("SelectAppsToExcludeFromRecording")) {
				spE.putBoolean(getString(R.string.KeyExcludeAllInstalledAppsFromRecording), isChecked);
			}
			spE.apply();
			// Redraws every row so app checkboxes become disabled and checked, or go back to their
			// stored state.
			mAdapter.notifyDataSetChanged();
		} else {
			Boolean bUseAllInstalledApps;
			if (mSelectionMode.equals("SelectAppsToExcludeFromRecording")) {
				bUseAllInstalledApps = sp.getBoolean(getString(R.string.KeyExcludeAllInstalledAppsFromRecording), 
		        		getResources().getBoolean(R.bool.ValExcludeAllInstalledAppsFromRecording)); 
			} else {
				bUseAllInstalledApps = false;
			}
	        
		    // While exclude-all is on, app-row changes are not stored; getView fires them when it
		    // checks the disabled boxes.
		    if (bUseAllInstalledApps == false) {
				String newPackageName = ((TCheckBox)buttonView).getKey(); 
			    if (mSelectionMode.equals("SelectAppsToExcludeFromRecording")) {
			    	this.addOrRemovePackageName(isChecked, newPackageName);
				    Set<String> set = new HashSet<String>();
				    // The whole list is written as a new set each time, so the stored set always
				    // mirrors mSelectedPackages.
				    set.addAll(mSelectedPackages);
					spE.putStringSet("ExcludingPackages", set);
					spE.apply();
			    }
		    }
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Read before super.onCreate so it is already set if the superclass calls back into
    	// getTitleText or createArrayAdapter.
    	mSelectionMode = getIntent().getStringExtra("SELECTION_MODE");
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setElevation(0);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
        	finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Orders items by label, ignoring case, so "alarm" comes before "Browser".
	 */
	private static final Comparator<Item> mComparator = new Comparator<Item>() {
		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(Item object1, Item object2) {
			return object1.text.compareToIgnoreCase(object2.text);
		}
	};

	/**
	 * The ArrayAdapter's own item list stays empty; the count and the rows come from the
	 * activity's lists.
	 */
	private class SelectAppsAdapter extends ArrayAdapter<Item> {
		public SelectAppsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
        @Override
        public int getCount() {
            // One extra row for the header, so 40 apps give 41 rows.
            return mInstalledItems.size() + 1;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	final View v;
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SharedPreferences sp = SelectAppsActivity.this.getSharedPreferences("ExcludingPackages", 0);
			Boolean bUseAllInstalledApps;
			if (mSelectionMode.equals("SelectAppsToExcludeFromRecording")) {
				bUseAllInstalledApps = sp.getBoolean(getString(R.string.KeyExcludeAllInstalledAppsFromRecording), 
		        		getResources().getBoolean(R.bool.ValExcludeAllInstalledAppsFromRecording)); 
			} else {
				bUseAllInstalledApps = false;
			}
			
        	// Every app-row bind creates a new scaled bitmap, so the bitmaps left on a reused
        	// row's old drawables are freed first.
        	if (convertView == null) {
        		v = layoutInflater.inflate(R.layout.listview_2line_text_checkbox_item, parent, false);
        	} else {
        		v = convertView;
        		TextView t = (TextView)v.findViewById(R.id.title_text);
				Drawable[] cds = t.getCompoundDrawables();
				for (Drawable d : cds) {
					if (d instanceof BitmapDrawable) {
						Bitmap b = ((BitmapDrawable)d).getBitmap();
						if (b != null && !b.isRecycled()) {
							b.recycle();
						}
					}
				}
        	}
        	if (position == 0) {
				TextView t = (TextView)v.findViewById(R.id.title_text);
	            t.setText(getString(R.string.exclude_all_apps));
	            t.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	            
	            TCheckBox cb = (TCheckBox)v.findViewById(R.id.checkbox); 
	            // A recycled row still carries the key of an app row
	            cb.setOnCheckedChangeListener(null);
    			// With the listener detached, loading the stored flag into the checkbox writes
    			// nothing back.
    			cb.setChecked(bUseAllInstalledApps);
    			cb.setKey("USE_ALL_APPS_CHECKBOX");
    			cb.setOnCheckedChangeListener((SelectAppsActivity) getContext());
        	} else {
    			// The header takes position 0, so position 1 maps to item 0.
    			Item item = SelectAppsActivity.this.mInstalledItems.get(position-1);   			

    			TCheckBox cb = (TCheckBox) v.findViewById(R.id.checkbox); 
    			// Disabled while exclude-all is on, and then shown checked below.
    			cb.setEnabled(bUseAllInstalledApps == false);
    			cb.setKey(item.packageName);
    			// The listener is attached before setChecked, so binding may fire
    			// onCheckedChanged. That call reapplies the row's current state and leaves
    			// mSelectedPackages unchanged.
    			cb.setOnCheckedChangeListener((SelectAppsActivity) getContext());

				TextView t = (TextView)v.findViewById(R.id.title_text);
        		t.setText(item.toString());     
        		
				// Converts 30 dp and 10 dp to pixels with rounding; at density 2.0, 30 * 2.0 + 0.5
				// = 60.5 gives 60 px, and the padding gives 20 px.
				int iconSize = (int)(30 * getResources().getDisplayMetrics().density + 0.5f);
				int padding = (int)(10 * getResources().getDisplayMetrics().density + 0.5f);
			    
        		Drawable dr = SelectAppsActivity.this.mInstalledItems.get(position-1).icon;
				Bitmap bitmap = Utils.getBitmap(dr);
				Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true));
				t.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        		t.setCompoundDrawablePadding(padding);
        		
        		float scale = getResources().getConfiguration().fontScale;
        		// The base size 16 is multiplied by the user's font scale, so scale 1.15 gives
        		// 18.4.
        		t.setTextSize(16 * scale);
        		if (bUseAllInstalledApps) {
        			cb.setChecked(true);
        		} else {
        			if (mSelectedPackages.contains(item.packageName)) {
    					cb.setChecked(true);
        			} else {
        				cb.setChecked(false);
        			}
        		}
        	}
            return v;
        }
	}
	
	@Override
	protected int getTitleText() {
		if (mSelectionMode.equals("SelectAppsToExcludeFromRecording")) {
			return R.string.select_apps_to_exclude_from_recording;
		}
		// Modes other than exclusion return -1 instead of a string resource.
		return -1;
	}
	
	/**
	 * Loads the stored set, then lists all installed apps, with excluded ones first and each group
	 * sorted by label. For example, excluded {b} with installed a, b, c gives b, a, c.
	 */
	@Override
	protected ArrayAdapter<Item> createArrayAdapter() {
		Set<String> sas = null;
		if (mSelectionMode.equals("SelectAppsToExcludeFromRecording")) {
			SharedPreferences sp = this.getSharedPreferences("ExcludingPackages", 0);
			sas = sp.getStringSet("ExcludingPackages", null);
		}
	    mSelectedPackages = new ArrayList<>();
	    if (sas != null) {
	    	mSelectedPackages.addAll(sas);
	    }

		mInstalledItems = new ArrayList<Item>();
		final ArrayList<Item> compareItems = new ArrayList<Item>();
		final ArrayList<Item> checkedItems = new ArrayList<Item>();
		final ArrayList<Item> jusetInstalledItems = new ArrayList<Item>();
        final PackageManager pm = getPackageManager();
		final List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		for (ApplicationInfo app : apps) {
			String label = (String) pm.getApplicationLabel(app);
			String packageName = app.packageName;
			Drawable icon = pm.getApplicationIcon(app);
			if (mSelectedPackages.contains(packageName)) {
        		checkedItems.add(new Item(label, packageName, icon));
			} else {
        		jusetInstalledItems.add(new Item(label, packageName, icon));
			}
		}
		Collections.sort(checkedItems, mComparator);
		compareItems.addAll(checkedItems);
		Collections.sort(jusetInstalledItems, mComparator);
		compareItems.addAll(jusetInstalledItems);
		
		mInstalledItems.addAll(compareItems);
		mAdapter = new SelectAppsAdapter(this, 0);
		return mAdapter;
	}

	@Override
	protected CursorAdapter createCursorAdapter() {
		return null;
	}
	
	/**
	 * Keeps only apps that have a launch intent; any app whose lookup throws is logged and left
	 * out.
	 */
	private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
	    ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
	    for (ApplicationInfo info:list) {
	        try {
	            if (null != getPackageManager().getLaunchIntentForPackage(info.packageName)) {
	                applist.add(info);
	            }
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
	    }
	    return applist;
	}
	
	private void addOrRemovePackageName(Boolean bAdd, String newPackageName) {
		if (bAdd == false) {
			for (String packageName : mSelectedPackages) {
				if (packageName.equals(newPackageName)) {
					// The loop stops right after the remove, because continuing to iterate a list
					// changed during iteration would throw ConcurrentModificationException.
					mSelectedPackages.remove(newPackageName);		
					break;
				}
			}
		} else {
			// The contains check stops a package from being added twice.
			if (mSelectedPackages.contains(newPackageName) == false) {
				mSelectedPackages.add(newPackageName);
			}
		}
	}
}
