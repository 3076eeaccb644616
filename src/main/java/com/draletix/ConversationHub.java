/*
 * Hands out one lazily created shared instance along with two key constants and a set of message
 * types; every instance method has an empty body, so calls such as startSession have no effect.
 */
package com.draletix;

public class ConversationHub {

	public static final String idsKey = "IDs";
	public static final String snapshotVersionIdKey = "SnapshotVersionID";
	
	public interface ConversationListener {
		
	}
	
	private static ConversationHub instance;
	
	/**
	 * The first call creates the instance; later calls return it.
	 */
	public static ConversationHub getInstance() {
		if(instance == null) {
			instance = new ConversationHub();
		}
		return instance;
	}
	
	public void setListener(ConversationListener listener) {
		
	}
	
	public void sendMessage(String msg) {
		
	}
	
	public void reset() {
		
	}
	
	public void setMuted(boolean muted) {
		
	}
	
	public void startSession() {
		
	}
	
	public void nextStep() {
		
	}
	
	public void handleInterrupt() {
		
	}

	public void endSession() {
		
	}
	
	public void onScriptError() {
		
	}

	public void onActivityChanged() {
		
	}
	
	public void clearPending() {
		
	}
	
	public void setWaiting(boolean wait) {
		
	}
	
	public enum MessageType {
		kMessageStartConversation,
		kMessageNext, 
		kMessageHandle,
		kMessageEndActivitySession,
		kMessageScriptError,
		kMessageInterruptCurrentActivity
	}

}
