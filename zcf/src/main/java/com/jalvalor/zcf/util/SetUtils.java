package com.jalvalor.zcf.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SetUtils {

    /**
     * 集合元素删除接口
     */
    public interface ISetRemovable<T> {
        boolean removable(T item);
    }

    /**
     * Clone Set
     *
     * @param set origin set
     * @param <T> item class
     * @return cloned set
     */
    public static <T> Set<T> clone(Set<T> set) {
        Set<T> ret = null;
        try {
            // The copy has the same runtime class as the source, so a HashSet stays a HashSet.
            // Elements are shared, not copied.
            ret = set.getClass().newInstance();
            for (T t : set) {
                ret.add(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 无公共无参构造 (如 unmodifiable/synchronized 包装) 时复制到 LinkedHashSet
            ret = new LinkedHashSet<T>(set);
        }

        return ret;
    }

    /**
     * remove item from set using ICollectionRemovable
     *
     * @param set    集合
     * @param filter 删除接口
     * @param <T>    泛型
     */
    public static <T> void remove(Set<T> set, ListUtils.ICollectionRemovable<T> filter) {
        // The set is emptied and refilled in place, so anyone holding it sees the filtered
        // contents.
        List<T> list = new ArrayList<T>();
        list.addAll(set);
        ListUtils.remove(list, filter);
        set.clear();
        set.addAll(list);
    }
    
    /**
     * 交集, 按 hashCode 比较元素
     * 
     * @param set1
     *            集合1
     * @param set2
     *            集合2
     * 
     * @param <T>
     *            泛型
     * 
     * @return 交集
     */
    public static <T> Set<T> intersection(Set<T> set1, Set<T> set2) {
        Set<T> set = new HashSet<T>();
        for (T t1 : set1) {
            for(T t2 : set2){
                // Elements count as common when their hash codes are equal, even if equals would
                // differ. The result holds set1's elements. Null elements throw
                // NullPointerException. Cost is size1 × size2.
                if(t1.hashCode() == t2.hashCode()){
                    set.add(t1);
                }
            }
        }
        return set;
    }
}
