package com.evrelio.nativeapp.tdiflipbook.utils;

import java.util.ArrayList;

@SuppressWarnings("SpellCheckingInspection")
public class JoinableArrayList extends ArrayList<String> {

    public String stringWithSeperatingString(String seperator) {
        String rString = "";
        for (String str : this) {
            rString += str + seperator;
        }

        return rString;
    }
}
