package ru.cn.start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.cn.dlna.MyUpnpService;
import ru.cn.peers.PeersService;
import ru.cn.pikachu.PikachuService;

/**
 * The start's run on the host (not a test; Start runs it): starts the film-service stand-in, binds
 * the services as Android would, launches the screen on a display of its kind, lets its lists load,
 * writes a PNG of the window into target/ and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	static final String SCREEN = "ru.cn.start.screen";

	@Test
	public void run() throws Exception {
		String name = System.getProperty(SCREEN, "MainActivity");
		Class<? extends Activity> screen = Class.forName("ru.cn.peers." + name).asSubclass(Activity.class);
		RuntimeEnvironment.setQualifiers(name.equals("MainActivityPhone") ? "w360dp-h640dp-port"
				: name.equals("MainActivityTablet") ? "w1024dp-h768dp-xlarge-land" : "w960dp-h540dp-land-television");

		Host.filmServer();
		Application app = RuntimeEnvironment.getApplication();
		Host.bind(app, PikachuService.class);
		Host.bind(app, MyUpnpService.class);
		Host.bind(app, PeersService.class);
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		View window = activity.getWindow().getDecorView();
		settle(window);

		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target", name + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(name + ": screenshot " + png.getAbsolutePath());
		System.out.print(texts(window, new StringBuilder()));
	}

	/** Runs the main looper until no progress bar shows and the texts stay the same for a second (15 s at most). */
	private static void settle(View window) throws InterruptedException {
		String last = null;
		int same = 0;
		for (long end = System.currentTimeMillis() + 15000; same < 10 && System.currentTimeMillis() < end;) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(100);
			String now = texts(window, new StringBuilder()).toString();
			same = now.equals(last) && !loading(window) ? same + 1 : 0;
			last = now;
		}
	}

	private static boolean loading(View v) {
		if (v instanceof ProgressBar && v.isShown())
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (loading(((ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}

	/** The texts of the TextViews that show on screen, in the order of the view tree. */
	private static StringBuilder texts(View v, StringBuilder b) {
		if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())) {
			CharSequence text = ((TextView) v).getText();
			if (text.length() == 0)
				text = ((TextView) v).getHint();
			if (text != null && text.length() > 0)
				b.append("  ").append(text.toString().replace('\n', ' ')).append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), b);
		return b;
	}
}
