package com.norvator.tools.wifiautologin;

/**
 * The outcome of one HTTP step of a login, logout or connectivity probe. body, headers and errors
 * start empty, because the request helpers append to them and the logins search the body.
 */
public class LoginResult {
	public boolean success = false;
	public String body = "";
	public String headers = "";
	public String errors = "";
	public String redirectUri = null;
	public String host = null;
}
