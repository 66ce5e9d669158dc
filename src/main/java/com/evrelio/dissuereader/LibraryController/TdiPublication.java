/*
 * Keeps one publication's issues in two collections: issuemap, keyed by exact title for lookups,
 * and issuelist, ordered newest first by CustomComparator. The addIssue overloads update an issue
 * in place when its title is already mapped; otherwise they insert it into both collections and
 * re-sort. removeIssue drops an issue from both. updateWithIssues swaps in fresh collections built
 * from a given list, so the issue set matches that list.
 */
package com.evrelio.dissuereader.LibraryController;

import android.graphics.Color;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;

/**
 * This holds information about an publication as well as interacting with the publication and
 * issues.
 *
 * This manages all the issues for a single publication. Allowing removal, addition
 * and sorting of issues.
 */
public class TdiPublication implements Serializable{


    private static final long serialVersionUID = -6410807645557008935L;

    /**
     * Lets a call to updateWithIssues that arrives while one is already running on this object
     * return without doing anything. It is transient, so it starts false after deserialization.
     */
    private transient boolean updating;
    public String title;

    /**
     * @param title - The title of the publication
     * This is the constructor for this class which sets the initial title, type and creates the
     * private arrays for storing issues.
     */
    public TdiPublication(String title){
		super();
		this.title = title;
		// Underscores in the title become spaces for display.
		this.displayName = title.replace("_"," ");
		this.issuemap = new HashMap<>();
		this.issuelist = new ArrayList<>();
		this.type = "local_flipbook";
	}



    /**
     * Rebuilds both collections through addIssue. When the input holds two issues with one title,
     * the later one's date, url, name and colour are copied onto the first. A
     * ConcurrentModificationException ends the rebuild partway, and the flag is reset either way.
     */
    public void updateWithIssues(ArrayList<TdiIssue> issues){
        if(!updating) {
            updating = true;
            try {
                ArrayList<String> newTitles = new ArrayList<>();
                ArrayList<String> toRemove = new ArrayList<>();

                for (TdiIssue iss : issues) {
                    newTitles.add(iss.title);
                }

                ArrayList<TdiIssue> tmpList = new ArrayList<>();
                tmpList.addAll(issuelist);

                for (TdiIssue iss : tmpList) {
                    if (!newTitles.contains(iss.title)) {
                        toRemove.add(iss.title);
                    }
                }

                for (String s : toRemove) {
                    issueWithTitle(s);
                }

                // Fresh collections make issues missing from the input disappear. They also detach
                // any list reference handed out earlier by getIssueList.
                issuemap = new HashMap<>();
                issuelist = new ArrayList<>();

                for (TdiIssue iss : issues) {
                    addIssue(iss);
                }
            }
            catch (ConcurrentModificationException ignored){

            }
            finally {
                updating = false;
            }
        }
    }

    @Override
    public TdiPublication clone(){
        // HashMap and ArrayList clones are shallow, so the copy shares its TdiIssue objects with
        // this publication.
        TdiPublication newPub = new TdiPublication(title);
        try {
            newPub.issuemap = (HashMap<String, TdiIssue>) issuemap.clone();
            newPub.issuelist = (ArrayList<TdiIssue>) issuelist.clone();
            newPub.type = type;
        }
        catch (ConcurrentModificationException e){
            e.printStackTrace();
        }

        return newPub;
    }

    /**
     * @return String - The title of the publication
     */
	public String getTitle() {
		return title;
	}
	
    /**
     * @return int color - The color of the publication as an int value
     */
    public int getColor() {
		return Color.parseColor("#000000");
	}
	
    /**
     * Sorts the issues by date, newest first, and returns them.
     * @return an ArrayList of the TdiIssue objects of this publication.
     */
    public ArrayList<TdiIssue> getIssueList(){
        // Sorts in place and returns the live list, so callers that change it change this
        // publication.
        try {
            Collections.sort(issuelist, new CustomComparator());
        }catch(Exception e){
            Log.e("Flipbook Viewer",e.toString());
        }
    	return issuelist;
    }
	
	public TdiIssue getIssue(int pos){
		if(pos < issuelist.size()){
			return issuelist.get(pos);
		}
		return null;
	}
	
	public void addIssue(String issueTitle, Date date, String url, String publicationDisplayName, String color){
		if(hasIssueWithTitle(issueTitle)){
			TdiIssue existingIssue = issuemap.get(issueTitle);
			
			existingIssue.date = date;
			existingIssue.url = url;
			existingIssue.publicationName = publicationDisplayName;
			existingIssue.color = Color.parseColor(color);
		}
		else{
			TdiIssue tdiIssue = new TdiIssue(issueTitle, date, url, publicationDisplayName, color);
			issuemap.put(tdiIssue.title, tdiIssue);
            tdiIssue.version=8;
			issuelist.add(tdiIssue);
            // Sorts a copy and swaps it in, so a list obtained earlier from getIssueList no longer
            // sees this or later additions.
            ArrayList<TdiIssue> tmpList = (ArrayList<TdiIssue>) issuelist.clone();
            Collections.sort(tmpList,new CustomComparator());
            issuelist = tmpList;


		}
		
	}
	
	public void addIssue(TdiIssue tdiIssue){
		if(hasIssueWithTitle(tdiIssue.title)){
			TdiIssue existingIssue = issuemap.get(tdiIssue.title);
			
			existingIssue.date = tdiIssue.date;
			existingIssue.url = tdiIssue.url;
			existingIssue.publicationName = tdiIssue.publicationName;
			existingIssue.color = tdiIssue.color;
		}
		else{
			issuemap.put(tdiIssue.title, tdiIssue);
			if(issuelist != null){
				issuelist.add(tdiIssue);
                // This overload sorts in place instead, so earlier list references see the new
                // issue.
                Collections.sort(issuelist,new CustomComparator());
			}

		}
	}
	
	public TdiIssue getIssue(String title){
		return issuemap.get(title);
	}
	
	public boolean hasIssueWithTitle(String title){
		return issuemap.containsKey(title);
	}
	
	public TdiIssue issueWithTitle(String title){
		return issuemap.get(title);
	}

    public String type;

    public String displayName;

    /**
     * Removal from the list uses the issue's equals. A null issue removes nothing, but the list is
     * still re-sorted when sort is true.
     */
    public void removeIssue(TdiIssue issue, boolean sort) {
        if(issue!=null) {
            issuemap.remove(issue.title);
            issuelist.remove(issue);
        }
        if(sort)
            Collections.sort(issuelist, new CustomComparator());

    }

    private HashMap<String,TdiIssue> issuemap;

    public class CustomComparator implements Comparator<TdiIssue> {
        @Override
        public int compare(TdiIssue issue1, TdiIssue issue2) {

            // Negates the date comparison, so an issue with a later date compares as smaller and
            // comes first.
            if(issue1 != null && issue2 !=null)
                return (issue1.getDate().compareTo(issue2.getDate()) * -1);
            else
                return 1;
        }
    }

    private ArrayList<TdiIssue> issuelist;
}
