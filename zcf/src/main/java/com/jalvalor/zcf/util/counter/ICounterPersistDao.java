/*
 * Storage sink for counter increments, by plain key or by field within a key.
 */
package com.jalvalor.zcf.util.counter;

public interface ICounterPersistDao {
    
    void inc(String key,Long value) throws Exception;

    void hinc(String key,String field,Long value) throws Exception;
    
}
