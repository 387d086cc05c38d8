/*
 * Answers every command with the monitor's current values: handle always hands the command to
 * list, which prints its JSON, fills a Response with those values, a fixed server code and
 * "success", and attaches it to the command.
 */
package com.jalvalor.test;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.command.handler.AbstractCommandHandler;
import com.jalvalor.zcf.monitor.ZMonitor;

public  class GroupHandler extends AbstractCommandHandler
{
  
    public void list(Command cmd) {
        System.out.println(cmd.toJSON());
        Response response = new Response();
        response.addValue("result", ZMonitor.getValues());
        response.addValue("serverCode", "lang");
        response.setResponseString("success");
        cmd.setResponse(response);
    }

   

    @Override
    public boolean handle(Command command) {
        list(command);
        return true;
    }
}
