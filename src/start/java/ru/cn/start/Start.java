package ru.cn.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The program's start: runs a screen under Robolectric, the host (see StartRun). With no argument
 * it is the launcher, MainActivity; a screen's class name (MainActivityPhone, MainActivityTablet)
 * starts that screen instead.
 */
public final class Start {

	public static void main(String[] args) {
		System.setProperty(StartRun.SCREEN, args.length > 0 ? args[0] : "MainActivity");
		Result result = new JUnitCore().run(StartRun.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		// The image loader's threads would keep the JVM alive.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
