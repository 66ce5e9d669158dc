/*
 * Callbacks SearchResultReceiver uses to pass on a complete search result list, or one part of a
 * larger one.
 */
package com.evrelio.dissuereader.services.search;

import java.util.ArrayList;
import java.util.List;

public interface SearchResultReceiverDelegate {
    void updateRecieved(ArrayList<SearchTaskResult> data);

    void updateRecievedWithResultsPart(List<SearchTaskResult> partResults);
}
