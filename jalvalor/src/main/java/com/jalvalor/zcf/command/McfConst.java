/*
 * Shared command constants: parameter names and values, plus a queue key template whose two
 * placeholders RedisCommandClient fills with a prefix and "main".
 */
package com.jalvalor.zcf.command;

public interface McfConst
{
    /**
     * Command queue key format
     */
    String CMDQ_KEY_TEMPLATE = "_cmdq_{0}_{1}";
    String PARAM_COMMAND_SYNC = "sync";
    String PARAM_COMMAND_ASYNC = "async";
    String PARAM_COMMAND_LOG_INFO = "log_info";
    String PARAM_COMMAND_LOG_WARN = "log_warn";
    
    String PARAM_SUCCESS = "success";
    
    String PARAM_CMD_METHOD = "m";
    String PARAM_CMD_SOURCE = "s";
    String PARAM_CMD_THREAD = "t";
}
