/*
 * Loads one properties file, trying the context class loader's classpath first and then a file
 * path, and groups keys by the text before the first dot. getGroups finds the group names that
 * start with a prefix. getPropsByPrefix maps each of those groups to its properties, with the
 * group name removed from each key and each value trimmed. Any load failure makes the constructor
 * throw a RuntimeException.
 */
package com.jalvalor.zcf.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * 分组读取 properties 文件, 键的格式为 组名.属性名, 例如 redis_node_main.host
 */
public class PropertiesManager {

    private Properties properties = new Properties();

    /**
     * @param file classpath 中的资源名或文件路径
     */
    public PropertiesManager(String file) {
        try {
            InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(file);
            if (is == null) {
                is = new FileInputStream(file);
            }
            try {
                properties.load(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("PropertiesManager load error: " + file, e);
        }
    }

    /**
     * @return 以 prefix 开头的组名
     */
    public Set<String> getGroups(String prefix) {
        Set<String> groups = new TreeSet<String>();
        for (String key : properties.stringPropertyNames()) {
            // indexOf > 0 requires a dot after at least one character, so keys with no group part
            // are skipped.
            if (key.startsWith(prefix) && key.indexOf('.') > 0) {
                groups.add(StringUtils.substringBefore(key, "."));
            }
        }
        return groups;
    }

    /**
     * @return 组名 -> 该组属性 Map
     */
    public Map<String, Object> getPropsByPrefix(String prefix) {
        Map<String, Object> props = new HashMap<String, Object>();
        for (String group : getGroups(prefix)) {
            Map<String, String> groupProps = new HashMap<String, String>();
            for (String key : properties.stringPropertyNames()) {
                // E.g. prefix "redis_node" and "redis_node_main.host= h " give
                // {redis_node_main={host=h}}; only the first dot splits, so "g.a.b" keeps the key
                // "a.b".
                if (key.startsWith(group + ".")) {
                    groupProps.put(StringUtils.substringAfter(key, "."), properties.getProperty(key).trim());
                }
            }
            props.put(group, groupProps);
        }
        return props;
    }
}
