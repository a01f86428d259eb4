package com.belrorix.devos;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start command (mvn test -Dtest=Start), not part of the suite: launches the app in
 * Robolectric on a device with mounted storage and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		System.out.println("== " + activity.getTitle());
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view)
	{
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		} else
		{
			String text = view instanceof TextView ? ": " + ((TextView) view).getText() : "";
			System.out.println(view.getClass().getSimpleName() + (view.isEnabled() ? "" : " (disabled)") + text);
		}
	}
}
