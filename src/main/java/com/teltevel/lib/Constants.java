/*
 * Both values are fixed when the class loads, so the property must be set before that.
 * SERVER_ALOG_URL appends "alog/", so SERVER_URL needs a trailing slash.
 */
package com.teltevel.lib;

/**
 * Addresses of the backend. The system property "teltevel.server" sets SERVER_URL; it defaults to
 * the backend on this machine.
 */
public class Constants
{
	public static final String SERVER_URL = System.getProperty("teltevel.server", "http://localhost:8765/");
	public static final String SERVER_ALOG_URL = SERVER_URL + "alog/";
}
