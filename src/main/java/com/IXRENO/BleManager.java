/*
 * Wraps Android Bluetooth Low Energy access in one shared instance that finds the adapter, scans
 * for devices, connects over GATT, enables notifications, and reads and writes characteristics of
 * one fixed service. init has to run before scanning or connecting, because it stores the
 * application context and adapter, registers the adapter-state receiver and, on API 21+, builds
 * the scan callback; it reports missing support through the state listener, so that listener
 * should be set first. Starting a scan arms a timeout on the shared handler: a device that passes
 * the filter cancels it, and otherwise mScanRunnable stops the scan and reports a timeout. Scan,
 * connection, notification, read and write events are handed to the registered listener interfaces
 * through runOnMainThread. The current GATT handle lives in bluetoothGatt, which
 * onServicesDiscovered and setBluetoothGatt replace and which disConnect and the GATT callback
 * close.
 */
package com.IXRENO;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.IXRENO.BlueException.BleException;
import com.IXRENO.BlueException.ConnectException;
import com.IXRENO.BlueException.GattException;
import com.IXRENO.BlueException.OtherException;
import com.IXRENO.CallBack.CallBack;
import com.IXRENO.Device.LeAR2415BleDevice;
import com.IXRENO.Util.HexUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

/**
 * The private constructor leaves getInstance as the way to obtain an instance, and all scan,
 * connection and callback state is kept in its fields.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    /**
     * Created lazily by getInstance and cleared by onDestroy, so the next getInstance after
     * onDestroy builds a fresh instance with no context, adapter or listeners.
     */
    @SuppressLint("StaticFieldLeak")
    private static BleManager mBleManager;
    /**
     * Every characteristic lookup in this class starts from this service; the data and write
     * characteristics are looked up inside it, and the descriptor inside the data characteristic.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"); // 蓝牙服务UUID
    /**
     * The characteristic whose notifications enableTxNotification turns on right after a
     * successful service discovery.
     */
    private static final UUID DATA_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"); // 读取UUID
    /**
     * The standard client characteristic configuration descriptor; writing an enable value to it
     * is what makes the peripheral start sending notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Exposed through getWriteUUID as the usual target for writeRXCharacteristic, which itself
     * accepts any characteristic UUID inside the service.
     */
    private static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    // SCAN_PERIOD 扫描超时最大时间 （毫秒）
    private static long SCAN_PERIOD = 5000;
    /**
     * Assigned only in init and only on API 21 and above; scanLeDevice hands it to the LE scanner
     * to start and stop the same scan.
     */
    private ScanCallback scanCallBack;
    /**
     * The no-argument constructor binds the handler to the looper of the thread that first calls
     * getInstance, so runOnMainThread and the scan timeout reach the main thread only when that
     * first call happened there.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler();
    /**
     * Scan listener for API levels below 21; unlike the newer callback it passes on every device
     * it sees without checking manufacturer data.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * The application context stored by init; once it is non-null, later init calls do nothing,
     * and connect and the receiver registration both use it.
     */
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private CallBack.OnBlueStateCallBack onBlueState;
    private CallBack.OnBlueScanCallBack onBlueScan;
    private CallBack.OnBlueConnectCallBack onBlueConnect;
    /**
     * One slot shared by reads and writes: the last callback stored by readCharacteristic or
     * writeRXCharacteristic receives every later onCharacteristicRead and onCharacteristicWrite
     * result; writeCharacteristic does not set it.
     */
    private CallBack.OnBleCharacteristicCallback characteristicCallback;
    /**
     * The activity receives the user's answer in onRequestPermissionsResult under this request
     * code; this class never reads the answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;
    /**
     * Set when a scan starts and cleared on every stop, so a second start while a scan is running
     * neither restarts the scan nor arms a second timeout.
     */
    private boolean mScanning;
    /**
     * The handle that the read, write, notification and disconnect helpers act on; connect does
     * not set it, onServicesDiscovered or setBluetoothGatt does.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Only the legacy scan listener is built here, because the API 21 callback is created in init
     * once the adapter is known.
     */
    private BleManager() {
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                Log.e(TAG, "run: 扫描到设备");
                // Any reported device cancels the pending timeout, but the scan keeps running
                // until stopLeScan or connect stops it.
                handler.removeCallbacks(mScanRunnable);
                // The device is wrapped with its signal strength and delivered through
                // runOnMainThread, so onBlueFind runs on the handler's thread whichever thread the
                // scan callback arrived on.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "run: 扫描到设备<5.0");
                        LeAR2415BleDevice bleDevice = new LeAR2415BleDevice(device, rssi);
                        onBlueScan.onBlueFind(bleDevice);
                    }
                });
            }
        };
    }

    /**
     * Ordered as service, data, write, descriptor; getUUIDs returns this same array, so a caller
     * that changes an element changes it for every later caller.
     */
    private UUID[] UUIDs = new UUID[]{
            SERVICE_UUID,
            DATA_UUID,
            WRITE_UUID,
            CLIENT_CHARACTERISTIC_CONFIG
    };

    public UUID[] getUUIDs() {
        return UUIDs;
    }
    public UUID getWriteUUID() {
        return WRITE_UUID;
    }
    /**
     * 获取BleManager实例
     *
     * @return BleManager
     */
    public static BleManager getInstance() {
        // Double-checked creation: the outer test skips the lock once an instance exists, and the
        // inner test stops two threads that both passed the outer test from each building one.
        if (mBleManager == null) {
            synchronized (BleManager.class) {
                if (mBleManager == null) {
                    mBleManager = new BleManager();
                }
            }
        }
        return mBleManager;
    }

    /**
     * 监听蓝牙搜索的设备操作
     * @param onBlueScan
     */
    public void onBlueScanCallBack(CallBack.OnBlueScanCallBack onBlueScan) {
        this.onBlueScan = onBlueScan;
    }

    /**
     * 监听蓝牙开关操作
     * @param state
     */
    public void onBlueStateCallBack(CallBack.OnBlueStateCallBack state) {
        // init, isSupportBle and the state receiver all call this listener, so it has to be
        // registered before any of them runs.
        onBlueState = state;
    }

    /**
     * 监听蓝牙连接状态操作
     * @param onBlueConnect
     */
    public void onBlueConnectStateCallBack(CallBack.OnBlueConnectCallBack onBlueConnect) {
        this.onBlueConnect = onBlueConnect;
    }

    /**
     * 蓝牙初始化操作
     * @param context
     */
    public void init(Activity context) {
        // Only the first call does any work; a later call, even with another activity, keeps the
        // first context, adapter and receiver.
        if (this.context == null) {
            // The application context is kept instead of the activity, so the singleton holds no
            // activity, and the receiver is registered on it.
            this.context = context.getApplicationContext();
            /*
             * 获取BluetoothManager
             */
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            // Without a manager or an adapter, bluetoothAdapter stays null, which makes
            // startLeScan, enableBlue and stopLeScan return without acting, and the receiver is
            // never registered.
            if (bluetoothManager == null) {
                onBlueState.onBlueStateNoSupport();
            } else {
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    onBlueState.onBlueStateNoSupport();
                } else {
                    // 注册蓝牙相关广播服务器
                    registerBleReceiver();
                    // android5.0↑,LeScanCallback过时,采用ScanCallback
                    if (Build.VERSION.SDK_INT >= 21) {
                        scanCallBack = new ScanCallback() {
                            @Override
                            public void onScanResult(final int callbackType, final ScanResult result) {
                                if (result != null) {
                                    runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each result is wrapped together with its
                                            // manufacturer-specific data, which is keyed by
                                            // manufacturer id.
                                            SparseArray<byte[]> manufacturerData = result.getScanRecord().getManufacturerSpecificData();
                                            LeAR2415BleDevice device = new LeAR2415BleDevice(result.getDevice(), manufacturerData, result.getRssi());

                                            // Only a result whose manufacturer entry under key 89
                                            // hex-encodes to exactly 5a556a69 is passed on; a
                                            // result with no entry under 89 gets null here and is
                                            // dropped silently while the timeout stays pending.
                                            byte[] resultFlag = manufacturerData.get(89);
                                            if (resultFlag != null && HexUtil.encodeHexStr(resultFlag).equals("5a556a69")) {
                                                Log.e(TAG, HexUtil.encodeHexStr(resultFlag));
                                                // Only a device that passes the filter cancels the
                                                // pending timeout. After that the scan runs on until
                                                // stopLeScan or connect ends it.
                                                handler.removeCallbacks(mScanRunnable);
                                                onBlueScan.onBlueFind(device);
                                            }
                                        }
                                    });

                                }
                            }
                        };

                    }
                }
            }
        }
    }

    /**
     * 判断蓝牙是否开启
     * @return boolean
     */
    public boolean isBleEnable(Context context) {
        // Support is checked first, then the enabled state comes from an adapter fetched through
        // the given context rather than the stored one, so this also works before init.
        boolean isEnable;
        if (!isSupportBle(context)) {
            isEnable = false;
        } else {
            BluetoothManager bleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter ble = bleManager.getAdapter();
            isEnable = ble.isEnabled();
        }
        return isEnable;
    }

    /**
     * 判断是否支持BLE
     * @return boolean
     */
    public boolean isSupportBle(Context context) {
        // Returns false without calling the state listener when the context is null or the LE
        // feature is missing, but does call onBlueStateNoSupport when the feature exists and the
        // adapter is null.
        boolean isSupportBle = false;
        if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager bleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter ble = bleManager.getAdapter();
            if (ble == null) {
                onBlueState.onBlueStateNoSupport();
                isSupportBle = false;
            } else {
                isSupportBle = true;
            }
        }
        return isSupportBle;
    }

    /**
     * 开启蓝牙
     * @param context context
     */
    @SuppressLint("MissingPermission")
    public void enableBlue(Activity context) {
        // Acts only when LE is supported, the adapter is off and init stored an adapter; enable
        // returns before the radio is on, and the state receiver later reports STATE_ON as
        // onBlueStateOpen.
        if (isSupportBle(context)) {
            if (!isBleEnable(context)) {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.enable();
                }
            }
        }
    }

    /**在主线程里处理
     * @param action 想做的操作
     */
    private void runOnMainThread(Runnable action) {
        // On the main thread the action runs at once, inside the caller's stack; from any other
        // thread it is posted to the handler and runs later.
        if (isMainThread()) {
            action.run();
        } else if (handler != null) {
            handler.post(action);
        }
    }

    private boolean isMainThread() {
        // A thread without a looper gets null from myLooper and so counts as not being the main
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 开始搜索
     * @param context context
     */
    @SuppressLint({"NewApi", "MissingPermission"})
    public void startLeScan(Activity context) {
        // requestPermissions only shows the prompt and does not wait for the answer, so the scan
        // below starts whether or not the permission has been granted yet.
        checkBluetoothPermission(context);
        if (isBleEnable(context)) {
            if (bluetoothAdapter != null) {
                scanLeDevice(true);
            }
        }
    }

    /**
     * @param enable enable true ↔ false
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            // A start request is ignored when the adapter is off or a scan is already running,
            // which keeps repeated startLeScan calls from stacking timeouts.
            if (bluetoothAdapter.isEnabled() && !mScanning) {
                mScanning = true;
                // The timeout is armed before the scan starts. Unless a found device cancels it
                // first, mScanRunnable stops the scan after SCAN_PERIOD (5000 ms) and reports a
                // timeout.
                handler.postDelayed(mScanRunnable, SCAN_PERIOD);
                // 获取Bluetooth扫描Scanner
                // LE低功耗扫描API 5.0
                if (Build.VERSION.SDK_INT >= 21) {
                    // getBluetoothLeScanner returns null while the adapter is off; the isEnabled
                    // check above is what keeps this call on a live scanner.
                    BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                    scanner.startScan(scanCallBack);
                } else {
                    // LE方式扫描API 5.0以下
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
            }
        } else {
            // 获取Bluetooth扫描Scanner
            // LE低功耗扫描API 5.0
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT >= 21) {
                    BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                    scanner.stopScan(scanCallBack);
                } else {
                    // LE方式扫描API 5.0以下
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }

            // Removing the timeout here means a manual stop or a connect never triggers
            // onBlueFindTimeOut afterwards.
            handler.removeCallbacks(mScanRunnable);
            mScanning = false;
        }
    }

    /**
     * Check whether the bluetooth permission is available.
     *
     * @param activity activity
     */
    private void checkBluetoothPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //We don't need to ask for runtime permission prior to Android 6.0.
            return;
        }
        // Only coarse location is requested; the answer reaches the activity's
        // onRequestPermissionsResult with request code 100.
        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Posted with a SCAN_PERIOD delay when a scan starts; if nothing cancels it, it fires 5000 ms
     * later, stops the scan, which also clears mScanning, and then reports the timeout to the scan
     * listener.
     */
    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
            onBlueScan.onBlueFindTimeOut();
        }
    };

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * Lets a caller that connected with its own GATT callback hand the handle in, so the read,
     * write and notification helpers and disConnect act on it.
     */
    public void setBluetoothGatt(BluetoothGatt gatt) {
        bluetoothGatt = gatt;
    }

    /** 连接蓝牙
     * @param device device
     * @param bluetoothGattCallback Callback
     */
    @SuppressLint("MissingPermission")
    public void connect(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback bluetoothGattCallback) {
        // Stopping first also cancels the scan timeout, so a connect started from onBlueFind never
        // gets a late onBlueFindTimeOut; this runs even when the arguments are null.
        stopLeScan();
        if (device == null || bluetoothGattCallback == null) {
            return;
        }
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        // The previous handle is disconnected and closed before a new connection is opened, but
        // the field keeps pointing at it until onServicesDiscovered or setBluetoothGatt replaces
        // it.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        // The handle returned by connectGatt is not stored here; events for this connection go to
        // the given callback, not to this class's own GATT callback.
        device.connectGatt(context, autoConnect, bluetoothGattCallback);
    }

    /**
     * 停止搜索
     */
    @SuppressLint("MissingPermission")
    public void stopLeScan() {
        // Without the adapter from init there is nothing to stop; otherwise scanLeDevice(false)
        // stops the radio scan and clears both the timeout and the scanning flag.
        if (bluetoothAdapter == null) {
            return;
        } else {
            scanLeDevice(false);
        }
    }

    /**
     * 设置蓝牙中TX通知
     */
    @RequiresPermission(allOf = {
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN"
    })
    public boolean enableTxNotification(BluetoothGatt gatt) {
        // Returns false for a null handle, a missing service or a missing data characteristic;
        // otherwise the result is whether local notification routing was turned on.
        if (gatt == null) {
            return false;
        }
        boolean isSuccess = false;

        BluetoothGattService gattService = gatt.getService(SERVICE_UUID);
        if (gattService != null) {
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(DATA_UUID);
            if (characteristic != null) {
                final int charaProp = characteristic.getPermissions();
                if ((charaProp | BluetoothGattCharacteristic.PERMISSION_WRITE) > 0) {
                    /*
                     * 开启Notification通道：向UUID为0x2902的Descriptor
                     * (client characteristic configuration) 写入ENABLE_NOTIFICATION_VALUE
                     */
                    isSuccess = gatt.setCharacteristicNotification(characteristic, true);
                    // setCharacteristicNotification only changes local routing; writing the
                    // descriptor is what asks the peripheral to send, and that write completes
                    // asynchronously outside the returned value.
                    BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(clientConfig);
                    Log.e(TAG, "enableTxNotification: " + isSuccess);
                } else {
                    isSuccess = true;
                }
            }
        }

        return isSuccess;
    }

    /**开启特征的通知或指示
     * @param characteristic
     * @param isIndication
     * @return
     */
    @RequiresPermission("android.permission.BLUETOOTH")
    public boolean enableCharacteristicNotification(final BluetoothGattCharacteristic characteristic, boolean isIndication) {
        boolean isSuccess = false;
        // Only characteristics with PROPERTY_NOTIFY are accepted, even when isIndication asks for
        // indications; a null or non-notifying characteristic is reported to the connection
        // listener as a failure and returns false.
        if (characteristic != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) { // 通知方式
            isSuccess = setCharacteristicNotification(bluetoothGatt, characteristic, true, isIndication);
        } else {
            if (onBlueConnect != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onBlueConnect.onConnectFailure(new OtherException("不是可通知服务"));
                    }
                });
            }
        }
        return isSuccess;
    }

    /**设置特征通知，并写入客户特征配置描述符
     * @param gatt
     * @param characteristic
     * @param enable
     * @return
     */
    @RequiresPermission("android.permission.BLUETOOTH")
    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable, boolean isIndication) {
        // The returned value reflects only the local registration; the descriptor write is queued
        // asynchronously and its outcome is not checked here.
        boolean isSuccess = false;
        if (gatt != null && characteristic != null) {
            Log.e(TAG, "Characteristic set notification value: " + enable);
            isSuccess = gatt.setCharacteristicNotification(characteristic, enable);
            Log.e(TAG, "Characteristic set notification success: " + isSuccess);

            // 这是必须的配置 如果你想
            // 定向通知接口
            if (enable) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // A characteristic without the descriptor still gets local registration, so the
                // method can return true with no descriptor write.
                if (descriptor != null) {
                    if (isIndication) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }

                    gatt.writeDescriptor(descriptor);
                    Log.e(TAG, "Characteristic set notification is Success!");
                }
            }
        }
        return isSuccess;
    }

    @SuppressLint("NewApi")
    public boolean readCharacteristic(final BluetoothGattCharacteristic characteristic, final CallBack.OnBleCharacteristicCallback bleCallback) {
        boolean isSuccess = false;
        // Requires PROPERTY_READ; before reading, local notification for the characteristic is
        // switched off and the callback is stored in the slot that onCharacteristicRead answers.
        if (characteristic != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            // 读 characteristic
            setCharacteristicNotification(bluetoothGatt, characteristic, false, false);
            this.characteristicCallback = bleCallback;
            // The boolean only says whether the read request was queued; the value itself arrives
            // later in onCharacteristicRead.
            isSuccess = handleAfterInitiated(bluetoothGatt.readCharacteristic(characteristic), bleCallback);
        } else {
            if (bleCallback != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        bleCallback.onFailure(new OtherException("Characteristic [is not] readable!"));
                    }
                });
            }
        }
        return isSuccess;
    }

    /** 处理异常
     * @param initiated
     * @param bleCallback
     * @return
     */
    private boolean handleAfterInitiated(boolean initiated, final CallBack.OnBleCharacteristicCallback bleCallback) {
        // When a request could not be started and a callback exists, every pending message on the
        // shared handler is dropped, including a pending scan timeout, and the failure is reported
        // with INITIATED_ERR; the started flag is always returned unchanged.
        if (bleCallback != null && !initiated) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    bleCallback.onFailure(new BleException(BleException.BleExceptionCode.INITIATED_ERR, "连接异常"));
                }
            });
        }
        return initiated;
    }


    /**
     * 向服务中指定UUID的特征写入数据
     * @param value
     * @param callback
     */

    public boolean writeRXCharacteristic(byte[] value, UUID writeUuid, CallBack.OnBleCharacteristicCallback callback) {
        // Returns false without storing the callback only when there is no handle; once a handle
        // exists, the callback is stored even if the service or characteristic lookup then fails.
        boolean isSuccess = false;
        if (bluetoothGatt != null) {
            characteristicCallback = callback;
            BluetoothGattService RxService = bluetoothGatt.getService(SERVICE_UUID);
            if (RxService != null) {
                BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(writeUuid);
                if (RxChar != null) {
                    RxChar.setValue(value);
                    // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite
                    // reports the outcome to the stored callback.
                    RxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    isSuccess = bluetoothGatt.writeCharacteristic(RxChar);
                    Log.e(TAG, "write TXchar - status=" + isSuccess);
                }
            }
        }
        return isSuccess;
    }
    @SuppressLint("NewApi")
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] msgBytes, final CallBack.OnBleCharacteristicCallback bleCallback) {
        boolean isSuccess = false;
        // bleCallback is not stored, so the later onCharacteristicWrite result goes to whatever
        // characteristicCallback already holds; bleCallback hears directly only about a null
        // characteristic or a write that could not be started.
        if (characteristic == null) {
            if (bleCallback != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        bleCallback.onFailure(new OtherException("characteristic 是空"));
                    }
                });
            }
        } else {
            Log.e(TAG, characteristic.getUuid() + " characteristic write bytes: " + Arrays.toString(msgBytes) + " ,hex: " + HexUtil.encodeHexStr(msgBytes));
            characteristic.setValue(msgBytes);
            isSuccess = handleAfterInitiated(bluetoothGatt.writeCharacteristic(characteristic), bleCallback);
        }
        return isSuccess;
    }
    /**
     * 断开连接
     */
    public void disConnect() {
        // The order matters: disconnect is requested, the cache refresh runs while the handle is
        // still open, then the handle is closed, and finally every pending handler message,
        // including scan timeouts, is dropped.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        refreshDeviceCache();
        close();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
    /**
     * Runs the connection sequence when used as a GATT callback: a connection starts service
     * discovery, successful discovery stores the handle and enables notifications, and each event
     * reaches the listeners through runOnMainThread.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(TAG, "onConnectionStateChange: the " + gatt.getDevice().getName() + " connected");
                // Discovery starts as soon as the link is up; onConnectSuccess is sent only after
                // onServicesDiscovered reports success.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e(TAG, "onConnectionStateChange: the " + gatt.getDevice().getName() + " disConnected");
                // This closes the stored handle, which is not necessarily the gatt passed in.
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any status other than GATT_SUCCESS is reported as a connection failure
                        // carrying gatt and status; a disconnect with a success status reports
                        // onDisconnect.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            onBlueConnect.onConnectFailure(new ConnectException(gatt, status));
                        } else {
                            onBlueConnect.onDisconnect();
                        }
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.e(TAG, "onConnectionStateChange: the " + gatt.getDevice().getName() + " isConnecting");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            Log.e(TAG, "onServicesDiscovered: the " + gatt.getDevice().getName() + " isConnect");
            // The handle is stored before the listener is told, and enableTxNotification runs
            // inside the posted action, so its boolean arrives as the second argument of
            // onConnectSuccess.
            if (status == BluetoothGatt.GATT_SUCCESS) { // SUCCESS
                bluetoothGatt = gatt;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onBlueConnect.onConnectSuccess(gatt, enableTxNotification(gatt));
                    }
                });
            } else {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onBlueConnect.onConnectFailure(new ConnectException(gatt, status));
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications and indications from every characteristic are forwarded to
            // onConnectData; nothing filters by UUID.
            Log.e(TAG, "响应回调 onCharacteristicChanged: " + HexUtil.encodeHexStr(characteristic.getValue()));
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onBlueConnect.onConnectData(characteristic);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Write and read completions share characteristicCallback, so with two requests in
            // flight both answers reach the callback stored last.
            Log.e(TAG, "写响应 onCharacteristicWrite " + HexUtil.encodeHexStr(characteristic.getValue()));
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        characteristicCallback.onSuccess(characteristic);
                    } else {
                        characteristicCallback.onFailure(new GattException(status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            Log.e(TAG, "读取响应 onCharacteristicRead " + HexUtil.encodeHexStr(characteristic.getValue()));
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        characteristicCallback.onSuccess(characteristic);
                    } else {
                        characteristicCallback.onFailure(new GattException(status));
                    }
                }
            });
        }
    };

    /**
     * 关闭蓝牙GATT服务
     */
    private synchronized void close() {
        // The handle is closed but the field keeps the reference, so getBluetoothGatt still
        // returns the closed handle afterwards.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
    }

    /** android底层缓存清理
     * @return
     */
    private synchronized boolean refreshDeviceCache() {
        // refresh is found by reflection because it is not part of the public API; it drops the
        // platform's cached services for the device so a later discovery reads them again, and any
        // lookup or invocation error is logged and yields false, as does a null handle.
        try {
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            if (refresh != null && bluetoothGatt != null) {
                boolean refreshed = (Boolean) refresh.invoke(bluetoothGatt);
                Log.i(TAG, "Refreshing result: " + refreshed);
                return refreshed;
            }

        } catch (Exception e) {
            Log.i(TAG, "An exception occured while refreshing device" + e);
        }
        return false;
    }

    private BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to STATE_OFF and is reported as closed; the turning-on
                // and turning-off states match no case and are ignored.
                int intExtra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                switch (intExtra) {
                    case BluetoothAdapter.STATE_OFF:
                        onBlueState.onBlueStateClose();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        onBlueState.onBlueStateOpen();
                        break;
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // ACTION_FOUND comes from classic discovery, not from the LE scans started here,
                // so it is only logged.
                Log.e("发现附近蓝牙", "onReceive: 发现新的设备");
            }
        }
    };

    /**
     *
     * @throws IllegalArgumentException
     */
    public void onDestroy() throws IllegalArgumentException {
        // 解注监听广播相关
        unregisterBleReceiver();
        // 空对象提高内存回收
        mBleManager = null;
    }

    /** 注册蓝牙广播服务器监听
     */
    private void registerBleReceiver() {
        // Called by init at most once per instance, since the context is set only once; a context
        // registered here has to be unregistered through unregisterBleReceiver.
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(bleStateReceiver, filter);
        }
    }

    /** 解注蓝牙广播服务器监听
     * @throws IllegalArgumentException
     */
    private void unregisterBleReceiver() throws IllegalArgumentException {
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, for example after init found no adapter, and onDestroy passes that exception
        // on.
        if (context != null) {
            context.unregisterReceiver(bleStateReceiver);
        }
    }
}
