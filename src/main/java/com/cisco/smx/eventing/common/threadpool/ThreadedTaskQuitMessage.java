/*
 * Empty marker message that ThreadedTask.stop enqueues before joining its threads.
 */
package com.cisco.smx.eventing.common.threadpool;

public class ThreadedTaskQuitMessage extends ThreadedTaskMessage
{
}
