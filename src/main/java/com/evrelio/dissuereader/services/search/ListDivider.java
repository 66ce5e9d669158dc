package com.evrelio.dissuereader.services.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a list into consecutive parts of nearly equal size.
 */
public class ListDivider {

    /**
     * For example, 450 items in 3 parts give three views of 150 items each, in the original order.
     */
    public static <T> List<List<T>> split(List<T> list, int parts) {
        List<List<T>> split = new ArrayList<>();
        int partSize = (list.size() + parts - 1) / parts;
        for (int start = 0; start < list.size(); start += partSize) {
            split.add(list.subList(start, Math.min(start + partSize, list.size())));
        }
        return split;
    }
}
