/*
 * Runs a Command through every registered filter in insertion order. It then hands the command to
 * the exact-name handler chain, or to a regex handler whose pattern matches the action when the
 * chain has none for it. Counters record each call and its elapsed time. An Exception from filters
 * or handlers is logged and turned into false. executeWithResponse builds on execute and reads the
 * Response a handler left on the command.
 */
package com.jalvalor.zcf.command.executor;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.command.chain.CommandHandlerChain;
import com.jalvalor.zcf.filter.IFilter;
import com.jalvalor.zcf.handler.IHandler;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.RegexUtils;
import com.jalvalor.zcf.util.counter.McfCounterManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * 命令执行器: 过滤器通过后, 按动作名找精确处理器, 找不到时按正则匹配处理器
 */
public class SimpleCommandExecutor implements ICommandExecutor {
    private static Logger logger = Logger.getLogger(SimpleCommandExecutor.class);

    private CommandHandlerChain handlerChain = new CommandHandlerChain();

    private Map<String, IHandler<Command>> regexHandlers = new ConcurrentHashMap<String, IHandler<Command>>();

    private List<IFilter<Command>> filters = new CopyOnWriteArrayList<IFilter<Command>>();

    @Override
    public boolean execute(Command cmd) {
        long startTime = System.currentTimeMillis();
        McfCounterManager.cmdCounter.inc();
        try {
            for (IFilter<Command> filter : filters) {
                // The first filter that rejects stops the run; later filters and handlers are not
                // reached, and the call still counts toward the time counter in finally.
                if (!filter.filter(cmd)) {
                    LogUtils.debug(logger, "Command filtered by {0}: {1}", filter, cmd);
                    return false;
                }
            }
            // Regex patterns are tried only when no exact handler exists; if none matches either,
            // the command still goes to the chain's handle.
            IHandler<Command> regexHandler = handlerChain.getHandler(cmd.getAction()) == null ? getRegexHandler(cmd.getAction()) : null;
            if (regexHandler != null) {
                return regexHandler.handle(cmd);
            }
            return handlerChain.handle(cmd);
        } catch (Exception e) {
            LogUtils.error(logger, e, "SimpleCommandExecutor execute error, cmd: {0}", cmd);
            return false;
        } finally {
            McfCounterManager.cmdTimeCounter.inc(System.currentTimeMillis() - startTime);
        }
    }

    private IHandler<Command> getRegexHandler(String action) {
        // When several patterns match, the winner depends on ConcurrentHashMap iteration order,
        // which is not defined.
        for (Map.Entry<String, IHandler<Command>> entry : regexHandlers.entrySet()) {
            if (RegexUtils.isMatch(entry.getKey(), action)) {
                return entry.getValue();
            }
        }
        LogUtils.warn(logger, "No handler found for action: {0}", action);
        return null;
    }

    @Override
    public Response executeWithResponse(Command cmd) {
        execute(cmd);
        // The boolean result is dropped; a filtered, failed or silent command yields an empty
        // Response instead of null.
        return cmd.getResponse() == null ? new Response() : cmd.getResponse();
    }

    @Override
    public ICommandExecutor registerHandler(String action, IHandler<Command> handler) {
        handlerChain.addHandler(action, handler);
        return this;
    }

    @Override
    public ICommandExecutor registerRegexHandler(String regex, IHandler<Command> handler) {
        regexHandlers.put(regex, handler);
        return this;
    }

    @Override
    public ICommandExecutor addFilter(IFilter<Command> filter) {
        filters.add(filter);
        return this;
    }
}
