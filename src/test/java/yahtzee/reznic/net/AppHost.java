package yahtzee.reznic.net;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The host's part that Android does and Robolectric does not (NOTES §5), for tests and the launcher. */
public final class AppHost {
	public static final String DEVICE_ID = "host-device-1";
	public static final int WIDTH = 480;
	public static final int HEIGHT = 800;

	private AppHost() {
	}

	/** Device id, phone permission and media info, then create, start and resume the activity. */
	public static ActivityController<YahtzyActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(DEVICE_ID);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ActivityController<YahtzyActivity> controller = Robolectric.buildActivity(YahtzyActivity.class).setup();
		idle();
		return controller;
	}

	/** Runs the work posted to the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass on the main looper. */
	public static void idleFor(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Tells the surface's callbacks that it exists with the host's screen size. */
	public static void startSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, PixelFormat.RGB_565, WIDTH, HEIGHT);
		}
		idleFor(50);
	}

	/** Tells the surface's callbacks that it is gone, which ends the game loop. */
	public static void stopSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceDestroyed(holder);
		}
	}
}
