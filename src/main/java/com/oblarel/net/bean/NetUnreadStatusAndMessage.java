/*
 * Plain holder for two unread counters, both zero until assigned.
 */
package com.oblarel.net.bean;

public class NetUnreadStatusAndMessage {
		public int newMessagesCount;
		public int friendsNoiCount;
		
		public NetUnreadStatusAndMessage(){
			
		}
}
