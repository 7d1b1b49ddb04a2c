/*
 * Carries the identity frame that a worker strips from a received message, so a reply can be
 * routed back by putting it in front again.
 */
package com.cisco.ngfw.messagelayer;

public class AsyncRouterDealerMsgHandle implements MsgHandle {
	
	private String m_identity;
	
	public AsyncRouterDealerMsgHandle() {
		m_identity = new String();
	}
	public void setIdentity(String identity) {
		m_identity = identity;
	}
	
	public String getIdentity() {
		return m_identity;
	}
	
	public MsgHandle cloneMsgHandle() {
		AsyncRouterDealerMsgHandle clonehandle = 
				new AsyncRouterDealerMsgHandle();
		clonehandle.setIdentity(m_identity);
		return clonehandle;
	}
}
