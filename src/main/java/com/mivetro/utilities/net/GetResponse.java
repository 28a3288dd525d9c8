package com.mivetro.utilities.net;

/**
 * Result of sendGet, holding the status code or the error constant, and the body on OK only.
 */
public class GetResponse {

	public int code;
	public String data;
	
}
