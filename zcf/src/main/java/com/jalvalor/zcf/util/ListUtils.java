/*
 * List helpers. toList copies varargs into a resizable ArrayList, whereas Arrays.asList alone is
 * fixed-size. remove deletes in place every element the filter accepts.
 */
package com.jalvalor.zcf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ListUtils {

    /**
     * 集合元素删除接口
     */
    public interface ICollectionRemovable<T> {
        boolean removable(T item);
    }

    /**
     * 生成可添加元素的 List
     */
    public static <T> List<T> toList(T... items) {
        return new ArrayList<T>(Arrays.asList(items));
    }

    /**
     * 删除 filter 认为可删除的元素
     */
    public static <T> void remove(List<T> list, ICollectionRemovable<T> filter) {
        for (Iterator<T> it = list.iterator(); it.hasNext(); ) {
            if (filter.removable(it.next())) {
                // Removing through the iterator avoids ConcurrentModificationException; the list
                // must support remove.
                it.remove();
            }
        }
    }
}
