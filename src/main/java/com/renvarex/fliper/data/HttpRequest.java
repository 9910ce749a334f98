/*
 * A nested unchecked exception type that adds no fields, constructors or messages of its own.
 */
package com.renvarex.fliper.data;

/**
 * Holds the unchecked exception that the avatar response handlers catch.
 */
public class HttpRequest {

	public static class HttpRequestException extends RuntimeException {
	}
}
