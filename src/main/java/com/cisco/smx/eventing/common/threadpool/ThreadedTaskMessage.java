/*
 * Empty base type for every message carried on a ThreadedTask queue.
 */
package com.cisco.smx.eventing.common.threadpool;

public class ThreadedTaskMessage 
{
}
