/*
 * Carries one action name plus a map of named parameters, travels as JSON through parse and
 * toJSON, and holds the handler's Response on the side. The source, thread and method ride in the
 * parameter map under McfConst keys, so setSource, setThread and the two-argument constructor are
 * shortcuts for setParam.
 */
package com.jalvalor.zcf.command;

import com.jalvalor.zcf.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 命令: 动作名加参数, 来源(s)、线程(t)与方法(m)也放在参数里一同传递
 */
public class Command {

    private String action;

    private boolean sync;

    private Map<String, Object> params = new HashMap<String, Object>();

    /**
     * 处理结果, 不序列化
     */
    private transient Response response;

    private Command() {
    }

    public Command(String action) {
        this.action = action;
    }

    public Command(String action, String method) {
        this(action);
        // MultiCommandHandler reads this parameter to pick which of its public methods to invoke.
        setParam(McfConst.PARAM_CMD_METHOD, method);
    }

    public static Command parse(String json) {
        return JsonUtils.toT(json, Command.class);
    }

    public String toJSON() {
        return JsonUtils.toJSON(this);
    }

    public String getAction() {
        return action;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Any stored value is turned into text with toString, so a number put in with setParam comes
     * back as its decimal string; a missing name gives null.
     */
    public String getStringParam(String name) {
        Object value = params.get(name);
        return value == null ? null : value.toString();
    }

    public Command setParam(String name, Object value) {
        params.put(name, value);
        return this;
    }

    public Command setSource(String source) {
        return setParam(McfConst.PARAM_CMD_SOURCE, source);
    }

    public Command setThread(String thread) {
        return setParam(McfConst.PARAM_CMD_THREAD, thread);
    }

    /**
     * 标记为同步命令
     */
    public Command sync() {
        this.sync = true;
        return this;
    }

    public boolean isSync() {
        return sync;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    /**
     * 同一线程(t)的命令取值相同, 且不为负数, 用于选择队列与工作者
     */
    @Override
    public int hashCode() {
        String thread = getStringParam(McfConst.PARAM_CMD_THREAD);
        // Masking with Integer.MAX_VALUE clears the sign bit, e.g. a thread hash of -5 becomes
        // 2147483643; with no thread the object's identity hash is used instead.
        return (thread == null ? super.hashCode() : thread.hashCode()) & Integer.MAX_VALUE;
    }

    @Override
    public String toString() {
        return toJSON();
    }
}
