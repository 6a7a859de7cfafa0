/*
 * Feeds a short reply whose third byte is a failure status and checks that the item takes that
 * byte as its code and leaves the card fields unset.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDCardItemTest {
    @Test
    public void replyWithFailureStatusGivesStatusAsCode() {
        IDCardItem item = new IDCardItem(new byte[]{0x30, 0x01, (byte) 0x81, 0x00});
        assertEquals(0x81, item.retCode);
        assertNull(item.partyName);
    }
}
