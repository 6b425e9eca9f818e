/*
 * Holds the outcome of a login: either the user and session values passed to the ten-argument
 * constructor, or the exception passed to the one-argument constructor. isSuccess needs a non-null
 * token and no exception. So a result built from an exception is never successful, and the
 * ten-argument constructor also gives a failure when its token is null.
 */
package com.fenmemex.mobilecore.client;

public class LoginResult {
	private String token;
	private String fullUserName;
	private String avatarURL;
	private String userLocale;
	private String userTimeZone;
	private int startofweek;
	private String login;
	private String version;

	/**
	 * The exception constructor leaves both flags null; the other constructor copies whatever it
	 * is given, null included.
	 */
	Boolean showRTMonitoring = null;
	Boolean showRTStatistics = null;

	private Exception exception;

	public LoginResult(Exception exception){
		this.exception = exception;
		this.token = null;
		// A failed result has an empty user name rather than null, while its other strings stay
		// null.
		this.fullUserName = "";
	}
	
	public LoginResult(String token, String fullUserName, String avatarURL, String userLocale, String userTimeZone, int startofweek, String login, String version, Boolean showRTMonitoring, Boolean showRTStatistics) {
		this.token = token;
		this.fullUserName = fullUserName;
		this.avatarURL = avatarURL;
		this.userLocale = userLocale;
		this.userTimeZone = userTimeZone;
		this.startofweek = startofweek;
		this.login = login;
		this.version = version;
		exception = null;
		this.showRTMonitoring = showRTMonitoring;
		this.showRTStatistics = showRTStatistics;
	}

	public boolean isSuccess() {
		return token != null && exception == null;
	}

	public String getToken() {
		return token;
	}

	public String getFullUserName() {
		return fullUserName;
	}

	public String getLogin() {
		return login;
	}

	public String getAvatarURL() {
		return avatarURL;
	}
	
	public String getUserLocale() {
		return userLocale;
	}
	
	public String getUserTimeZone() {
		return userTimeZone;
	}
	
	public int getStartofweek() {
		return startofweek;
	}
	
	public Exception getException() {
		return exception;
	}

	public String getVersion() {
		return version;
	}
	
}
