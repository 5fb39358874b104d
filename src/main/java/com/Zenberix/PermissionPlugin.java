/*
 * Lets the hosting web page request Android runtime permissions and receive the outcome through a
 * JavaScript callback. Each public method takes the callback ID from the first element of its
 * argument array, records the webview's activity and starts an AndPermission request. Once the
 * user answers, it calls back with code 200 and status OK if the permissions are granted. If they
 * are denied, it calls back with code 1, the readable names of the refused permissions and status
 * INVALID_ACTION. The two methods differ only in the permissions they request.
 */
package com.Zenberix;

import android.Manifest;
import android.app.Activity;

import com.IXRENO.Util.JsonUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionPlugin extends StandardFeature {

    private static final String TAG = "PermissionPlugin";
    /**
     * Every request overwrites this field, and the denial callbacks read it to turn permission
     * names into text, so a later request replaces the activity that an earlier pending denial
     * uses.
     */
    public Activity currentActivity;

    /**
     * Requests only the single camera permission and the external-storage write permission.
     */
    public void PluginCameraAndStoragePermission(final IWebview pWebview, JSONArray array) {
        final String callBackID = array.optString(0);
        currentActivity = pWebview.getActivity();
        AndPermission.with(currentActivity)
                .permission(Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(200, "拥有权限", "");
                        JSUtil.execCallback(pWebview, callBackID, resultObject, JSUtil.OK, false);
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(1, Permission.transformText(currentActivity, permissions).toString(), "");
                        JSUtil.execCallback(pWebview, callBackID, resultObject, JSUtil.INVALID_ACTION, false);
                    }
                }).start();
    }

    /**
     * Requests the whole storage, camera and location permission groups rather than individual
     * permissions.
     */
    public void PluginBasePermission(final IWebview pWebview, JSONArray array) {
        final String callBackID = array.optString(0);
        currentActivity = pWebview.getActivity();
        AndPermission.with(currentActivity)
                .permission(Permission.Group.STORAGE,
                        Permission.Group.CAMERA,
                        Permission.Group.LOCATION)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(200, "拥有权限", "");
                        JSUtil.execCallback(pWebview, callBackID, resultObject, JSUtil.OK, false);
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // The message text lists the refused permissions as rendered for the
                        // activity currently stored in currentActivity.
                        JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(1, Permission.transformText(currentActivity, permissions).toString(), "");
                        JSUtil.execCallback(pWebview, callBackID, resultObject, JSUtil.INVALID_ACTION, false);
                    }
                }).start();
    }

}
