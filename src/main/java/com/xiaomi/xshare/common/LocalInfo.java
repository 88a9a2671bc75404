/*
 * A plain holder for the client identity fields that requestUNID sends.
 */
package com.xiaomi.xshare.common;

public class LocalInfo {
	public String product;
	public int version;
	public String chanelNum;
	public String uuid;
}
