/*
 * Holds process-wide Counter instances as public static final fields. Each one is created once,
 * when the class loads, and is shared by all code that references it. Several pairs sit side by
 * side, one counting events and one named for time, but nothing here updates or reads them.
 */
package com.jalvalor.zcf.util.counter;

import com.jalvalor.zcf.util.Counter;

public class McfCounterManager {

    public final static Counter cmdCounter = new Counter();
    public final static Counter cmdSentCounter = new Counter();
    public final static Counter asyncCmdQueueCounter = new Counter();
    public final static Counter asyncCmdErrorQueueCounter = new Counter();
    public final static Counter cmdTimeCounter = new Counter();
    public final static Counter handlerTimeCounter = new Counter();
    
    public final static Counter cmdcCounter = new Counter();
    public final static Counter cmdcTimeCounter = new Counter();

    public final static Counter redisCounter = new Counter();
    public final static Counter redisTimeCounter = new Counter();

    public final static Counter mongoCounter = new Counter();
    public final static Counter mongoTimeCounter = new Counter();

}
