/*
 * Queues usage statistics and sends them one at a time as low-priority GET requests on a
 * single-thread executor, with each item's environment choosing the endpoint. The shared queue,
 * the running flag and the error count link the calls: reportStat adds an item and starts sending
 * only when nothing is already running. A successful response moves on to the next item. A failed
 * one puts the item back at the end of the queue and retries after a delay that grows with the
 * error count, until 60 errors cancel every request tagged "stats".
 */
package com.evrelio.nativeapp.tdiflipbook.stats;

import android.os.Handler;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressWarnings({"unused", "WeakerAccess"})
public class StatsService {
	
	private static final String TAG = "StatsService";
	
	public static final int PRODUCTION = 0;
	public static final int TEST = 1;
	public static final int DEV = 2;
	public static final int SANDBOX = 3;
	
	private static StatsService instance;
	private int baseDelay = 2000;
	private ArrayList<StatsItem> itemsToReport = new ArrayList<>();
	private boolean running = false;
	private int errorCount = 0;
	private Executor executor;
	
	private StatsService() {
	
	}
	
	private static StatsService getInstance() {
		
		if (instance == null) {
			
			instance = new StatsService();
		}
		
		return instance;
	}
	
	public static void reportStat(StatsItem statsItem) {
		
		getInstance().addStatItem(statsItem);
	}
	
	private void addStatItem(StatsItem item) {
		
		itemsToReport.add(item);
		
		// running stays true while a request is in flight or a retry is waiting, and goes false
		// only when nextItem finds the queue empty, so this check keeps a second send chain from
		// starting.
		if (!running) {
			
			nextItem();
		}
	}
	
	private void nextItem() {
		
		if (itemsToReport.size() > 0) {
			
			running = true;
			
			final StatsItem item = itemsToReport.get(0);
			// The item is taken off the queue before sending, so a failure has to add it back
			// explicitly.
			itemsToReport.remove(0);
			
			if (executor == null) {
				
				executor = Executors.newSingleThreadExecutor();
			}
			
			AndroidNetworking.get(endpoint(item.getEnvironment()))
					.addQueryParameter("publicationUrl", item.getPublicationUrl())
					.addQueryParameter(item.getName(), item.getValue())
					.addQueryParameter("fromPage", String.valueOf(item.getPageNumber()))
					.addQueryParameter("timestamp", String.valueOf(item.getTimestamp()))
					.addHeaders("User-Agent", "Flipbook-Viewer-Android")
					.setPriority(Priority.LOW)
					.setExecutor(executor)
					.setTag("stats")
					.getResponseOnlyFromNetwork()
					.build()
					.getAsString(new StringRequestListener() {
						@Override public void onResponse(String response) {
							
							Log.v(TAG, "Stat reported: " + response);
							nextItem();
						}
						
						@Override public void onError(ANError anError) {
							
							errorCount++;
							
							Log.v(TAG, "Stat not reported: " + anError.getErrorDetail());
							
							// errorCount is only ever incremented, so this limit counts failures
							// across every item and is not per item.
							if (errorCount < 60) { // Give up after 60 errors
								
								// Requeue same object with delay (2s, 4s, 6s, etc.)
								itemsToReport.add(item);
								// The delay is baseDelay times the error count, growing linearly:
								// after the third error it is 2000 * 3 = 6000 ms. The requeued
								// item sits behind any items added meanwhile.
								new Handler().postDelayed(new Runnable() {
									@Override public void run() {
										
										nextItem();
									}
								}, baseDelay * errorCount);
							}
							else {
								
								// Error limit reached
								// Cancel all pending stats requests
								AndroidNetworking.cancel("stats");
							}
						}
					});
		}
		else {
			
			running = false;
		}
	}
	
	// Values other than TEST, DEV and SANDBOX, including unknown ones, fall through to the
	// production endpoint.
	private String endpoint(int environment) {
		
		switch (environment) {
			
			case TEST:
				return "https://test-stats.vendor.example/pixel";
				
			case DEV:
				return "https://dev-stats.vendor.example/pixel";
				
			case SANDBOX:
				return "http://localhost/pixel";
				
			case PRODUCTION:
			
			default:
				return "https://stats.vendor.example/pixel";
		}
	}
}
