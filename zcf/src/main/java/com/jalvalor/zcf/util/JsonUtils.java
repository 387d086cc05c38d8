/*
 * Jackson JSON conversion that reads and writes fields only. Getters and setters are ignored,
 * fields of any visibility are included, and unknown JSON properties are skipped. Neither method
 * throws: both return null. toJSON logs an error, which also raises LogUtils.errorCounter, while
 * toT logs only a warning.
 */
package com.jalvalor.zcf.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.log4j.Logger;

/**
 * JSON 工具类, 按字段(非 transient)读写对象
 */
public class JsonUtils {

    private static final Logger logger = Logger.getLogger(JsonUtils.class);

    /**
     * One shared mapper serves all calls; it is fully configured here, before any use.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJSON(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            LogUtils.error(logger, e, "JsonUtils toJSON error: {0}", obj);
            return null;
        }
    }

    /**
     * @return 无法解析时返回 null
     */
    public static <T> T toT(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            LogUtils.warn(logger, "JsonUtils toT error: {0}, json: {1}", e.getMessage(), json);
            return null;
        }
    }
}
