/*
 * Search screen. A submitted query starts SearchTaskService, whose results arrive through a local
 * broadcast receiver that is registered only between onStart and onStop. Incoming results either
 * replace results or are appended in parts. filterResults then copies them into filterresults
 * according to the publication chosen in the toolbar spinner. The adapter reads only
 * filterresults, so each change is followed by notifyDataSetChanged. Query, results and spinner
 * choice survive recreation through SaveStateFragment, and tapping a row opens its issue at the
 * matching page.
 */
package com.evrelio.dissuereader.services.search;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrelio.dissuereader.FlipbookViewerUtils;
import com.evrelio.dissuereader.LibraryController.TdiController;
import com.evrelio.dissuereader.LibraryController.TdiIssue;
import com.evrelio.dissuereader.LibraryController.TdiPublication;
import com.evrelio.dissuereader.R;
import com.evrelio.dissuereader.SaveStateFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity
	implements SearchView.OnQueryTextListener, SearchResultReceiverDelegate, AdapterView.OnItemSelectedListener{

	private static final String TAG = "SearchActivity";
	private SearchView searchView;
	/**
	 * Everything received for the current search. It is null until a search starts, replaced by
	 * full updates and extended by partial ones.
	 */
	private ArrayList<SearchTaskResult> results;
	private String query;
	private ListView list;
	private ResultsAdapter adapter;
	/**
	 * Spinner position: 0 means all publications, and n means the publication at index n - 1 in
	 * the controller's list.
	 */
	private int selected = 0;
	/**
	 * Rows actually shown, rebuilt from results by filterResults; null until the first filter
	 * pass.
	 */
	private ArrayList<SearchTaskResult> filterresults;
	private SearchResultReceiver resultReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setTitle("");
		setContentView(R.layout.activity_search);
		// Added while the activity runs, as a fragment added once its state is saved is not retained.
		SaveStateFragment.getInstance(getSupportFragmentManager());
		
		if(getSupportActionBar() != null){
			try{
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}catch(NullPointerException e){
				Log.w(TAG,"SearchActivity has no action bar");
			}
		}
		
		
		list = (ListView) this.findViewById(R.id.resultslist);
		
		// Built without a backing list: the rows come from filterresults through the overridden
		// getCount and getView.
		adapter = new ResultsAdapter(this,R.layout.search_result_row);
		
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// position indexes filterresults, the list on screen, not the full results.
				SearchTaskResult sel = filterresults.get(position);
				// Matches the result back to a live issue by publication title and then issue
				// title.
				TdiPublication pub = TdiController.getInstance().publicationWithTitle(sel.getPubTitle());
				TdiIssue issuetopen = pub.getIssue(sel.getTitle());
				if(issuetopen != null){
					// Tapping an issue that is still downloading pauses it instead of opening it.
					if(issuetopen.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADING)
						issuetopen.pauseDownloading();
					else{
						// Before opening, every downloading issue in every publication is paused.
						// A failure here is logged, and the issue still opens.
						try{
							List<TdiPublication> pubs = TdiController.getInstance().getPublications();
							for (TdiPublication p : pubs) {
								for(TdiIssue issue : p.getIssueList()){
									if(issue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADING)
										issue.pauseDownloading();
								}
							}
						}catch(Exception e){
							Log.e("Problem","Failed to stop all downloading issues");
						}
						FlipbookViewerUtils.openIssue(issuetopen,SearchActivity.this,sel.getPage());
					}
				}
			}
		});
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		SaveStateFragment saveStateFragment = SaveStateFragment.getInstance(getSupportFragmentManager());
		Bundle data = saveStateFragment.popData();

		// State comes from the data popped off SaveStateFragment, because onSaveInstanceState
		// empties the system bundle. Both the bundle and the popped data must be non-null before
		// anything is restored.
		if(savedInstanceState != null && data != null){
			try{
				results = (ArrayList<SearchTaskResult>) data.getSerializable("results");
			}catch(Exception e){
				Log.w(TAG,"Could not restore results from saved instance",e);
			}
			query = data.getString("query");
			selected = data.getInt("selected");
		}
		// searchView is set only by onCreateOptionsMenu, which repeats this focus check, so the
		// request here takes effect only if the menu already exists.
		if(results == null || results.size() ==0){
			if(searchView != null)
				searchView.requestFocusFromTouch();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so updates sent while the activity is stopped do
		// not reach it.
		IntentFilter filter = new IntentFilter(SearchTaskService.progressUpate);
		resultReceiver = new SearchResultReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);


	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.menu_search_controller, menu);
		
		MenuItem searchitem = menu.findItem(R.id.action_search);
		if(searchitem != null) {
			searchView = (SearchView) MenuItemCompat.getActionView(searchitem);
			if(searchView != null){
				searchView.setOnQueryTextListener(this);
				searchView.setIconifiedByDefault(false);
				searchView.setQueryRefinementEnabled(true);
			}
		}

		// The filter spinner lives in the action bar. Its resource-array adapter is replaced below
		// by one listing the controller's publications.
		MenuItem filterMenuItem = menu.findItem(R.id.action_filter);
		Spinner spinner = (Spinner)MenuItemCompat.getActionView(filterMenuItem);
		spinner.setOnItemSelectedListener(this);
		
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,R.array.translationOptions ,android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		
		// Initialize the filter dropdown
		int num = TdiController.getInstance().numberOfPublicationsInController();
		// One slot per publication plus All at index 0, matching the positions filterResults
		// expects: position 2 is the publication at index 1. Null publications show as Unknown.
		String[] choices = new String[num + 1];
		choices[0] = "All";
		int increment = 1;

		for (TdiPublication pub : TdiController.getInstance().getPublications()) {
			if (pub != null) {
				choices[increment] = pub.title;
			} else {
				choices[increment] = "Unknown";
			}
			increment++;
		}

		spinnerAdapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item,choices);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		// Restores the kept spinner choice and query. Passing false to setQuery fills the box
		// without submitting a search.
		spinner.setSelection(selected);

		if(query != null)
			searchView.setQuery(query, false);

		// With no publications, the first menu item is hidden and disabled.
		if((TdiController.getInstance() != null) && (TdiController.getInstance().numberOfPublicationsInController() == 0)) {
			menu.getItem(0).setEnabled(false);
			menu.getItem(0).setVisible(false);
		}

		if(results == null || results.size() ==0){
			if(searchView != null)
				searchView.requestFocusFromTouch();
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

    	if(id == android.R.id.home)
        {
			this.finish();
            return true;
        }
		
        return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {

	
		// Empty submissions are ignored. A new search starts from an empty list that partial
		// updates append to. Returning false lets the SearchView run its default submit handling.
		if (query.length() > 0) {
			results = new ArrayList<SearchTaskResult>();
			
			Intent searchintent = new Intent(SearchActivity.this, SearchTaskService.class);
			searchintent.putExtra("q", query);
			startService(searchintent);

		}
		
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		
		// Clearing the text empties results but not filterresults, so the rows shown stay until
		// the next filter pass.
		if(newText.length() == 0){
			if(results != null)
				results.clear();
		}
		
		query = newText;
		return false;
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// Set after finishing so it replaces the default exit transition.
		this.overridePendingTransition(R.anim.book_slide_in_right,R.anim.book_slide_out_right);
	}



	@Override
	public void updateRecieved(ArrayList<SearchTaskResult> vals) {
		// A full update replaces the results, titles the screen with the count (12 results give
		// "12 Pages") and reapplies the current filter.
		results = vals;
		this.setTitle(results.size() + " Pages");
		filterResults(selected);
		if(adapter != null)
		adapter.notifyDataSetChanged();

	}



	@Override
	public void updateRecievedWithResultsPart(
			List<SearchTaskResult> resultsPart) {
		try{
			// Appends to the list created on submit. If memory runs out, the results are dropped
			// and a collection is requested; the adapter is notified either way.
			results.addAll(resultsPart);
			this.setTitle(results.size() + " Pages");
			filterResults(selected);
		}catch(OutOfMemoryError e){
			results = null;
			System.gc();
		}
		if(adapter != null)
			adapter.notifyDataSetChanged();

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Remembered so later updates and recreation apply the same filter.
		selected = position;
		filterResults(selected);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Clears the old list and notifies the adapter, then builds a new list. For 0 it holds all
	 * results; otherwise it holds results whose publication title matches, ignoring case, the
	 * title of the publication at chosen - 1. If chosen is 0 and results is null, the old list
	 * stays cleared, or stays null.
	 */
	private void filterResults(int chosen){
		if(filterresults != null){
			filterresults.clear();
			adapter.notifyDataSetChanged();
		}
		
		if(chosen == 0){
			if(results != null){
				filterresults = new ArrayList<SearchTaskResult>();
				filterresults.addAll(results);
			}
		}else{
			String currentlychosen = TdiController.getInstance().getPublications().get(chosen - 1).title;
			

			filterresults = new ArrayList<SearchTaskResult>();
			if(results != null){
				for(SearchTaskResult val : results){
					if(val.getPubTitle().equalsIgnoreCase(currentlychosen))
						filterresults.add(val);
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Search state is written only when both a query and results exist.
		if(query != null && results != null){
			outState.putSerializable("results", results);
			outState.putString("query", query);
			outState.putInt("selected", selected);
		}
		
		SaveStateFragment saveStateFragment = SaveStateFragment.getInstance(getSupportFragmentManager());
        // A copy goes to SaveStateFragment and outState is emptied. The results list therefore
        // travels through the fragment, and the framework bundle holds only what super adds.
        saveStateFragment.pushData((Bundle)outState.clone());
        outState.clear();

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private class ResultsAdapter extends ArrayAdapter<SearchTaskResult> {

		int resourceId;

		public ResultsAdapter(Context context, int resourceId) {
			super(context, resourceId);
			this.resourceId = resourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Rows are recycled: a new row is inflated and its views are cached in a ViewHolder
			// stored as the tag, while a reused row reads them back from the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(resourceId, parent,
						false);
				holder = new ViewHolder();
				holder.image = (AppCompatImageView) convertView
						.findViewById(R.id.image);
				holder.pubTitle = (TextView) convertView
						.findViewById(R.id.pubText);
				holder.issueTitle = (TextView) convertView
						.findViewById(R.id.issueTitle);
				holder.excerpt = (TextView) convertView.findViewById(R.id.excerpt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reads filterresults, the same list getCount sizes, not the ArrayAdapter's own
			// storage.
			SearchTaskResult result = filterresults.get(position);

			Picasso.with(getContext()).load(Uri.parse(result.getImageUrl())).into(holder.image);
			holder.pubTitle.setText(result.getPubTitle());
			// Shows the title and page together, as in Title > Page: 4.
			holder.issueTitle.setText(result.getTitle() + " > Page: " + result.getPage());
			holder.excerpt.setText(result.getExcerpt());

			return convertView;
		}

		private class ViewHolder {
			AppCompatImageView image;
			TextView pubTitle;
			TextView issueTitle;
			TextView excerpt;
		}

		@Override
		public int getCount() {
			// No rows until filterResults has first created the list.
			return filterresults != null ? filterresults.size() : 0;
		}

	}

}
