/*
 * Joins its string elements with the separator placed after each one, so ["a","b"] with "," gives
 * "a,b," and an empty list gives "".
 */
package com.evrelio.nativeapp.tdiflipbook.utils;

import java.util.ArrayList;

@SuppressWarnings("SpellCheckingInspection")
public class JoinableArrayList extends ArrayList<String> {

    public String stringWithSeperatingString(String seperator) {
        String joined = "";
        for (String element : this) {
            joined += element + seperator;
        }

        return joined;
    }
}
