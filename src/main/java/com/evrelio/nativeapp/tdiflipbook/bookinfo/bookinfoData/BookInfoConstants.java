package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

import java.util.Arrays;
import java.util.List;

/**
 * The interactive item types the app shows, and those that start by themselves.
 */
public class BookInfoConstants {

    private static final List<String> RECOGNISED_TYPES = Arrays.asList("wpg", "fwp", "pvl", "vos", "vema", "vemp",
            "yema", "yemp", "aos", "adv", "pal", "img", "iem", "ani", "aem", "info", "hub");

    /**
     * Audio and video "on start" items and the autoplaying embedded videos.
     */
    private static final List<String> AUTO_START_TYPES = Arrays.asList("vos", "aos", "vema", "yema");

    public static boolean isTypeRecognised(String type) {
        return RECOGNISED_TYPES.contains(type.toLowerCase());
    }

    public static Boolean isAutoStartType(String type) {
        return AUTO_START_TYPES.contains(type.toLowerCase());
    }
}
