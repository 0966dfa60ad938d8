package com.ralrerio.gcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingScreenTest {
    @Test
    public void nonNumericCodeShowsThePairingFailure() {
        TestNetwork.set(true, true);
        GCClientPairingCodeActivity activity = Robolectric.setupActivity(GCClientPairingCodeActivity.class);
        EditText code = activity.findViewById(R.id.pairingCodeText);
        TextView message = activity.findViewById(R.id.connectionMessage);
        assertEquals(View.GONE, message.getVisibility());
        code.setText("12ab56");
        activity.findViewById(R.id.pairingCodeSubmit).performClick();
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.pairingFailure), message.getText().toString());
        assertTrue(activity.findViewById(R.id.pairingCodeSubmit).isEnabled());
    }
}
