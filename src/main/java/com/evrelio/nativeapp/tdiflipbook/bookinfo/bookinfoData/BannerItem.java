package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

/**
 * One top banner: its image and the link it opens.
 */
public class BannerItem {
    public String image;
    public String link;

    public BannerItem(String image, String link) {
        this.image = image;
        this.link = link;
    }
}
