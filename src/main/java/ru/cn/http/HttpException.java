/*
 * A NetworkException that carries the HTTP status code; its message reads "Status code is: "
 * followed by the code.
 */
package ru.cn.http;

public class HttpException extends NetworkException {	
	
	private static final long serialVersionUID = -7465328271833685617L;
	
	private int statusCode;
	
	public HttpException(int statusCode) {
		super("Status code is: " + statusCode);
		
		this.statusCode = statusCode;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
}
