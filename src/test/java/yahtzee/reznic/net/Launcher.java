package yahtzee.reznic.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: launches YahtzyActivity, steps past the splash and saves the screen
 * as target/screen.png. Not a test (a plain test run skips it); run it with
 * mvn test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		YahtzyActivity activity = AppHost.launch().get();
		AppHost.idleFor(5000);
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(AppHost.WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(AppHost.HEIGHT, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, AppHost.WIDTH, AppHost.HEIGHT);
		Bitmap bitmap = Bitmap.createBitmap(AppHost.WIDTH, AppHost.HEIGHT, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screen.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Saved " + out.getAbsolutePath());
	}
}
