/*
 * Shows the recording-options preference screen from preference_recording_options in a fragment
 * that fills the activity's content area. The up arrow finishes the activity. When the fragment
 * pauses or is destroyed, it dismisses any dialog it registered with the host
 * AppCompatPreferenceActivity.
 */
package com.zalnovia.timeline;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

public class RecordingOptionsActivity extends AppCompatPreferenceActivity {
	private BVFragmentOptionsForSelectedApps mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setElevation(0);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Replaces the content with a new fragment on every onCreate, including after the activity
		// is recreated.
		resetFragment();		
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
        	// Up finishes this screen rather than navigating to a declared parent.
        	finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
 
	public static class BVFragmentOptionsForSelectedApps extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.preference_recording_options);
	    }
		
        @Override
        public void onStart() { 
        	super.onStart();
        }             
	    
        @Override
        public void onResume() {
            super.onResume();
            // Inside the fragment this call resolves to the fragment's own empty resetFragment,
            // not the activity's method of the same name.
            resetFragment();
        }
        
		@Override
		public void onPause() {
	        // The dialog is dismissed before the superclass pause, so none stays up once the
	        // screen leaves the foreground.
	        dismissShowingDialog();
			super.onPause();
		}
		
        @Override
        public void onDestroy() {
	        dismissShowingDialog();
        	super.onDestroy();
        }

        public void resetFragment() {
        }
        
        public void setShowingDialog(Dialog d) {
        	// getActivity returns null when the fragment is detached, and the dialog is then
        	// neither registered nor dismissed.
        	AppCompatPreferenceActivity LS = (AppCompatPreferenceActivity) getActivity();
        	if (LS != null) {
        		LS.setShowingDialog(d);
        	}
        }
        
        public void dismissShowingDialog() {
        	AppCompatPreferenceActivity LS = (AppCompatPreferenceActivity) getActivity();
        	if (LS != null) {
        		LS.dismissShowingDialog();
        	}
        }
	}
	
	/**
	 * Because replace is used, the content area holds at most one fragment, and mFragment always
	 * points at the newest one.
	 */
	protected void resetFragment() {
		if (mFragment != null) {
			mFragment = null;
		}
		mFragment = new BVFragmentOptionsForSelectedApps();
		getFragmentManager().beginTransaction().replace(
				android.R.id.content, mFragment
		).commit();
	}
    

}
