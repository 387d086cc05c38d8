package com.jalvalor.zcf.monitor.alarm;

/**
 * 报警发送者
 * 
 * 
 */
public interface IAlarmSender {

	/**
	 * 发送报警
	 * 
	 * @param alarmInfo
	 */
	public void send(AlarmInfo alarmInfo);
	
	/**
	 * 发送报警
	 * @param alarmInfo
	 * @param action
	 */
	public void send(AlarmInfo alarmInfo, String action);
	/**
	 * 发送报警到指定分组
	 * @param alarmInfo
	 * @param action
	 * @param alarmGroup
	 */
	public void send(AlarmInfo alarmInfo, String action, String alarmGroup);

}
