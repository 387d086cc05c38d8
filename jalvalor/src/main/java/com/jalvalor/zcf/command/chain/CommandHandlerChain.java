/*
 * Runs a command through the pre-handlers, then the handler registered for its action, then the
 * post-handlers, each in list order.
 */
package com.jalvalor.zcf.command.chain;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.handler.AbstractHandlerChain;
import com.jalvalor.zcf.handler.IHandler;

/**
 * <p>
 * simplified command handler of chain
 */
public class CommandHandlerChain extends AbstractHandlerChain<Command>
{

    /**
     * 
     * @param cmd
     *            command entity
     */
    @Override
    public boolean handle(Command cmd)
    {
        for (IHandler<Command> prehandler : this.getPreHandlers())
        {
            // A false from any pre- or post-handler stops the chain, yet handle still returns
            // true.
            if (!prehandler.handle(cmd))
            {
                return true;
            }
        }

        String action = cmd.getAction();
        IHandler<Command> handler = this.getHandlers().get(action);
        // With no handler for the action, processing moves straight to the post-handlers; a false
        // from the action handler returns false and skips them.
        if (null != handler)
        {
            if (!handler.handle(cmd))
            {
                return false;
            }
        }
        for (IHandler<Command> posthandler : this.getPostHandlers())
        {
            if (!posthandler.handle(cmd))
            {
                return true;
            }
        }
        return true;
    }
}
