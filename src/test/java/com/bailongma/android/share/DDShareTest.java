/*
 * Drives the share result screen under Robolectric and checks what reaches the script engine. Each
 * test opens the activity with an intent, then counts messages posted under the share module's
 * name. Counting from the size taken before opening keeps posts left by earlier tests out of the
 * result. Both cases expect the screen to finish and the service to drop its activity reference.
 */
package com.bailongma.android.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.autonavi.minimap.ajx3.Ajx;
import com.dalnolio.driver.ddshare.DDShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DDShareTest {

    private static java.util.List<String[]> shares() {
        java.util.List<String[]> shares = new java.util.ArrayList<>();
        // Each posted message holds the module name, then its payload; only the share module's
        // messages count.
        for (String[] message : Ajx.getInstance().posted) {
            if (DDShareService.AJX_MODULE.equals(message[0])) {
                shares.add(message);
            }
        }
        return shares;
    }

    private DDShareActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), DDShareActivity.class);
        return Robolectric.buildActivity(DDShareActivity.class, intent).setup().get();
    }

    @Test
    public void responseIsDeliveredToAjxAndScreenCloses() {
        int before = shares().size();
        // An intent carrying an error code, here -2 with "cancelled", counts as a response and is
        // posted as JSON.
        DDShareActivity activity = open(new Intent()
                .putExtra(DDShareService.EXTRA_ERR_CODE, -2)
                .putExtra(DDShareService.EXTRA_ERR_MSG, "cancelled"));

        assertTrue(activity.isFinishing());
        assertEquals(before + 1, shares().size());
        assertArrayEquals(new String[]{"ddshare", "{\"code\":-2,\"msg\":\"cancelled\"}"},
                shares().get(before));
        assertNull(((DDShareService) activity.ddShareService).activity);
    }

    @Test
    public void requestClosesTheScreenWithoutResult() {
        int before = shares().size();
        // An intent without error extras posts nothing.
        DDShareActivity activity = open(new Intent());

        assertTrue(activity.isFinishing());
        assertEquals(before, shares().size());
        assertNull(((DDShareService) activity.ddShareService).activity);
    }
}
