/*
 * Checks, under Robolectric, that ADInfo.destroy sets the FrameLayout held in its container field
 * to View.GONE.
 */
package com.eq4096.up.lanmeiad;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ADInfoTest {
	@Test
	public void destroyHidesTheContainer() {
		ADInfo info = new ADInfo();
		// The field is assigned directly, and Robolectric's application context lets a real
		// FrameLayout be built off a device.
		info.container = new FrameLayout(RuntimeEnvironment.getApplication());
		info.destroy();
		assertEquals(View.GONE, info.container.getVisibility());
	}
}
