/*
 * Checks both permission actions twice: with every permission granted the answer is 200, and with
 * every one denied the user is asked and the answer lists the refused groups.
 */
package com.Zenberix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import host.Host;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    private final Host host = new Host();
    private final PermissionPlugin permission = new PermissionPlugin();

    /**
     * The second call finds nothing granted, so the plug-in opens the permission dialog;
     * denyAsUser refuses all, and the last answer is Result 1 with the refused groups exactly as
     * deniedNames gives them.
     */
    private void assertGrantedThenDenied(String action, String deniedNames) throws JSONException {
        shadowOf(host.activity.getApplication()).grantPermissions(Host.PERMISSIONS);
        host.call(permission, action);
        assertEquals(200, host.page.last().getInt("Result"));
        assertEquals("拥有权限", host.page.last().getString("Description"));

        shadowOf(host.activity.getApplication()).denyPermissions(Host.PERMISSIONS);
        host.call(permission, action);
        host.denyAsUser();
        assertEquals(1, host.page.last().getInt("Result"));
        assertEquals(deniedNames, host.page.last().getString("Description"));
    }

    @Test
    public void cameraAndStorage() throws JSONException {
        assertGrantedThenDenied("PluginCameraAndStoragePermission", "[Camera, Storage]");
    }

    @Test
    public void baseGroups() throws JSONException {
        assertGrantedThenDenied("PluginBasePermission", "[Storage, Camera, Location]");
    }
}
