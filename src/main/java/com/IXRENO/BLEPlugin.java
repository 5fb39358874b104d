/*
 * Bridges a JavaScript page to a Bluetooth LE base-station device: the Plugin methods initialise
 * the adapter, scan, connect, disconnect and send command frames, and each result returns as a
 * JSON object through JSUtil.execCallback under a callback id. A command method stores the awaited
 * reply kind in currentStep and its callback id in globalBleCallBackID, builds a frame in the
 * shared ar2415Frame and writes it via BleManager. The answer arrives as a notification in the
 * GATT callback made by PluginConnectBle, which parses it by currentStep. PluginInitBle must run
 * first, then a connection; a new command overwrites one still awaiting its reply.
 */
package com.IXRENO;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.IXRENO.BlueException.BleException;
import com.IXRENO.BlueException.GattException;
import com.IXRENO.CallBack.CallBack;
import com.IXRENO.Device.LeAR2415BleDevice;
import com.IXRENO.Device.LeConiotBleDeviceStore;
import com.IXRENO.Util.DiagnosisItem;
import com.IXRENO.Util.HexUtil;
import com.IXRENO.Util.JsonUtils;
import com.IXRENO.Util.StatusCodeCAR2415;
import com.IXRENO.Util.Utils;
import com.alibaba.fastjson.JSON;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each Plugin method takes the page's callback id from index 0 of its argument array; the last
 * argument of execCallback keeps that callback registered when true, which scan updates and
 * Bluetooth state changes rely on to arrive repeatedly on one id.
 */
public class BLEPlugin extends StandardFeature {
    private static final String TAG = "BleManager plugin";

    /**
     * Snapshot of the store's devices, replaced with deviceStore.getDeviceList() after each LE
     * device is found and turned into the JSON list sent to the page.
     */
    private List<LeAR2415BleDevice> bleList = new ArrayList<LeAR2415BleDevice>();
    private HashMap<String,Object> tempMap = new HashMap<String, Object>();

    /**
     * Activity of the webview that called PluginInitBle; a null one there aborts initialisation.
     */
    public Activity currentActivity;
    /**
     * BleManager singleton, assigned only in PluginInitBle; every other Plugin method dereferences
     * it, so they all require initialisation first.
     */
    private BleManager mBleManager;
    /**
     * Single frame builder shared by all commands: a CMD2... call prepares the frame,
     * getCRC8CheckedData then supplies the bytes to write, and CMDResponseCheck and subByte parse
     * the replies.
     */
    private AR2415Frame ar2415Frame = new AR2415Frame();
    /**
     * Devices found while scanning, keyed by address in getDeviceMap; PluginConnectBle only
     * connects to addresses present here. A new store is made on each PluginInitBle, so
     * re-initialising forgets earlier scan results.
     */
    private LeConiotBleDeviceStore deviceStore;
    /**
     * Callback id from PluginInitBle; the Bluetooth state listener keeps reporting adapter open
     * and close events to it after initialisation.
     */
    private String mDeviceCallBackID =null;
    private String authBleCallbackId = null;
    /**
     * Callback id of the latest command; onCharacteristicChanged sends every command reply here,
     * so only the most recently issued command's id receives a reply.
     */
    private String globalBleCallBackID = null;


    private IWebview authWebview = null;

    /**
     * The step whose reply onCharacteristicChanged expects next.
     */
    private static final int STEP_CONNECT = 1;
    private static final int STEP_AUTH = 2;
    private static final int STEP_DISCONNECT_BLE = 3;
    private static final int STEP_READ_DEVICE_NO = 4;
    private static final int STEP_WRITE_DEVICE_NO = 5;
    private static final int STEP_READ_SERVER_INFO = 6;
    private static final int STEP_WRITE_SERVER_INFO = 7;
    private static final int STEP_DEVICE_DIAGNOSIS = 8;
    private static final int STEP_READ_DEVICE_LOCAL_NETWORK_CONFIG = 9;
    /**
     * Read and write of the local network settings share one case in onCharacteristicChanged
     * because both replies have the same layout.
     */
    private static final int STEP_WRITE_DEVICE_LOCAL_NETWORK_CONFIG = 10;

    /**
     * Reply kind the next notification is parsed as; 0, its start value, and any constant without
     * a case in onCharacteristicChanged make notifications ignored. Command methods set it before
     * writing so that a quick reply is already routed correctly.
     */
    private int currentStep=0;
    /**
     * True after PluginDisconnectBle so the orderly disconnect it causes is not reported as a lost
     * connection; the next reply at STEP_CONNECT sets it back to false.
     */
    private boolean disconnectedBleByUser = false;

