/*
 * Builds one feed item from a JSON object, reading each field in its own try block so that a
 * missing key leaves only that field at its fallback and the rest are still read. The item type
 * comes from the caller unless the caller passes null or "mixed", in which case the item's own
 * item_type is used. A per-type step then fills in a title or a video id. The getters and URI
 * helpers read the parsed fields afterwards.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite;

import android.graphics.Color;
import android.util.Log;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class HubsLiteArticle implements Serializable {
    private static final String TAG = "HubsLiteArticle";
    /**
     * Set only for non-featured vimeo and youtube items, from the text after the last "=" in
     * optionUrl; null otherwise.
     */
    public String videoId;
    public String username;
    public String contentType;
    /**
     * Stays 0 when image_aspect is absent or is not a number.
     */
    public double imageAspect = 0;
    public String optionUrl, owner, authorName, type;
    public String imageURL, title, article_id, categoryId;
    public String summary;
    private String date;
    /**
     * Parsed from the category's color string; white when that string cannot be parsed.
     */
    private int color;
    private static final long serialVersionUID = 1140637499408311884L;

    /**
     * The constructor never throws. An exception that escapes the per-field blocks is logged by
     * the outer handler, which leaves the later fields at their defaults. The summary is still
     * normalised after that handler.
     */
    public HubsLiteArticle(JSONObject item, String colorString, boolean featured, String atypeExternal) {
        try {
            String atype = null;
            try {
                // With a null or "mixed" caller type, each item carries its own type; any other
                // caller value overrides item_type.
                if (atypeExternal == null || atypeExternal.equalsIgnoreCase("mixed")) {
                    atype = item.get("item_type").toString();
                } else {
                    atype = atypeExternal;
                }
            } catch (Exception e) {
                Log.w(TAG,"Error reading item_type");
            }

            // The "articles" fallback means the equalsIgnoreCase chain and the contentType
            // assignment below never see a null type.
            if (atype == null) {
                Log.w(TAG,"Cannot read article type, resetting to default");
                atype = "articles";
            }

            try {
                // image_url wins over image when both keys exist; with neither, imageURL is null
                // and getImageURI returns null.
                if (item.has("image_url")) {
                    imageURL = item.get("image_url").toString();
                } else if (item.has("image")) {
                    imageURL = item.get("image").toString();
                } else {
                    imageURL = null;
                }
            } catch (Exception e) {
                imageURL = null;
            }

            try {
                if (item.has("title")) {
                    title = item.get("title").toString();
                }
            } catch (Exception e) {
                title = "";
            }

            try {
                if (item.has("item_date")) {
                    date = item.get("item_date").toString();
                }
            } catch (Exception e) {
                date = "";
            }

            try {
                // item_id takes precedence over article_id; with neither present, article_id stays
                // null.
                if (item.has("item_id")) {
                    article_id = item.get("item_id").toString();
                } else if (item.has("article_id")) {
                    article_id = item.get("article_id").toString();
                }
            } catch (Exception e) {
                article_id = "";
            }

            try {
                // Color.parseColor throws on a null or unrecognised string, so "#FF0000" gives red
                // while "not-a-color" gives white.
                color = Color.parseColor(colorString);
            } catch (Exception e) {
                color = Color.WHITE;
            }

            try {
                if (item.has("summary_text")) {
                    summary = item.get("summary_text").toString();
                }
            } catch (Exception e) {
                summary = title;
            }

            try {
                if (item.has("author")) {
                    username = item.get("author").toString();
                }
            } catch (Exception e) {
                summary = title;
            }

            try {
                if (item.has("url")) {
                    optionUrl = item.get("url").toString();
                }
            } catch (Exception e) {
                summary = title;
            }

            try {
                if (item.has("author")) {
                    authorName = item.get("author").toString();
                }
            } catch (Exception e) {
                summary = title;
            }

            try {
                if (item.has("section_id")) {
                    categoryId = item.get("section_id").toString();
                }
            } catch (Exception e) {
                title = "";
            }

            // A featured item skips every per-type adjustment below. For the text-only feed types,
            // a title that is missing, empty or the text "null" is replaced by the summary when the
            // summary holds real text.
            if (featured) {
                Log.d(TAG, "ArticleType: featured");
            } else if (atype.equalsIgnoreCase("articles")) {
                Log.d(TAG, "ArticleType: articles");
            } else if (atype.equalsIgnoreCase("twitter")) {
                if (title == null || title.contentEquals("") || title.contentEquals("null")) {
                    if (summary != null && !summary.contentEquals("") && !summary.contentEquals("null")) {
                        title = summary;
                    } else {
                        title = "";
                    }
                }
            } else if (atype.equalsIgnoreCase("facebook")) {
                if (title == null || title.contentEquals("") || title.contentEquals("null")) {
                    if (summary != null && !summary.contentEquals("") && !summary.contentEquals("null")) {
                        title = summary;
                    } else {
                        title = "";
                    }
                }
            } else if (atype.equalsIgnoreCase("vimeo")) {
                // optionUrl must be set here; if it is null, the NullPointerException reaches the
                // outer handler and contentType and imageAspect are left unset. Example:
                // ".../watch?v=abc123" gives "abc123". A URL with no "=" gives lastIndexOf -1, so
                // the whole URL becomes the id.
                int index = optionUrl.lastIndexOf("=");
                videoId = optionUrl.substring(index + 1, optionUrl.length());
            } else if (atype.equalsIgnoreCase("flickr")) {
                Log.d(TAG, "ArticleType: flickr");
            } else if (atype.equalsIgnoreCase("tumblr")) {
                Log.d(TAG, "ArticleType: tumblr");
            } else if (atype.equalsIgnoreCase("youtube")) {
                int index = optionUrl.lastIndexOf("=");
                videoId = optionUrl.substring(index + 1, optionUrl.length());
            } else if (atype.equalsIgnoreCase("slideshare")) {
                if (title == null || title.contentEquals("") || title.contentEquals("null")) {
                    if (summary != null && !summary.contentEquals("") && !summary.contentEquals("null")) {
                        title = summary;
                    } else {
                        title = "";
                    }
                }
            } else if (atype.equalsIgnoreCase("write")) {
                if (title == null || title.contentEquals("") || title.contentEquals("null")) {
                    if (summary != null && !summary.contentEquals("") && !summary.contentEquals("null")) {
                        title = summary;
                    } else {
                        title = "";
                    }
                }
            } else if (atype.equalsIgnoreCase("google")) {
                Log.d(TAG, "ArticleType: google");

            } else if (atype.equalsIgnoreCase("instagram")) {
                Log.d(TAG, "ArticleType: instagram");
            } else if (atype.equalsIgnoreCase("flipbook")) {
                Log.d(TAG, "ArticleType: flipbook");
            } else if (atype.equalsIgnoreCase("email")) {
                Log.d(TAG, "ArticleType: email");
            } else if (atype.equalsIgnoreCase("google-alerts")) {
                Log.d(TAG, "ArticleType: google-alerts");
            }
            contentType = (atype == null ? atypeExternal : atype);
            if (contentType == null) {
                Log.d(TAG, "NULL ARTICLE: " + item.toString());
            }
            if (article_id == null || article_id.equalsIgnoreCase("")) {
                Log.d(TAG, "Article id is empty");
            }
            if (item.has("image_aspect")) {
                // A value such as "1.5" becomes 1.5; one that is not a number, such as "wide",
                // only logs and leaves imageAspect at 0.
                String imageAspectString = item.getString("image_aspect");
                if (imageAspectString != null) {
                    try {
                        imageAspect = Double.parseDouble(imageAspectString);
                    } catch (java.lang.NumberFormatException ex) {
                        Log.w(TAG,"Error reading image aspect ratio from string value: \"" + imageAspectString + "\":" + ex);
                    }
                }
            }
        } catch (Exception exception) {
            Log.e(TAG,"parsingJsonItemErr: " + exception);
        }
        // This runs outside the outer try, so even after a parse failure the summary is never
        // null, and the literal text "null" from the feed becomes empty.
        if (summary == null || summary.contentEquals("null")) {
            summary = "";
        }

    }

    /**
     * The explicit categoryId replaces any section_id from the JSON, because it is assigned after
     * the main constructor finishes.
     */
    public HubsLiteArticle(JSONObject item, String colorString, boolean featured, String atypeExternal, String categoryId) {
        this(item, colorString, featured, atypeExternal);
        this.categoryId = categoryId;

    }

    public String toString() {
        return "Hubs Article:: " + title + ", " + article_id + ", " + date + ", " + color + ", " + imageURL + ", "
                + summary;
    }

    /**
     * Return the Image URI Thumbnail of the article if it exists.
     */
    public URI getImageURI() {
        // Returns null for a missing URL, for the text "null" in any letter case, or for a string
        // that java.net.URI rejects.
        if (imageURL == null || imageURL.equalsIgnoreCase("null")) {
            return null;
        }
        try {
            return new URI(imageURL);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public int getColor() {
        return color;
    }

    public String getID() {
        return article_id;
    }

    public String getArticleID() {
        return article_id;
    }

    public String getCatID() {
        return categoryId;
    }

    public String getAuthorName() {
        String authorString = "";
        if (authorName != null && !authorName.equalsIgnoreCase("")) {
            authorString = authorName;
        } else if (optionUrl != null && !optionUrl.equalsIgnoreCase("")) {
            try {
                URI url = new URI(optionUrl);
                authorString = url.getHost().replace("www.", "");
            } catch (URISyntaxException e) {

            }
        }
        return authorString;
    }

    public String parseTweetUrl(String tweet) {
        return tweet.replace("/[A-Za-z]+://[A-Za-z0-9-_]+.[A-Za-z0-9-_:%&~?/.=]+/g", "");
    }

    public String parseTweetUsername(String tweet) {
        String username = tweet.replace("/[@]+[A-Za-z0-9-_]+/g", "").replace("@", "");
        return "https://twitter.com/" + username;
    }

    public String parseHashtag(String tweet) {
        tweet = tweet.replace("/[#]+[A-Za-z0-9-_]+/g", "").replace("#", "%23");
        return "https://twitter.com/search?q=" + tweet + "&src=hash";
    }
}
