/*
 * Stand-in for the asyncTool library (not served by Maven Central): how a wrapper's work ended.
 */
package com.jd.platform.async.worker;

public enum ResultState {
	SUCCESS, TIMEOUT, EXCEPTION
}
