/*
 * Checked exception for input that cannot be turned into the requested type.
 */
package com.renrilin.rest.requester;

public class DeserializationException extends Exception
{
	public DeserializationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
