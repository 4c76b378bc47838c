/*
 * Callbacks for player lifecycle and service-state events, each given one int state or error code.
 */
package com.lantalia.remodio;

public interface REMODIOPlayerListener{
	public void onCreateEvent(int value);
	public void onStartEvent(int value);
	public void onPauseEvent(int value);
	public void onServiceStateEvent(int value);
	public void onDestroyEvent(int value);
}
