/*
 * Checks that the launcher screen, once Robolectric has taken it through its full lifecycle, shows
 * the version "Версия 4.0.104" in tvVersion.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	@Test
	public void launcherScreenShowsVersion() {
		frmWelcome welcome = Robolectric.buildActivity(frmWelcome.class).setup().get();
		assertEquals("Версия 4.0.104", ((TextView) welcome.findViewById(R.id.tvVersion)).getText().toString());
	}
}
