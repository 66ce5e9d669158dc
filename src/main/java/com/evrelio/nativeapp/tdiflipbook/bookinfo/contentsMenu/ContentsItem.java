package com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One entry of the contents menu: a title, the 1-based page it opens, or a link in place of the
 * page, and its child entries.
 */
public class ContentsItem {
    private final String title;
    private final int page;
    private final String url;
    private final ArrayList<ContentsItem> children = new ArrayList<>();

    public ContentsItem(String title, int page, String url) {
        this.title = title;
        this.page = page;
        this.url = url;
    }

    /**
     * Reads title, page and children the way the XML menu names them ("value048", "value050",
     * "value047"; "v…" from version 91), or from version 100 as "title", "page" and "children".
     * As in the XML menu, a blank page gives page 1 and a page containing "http" is a link.
     */
    public ContentsItem(JSONObject item, int version) throws JSONException {
        String prefix = version >= 91 ? "v" : "value";
        String pageText = item.getString(version >= 100 ? "page" : prefix + "050");
        title = item.getString(version >= 100 ? "title" : prefix + "048");
        url = pageText.contains("http") ? pageText : null;
        page = (url != null || pageText.trim().isEmpty()) ? 1 : Integer.parseInt(pageText.trim());
        JSONArray childItems = item.optJSONArray(version >= 100 ? "children" : prefix + "047");
        for (int i = 0; childItems != null && i < childItems.length(); i++) {
            addChild(new ContentsItem(childItems.getJSONObject(i), version));
        }
    }

    public void addChild(ContentsItem child) {
        children.add(child);
    }

    public String getTitle() {
        return title;
    }

    public int getPage() {
        return page;
    }

    public String getUrl() {
        return url;
    }

    public ArrayList<ContentsItem> getChildren() {
        return children;
    }
}
