/*
 * Empty abstract base for handlers that implement IHandler over Command.
 */
package com.jalvalor.zcf.command.handler;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.handler.IHandler;

public abstract class AbstractCommandHandler implements IHandler<Command> {}
