package com.welvelia.wtgclient;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    @Test
    public void opensOnTheLoadingScreen() {
        SFRSTBLoginActivity activity = Robolectric.buildActivity(SFRSTBLoginActivity.class).create().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bg_login_loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bg_login_error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.slowhint_text).getVisibility());
    }
}
