package com.cyrelio.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KaerReadClientTest {
    @Test
    public void smoke() {
        assertEquals("a", android.text.TextUtils.join(",", new String[]{"a"}));
    }
}
