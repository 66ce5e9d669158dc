/*
 * Holds one word of a page with its position number and a box given by left, top, width and
 * height, built either from values or from a JSON object.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.words;

import org.json.JSONException;
import org.json.JSONObject;

public class Word {
    private String text;
    private int position;
    private float left;
    private float top;
    private float width;
    private float height;

    public Word(String text, int position, float left, float top, float width, float height) {
        this.text = text;
        this.position = position;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Needs the keys word, position, left, top, width and height. A missing or mistyped key throws
     * JSONException to the caller, and the numbers are read as double and narrowed to float.
     */
    public Word(JSONObject wordJson) throws JSONException {
        this.text = wordJson.getString("word");
        this.position = wordJson.getInt("position");
        this.left = (float)wordJson.getDouble("left");
        this.top = (float)wordJson.getDouble("top");
        this.width = (float)wordJson.getDouble("width");
        this.height = (float)wordJson.getDouble("height");
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int getPosition() {
        return position;
    }

    public String getText(){
        return text;
    }
}
