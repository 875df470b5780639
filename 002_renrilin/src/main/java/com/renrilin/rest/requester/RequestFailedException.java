/*
 * Unchecked wrapper for an I/O failure while a request runs.
 */
package com.renrilin.rest.requester;

public class RequestFailedException extends RuntimeException
{
	public RequestFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
