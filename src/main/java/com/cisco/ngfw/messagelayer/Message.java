/*
 * Holds a multipart message as an ordered list of string parts plus an optional routing handle.
 * Parts are inserted and removed by position, so send paths put a subject or identity at index 0
 * and remove it afterwards. The copy constructor and setHandle both clone the handle, so two
 * messages never share one.
 */
package com.cisco.ngfw.messagelayer;

import java.util.Vector;

import org.apache.log4j.Logger;

public class Message {
		// Message is array of strings
		// Each string represents a part.
		private Vector<String> m_payload;
		
		// Handle to private
		private MsgHandle m_pvthandle;
		private static final Logger logger=Logger.getLogger(Message.class);
		/**
		 * Starts with n_parts null parts. A negative count makes the vector throw; the error is
		 * logged and the message is left empty.
		 */
		public Message(int n_parts) {
			m_payload = new Vector<String>();
			try {
				m_payload.setSize(n_parts);
			} catch (ArrayIndexOutOfBoundsException e) {
				logger.error(e);
			} 
		}
		
		public Message(Message msg){
			m_payload = new Vector<String>();
			for(int i = 0; i < msg.getnumParts(); i++){
				m_payload.insertElementAt(msg.m_payload.elementAt(i), i);
			}
			MsgHandle handle = msg.getHandle();
			if(handle != null){
				m_pvthandle = handle.cloneMsgHandle();
			}
		}
		
		public String getPayloadAtIndex(int index) 
				throws ArrayIndexOutOfBoundsException {
			return m_payload.elementAt(index);
		}
			
		public int getnumParts() {
			return m_payload.size();
		}
		
		public void setnumParts(int n_parts) {
			m_payload.setSize(n_parts);
		}
		
		public void insertPart(int pos, String part) {
			m_payload.insertElementAt(part, pos);
		}
		
		public void removePart(int pos) {
			m_payload.removeElementAt(pos);
		}
		
		public MsgHandle getHandle() {
			return m_pvthandle;
		}
		
		public void setHandle(MsgHandle handle) {
			if (handle != null) {
				m_pvthandle = handle.cloneMsgHandle();
			}
			
		}
		
		/**
		 * Joins the parts with no separator, and a null part appears as the text "null".
		 */
		public String toString() {
			String s = "";
			for(int i=0; i< this.getnumParts(); i++) {
				s+=m_payload.elementAt(i);
			}
			return s;
		}
}
