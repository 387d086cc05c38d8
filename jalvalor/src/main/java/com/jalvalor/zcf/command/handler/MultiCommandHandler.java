/*
 * Dispatches a Command by reflection to the public method of this handler, or a subclass, named by
 * the command's m parameter, passing the command itself.
 */
package com.jalvalor.zcf.command.handler;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.McfConst;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.ReflectionUtils;

import org.apache.log4j.Logger;

/**
 * 一个处理器处理多个方法: 调用本类中与命令参数 m 同名的 public 方法
 */
public class MultiCommandHandler extends AbstractCommandHandler {
    private static Logger logger = Logger.getLogger(MultiCommandHandler.class);

    @Override
    public boolean handle(Command cmd) {
        String method = cmd.getStringParam(McfConst.PARAM_CMD_METHOD);
        try {
            ReflectionUtils.invokeMethod(this, method, cmd);
            return true;
        } catch (NoSuchMethodException e) {
            LogUtils.error(logger, "MultiCommandHandler has no method: {0}, cmd: {1}", method, cmd);
            return false;
        }
    }
}
