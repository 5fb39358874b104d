package basestation;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.IXRENO.AR2415Frame;
import com.IXRENO.Util.HexUtil;
import com.IXRENO.Util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the base-station device, which cannot be had here. It lives on Robolectric's
 * Bluetooth shadows: it advertises with manufacturer data 89 = 5a556a69, accepts the link, offers
 * its service, sends its EPC once notifications are on, and answers each frame that the plug-in
 * writes from the values it holds. Its frames are built with the project's own AR2415Frame.
 */
public class BaseStation {
    private static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public byte[] epc = {0x00, 0x30, 0x39, 0x00, (byte) 0xD4, 0x31};
    /** The result byte of every (2,x) reply; 0 is success. */
    public byte result = 0;
    public long deviceNo = 1234;
    public byte[] serverIp = {127, 0, 0, 1};
    public int serverPort = 8080;
    public byte[] localIp = {127, 0, 0, 2};
    public byte[] localMask = {(byte) 255, 0, 0, 0};
    public byte[] localGateway = {127, 0, 0, 1};
    /** Three bytes a code: type, module, code. */
    public byte[] statusCodes = {0x00, 0x01, 0x02, 0x00, 0x02, 0x00, 0x00, 0x03, 0x00};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback plugin;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public BaseStation(String address, String name) {
        device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::accept);
    }

    /** Delivers one advert to every running scan, as the radio does. */
    public static void advertise(BluetoothDevice device, byte[] advert, int rssi) {
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        ScanResult scanResult = new ScanResult(device, ScanRecord.parseFromBytes(advert), rssi, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult);
        }
    }

    /** Its own advert: the name, then manufacturer 89 (0x0059, little-endian) with 5a556a69. */
    public void advertise(int rssi) {
        byte[] name = device.getName().getBytes();
        byte[] advert = Utils.bytesMerger(Utils.bytesMerger(new byte[]{(byte) (name.length + 1), 0x09}, name),
                new byte[]{7, (byte) 0xFF, 0x59, 0x00, 0x5A, 0x55, 0x6A, 0x69});
        advertise(device, advert, rssi);
    }

    /** The link drops from the device's side. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends one notification on the TX characteristic. */
    public void sendNotification(byte[] value) {
        notifyCharacteristic.setValue(value);
        plugin.onCharacteristicChanged(gatt, notifyCharacteristic);
    }

    public static byte[] frame(int port, int type, byte[] body) {
        AR2415Frame frame = new AR2415Frame();
        frame.setPORT((byte) port);
        frame.setCOMMTYPE((byte) type);
        frame.setBODY(body);
        return frame.getCRC8CheckedData();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        plugin = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        // The device sees what the plug-in writes: the callback is wrapped so that each write and
        // the switch-on of notifications reach it after the plug-in has had them.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                plugin.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                // As a phone's stack: a gatt whose link is down or closed discovers nothing.
                if (shadow.isConnected()) {
                    plugin.onServicesDiscovered(g, status);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                plugin.onDescriptorWrite(g, descriptor, status);
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    later(frame(1, 1, Utils.bytesMerger(new byte[6], epc)));
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                plugin.onCharacteristicWrite(g, characteristic, status);
                byte[] reply = answer(shadow.getLatestWrittenBytes());
                if (reply != null) {
                    later(reply);
                }
            }
        });
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void later(final byte[] value) {
        handler.post(() -> sendNotification(value));
    }

    /** The reply to one written frame: HEAD, length/SEQ, PORT, COMMTYPE, body, check/TAIL. */
    private byte[] answer(byte[] written) {
        int port = written[2];
        int type = written[3];
        byte[] body = Arrays.copyOfRange(written, 4, written.length - 1);
        boolean write = body.length > 0 && body[0] == 0x01;
        if (port == 1 && type == 2) {
            return frame(1, 3, new byte[]{result});
        } else if (port == 2 && type == 1) {
            if (write) {
                deviceNo = ((body[1] & 0xFFL) << 24) | ((body[2] & 0xFF) << 16) | ((body[3] & 0xFF) << 8) | (body[4] & 0xFF);
            }
            return frame(2, 2, withResult(new byte[]{(byte) (deviceNo >> 24), (byte) (deviceNo >> 16), (byte) (deviceNo >> 8), (byte) deviceNo}));
        } else if (port == 2 && type == 3) {
            if (write) {
                serverIp = Arrays.copyOfRange(body, 1, 5);
                serverPort = ((body[5] & 0xFF) << 8) | (body[6] & 0xFF);
            }
            return frame(2, 4, withResult(serverIp, HexUtil.intToPortBytes(serverPort)));
        } else if (port == 3 && type == 1) {
            return frame(3, 2, statusCodes);
        } else if (port == 2 && type == 5) {
            if (write) {
                localIp = Arrays.copyOfRange(body, 1, 5);
                localMask = Arrays.copyOfRange(body, 5, 9);
                localGateway = Arrays.copyOfRange(body, 9, 13);
            }
            return frame(2, 6, withResult(localIp, localMask, localGateway));
        }
        return null;
    }

    /** A (2,x) reply body: the result byte, then the values. */
    private byte[] withResult(byte[]... values) {
        byte[] body = {result};
        for (byte[] value : values) {
            body = Utils.bytesMerger(body, value);
        }
        return body;
    }
}
