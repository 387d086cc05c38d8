package com.jalvalor.zcf.util;

/**
 * Map 工具类, 即 commons-collections 的 MapUtils
 */
public class MapUtils extends org.apache.commons.collections.MapUtils {
}
