/*
 * Process-wide static values shared by the Cordova plugin and the polling service.
 */
package org.apache.cordova.Boot;

public class State {
	public static String STATE="";
	public static String MESSAGE="";
	public static String START="";
	public static int G_STATUS=0;
	public static String PATH="";
}
