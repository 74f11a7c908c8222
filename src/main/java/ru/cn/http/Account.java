/*
 * Holds a login and password with no setters; HttpClient reads both to build a Basic Authorization
 * header.
 */
package ru.cn.http;

public class Account {
	private String login;
	private String password;

	public Account(String accountName, String password) {
		this.login = accountName;
		this.password = password;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}
}
