/*
 * Callback for named operations that take zero to three string arguments or parallel name and
 * value arrays, plus stop and cancel by name and an isEnabled check.
 */
package com.garrevan.view.callback;

public interface ViewCallback {
	
	void run(String name);
	
	void runWithOne(String name, String arg);
	
	void runWithTwo(String name, String arg0, String arg1);
	
	void runWithThree(String name, String arg0, String arg1, String arg2);

	void runWithArrays(String name,String[] getPramName, String[] arg);

    boolean isEnabled();

	void stop(String name);

	void stopWith(String name, String arg0, String arg1);

	void cancel(String name);

	
}