    /**
     * Creates the store, takes the manager singleton and reports code 1 for a missing activity,
     * code 2 for no LE support or Bluetooth off, or 200 when ready. When LE is supported, a state
     * listener is also registered so later adapter changes reach the same callback id.
     */
    public void PluginInitBle(final IWebview pWebview ,JSONArray array ){
        mDeviceCallBackID = array.optString(0);
        deviceStore = new LeConiotBleDeviceStore();
        currentActivity = pWebview.getActivity();
        mBleManager = BleManager.getInstance();

        // Without an activity the manager is never given init and the callback is released with
        // the keep flag false.
        if (currentActivity==null){
            JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(1,"webview实例为空，无法完成初始化","");
            JSUtil.execCallback(pWebview , mDeviceCallBackID,resultObject, JSUtil.INVALID_ACTION, false);
        }else{

            // init needs the activity and runs before the support and enable checks, which both go
            // through the manager.
            mBleManager.init(currentActivity);
            // 检查当前设备是否支持蓝牙功能
            if (!mBleManager.isSupportBle(pWebview.getContext())) {
                JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(2,"您的设备不支持低功耗蓝牙功能","");
                JSUtil.execCallback(pWebview , mDeviceCallBackID,resultObject, JSUtil.INVALID_ACTION, true);
            }else {
                // 检查蓝牙是否开启
                if (!mBleManager.isBleEnable(pWebview.getContext())) {
                    //尝试打开蓝牙，但不确认是否打开了蓝牙
                    mBleManager.enableBlue(pWebview.getActivity());
                    // enableBlue only asks for Bluetooth to be switched on; the page gets code 2
                    // now and learns of a successful switch-on through onBlueStateOpen below.
                    JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(2,"蓝牙尚未打开","");
                    JSUtil.execCallback(pWebview , mDeviceCallBackID,resultObject, JSUtil.INVALID_ACTION, true);
                }else{
                    JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(200,"初始化完成","");
                    JSUtil.execCallback(pWebview , mDeviceCallBackID,resultObject, JSUtil.OK, true);
                }
                // Registered whether Bluetooth was on or off, so any later switch-on or switch-off
                // still reaches mDeviceCallBackID.
                mBleManager.onBlueStateCallBack(new CallBack.OnBlueStateCallBack() {
                    @Override
                    public void onBlueStateOpen() {
                        // Switching Bluetooth on starts scanning at once and re-sends the 200
                        // ready result, so the page can receive it more than once for one init.
                        mBleManager.startLeScan(pWebview.getActivity());
                        JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(200,"初始化完成","");
                        JSUtil.execCallback(pWebview , mDeviceCallBackID,resultObject, JSUtil.OK, true);
                    }

                    @Override
                    public void onBlueStateClose() {
                        // Scanning stops when the adapter turns off, and code 2 is sent.
                        mBleManager.stopLeScan();
                        JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(2,"蓝牙已关闭","");
                        JSUtil.execCallback(pWebview , mDeviceCallBackID,resultObject, JSUtil.INVALID_ACTION, true);
                    }

                    @Override
                    public void onBlueStateNoSupport() {
                        JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(1,"您的设备不支持低功耗蓝牙功能","");
                        JSUtil.execCallback(pWebview , mDeviceCallBackID,resultObject, JSUtil.INVALID_ACTION, false);
                    }
                });
            }
        }
    }

