package yahtzee.reznic.net;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The host's part that Android does and Robolectric does not, for tests and the launcher. */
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

	/** Launches at the menu and points the app at the game server on this port (after onResume set IPS). */
	public static ActivityController<YahtzyActivity> launchOnline(int port) {
		yahtzee.reznic.net.objects.UserModel.getInstance().setUserName(null);
		new yahtzee.reznic.net.managers.SettingsManager(RuntimeEnvironment.getApplication())
				.setRestoredState(framework.reznic.net.manager.SettingsManagerAPI.RestoreState.MENU);
		ServerAddress.ips = new String[] {"localhost:" + port};
		ActivityController<YahtzyActivity> controller = launch();
		framework.reznic.net.utils.ConstantsAPI.IPS = ServerAddress.ips.clone();
		return controller;
	}

	/** The newest showing dialog that holds the view, or null. */
	public static android.app.Dialog dialogWith(int id) {
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			android.app.Dialog d = shown.get(i);
			if (d.isShowing() && d.findViewById(id) != null) return d;
		}
		return null;
	}

	/** The message of the showing alert, or null. */
	public static String alertMessage() {
		android.app.Dialog d = dialogWith(R.id.center_layout);
		if (d == null) return null;
		android.view.ViewGroup layout = (android.view.ViewGroup) d.findViewById(R.id.center_layout);
		return ((android.widget.TextView) layout.getChildAt(0)).getText().toString();
	}

	/** The showing progress dialog, or null. */
	public static android.app.ProgressDialog dialogWithProgress() {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d instanceof android.app.ProgressDialog && d.isShowing()) return (android.app.ProgressDialog) d;
		}
		return null;
	}

	/** The message of the showing progress dialog, or null. */
	public static String progressMessage() {
		android.app.ProgressDialog d = dialogWithProgress();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Runs the work posted to the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass on the main looper. */
	public static void idleFor(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Idles the main looper until the condition holds; fails after 10 s of real time. */
	public static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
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

	/** Frames drawn so far on a surface of {@link Screen}. */
	public static int frames(SurfaceView view) {
		return ((Screen) shadowOf(view)).frames;
	}

	/**
	 * The server list the app reads from its resources (R.array.server_ip) on every resume, set to
	 * the test's server; for tests whose resume connects. Use with @Config(shadows = ...).
	 */
	@org.robolectric.annotation.Implements(android.content.res.Resources.class)
	public static class ServerAddress extends org.robolectric.shadows.ShadowResources {
		static String[] ips;
		@org.robolectric.annotation.RealObject
		private android.content.res.Resources real;

		@org.robolectric.annotation.Implementation
		protected String[] getStringArray(int id) {
			if (id == R.array.server_ip && ips != null) return ips.clone();
			return org.robolectric.util.reflector.Reflector.reflector(Real.class, real).getStringArray(id);
		}

		@org.robolectric.util.reflector.ForType(android.content.res.Resources.class)
		interface Real {
			@org.robolectric.util.reflector.Direct
			String[] getStringArray(int id);
		}
	}

	/** Tells the surface's callbacks that it is gone, which ends the game loop. */
	public static void stopSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceDestroyed(holder);
		}
	}

	/**
	 * A surface that can be drawn on, as on a device: Robolectric's holder hands out no canvas, this
	 * one hands out one over a screen-sized bitmap and counts the frames posted. Use with
	 * {@code @Config(shadows = AppHost.Screen.class)}.
	 */
	@Implements(SurfaceView.class)
	public static class Screen extends ShadowSurfaceView {
		private volatile int frames;
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			private Bitmap screen;

			@Override
			public Canvas lockCanvas() {
				if (screen == null) {
					screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
				}
				return new Canvas(screen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				frames++;
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}
}
