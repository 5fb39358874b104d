/*
 * Drives both plug-ins through one scripted session the way a page would, so each answer can be
 * read in the printed output. The BLE part searches and sees one station and one device without
 * the station's manufacturer data. It then connects, authenticates, runs every read and write, and
 * disconnects, and a few calls carry input that is meant to be refused. The permission part asks
 * twice with everything granted, then twice with everything denied, and each denial is answered
 * through the user's dialog.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import basestation.BaseStation;

import com.IXRENO.BLEPlugin;
import com.IXRENO.BleManager;
import com.Zenberix.PermissionPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The start: a host that loads both plug-ins and calls every action in the order a page does,
 * against the base-station stand-in. Every answer the page receives is printed.
 * Run it with: mvn -B test -Dtest=PluginHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

    @Test
    public void run() {
        Host host = new Host();
        BaseStation station = new BaseStation("A4:C1:38:00:24:15", "AR2415");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("A4:C1:38:00:99:99");
        shadowOf(other).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BLEPlugin ble = new BLEPlugin();

        host.call(ble, "PluginInitBle");
        host.call(ble, "PluginStartSearchBle");
        station.advertise(-60);
        BaseStation.advertise(other, new byte[]{6, 0x09, 'O', 't', 'h', 'e', 'r'}, -70);
        host.call(ble, "PluginStopSearchBle");
        // No scan reported this address, so this connect is answered as not found before the real
        // one.
        host.call(ble, "PluginConnectBle", "00:11:22:33:44:55");
        host.call(ble, "PluginConnectBle", station.device.getAddress());
        host.call(ble, "PluginBleAuth");
        host.call(ble, "PluginReadBleNo");
        // 2^32 needs a fifth byte, so this number is refused, and the next one, which fits in
        // four, is written.
        host.call(ble, "PluginIssueNoToBle", "4294967296");
        host.call(ble, "PluginIssueNoToBle", "20261217");
        host.call(ble, "PluginReadBleNo");
        host.call(ble, "PluginIssueServerInfoToBle", "127.0.0.1", "9000");
        host.call(ble, "PluginDiagnosisDevice");
        host.call(ble, "PluginReadBleNetworkConfig");
        host.call(ble, "PluginWriteBleNetworkConfig", "127.0.0.5", "255.255.255.0", "127.0.0.1");
        host.call(ble, "PluginDisconnectBle");
        BleManager.getInstance().onDestroy();

        PermissionPlugin permission = new PermissionPlugin();
        shadowOf(host.activity.getApplication()).grantPermissions(Host.PERMISSIONS);
        host.call(permission, "PluginCameraAndStoragePermission");
        host.call(permission, "PluginBasePermission");
        shadowOf(host.activity.getApplication()).denyPermissions(Host.PERMISSIONS);
        host.call(permission, "PluginCameraAndStoragePermission");
        // Each denied request opens AndPermission's dialog, which denyAsUser answers with a
        // refusal of every permission.
        host.denyAsUser();
        host.call(permission, "PluginBasePermission");
        host.denyAsUser();
    }
}