    /**
     * Drops any current connection, starts a fresh scan and answers 200 with an empty list at
     * once; found devices follow on the same callback id, each time as the full list of LE devices
     * found so far.
     */
    public void PluginStartSearchBle(final IWebview pWebview ,JSONArray array){
        Log.d(TAG, "start search Ble devices");
        final String startSearchCallBackID = array.optString(0);

        try {
            // Any current connection is dropped before scanning; an exception from either call is
            // reported as code -1 with its message after the '|'.
            mBleManager.disConnect();
            mBleManager.startLeScan(pWebview.getActivity());
            JSONObject searchObject = JsonUtils.strAssemblyToJsonResult(200,"开始搜索蓝牙设备","[]");
            JSUtil.execCallback(pWebview , startSearchCallBackID,searchObject, JSUtil.OK, true);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject searchObject = JsonUtils.strAssemblyToJsonResult(-1,"蓝牙搜索启动失败|"+e.getMessage(),"[]");
            JSUtil.execCallback(pWebview , startSearchCallBackID,searchObject, JSUtil.INVALID_ACTION, false);
        }

        // The scan listener is set after the scan call; found devices and the timeout arrive
        // through it.
        mBleManager.onBlueScanCallBack(new CallBack.OnBlueScanCallBack() {
            @Override
            public void onBlueFindTimeOut() {
                // A timeout is reported as code 2 with the keep flag false, which ends further
                // updates for this search.
                JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(2,"蓝牙搜索超时，未找到特定蓝牙设备","[]");
                JSUtil.execCallback(pWebview , startSearchCallBackID,resultObject, JSUtil.INVALID_ACTION, false);
            }

            @Override
            public void onBlueFind(LeAR2415BleDevice bleDevice) {
                if (pWebview == null){
                    mBleManager.stopLeScan();
                    mBleManager.onDestroy();
                    Log.d(TAG, "webview is null,stop lescan");
                }else{
                    if (deviceStore != null){
                        // Only devices of type DEVICE_TYPE_LE are listed; classic and dual-mode
                        // devices are skipped.
                        if (bleDevice.getDevice().getType()==BluetoothDevice.DEVICE_TYPE_LE){

                            // Adding to the store and then re-reading its list means each update
                            // carries every LE device found since the store was created, not only
                            // the new one.
                            deviceStore.addDevice(bleDevice);
                            bleList = deviceStore.getDeviceList();
                            try {
                                JSONObject resultObjectForDevices = JsonUtils.strAssemblyToJsonResult(200,"搜索到设备",BleDevice2Json(bleList));
                                JSUtil.execCallback(pWebview , startSearchCallBackID,resultObjectForDevices, JSUtil.OK, true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A conversion failure is sent as code 1 with the keep flag false,
                                // which ends this search's updates.
                                JSONObject resultObjectForDevices = JsonUtils.strAssemblyToJsonResult(1,"列表数据转换失败","");
                                JSUtil.execCallback(pWebview , startSearchCallBackID,resultObjectForDevices, JSUtil.INVALID_ACTION, false);
                            }

                        }
                    }
                }

            }
        });
    }

    public void PluginStopSearchBle(final IWebview pWebview ,JSONArray array){
        Log.d(TAG, "stop search Ble devices");
        final String stopSearchCallbackId = array.optString(0);
        // Reports 200 right after asking the manager to stop scanning, without waiting for any
        // confirmation.
        JSONObject resultObject = JsonUtils.strAssemblyToJsonResult(200,"搜索已停止","");
        mBleManager.stopLeScan();
        JSUtil.execCallback(pWebview , stopSearchCallbackId,resultObject, JSUtil.OK, true);
    }

    /**
     * Connects to a device found by the scan and installs the GATT callback that handles every
     * later reply. Success is reported only when the device's first notification passes the
     * STEP_CONNECT check, with the device number as data; failures are reported at each stage on
     * the same callback id.
     */
    public void PluginConnectBle(final IWebview pWebview , JSONArray array){
        // Set before connecting so the first notification after services are found is parsed as
        // the connect reply.
        currentStep = STEP_CONNECT;
        final String connectBleCallbackId = array.optString(0);
        String bleAddress = array.optString(1);
        if (bleAddress != null){
            // Only addresses in the store of the current init, filled by scanning, can be
            // connected; an unknown address is reported as 未找到设备.
            LeAR2415BleDevice leDevice = deviceStore != null ? deviceStore.getDeviceMap().get(bleAddress) : null;
            if (leDevice != null){
                final BluetoothDevice bleDevice = leDevice.getDevice();
                // The callback below lives for the whole connection; its onCharacteristicChanged
                // is the single entry point for replies to all later commands.
                mBleManager.connect(bleDevice,true,new BluetoothGattCallback(){
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            Log.e(TAG,"onConnectionStateChange:the " + gatt.getDevice().getName() +" connected");
                            // Services must be discovered before notifications can be enabled.
                            // "连接成功" is sent only later, when the device's reply reaches STEP_CONNECT.
                            gatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                            Log.e(TAG,"onConnectionStateChange:the " + gatt.getDevice().getName() +" disConnected");
                            // The manager's stored gatt is closed on every disconnect, orderly or
                            // not.
                            if (mBleManager.getBluetoothGatt()!=null){
                                mBleManager.getBluetoothGatt().close();
                            }
                            // GATT_SUCCESS marks an orderly disconnect, reported as code 4 unless
                            // the user asked for it; any other status is treated as a failed
                            // connection and reported as code 3.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                if (!disconnectedBleByUser){
                                    JSONObject bleConnectStatusObject = JsonUtils.strAssemblyToJsonResult(4,"连接已断开","");
                                    JSUtil.execCallback(pWebview , connectBleCallbackId,bleConnectStatusObject, JSUtil.INVALID_ACTION, false);
                                }
                            }else{
                                JSONObject bleConnectStatusObject = JsonUtils.strAssemblyToJsonResult(3,"连接失败","");
                                JSUtil.execCallback(pWebview , connectBleCallbackId,bleConnectStatusObject, JSUtil.INVALID_ACTION, true);
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                            Log.e("BleManager","onConnectionStateChange: the " + gatt.getDevice().getName() +" isConnecting");
                        }

                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        Log.e("BleManager","onServicesDiscovered: the "+gatt.getDevice().getName()+" isConnect");

                        if (status == BluetoothGatt.GATT_SUCCESS){
                            // The discovered GATT is stored before enabling notifications, because
                            // later writes go through the manager. If the TX notification cannot
                            // be enabled, the gatt is closed and the device is reported as not a
                            // base-station device.
                            mBleManager.setBluetoothGatt(gatt);
                            boolean flag = mBleManager.enableTxNotification(gatt);
                            if (!flag){
                                gatt.close();
                                JSONObject bleConnectStatusObject = JsonUtils.strAssemblyToJsonResult(2,"连接失败，不是基站蓝牙设备","");
                                JSUtil.execCallback(pWebview , connectBleCallbackId,bleConnectStatusObject, JSUtil.INVALID_ACTION, false);
                            }


                        }else {
                            // Service discovery failed, so the connection is closed and code 2
                            // reported.
                            gatt.close();
                            JSONObject bleConnectStatusObject = JsonUtils.strAssemblyToJsonResult(2,"连接失败","");
                            JSUtil.execCallback(pWebview , connectBleCallbackId,bleConnectStatusObject, JSUtil.INVALID_ACTION, false);
                        }
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt,
                                                     BluetoothGattCharacteristic characteristic,
                                                     int status) {
                        // Reads are only logged; commands get their answers through notifications
                        // instead.
                        Log.e(TAG,"读取响应 onCharacteristicRead "+ HexUtil.encodeHexStr(characteristic.getValue()));
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt,
                                                      BluetoothGattCharacteristic characteristic,
                                                      int status) {

                        // The write acknowledgement only feeds bleCharacteristicCallback, which
                        // logs; the page's result waits for the device's notification in
                        // onCharacteristicChanged.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            bleCharacteristicCallback.onSuccess(characteristic);
                        } else {
                            bleCharacteristicCallback.onFailure(new GattException(status));
                        }
                        Log.e(TAG,"写响应 onCharacteristicWrite "+ HexUtil.encodeHexStr(characteristic.getValue()));
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        super.onCharacteristicChanged(gatt, characteristic);
                        Log.e(TAG,"server响应回调 onCharacteristicChanged: "+ HexUtil.encodeHexStr(characteristic.getValue()));
                        // Every reply is parsed according to currentStep, the step of the last
                        // command sent; CMDResponseCheck first validates the frame against the
                        // expected function port and type, and a mismatch is reported as a
                        // protocol error to that step's callback.
                        Log.e(TAG, "currentStep:"+currentStep);
                        //响应数据分发，接收后根据不同的流程进行分发处理使用
                        switch (currentStep){
                            case STEP_CONNECT://连接时数据接收
                                // Receiving the connect reply clears the user-disconnect flag, so
                                // a later unexpected drop is reported again.
                                disconnectedBleByUser=false;
                                // The device number is built from two 3-byte big-endian fields,
                                // bytes 10 to 12 and 13 to 15, each read as an unsigned number in
                                // decimal; the second is left-padded with zeros to 8 digits. For
                                // example 00 00 0C and 00 30 39 give 12 and 12345, so the result
                                // is 12, then 000, then 12345, that is 1200012345. Three bytes
                                // never exceed 16777215, eight digits, so the padding length is
                                // never negative.
                                if (ar2415Frame.CMDResponseCheck(characteristic.getValue(),AR2415Frame.FUNCTION_PORT_01,AR2415Frame.FUNCTION_TYPE_01)){
                                    //从待机中获取到设备唯一的EPC号码
                                    String deviceEPC_head=String.valueOf(Long.parseLong(
                                            HexUtil.encodeHexStr(ar2415Frame.subByte(characteristic.getValue(),10,3)),16));
                                    String deviceEPC_end=String.valueOf(Long.parseLong(
                                            HexUtil.encodeHexStr(ar2415Frame.subByte(characteristic.getValue(),13,3)),16));
                                    String zeroStrLibrary="00000000";
                                    String formattedDeviceEPC=new StringBuilder()
                                            .append(deviceEPC_head)
                                            .append(zeroStrLibrary.substring(0,8-deviceEPC_end.length()))
                                            .append(deviceEPC_end).toString();
                                    // Sent with the keep flag true, so the connect callback stays
                                    // registered for the later disconnect and failure reports.
                                    JSONObject bleConnectStatusObject = JsonUtils.strAssemblyToJsonResult(200,"连接成功",formattedDeviceEPC);
                                    JSUtil.execCallback(pWebview , connectBleCallbackId,bleConnectStatusObject, JSUtil.OK, true);
                                }else{
                                    JSONObject bleConnectStatusObject = JsonUtils.strAssemblyToJsonResult(2,"信息验证回复协议不正确","");
                                    JSUtil.execCallback(pWebview , connectBleCallbackId,bleConnectStatusObject, JSUtil.INVALID_ACTION, true);
                                }
                                break;
                            case STEP_AUTH://授权验证
                                // The auth reply is accepted on port and type alone; unlike the
                                // following steps, no result byte at index 4 is checked.
                                if (ar2415Frame.CMDResponseCheck(characteristic.getValue(),AR2415Frame.FUNCTION_PORT_01,AR2415Frame.FUNCTION_TYPE_03)){
                                    JSONObject bleAuthStatusObject = JsonUtils.strAssemblyToJsonResult(200,"授权成功","");
                                    JSUtil.execCallback(pWebview , globalBleCallBackID,bleAuthStatusObject, JSUtil.OK, false);
                                }else{
                                    JSONObject bleAuthStatusObject = JsonUtils.strAssemblyToJsonResult(2,"授权通信回复协议不正确","");
                                    JSUtil.execCallback(pWebview , globalBleCallBackID,bleAuthStatusObject, JSUtil.INVALID_ACTION, false);
                                }
                                break;
                            case STEP_READ_DEVICE_NO://读取设备号
                                // Byte 4 holds the device's result flag; bytes 5 to 8 are the
                                // device number as an unsigned big-endian value, so 00 01 E2 40
                                // gives bleNo 123456.
                                if (ar2415Frame.CMDResponseCheck(characteristic.getValue(),AR2415Frame.FUNCTION_PORT_02,AR2415Frame.FUNCTION_TYPE_02)){
                                    if (characteristic.getValue()[4] == AR2415Frame.RESULT_SUCCESS){
                                        String newBle = String.valueOf(Long.parseLong(
                                                HexUtil.encodeHexStr(ar2415Frame.subByte(characteristic.getValue(),5,4)),16));
                                        JSONObject dataObj = new JSONObject();
                                        try {
                                            dataObj.put("bleNo",newBle);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(200,"设备号读取成功",dataObj.toString());
                                        JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.OK, false);
                                    }else{
                                        JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(2,"设备号读取结果错误","");
                                        JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
                                    }


                                }else{
                                    JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(3,"设备号读取通信回复协议不正确","");
                                    JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
                                }
                                break;
                            case STEP_WRITE_DEVICE_NO://写入设备号
                                // Uses the same port and type as the read, so only currentStep
                                // tells the two replies apart; the device echoes the stored number
                                // in bytes 5 to 8.
                                if (ar2415Frame.CMDResponseCheck(characteristic.getValue(),AR2415Frame.FUNCTION_PORT_02,AR2415Frame.FUNCTION_TYPE_02)){
                                    if (characteristic.getValue()[4] == AR2415Frame.RESULT_SUCCESS){
                                        String newBle = String.valueOf(Long.parseLong(HexUtil.encodeHexStr(ar2415Frame.subByte(characteristic.getValue(),5,4)),16));
                                        JSONObject dataObj = new JSONObject();
                                        try {
                                            dataObj.put("bleNo",newBle);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(200,"设备号写入成功",dataObj.toString());
                                        JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.OK, false);
                                    }else{
                                        JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(2,"设备号写入结果错误","");
                                        JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
                                    }


                                }else{
                                    JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(3,"设备号写入通信回复协议不正确","");
                                    JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
                                }
                                break;
                            case STEP_WRITE_SERVER_INFO://写入服务器信息
                                // Bytes 5 to 8 are the stored IPv4 address and bytes 9 to 10 the
                                // port as an unsigned big-endian number, so 1F 90 gives 8080.
                                if (ar2415Frame.CMDResponseCheck(characteristic.getValue(),AR2415Frame.FUNCTION_PORT_02,AR2415Frame.FUNCTION_TYPE_04)){
                                    if (characteristic.getValue()[4] == AR2415Frame.RESULT_SUCCESS){
                                        String newIP = HexUtil.binaryArray2Ipv4Address(ar2415Frame.subByte(characteristic.getValue(),5,4));
                                        int newPort = Integer.parseInt(HexUtil.encodeHexStr(ar2415Frame.subByte(characteristic.getValue(),9,2)),16);
                                        JSONObject dataObj = new JSONObject();
                                        try {
                                            dataObj.put("serverIP",newIP);
                                            dataObj.put("serverPort",newPort);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(200,"服务器信息下发成功",dataObj.toString());
                                        JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.OK, false);
                                    }else{
                                        JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(2,"服务器信息写入结果错误","");
                                        JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
                                    }


                                }else{
                                    JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(3,"服务器信息写入通信回复协议不正确","");
                                    JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
                                }
                                break;
                            case STEP_DEVICE_DIAGNOSIS://诊断设备
                                // On success the page receives an object with primaryCodeStr and
                                // aData directly, not wrapped by strAssemblyToJsonResult like the
                                // other replies.
                                if (ar2415Frame.CMDResponseCheck(characteristic.getValue(),AR2415Frame.FUNCTION_PORT_03,AR2415Frame.FUNCTION_TYPE_02)){
                                    StatusCodeCAR2415 statusCode = new StatusCodeCAR2415();
                                    JSONObject dataObj = null;
                                    HashMap<String,Object> resultMap =new HashMap<String,Object>();
                                    //获取包长度，看通信协议。
                                    int frameLength =  ((ar2415Frame.subByte(characteristic.getValue(),1,1)[0] & 0xFF)>>4);

                                    // The high four bits of byte 1 give the payload length in
                                    // bytes, and the payload must be a whole number of 3-byte
                                    // status codes: 0x60 gives 6, two codes, while 0x40 gives 4
                                    // and is rejected with the raw frame in hex as data. A length
                                    // of 0 passes and makes the loop below add nothing.
                                    if (frameLength%3!=0){
                                        JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(3,"设备诊断通信回复协议长度不正确",HexUtil.encodeHexStr(characteristic.getValue()));
                                        JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
                                    }else{
                                        // primaryCodeStr is the whole payload in hex, taken from
                                        // byte 4 for frameLength bytes.
                                        resultMap.put("primaryCodeStr",HexUtil.encodeHexStr(ar2415Frame.subByte(characteristic.getValue(),4,frameLength)));

                                        List<DiagnosisItem>diagnosisItemList = new ArrayList<DiagnosisItem>();
                                        // Each 3-byte group from byte 4 is turned into a
                                        // DiagnosisItem by its hex code; with length 6 the groups
                                        // are bytes 4 to 6 and 7 to 9.
                                        for (int i=0;i<frameLength;i+=3){
                                            diagnosisItemList.add(statusCode.getDescriptionByResultCode(HexUtil.encodeHexStr(ar2415Frame.subByte(characteristic.getValue(),i+4,3))));
                                        }
                                        resultMap.put("aData",diagnosisItemList);
                                        // The map is serialised with fastjson so the DiagnosisItem
                                        // objects become JSON, then re-parsed into an org.json
                                        // object for execCallback.
                                        String resultJson = JSON.toJSONString(resultMap);
                                        try {
                                            dataObj = new JSONObject(resultJson);
                                        } catch (JSONException e) {e.printStackTrace();}

                                        JSUtil.execCallback(pWebview , globalBleCallBackID,dataObj, JSUtil.OK, false);
                                    }
                                }else{
                                    JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(3,"设备诊断通信回复协议不正确","");
                                    JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
                                }
                                break;
                            case STEP_READ_DEVICE_LOCAL_NETWORK_CONFIG://读取设备本地IP、掩码、网关
                            case STEP_WRITE_DEVICE_LOCAL_NETWORK_CONFIG://写入设备本地IP、掩码、网关
                                // Both network steps expect the same reply: IP, mask and gateway
                                // as three 4-byte IPv4 fields at bytes 5, 9 and 13, after the
                                // result flag in byte 4.
                                if (ar2415Frame.CMDResponseCheck(characteristic.getValue(),AR2415Frame.FUNCTION_PORT_02,AR2415Frame.FUNCTION_TYPE_06)){
                                    if (characteristic.getValue()[4] == AR2415Frame.RESULT_SUCCESS){
                                        String newIP = HexUtil.binaryArray2Ipv4Address(ar2415Frame.subByte(characteristic.getValue(),5,4));
                                        String newMask = HexUtil.binaryArray2Ipv4Address(ar2415Frame.subByte(characteristic.getValue(),9,4));
                                        String newGateway = HexUtil.binaryArray2Ipv4Address(ar2415Frame.subByte(characteristic.getValue(),13,4));
                                        JSONObject dataObj = new JSONObject();
                                        try {
                                            dataObj.put("localIP",newIP);
                                            dataObj.put("localMask",newMask);
                                            dataObj.put("localGateway",newGateway);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(200,"服务器信息下发成功",dataObj.toString());
                                        JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.OK, false);
                                    }else{
                                        JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(2,"设备本地IP地址信息结果错误","");
                                        JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
                                    }


                                }else{
                                    JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(3,"设备本地IP地址信息通信回复协议不正确","");
                                    JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
                                }
                                break;
                            // Steps without a case, including 0 before any command, drop the
                            // notification silently.
                            default:
                                break;
                        }
                    }

                });
            }else{
                JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(2,"未找到设备","");
                JSUtil.execCallback(pWebview , connectBleCallbackId,bleReadObject, JSUtil.INVALID_ACTION, false);
            }
        }else{
            JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(200,"设备mac地址未知","");
            JSUtil.execCallback(pWebview , connectBleCallbackId,bleReadObject, JSUtil.INVALID_ACTION, false);
        }

    }

    /**
     * Sets the user flag before disconnecting so the resulting orderly disconnect is not reported
     * as lost, and answers 200 at once without waiting for the state change.
     */
    public void PluginDisconnectBle(final IWebview pWebview , JSONArray array) throws JSONException {
        final String disconnectBleCallbackId = array.optString(0);
        JSONObject bleReadObject;
        disconnectedBleByUser = true;
        mBleManager.disConnect();
        bleReadObject = JsonUtils.strAssemblyToJsonResult(200,"断开成功","");
        JSUtil.execCallback(pWebview , disconnectBleCallbackId,bleReadObject, JSUtil.OK, false);
    }

    /**
     * Sends the auth frame; a true write result only means the write call did not fail here, and
     * the outcome arrives as the STEP_AUTH notification on the same callback id.
     */
    public void PluginBleAuth(final IWebview pWebview , JSONArray array) {
        currentStep = STEP_AUTH;
        globalBleCallBackID = array.optString(0);
        authWebview = pWebview;
        ar2415Frame.CMD2Auth();
        boolean writeFlag = mBleManager.writeRXCharacteristic(ar2415Frame.getCRC8CheckedData(),mBleManager.getWriteUUID(), bleCharacteristicCallback);
        if(!writeFlag){
            JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(2,"认证失败，请重试","");
            JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
        }

    }

    /**
     * Requests the device number; the reply is parsed in the STEP_READ_DEVICE_NO case.
     */
    public void PluginReadBleNo(final IWebview pWebview , JSONArray array) throws JSONException {
        currentStep = STEP_READ_DEVICE_NO;
        globalBleCallBackID = array.optString(0);
        Log.e(TAG, "准备读取设备信息");
        ar2415Frame.CMD2GetDeviceNO();
        boolean writeFlag = mBleManager.writeRXCharacteristic(ar2415Frame.getCRC8CheckedData(),mBleManager.getWriteUUID(), bleCharacteristicCallback);
        if(!writeFlag){
            JSONObject bleReadObject =JsonUtils.strAssemblyToJsonResult(2,"读取失败，请重试","");
            JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
        }

    }

    /**
     * Builds a frame carrying bleNo; CMD2SetDeviceNO returns false when it cannot, and then
     * nothing is written. Both failures give the page the same message, and success comes from the
     * device's echo at STEP_WRITE_DEVICE_NO.
     */
    public void PluginIssueNoToBle(final IWebview pWebview , JSONArray array) throws JSONException {
        currentStep = STEP_WRITE_DEVICE_NO;
        globalBleCallBackID = array.optString(0);
        String bleNo = array.optString(1);
        Log.e(TAG, "准备下发设备号："+bleNo);
        boolean frameSetFlag = ar2415Frame.CMD2SetDeviceNO(bleNo);
        if (!frameSetFlag){
            JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(2,"设备号下发失败，请重试","");
            JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);
        }else{
            boolean writeFlag = mBleManager.writeRXCharacteristic(ar2415Frame.getCRC8CheckedData(),mBleManager.getWriteUUID(), bleCharacteristicCallback);
            if(!writeFlag){
                JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(2,"设备号下发失败，请重试","");
                JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject,  JSUtil.INVALID_ACTION, false);
            }
        }
    }

    /**
     * IP and port go to the frame builder as the strings given; the device's echo of the stored
     * address is parsed at STEP_WRITE_SERVER_INFO.
     */
    public void PluginIssueServerInfoToBle(final IWebview pWebview , JSONArray array) throws JSONException {
        currentStep = STEP_WRITE_SERVER_INFO;
        globalBleCallBackID = array.optString(0);
        String serverIP = array.optString(1);
        String serverPort = array.optString(2);
        Log.e(TAG, "准备下发服务器IP和port"+serverIP+":"+serverPort);
        ar2415Frame.CMD2SetServerConfig(serverIP,serverPort);
        boolean writeFlag = mBleManager.writeRXCharacteristic(ar2415Frame.getCRC8CheckedData(),mBleManager.getWriteUUID(), bleCharacteristicCallback);
        if(!writeFlag){
            JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(2,"服务器信息下发下发失败，请重试","");
            JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);}

    }

    /**
     * Starts a diagnosis whose reply is decoded into status items at STEP_DEVICE_DIAGNOSIS.
     */
    public void PluginDiagnosisDevice(final IWebview pWebview, JSONArray array){
        currentStep = STEP_DEVICE_DIAGNOSIS;
        globalBleCallBackID = array.optString(0);
        Log.e(TAG, "开始诊断设备");
        ar2415Frame.CMD2DiagnosisDeviceInfo();
        boolean writeFlag = mBleManager.writeRXCharacteristic(ar2415Frame.getCRC8CheckedData(),mBleManager.getWriteUUID(), bleCharacteristicCallback);
        if(!writeFlag){
            JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(2,"设备故障诊断失败，请重试","");
            JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);}

    }

    /**
     * Reads the device's local IP, mask and gateway; the reply shares its parser with the write.
     */
    public void PluginReadBleNetworkConfig(final IWebview pWebview, JSONArray array){
        currentStep = STEP_READ_DEVICE_LOCAL_NETWORK_CONFIG;
        globalBleCallBackID = array.optString(0);
        ar2415Frame.CMD2GetLocalNetworkInfo();
        boolean writeFlag = mBleManager.writeRXCharacteristic(ar2415Frame.getCRC8CheckedData(),mBleManager.getWriteUUID(), bleCharacteristicCallback);
        if(!writeFlag){
            JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(2,"设备地址配置信息读取失败，请重试","");
            JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);}


    }

    /**
     * The three addresses go to the frame builder as given. The reply echoes the stored values
     * through the parser shared with the read.
     */
    public void PluginWriteBleNetworkConfig(final IWebview pWebview, JSONArray array){
        currentStep = STEP_WRITE_DEVICE_LOCAL_NETWORK_CONFIG;
        globalBleCallBackID = array.optString(0);
        String localIP = array.optString(1);
        String localMask = array.optString(2);
        String localGateway = array.optString(3);
        Log.e(TAG, "准备下发设备地址信息"+localIP+">>"+localMask+">>"+localGateway);
        ar2415Frame.CMD2SetLocalNetworkInfo(localIP,localMask,localGateway);
        // A failed write is reported at once; otherwise the page waits for the echo at
        // STEP_WRITE_DEVICE_LOCAL_NETWORK_CONFIG.
        boolean writeFlag = mBleManager.writeRXCharacteristic(ar2415Frame.getCRC8CheckedData(),mBleManager.getWriteUUID(), bleCharacteristicCallback);
        if(!writeFlag){
            JSONObject bleReadObject = JsonUtils.strAssemblyToJsonResult(2,"设备地址配置信息写入失败，请重试","");
            JSUtil.execCallback(pWebview , globalBleCallBackID,bleReadObject, JSUtil.INVALID_ACTION, false);}

    }

    /**
     * Turns scan results into the JSON array string sent with found-device updates; a null list
     * gives null and an empty one gives an empty array. Entries keep list order, and
     * bleConnectStatus is always 0.
     */
    public String BleDevice2Json(List<LeAR2415BleDevice> items) throws JSONException {
        if(items==null){
            return null;

        }else{
            JSONArray array = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                LeAR2415BleDevice device = items.get(i);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bleRSSI",device.getRssi());
                // JSONObject.put with a null value removes the key, so a device without a name has
                // no bleName entry.
                jsonObject.put("bleName",device.getDevice().getName());
                jsonObject.put("bleAddress",device.getDevice().getAddress());
                jsonObject.put("bleConnectStatus",0);
                array.put(jsonObject);
            }
            return array.toString();

        }

    }

    /**
     * Receives write acknowledgements from onCharacteristicWrite and is passed to every
     * writeRXCharacteristic call; it only logs the written bytes or the failure. As a field
     * initialiser it is set during construction, before any plugin method runs.
     */
    private CallBack.OnBleCharacteristicCallback bleCharacteristicCallback = new CallBack.OnBleCharacteristicCallback() {
        @Override
        public void onSuccess(BluetoothGattCharacteristic characteristic) {
            if (characteristic != null) {
                byte[] data = characteristic.getValue();
                Utils.printData("BleManager plugin OnBleCharacteristicCallback", data);
            }
        }

        @Override
        public void onFailure(BleException exception) {
            Log.e(TAG, exception.toString());
        }
    };

}
