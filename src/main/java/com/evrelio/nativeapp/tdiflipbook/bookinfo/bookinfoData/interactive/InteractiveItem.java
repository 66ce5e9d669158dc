/*
 * Describes one interactive hotspot on a book page: its type codes, position, size, rotation and
 * page, the target and poster it points to, colours, timing and an optional image gallery. Most
 * values arrive after construction through setters or public fields. The colour setters turn a hex
 * string plus an opacity into a packed ARGB int. Gallery entries are built by addGalleryItem on a
 * lazily created list and then edited by index, and isEmbedded combines an explicit flag with a
 * set of type codes.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive;

import android.graphics.Color;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InteractiveItem implements Serializable {

    public String type;
    public String hotspotType;
    public int galleryDuration;
    public boolean galleryIsSlidshow;
    private boolean autoStart = false;
    public String poster;
    public String target;
    public boolean hidesAudioControls;
    public String title;
    public int selectedColor;
    public int normalColor;
    public String localPoster;
    public String localTarget;
    public String videoType;
    public int delayDuration;
    public int padding;

    private String hubSectionId;
    private String adLink;
    private String textContent;
    private String analyticsLabel;
    private boolean embedded;
    private ArrayList<ImageGalleryItem> galleryItems;
    private int widthItem;
    private int heightItem;
    private int posX;
    private int posY;
    private int pageNo;
    /**
     * Boxed, so it stays null until setRotation supplies a value.
     */
    private Float rotation;

    public InteractiveItem() {
        hidesAudioControls = false;
    }

    /**
     * Sets only geometry and type; every other field keeps its default, as with the no-argument
     * constructor.
     */
    public InteractiveItem(int x, int y, int w, int h, String t) {
        posX = x;
        posY = y;
        widthItem = w;
        heightItem = h;
        type = t;
        hidesAudioControls = false;
    }

    @Override
    public String toString() {
        // A null hotspotType prints as an empty string, while a null type prints as "null".
        return type + ", " + (hotspotType == null ? "" : hotspotType);
    }

    @NonNull
    public List<ImageGalleryItem> getGalleryItems() {
        // When no gallery was created, a fresh empty list is returned on each call, so adding to
        // it does not change this item.
        return galleryItems != null ? galleryItems : new ArrayList<>();
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHubSectionId() {
        return hubSectionId;
    }

    public void setHubSectionId(String hubSectionId) {
        this.hubSectionId = hubSectionId;
    }

    /**
     * A null colour leaves normalColor unchanged. Without "#", any "0x" is removed and "#" is
     * prefixed, and the parsed colour's own alpha is replaced by the opacity: "0xFF8800" with 0.5
     * becomes "#FF8800" and alpha round(127.5) = 128, giving 0x80FF8800. Formats Color.parseColor
     * does not accept throw IllegalArgumentException.
     */
    public void setNormalColor(String color, float opacity) {
        if (color != null){
            if (!color.contains("#")){
                color = "#" + color.replace("0x", "");
            }
            int hexColor = Color.parseColor(color);
            normalColor = Color.argb(Math.round(opacity * 255) ,Color.red(hexColor),Color.green(hexColor),Color.blue(hexColor));
        }
    }

    /**
     * Same conversion as setNormalColor, stored in selectedColor.
     */
    public void setSelectedColor(String color, float opacity) {
        if (color != null){
            if (!color.contains("#")){
                color = "#" + color.replace("0x", "");
            }
            int hexColor = Color.parseColor(color);
            selectedColor = Color.argb(Math.round(opacity * 255) ,Color.red(hexColor),Color.green(hexColor),Color.blue(hexColor));
        }
    }

    public void setDelayDuration(int delayDuration) {
        // values of zero or below are raised to 1
        this.delayDuration = delayDuration > 0 ? delayDuration : 1;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHotspotType() {
        return hotspotType;
    }

    public void setHotspotType(String hotspotType) {
        this.hotspotType = hotspotType;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public int getWidthItem() {
        return widthItem;
    }

    public void setWidthItem(int widthItem) {
        this.widthItem = widthItem;
    }

    public int getHeightItem() {
        return heightItem;
    }

    public void setHeightItem(int heightItem) {
        this.heightItem = heightItem;
    }

    public Float getRotation() {
        return rotation;
    }

    public void setRotation(Float rotation) {
        this.rotation = rotation;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getLocalTarget() {
        return localTarget;
    }

    public void setLocalTarget(String localTarget) {
        this.localTarget = localTarget;
    }

    public String getAdLink() {
        return adLink;
    }

    public void setAdLink(String adLink) {
        this.adLink = adLink;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public void setLocalPoster(String localPoster) {
        this.localPoster = localPoster;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public void setAnalyticsLabel(String label) {
        analyticsLabel = label;
    }

    /**
     * Replaces any existing list, so gallery items added earlier are dropped.
     */
    public void initGallery() {
        galleryItems = new ArrayList<>();
    }

    public Boolean isAutoStart() {
        return autoStart;
    }

    /**
     * The Boolean is unboxed into a primitive field, so null throws NullPointerException.
     */
    public void setAutoStart(Boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Items keep insertion order, which is the index setGalleryItemDescription expects; the list
     * is created here on first use.
     */
    public void addGalleryItem(String localImage, String url, String thumbUri, String localThumbnail, String title, String description, String link) {
        ImageGalleryItem item = new ImageGalleryItem(localImage, url, thumbUri, localThumbnail, title, description, link);
        if (galleryItems == null) {
            galleryItems = new ArrayList<>();
        }
        galleryItems.add(item);
    }

    public void setGalleryItemDescription(int galleryItemIdx, String description) {
        // Throws NullPointerException if no gallery exists and IndexOutOfBoundsException for an
        // index outside the list; otherwise the change shows through getGalleryItems, which
        // returns the live list.
        ImageGalleryItem imageGalleryItem = galleryItems.get(galleryItemIdx);
        imageGalleryItem.description = description;
    }

    public boolean isEmbedded() {
        // The explicit flag is checked first; otherwise "iem" matches in any case but "vemp",
        // "vema" and "aem" only exactly, and type must be non-null to reach these checks.
        return embedded || type.equalsIgnoreCase("iem") || type.contentEquals("vemp") || type.contentEquals("vema") || type.contentEquals("aem");
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }
}
