/*
 * Collects named result values through the chainable addValue, plus an optional raw string, and
 * turns both fields into JSON; the test reads the map back under "values".
 */
package com.jalvalor.zcf.command;

import com.jalvalor.zcf.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 命令处理结果
 */
public class Response {

    private Map<String, Object> values = new HashMap<String, Object>();

    private String responseString;

    public Response addValue(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }

    public String toJSON() {
        return JsonUtils.toJSON(this);
    }
}
