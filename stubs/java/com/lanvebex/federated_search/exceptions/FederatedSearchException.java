// Stand-in for the host platform's federated-search exception; the real one cannot be had.
package com.lanvebex.federated_search.exceptions;

/**
 * A failure of a federated search or fetch.
 */
public class FederatedSearchException extends Exception {

	private static final long serialVersionUID = 1L;

	public FederatedSearchException(String message) {
		super(message);
	}

	public FederatedSearchException(String message, Throwable cause) {
		super(message, cause);
	}
}
