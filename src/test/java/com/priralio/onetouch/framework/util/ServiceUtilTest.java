/*
 * Checks that ServiceUtil's version request returns null rather than throwing, both when made
 * directly and through its thread-running variant.
 */
package com.priralio.onetouch.framework.util;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceUtilTest {

    /** The server's address stays undecoded: the request reaches no server and gives null, on the caller's thread or a worker. */
    @Test
    public void versionRequestReachesNoServer() {
        assertNull(ServiceUtil.requestVersion());
        assertNull(ServiceUtil.requestVersionOnThread());
    }
}
