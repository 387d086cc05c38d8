/*
 * Gates keyed log lines: track writes to the "tracker" logger only when its key is in a shared
 * set. The set is seeded when the class loads and can later be replaced wholesale or extended. All
 * lookups and updates go through one synchronized set.
 */
package com.jalvalor.zcf.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Tracker {
    private static final Logger logger = LogUtils.createLogger("tracker", "worker",
		new PatternLayout("%d %p [%c] \t%m%n"), false);
	/**
	 * Synchronized wrapper, so steps that span several calls must hold the set's own monitor, as
	 * setTrackers does.
	 */
	private static Set<String> trackerSet = Collections.synchronizedSet(new HashSet<String>());
	static {
        trackerSet.add("106364");
        trackerSet.add("100422");
        trackerSet.add("100826");
        trackerSet.add("100428");
        trackerSet.add("100423");
        trackerSet.add("100479");
        trackerSet.add("100870");
        trackerSet.add("7254506");
        trackerSet.add("1602001");
        trackerSet.add("1602002");
    }


    
    public static void track(String key,String info,Object... params){
    	if(trackerSet.contains(key)){
    		LogUtils.info(logger,key+" : "+info,params);
    	}
    }
    
    public static boolean isTracking(String key) {
    	return trackerSet.contains(key);
    }
    
    public static void setTrackers(Collection<String> trackers){
    	if(trackers == null)
    		return;
    	LogUtils.info(logger,"setTracker： {0}",trackers);
    	// Holding the set's monitor makes track calls wait until the clear and refill finish, so
    	// none sees the set emptied midway.
    	synchronized (trackerSet) {
    		trackerSet.clear();
    		for(String tracker : trackers) {
    			trackerSet.add(tracker.trim());
    		}
    	}
    }
    
    public static Set<String> getTrackers() {
    	// Returns the live set, not a copy; iterating it requires synchronizing on it.
    	return trackerSet;
    }
    
    public static void addTrackers(Collection<String> trackers){
    	if(trackers == null)
    		return;
    	LogUtils.info(logger,"addTracker： {0}",trackers);
    	// Values are added as given, without the trimming that setTrackers applies.
    	trackerSet.addAll(trackers);
    }
    
    
}
