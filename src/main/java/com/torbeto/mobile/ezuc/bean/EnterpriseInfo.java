/*
 * Mutable holder for one enterprise's id, name, number, string timestamps and server addressing
 * values. Every field starts at a sentinel until its setter runs: -1 for the two ints and null for
 * the strings. The setters accept any value, and nothing is parsed or validated here.
 */
package com.torbeto.mobile.ezuc.bean;

public class EnterpriseInfo {
	
	/**
	 * -1 marks an id that has not been set, as opposed to any value of zero or above that a setter
	 * might store.
	 */
	private int id = -1;
    private String createTime = null;
    private String lastUpdate = null;
    private String name = null;
    private String no = null;
    private String serverIp = null;
    private String ucrmExternalIp = null;
    /**
     * -1 means unset, which cannot be confused with a real TCP port (0 to 65535), though
     * setUcrmExternalPort accepts any int.
     */
    private int ucrmExternalPort = -1;
    /**
     * Kept as one String; this class does no splitting into separate addresses.
     */
    private String serverIpList = null;
	
	public int getId() {
		return id;
	}
	
	public String getCreateTime() {
		return createTime;
	}
	
	public String getLastUpdate() {
		return lastUpdate;
	}
	
	public String getName() {
		return name;
	}
	
	public String getNo() {
		return no;
	}
	
	public String getServerIp() {
		return serverIp;
	}
	
	public String getUcrmExternalIp() {
		return ucrmExternalIp;
	}
	
	public int getUcrmExternalPort() {
		return ucrmExternalPort;
	}
	
	public String getServerIpList() {
		return serverIpList;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	
	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setNo(String no) {
		this.no = no;
	}
	
	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}
	
	public void setUcrmExternalIp(String ucrmExternalIp) {
		this.ucrmExternalIp = ucrmExternalIp;
	}
	
	public void setUcrmExternalPort(int ucrmExternalPort) {
		this.ucrmExternalPort = ucrmExternalPort;
	}
	
	public void setServerIpList(String serverIpList) {
		this.serverIpList = serverIpList;
	}
	
}
