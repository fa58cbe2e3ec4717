/*
 * Starts MainActivity under Robolectric and, after draining the main looper, checks that the Gigya
 * loyalty fragment and the Triton login fragment are both resumed and that each has the
 * feature_background color as its background.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.quavaren.registration.GigyaLoyaltyFragment;
import com.quavaren.registration.TritonLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsLoyaltyScreenAndTritonLoginInFeatureColors() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GigyaLoyaltyFragment loyalty = activity._gigyaClient._loyaltyFragment;
		TritonLoginFragment login = activity._tritonClient._loginFragment;
		assertTrue(loyalty.isResumed() && login.isResumed());
		int background = activity.getColor(R.color.feature_background);
		// The cast assumes each fragment's root background is a plain ColorDrawable. Any other
		// drawable fails here with a ClassCastException rather than an assertion error.
		assertEquals(background, ((ColorDrawable) loyalty.getView().getBackground()).getColor());
		assertEquals(background, ((ColorDrawable) login.getView().getBackground()).getColor());
	}
}
