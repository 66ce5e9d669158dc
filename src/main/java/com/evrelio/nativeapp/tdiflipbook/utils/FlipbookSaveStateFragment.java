package com.evrelio.nativeapp.tdiflipbook.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

/**
 * Retained, view-less fragment that carries a BookInfo and a Bundle across activity recreation.
 * getInstance looks it up by tag or adds a new one, and each pop method returns its value and
 * clears it, so a value is handed over once.
 */
public class FlipbookSaveStateFragment extends Fragment {
	
	private static final String TAG = "SavedStateFragment";
	
	private Bundle mInstanceBundle = null;
	private BookInfo bookInfo = null;
	
	public FlipbookSaveStateFragment() {
		
		super();
		
		// Retaining the instance keeps these fields alive when the activity is destroyed and
		// recreated.
		setRetainInstance(true);
	}
	
	public void saveBookInfo(BookInfo bookInfo) {
		
		this.bookInfo = bookInfo;
	}
	
	public BookInfo popBookInfo() {
		
		BookInfo savedBookInfo = this.bookInfo;
		
		this.bookInfo = null;
		
		return savedBookInfo;
	}
	
	public FlipbookSaveStateFragment pushData(Bundle data) {
		
		if (mInstanceBundle == null) {
			
			// The first bundle is kept by reference, and later calls merge into it with putAll, so
			// later keys overwrite earlier ones and the first caller's bundle is changed.
			mInstanceBundle = data;
		}
		else {
			
			mInstanceBundle.putAll(data);
		}
		
		return this;
	}
	
	public Bundle popData() {
		
		Bundle rtnBundle = mInstanceBundle;
		
		mInstanceBundle = null;
		
		return rtnBundle;
	}
	
	public static final FlipbookSaveStateFragment getInstance(FragmentManager fragmentManager) {
		
		FlipbookSaveStateFragment rtnFragment = (FlipbookSaveStateFragment) fragmentManager.findFragmentByTag(TAG);
		
		if (rtnFragment == null) {
			
			rtnFragment = new FlipbookSaveStateFragment();
			
			fragmentManager.beginTransaction().add(rtnFragment, TAG).commit();
		}
		return rtnFragment;
	}
	
}
