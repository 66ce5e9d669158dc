package com.evrelio.dissuereader.LibraryController;

import android.os.AsyncTask;

public class TdiLibraryTask extends AsyncTask<String,Integer,Long> {

	private TdiLibrary library;
	
	TdiLibraryTask(TdiLibrary lib){
		
		library = lib;
	}
	
	
	
	void run(){
		
		// Each call starts a new task on the shared pool, so overlapping refreshes can reload the
		// same library in parallel.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, library.libraryUrl);
		
	}
	
	
	@Override
	protected Long doInBackground(String... uris) {
	
		return library.reload(uris);
	}
	
    /**
     * After {@link #doInBackground(String...)} has finished, calls
     * {@link TdiLibraryDelegate#libraryDidRefresh} on the library's delegate.
     * 
     * @param result - Unused.
     */
    @Override
    protected void onPostExecute(Long result) {
    	// The delegate is called on the main thread whatever status reload() returned.
    	if(library.delegate != null){
    		library.delegate.libraryDidRefresh();
    	}
    	
    }

}
