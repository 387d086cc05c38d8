/*
 * Half-open range of long keys: start is inside and end is not, so [0, 100) contains 0 and 99 but
 * not 100.
 */
package com.jalvalor.zcf.sharding;

/**
 * 分片的寻址范围 [start, end)
 */
public class AddressingRange {

    public final long start;

    public final long end;

    public AddressingRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public boolean contains(long key) {
        return key >= start && key < end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + ")";
    }
}
