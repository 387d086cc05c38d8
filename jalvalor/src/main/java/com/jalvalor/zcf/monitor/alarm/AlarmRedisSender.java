/*
 * Formats an AlarmInfo into a Command and appends its JSON to a Redis list. The constructor used
 * decides whether a plain or a sharded Redis client is held, and send writes through whichever one
 * is non-null. The shorter send overloads default the action to "alarm" and the group to the
 * server string's host part. A Redis error or a null alarm is logged and not thrown.
 */
package com.jalvalor.zcf.monitor.alarm;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.IShardedRedisDao;
import com.jalvalor.zcf.util.IpUtils;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.RandomUtils;

import org.apache.log4j.Logger;

/**
 * 
 * RedisSender
 * 
 */
public class AlarmRedisSender implements IAlarmSender {

	private static Logger logger = Logger.getLogger(AlarmRedisSender.class);

	private IRedisDao redis;
	private IShardedRedisDao sharderRedis;
	private String key;
	private String serverHostPort;

	public AlarmRedisSender(IRedisDao redis, String key, String serverSource) {
		this.redis = redis;
		this.key = key;
		this.serverHostPort = serverSource;

	}

	public AlarmRedisSender(IShardedRedisDao sharderRedis, String key,
			String serverSource) {
		this.sharderRedis = sharderRedis;
		this.key = key;
		this.serverHostPort = serverSource;

	}

	@Override
	public void send(AlarmInfo alarmInfo) {
		send(alarmInfo, "alarm");
	}

	@Override
	public void send(AlarmInfo alarmInfo, String action,
			String alarmGroup) {
		if (alarmInfo != null) {
			Command cmd = new Command(action);
			StringBuffer msg = new StringBuffer();
			StringBuffer source = new StringBuffer();
			// The message reads "<server> hostName : <host> <title> : <value>".
			msg.append(serverHostPort + " ");
			msg.append("hostName : ");
			msg.append(IpUtils.HOST_NAME + " ");
			msg.append(alarmInfo.getAlarmTitle() + " : ");
			msg.append(alarmInfo.getAlarmValue());
			source.append("hostName : ");
			source.append(IpUtils.HOST_NAME + " ");
			source.append(serverHostPort);
			cmd.setParam("_service", alarmGroup);
			cmd.setParam("_level", alarmInfo.getLevel());
			cmd.setParam("_source", source.toString());
			cmd.setParam("_msg", msg.toString());
			cmd.setParam("_timemsec", System.currentTimeMillis());
			try {
				if (sharderRedis != null) {
					// A random shard key spreads successive alarms across shards instead of tying
					// them to one.
					sharderRedis.rpush(RandomUtils.randomString(), key,
							cmd.toJSON());
				}
				if (redis != null) {
					redis.rpush(key, cmd.toJSON());
				}
			} catch (Exception e) {
				LogUtils.error(logger, e, "RedisSender rpush error");
			}
		} else {
			LogUtils.error(logger, "alarmInfo is null");
		}
	}

	@Override
	public void send(AlarmInfo alarmInfo, String action) {
		// Takes the text before the first colon, so "host:8080" gives the group "host".
		send(alarmInfo, action, serverHostPort.split(":")[0]);
	}

}
