/*
 * Holds one search hit for display. Its page link and thumbnail link are built from the flipbook
 * URL and page number. It is Serializable so lists of hits can travel as broadcast extras.
 */
package com.evrelio.dissuereader.services.search;

import java.io.Serializable;

public class SearchTaskResult implements Serializable {

    public SearchTaskResult(String pubTitle, String title, String flipbookUrl, String excerpt, Integer page) {
        this.pubTitle = pubTitle;
        this.title = title;
        // For flipbookUrl "b/" and page 5, url is "b/index.html?page=5" and imageUrl is
        // "b/files/pages/thumbs/5.jpg". A null page puts the text "null" into both.
        this.url = flipbookUrl + "index.html?page=" + page;
        this.excerpt = excerpt;
        this.page = page;
        this.imageUrl = flipbookUrl + "files/pages/thumbs/" + page + ".jpg";
    }

    private String pubTitle, title, url, excerpt, imageUrl;
    private Integer page;

    public String getPubTitle() {
        return pubTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public Integer getPage() {
        return page;
    }

    public String getImageUrl() {
        return imageUrl;
    }

}
