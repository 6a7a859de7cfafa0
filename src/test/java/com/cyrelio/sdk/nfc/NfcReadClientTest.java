/*
 * Checks the NFC client singleton's guard paths with Robolectric's NFC shadow. An NDEF-discovered
 * intent answers 210 instead of a card. Foreground dispatch only switches on or off when NFC
 * hardware exists and the adapter is enabled. tearDown disconnects the shared singleton after each
 * test.
 */
package com.cyrelio.sdk.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcReadClientTest {
    private final NfcReadClient client = NfcReadClient.getInstance();

    @After
    public void tearDown() {
        client.disconnect();
    }

    @Test
    public void readCardWithIntentAnswers210ForOtherActions() {
        assertEquals(210, client.readCardWithIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)).retCode);
    }

    @Test
    public void dispatchFollowsNfcState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The package manager must declare the NFC feature, so the checks below depend only on the
        // hardware and the enabled flag.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertFalse(client.enableDispatch(activity));
        assertFalse(client.disableDispatch(activity));
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // With hardware present but the adapter disabled, both calls still refuse, and the asserts
        // that follow show that neither call reached the adapter.
        assertFalse(client.enableDispatch(activity));
        assertFalse(client.disableDispatch(activity));
        assertNull(nfc.getEnabledActivity());
        assertNull(nfc.getDisabledActivity());
        nfc.setEnabled(true);
        assertTrue(client.enableDispatch(activity));
        assertSame(activity, nfc.getEnabledActivity());
        // Dispatch is filtered to the NfcB technology alone.
        assertArrayEquals(new String[][]{{NfcB.class.getName()}}, nfc.getTechLists());
        assertTrue(client.disableDispatch(activity));
        assertSame(activity, nfc.getDisabledActivity());
    }
}
