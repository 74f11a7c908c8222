/*
 * Lets a fragment send focus to a chosen inner view and report whether it succeeded.
 */
package ru.cn.peers;

public interface Focusable {
	public boolean requestFocus();
}
