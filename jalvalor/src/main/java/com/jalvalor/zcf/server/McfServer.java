/*
 * Overrides its parent server's set and get hooks to run JSON commands through an
 * ICommandExecutor. A set carries the command in its data block and replies with whether execution
 * succeeded. A get carries the command as its key and replies with the executor's response as JSON
 * bytes. Decode failures and exceptions are logged and become false or null.
 */
package com.jalvalor.zcf.server;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.command.executor.ICommandExecutor;
import com.jalvalor.zcf.util.JsonUtils;
import com.jalvalor.zcf.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class McfServer extends AbstractMemcachedServer implements IServer {
    private static Logger logger = Logger.getLogger(McfServer.class);

    /**
     * Static, so every McfServer instance shares this list; it records each constructed port in
     * construction order and is only ever added to.
     */
    private static List<Integer> ports = new ArrayList<Integer>();

    private ICommandExecutor commandExecutor;

    public McfServer(int port, ICommandExecutor commandExecutor) {
        super(port);
        this.commandExecutor = commandExecutor;
        ports.add(port);
    }

    @Override
    protected boolean onSet(String key, byte[] datablock) {
        try {
            // The bytes are decoded with the platform default charset.
            Command cmd = JsonUtils.toT(new String(datablock), Command.class);
            if (cmd == null) {
                LogUtils.error(logger, "McfServer onSet: Command json decode error! key: {0}", key);
                return false;
            }
            // The executor's boolean is the reply to the set; false also covers a command that
            // would not decode and any exception.
            return getCommandExecutor().execute(cmd);
        } catch (Exception e) {
            LogUtils.error(logger, e, "MCFServer onSet error, key: {0}", key);
            return false;
        }
    }

    @Override
    protected byte[] onGet(String key) {
        try {
            // The key itself is the command JSON, so a get carries the whole request in its key.
            Command cmd = JsonUtils.toT(key, Command.class);
            if (cmd == null) {
                LogUtils.error(logger, "McfServer onGet: Command json decode error! key: {0}", key);
                return null;
            }
            Response response = getCommandExecutor().executeWithResponse(cmd);
            // The response JSON is encoded with the platform default charset.
            return response.toJSON().getBytes();
        } catch (Exception e) {
            LogUtils.error(logger, e, "MCFServer onGet error, key: {0}", key);
        }
        return null;
    }

    public ICommandExecutor getCommandExecutor() {
        return commandExecutor;
    }

    public static List<Integer> getPorts() {
        return ports;
    }

    public static int getPort(int index) {
        // Returns 0 only when no server has been built yet. Otherwise the index must be below the
        // number of servers built; for example, getPort(0) gives the first port registered.
        return ports.size() > 0 ? ports.get(index) : 0;
    }

}
