/*
 * Per-message routing state that Message clones whenever a handle is attached or copied.
 */
package com.cisco.ngfw.messagelayer;

public interface MsgHandle {
	public MsgHandle cloneMsgHandle();

}
