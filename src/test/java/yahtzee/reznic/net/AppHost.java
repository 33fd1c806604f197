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

	/** Frames drawn so far on a surface of {@link Screen}. */
	public static int frames(SurfaceView view) {
		return ((Screen) shadowOf(view)).frames;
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
