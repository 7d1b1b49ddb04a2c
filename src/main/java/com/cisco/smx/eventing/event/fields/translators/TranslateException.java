/*
 * Unchecked exception for translation failures, with an optional cause;
 * EventCommonFieldsTranslator throws it for a null field.
 */
package com.cisco.smx.eventing.event.fields.translators;

public class TranslateException extends RuntimeException 
{
	public TranslateException(String msg)
	{
		super(msg);
	}
	public TranslateException(String msg, Exception e)
	{
		super(msg,e);
	}
}
