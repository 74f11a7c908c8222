/*
 * Checked exception for network failures that carries only a message.
 */
package ru.cn.http;

public class NetworkException extends Exception {

	private static final long serialVersionUID = 6592008150377864595L;

	public NetworkException(String message) {
		super(message);
	}
}
