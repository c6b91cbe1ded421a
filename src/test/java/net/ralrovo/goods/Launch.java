/*
 * Opens whatever activity the manifest marks as the launcher, waits up to five seconds for rows
 * and prints each row's two text lines, separated by two spaces.
 */
package net.ralrovo.goods;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.vip186.mm_neteye.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a device would: the manifest's launcher activity, talking
 * to the server that -Dmaster.server names. Once the product list has arrived it prints each row
 * as the screen shows it. Not a test (mvn test leaves it out):
 * mvn -q test -Dtest=Launch -Dmaster.server=http://127.0.0.1:8060
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Null if the manifest declares no launcher activity, which makes the next line throw.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Throws if the class is missing or is not an Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Unlike the tests it never calls TestHost.start, so Keys.Master_Server keeps the value
		// from the master.server property.
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

		ListView list = activity.findViewById(R.id.main_lv_list);
		TestHost.waitFor(() -> list.getChildCount() > 0);
		// Only rows laid out on screen are printed, not every item in the adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println(TestHost.text(list.getChildAt(i), android.R.id.text1) + "  "
					+ TestHost.text(list.getChildAt(i), android.R.id.text2));
		}
	}
}
