/*
 * Checks that RemoconServiceChecker, once started, posts notification id 1 with the app name as
 * its title and the fixed text ServiceStart. Robolectric's NotificationManager and Notification
 * shadows read back what was posted.
 */
package com.priralio.alonelisten.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoconServiceCheckerTest {
    private final Host host = new Host();

    /** Started from its manifest entry, it runs in the foreground with its notification. */
    @Test
    public void startsInTheForeground() throws Exception {
        // getServiceInfo throws NameNotFoundException when the service is not declared in the
        // manifest, so this call alone fails the test if the entry is missing. Its return value is
        // not used.
        host.app.getPackageManager().getServiceInfo(new ComponentName(host.app, RemoconServiceChecker.class), 0);
        host.app.startService(new Intent(host.app, RemoconServiceChecker.class));
        // settle gives the started service time to run before the notification is looked up.
        host.settle();

        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals(host.app.getString(R.string.app_name), shadowOf(shown).getContentTitle());
        assertEquals("ServiceStart", shadowOf(shown).getContentText());
    }
}
