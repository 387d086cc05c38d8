/*
 * Declares the two lookups for a Redis dispatch client, by HostPort or by its string form.
 */
package com.jalvalor.zcf.command.client.factory;

import com.jalvalor.zcf.command.client.ICommandClient;
import com.jalvalor.zcf.util.HostPort;

public interface ICommandClientFactory {
	public ICommandClient getRedisDispatchClient(HostPort hostport);

	public ICommandClient getRedisDispatchClient(String hostport);
}
