package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.yanzhenjie.permission.PermissionActivity;

import io.dcloud.common.DHInterface.IWebview;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * The host's part and no more: a page on a real (Robolectric) Activity, a phone with BLE switched
 * on, and each action called by its name with the callback id first, as the hybrid-app host calls
 * a plug-in. After each call the main looper runs, so the device's replies have arrived.
 */
public class Host {
    /** Every permission that the permission plug-in asks for. */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final WebPage page = new WebPage(activity);
    public final BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();

    public Host() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
    }

    /** The callback id is the action's name. */
    public void call(Object plugin, String action, String... args) {
        JSONArray array = new JSONArray().put(action);
        for (String arg : args) {
            array.put(arg);
        }
        try {
            plugin.getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(plugin, page, array);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** The user's part: AndPermission's PermissionActivity asks, the user says no to all. */
    public void denyAsUser() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        String[] asked = intent.getStringArrayExtra("KEY_INPUT_PERMISSIONS");
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        Robolectric.buildActivity(PermissionActivity.class, intent).setup().get()
                .onRequestPermissionsResult(1, asked, denied);
        // AndPermission checks again 250 ms after the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
