/*
 * Exposes the build identifier and build timestamp as public string constants.
 */
package com.lantalia.build;

public class Version {
	 static public final String BUILD_VERSION = "15952M";
	 static public final String BUILD_TIME = "2018-03-30T08:16:23Z";
}
