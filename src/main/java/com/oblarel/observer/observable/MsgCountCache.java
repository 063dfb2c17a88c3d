/*
 * Caches the latest message and notification counts in a java.util.Observable and notifies its
 * observers with the new MsgStatus only when either count changes.
 */
package com.oblarel.observer.observable;

import java.util.Observable;

public class MsgCountCache extends Observable {

	private static final MsgCountCache instance = new MsgCountCache();
	MsgStatus status;
	private MsgCountCache(){
		status = new MsgStatus(0, 0);
	}
	
	public static MsgCountCache getInstance(){
		return instance;
	}
	
	public void setNumStatus(MsgStatus newStatus){
		if((status.messageCount != newStatus.messageCount) 
				|| (status.notificationCount != newStatus.notificationCount)){
			setChanged();
			notifyObservers(newStatus);
		}
		// Stored even when nothing changed, so getStatus returns the last object passed in.
		status = newStatus;
	}
	
	public  MsgStatus getStatus(){
		return status;
	}
	
	public static class MsgStatus{
		public int notificationCount;
		public int messageCount;
		/**
		 * Takes the message count first and then the notification count, the reverse of the field
		 * order.
		 */
		public MsgStatus(int newMessageCount, int newNotificationCount){
			messageCount = newMessageCount;
			notificationCount = newNotificationCount;
		}
	}
}
