package com.ls.athena.monitor.message;

/**
 * Where the Redis server is: its host and port.
 */
public class RedisPropertyConfig {

	private String ip;
	/**
	 * This is 0 until set. main sets 6379 when no port is given.
	 */
	private int port;

	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
}
