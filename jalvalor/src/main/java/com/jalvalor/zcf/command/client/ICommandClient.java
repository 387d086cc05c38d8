package com.jalvalor.zcf.command.client;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;

/**
 * <p>
 * Command client interface.
 * </p>
 */
public interface ICommandClient
{
    
    /**
     * send command to client
     * 
     * @param cmd
     *            command entity
     * @return command execute result.
     */
    public Response sendCommandWithResponse(Command cmd);
    
    /**
     * send command to client
     * 
     * @param cmd
     * @return command execute result.
     */
    public boolean sendCommand(Command cmd);
    
    /**
     * Send command by group key. Usually use group as the position key
     * 
     * @param hashKey
     *            hash key
     * @param cmd
     *            command entity
     * @return command execute result
     */
    public boolean sendHashCommand(String hashKey, Command cmd);
    
    /**
     * get remote command session host
     * 
     * @param key
     *            hash key
     * @return session host
     */
    public String getSessionHostByKey(String key);
    
    /**
     * destroy command client
     */
    public void destroyClient();
    
}
