/*
 * Runs the BLE plug-in through the example Host against the BaseStation device model, one action
 * per call. Each test checks the answer the page got last, or counts answers by their description.
 * Each test builds its own host, station and plug-in, while the BleManager singleton is shared and
 * torn down after every test. Most tests connect first, which leaves the station linked and its
 * EPC already delivered. They then compare what the plug-in reports with the station's public
 * fields, and some tests change those fields to make the station answer differently.
 */
package com.IXRENO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import basestation.BaseStation;

import host.Host;
import host.WebPage;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BLEPluginTest {
    private final Host host = new Host();
    private final BaseStation station = new BaseStation("A4:C1:38:00:24:15", "AR2415");
    private final BLEPlugin ble = new BLEPlugin();

    /**
     * BleManager is reached through getInstance and not through this test instance, so it is
     * destroyed after each test, before the next test builds a fresh plug-in.
     */
    @After
    public void freshManager() {
        BleManager.getInstance().onDestroy();
    }

    /**
     * Reads only the message of the latest answer, so earlier answers in the same test are not
     * checked here.
     */
    private void assertAnswer(int result, String description) throws JSONException {
        assertEquals(description, host.page.last().getString("Description"));
        assertEquals(result, host.page.last().getInt("Result"));
    }

    /**
     * aData arrives as a string of JSON, so it is parsed a second time.
     */
    private JSONObject data() throws JSONException {
        return new JSONObject(host.page.last().getString("aData"));
    }

    /**
     * Host.call idles the main looper, so when connect returns the link is up, notifications are
     * on and the station's EPC frame has reached the plug-in.
     */
    private void connect() {
        host.call(ble, "PluginInitBle");
        host.call(ble, "PluginStartSearchBle");
        station.advertise(-60);
        host.call(ble, "PluginConnectBle", station.device.getAddress());
    }

    /**
     * Its advert holds only a name record (length 6, type 0x09, "Other") and lacks the station's
     * manufacturer data.
     */
    private static void advertiseAnotherDevice() {
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("A4:C1:38:00:00:02");
        shadowOf(other).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BaseStation.advertise(other, new byte[]{6, 0x09, 'O', 't', 'h', 'e', 'r'}, -70);
    }

    /**
     * Counts over every answer kept since the last clear, and skips answers that have no message
     * object.
     */
    private static int said(WebPage page, String description) {
        int times = 0;
        for (JSONObject answer : page.answers) {
            JSONObject message = answer.optJSONObject("message");
            if (message != null && description.equals(message.optString("Description"))) {
                times++;
            }
        }
        return times;
    }

    @Test
    public void initIsReadyAndKeepsItsCallback() throws JSONException {
        host.call(ble, "PluginInitBle");
        assertAnswer(200, "初始化完成");
        // The test's first answer, the init answer itself, asks the page to keep the callback.
        assertTrue(host.page.answers.get(0).getBoolean("keepCallback"));
    }

    @Test
    public void initRefusesWithoutActivityOrBleAndWaitsForBluetooth() throws JSONException {
        // A page with no activity is answered with Result 1.
        WebPage noActivity = new WebPage(null);
        new BLEPlugin().PluginInitBle(noActivity, new JSONArray().put("noActivity"));
        assertEquals(1, noActivity.last().getInt("Result"));
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        host.call(ble, "PluginInitBle");
        assertAnswer(2, "您的设备不支持低功耗蓝牙功能");

        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(host.adapter).setEnabled(false);
        host.call(ble, "PluginInitBle");
        assertAnswer(2, "蓝牙尚未打开");
        // The plug-in turns the adapter on itself; init completes only when the state broadcast
        // says STATE_ON, and after that one scan is running.
        assertTrue(host.adapter.isEnabled());
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.idle();
        assertAnswer(200, "初始化完成");
        assertEquals(1, shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void searchListsTheStationsSortedAndLeavesOthersOut() throws JSONException {
        host.call(ble, "PluginInitBle");
        host.call(ble, "PluginStartSearchBle");
        assertAnswer(200, "开始搜索蓝牙设备");
        // Starting a search answers at once with an empty device list.
        assertEquals("[]", host.page.last().getString("aData"));

        station.advertise(-60);
        advertiseAnotherDevice();
        new BaseStation("A4:C1:38:00:00:01", "AR2415-2").advertise(-50);
        // The last answer lists what the search has seen so far: the two stations, with the
        // stronger one at -50 first, and not the device without manufacturer data.
        assertAnswer(200, "搜索到设备");
        JSONArray devices = new JSONArray(host.page.last().getString("aData"));
        assertEquals(2, devices.length());
        assertEquals("A4:C1:38:00:00:01", devices.getJSONObject(0).getString("bleAddress"));
        assertEquals("AR2415-2", devices.getJSONObject(0).getString("bleName"));
        assertEquals(-50, devices.getJSONObject(0).getInt("bleRSSI"));
        assertEquals(0, devices.getJSONObject(0).getInt("bleConnectStatus"));
        assertEquals(station.device.getAddress(), devices.getJSONObject(1).getString("bleAddress"));
    }

    @Test
    public void searchTimesOutWithoutAStationEvenIfOtherDevicesAdvertise() throws JSONException {
        host.call(ble, "PluginInitBle");
        host.call(ble, "PluginStartSearchBle");
        advertiseAnotherDevice();
        // Five seconds of looper time with no station seen end the search with Result 2, an empty
        // list and no scan left running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertAnswer(2, "蓝牙搜索超时，未找到特定蓝牙设备");
        assertEquals("[]", host.page.last().getString("aData"));
        assertTrue(shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void stopSearchStopsTheScan() throws JSONException {
        host.call(ble, "PluginInitBle");
        host.call(ble, "PluginStartSearchBle");
        host.call(ble, "PluginStopSearchBle");
        assertAnswer(200, "搜索已停止");
        assertTrue(shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectAnswersWithTheEpc() throws JSONException {
        connect();
        assertAnswer(200, "连接成功");
        // The EPC bytes 00 30 39 and 00 D4 31 hold 12345 and 54321, and the answer gives them in
        // that order.
        assertEquals("1234500054321", host.page.last().getString("aData"));
    }

    @Test
    public void connectAndAuthRefuseWithoutADevice() throws JSONException {
        host.call(ble, "PluginInitBle");
        // No search ran, so no device is known by this address.
        host.call(ble, "PluginConnectBle", "00:11:22:33:44:55");
        assertAnswer(2, "未找到设备");
        host.call(ble, "PluginBleAuth");
        assertAnswer(2, "认证失败，请重试");
    }

    @Test
    public void connectAfterDisconnectAnswersOnlyForTheNewStation() throws JSONException {
        BaseStation south = new BaseStation("A4:C1:38:00:00:01", "AR2415-2");
        // A second station with its own EPC and device number, so its answers can be told apart
        // from the first station's.
        south.epc = new byte[]{0x00, 0x30, 0x3A, 0x00, (byte) 0xD4, 0x32};
        south.deviceNo = 5678;
        host.call(ble, "PluginInitBle");
        host.call(ble, "PluginStartSearchBle");
        south.advertise(-50);
        station.advertise(-60);
        host.call(ble, "PluginConnectBle", station.device.getAddress());
        host.call(ble, "PluginDisconnectBle");
        // The answers are cleared so that the count below sees only answers to the second connect.
        host.page.answers.clear();
        host.call(ble, "PluginConnectBle", south.device.getAddress());
        // There is exactly one success, and its EPC and device number are the second station's, so
        // the plug-in talks over the new link.
        assertEquals(1, said(host.page, "连接成功"));
        assertEquals("1234600054322", host.page.last().getString("aData"));
        host.call(ble, "PluginReadBleNo");
        assertEquals("5678", data().getString("bleNo"));
    }

    @Test
    public void replyWithWrongCrcOrPortIsRefused() throws JSONException {
        connect();
        // A well-formed EPC frame with a 12-byte body; flipping 0x10 in its last byte spoils the
        // CRC nibble.
        byte[] badCrc = BaseStation.frame(1, 1, new byte[12]);
        badCrc[badCrc.length - 1] ^= 0x10;
        station.sendNotification(badCrc);
        assertAnswer(2, "信息验证回复协议不正确");
        host.page.answers.clear();
        // The CRC is valid, but port 2 is not the EPC frame's port, and this draws the same
        // refusal.
        station.sendNotification(BaseStation.frame(2, 1, new byte[12]));
        assertAnswer(2, "信息验证回复协议不正确");
    }

    @Test
    public void authSendsTheCodeAsGiven() throws JSONException {
        connect();
        host.call(ble, "PluginBleAuth");
        assertAnswer(200, "授权成功");
        // The station's gatt records the last write: byte 2 is the port, byte 3 the type, and the
        // body runs up to the tail byte.
        byte[] written = shadowOf(shadowOf(station.device).getBluetoothGatts().get(0)).getLatestWrittenBytes();
        assertEquals(1, written[2]);
        assertEquals(2, written[3]);
        // The body is the auth string's bytes as given, with no write flag in front.
        assertArrayEquals("AUTH_CODE_PLACEHOLDER".getBytes(), Arrays.copyOfRange(written, 4, written.length - 1));
    }

    @Test
    public void readDeviceNumber() throws JSONException {
        connect();
        host.call(ble, "PluginReadBleNo");
        assertAnswer(200, "设备号读取成功");
        assertEquals("1234", data().getString("bleNo"));
    }

    @Test
    public void readDeviceNumberRefusesAFailedResult() throws JSONException {
        connect();
        // Every (2,x) reply now carries result 1, so the read is refused even though the number
        // itself arrives.
        station.result = 1;
        host.call(ble, "PluginReadBleNo");
        assertAnswer(2, "设备号读取结果错误");
    }

    @Test
    public void issueDeviceNumberUpToFourBytes() throws JSONException {
        connect();
        host.call(ble, "PluginIssueNoToBle", "4294967296");
        // The station still holds 1234, so the refused number never overwrote it.
        assertAnswer(2, "设备号下发失败，请重试");
        assertEquals(1234, station.deviceNo);
        host.call(ble, "PluginIssueNoToBle", "4294967295");
        assertAnswer(200, "设备号写入成功");
        assertEquals("4294967295", data().getString("bleNo"));
        // The station reads the four bytes unsigned into a long, so the largest four-byte number
        // survives the round trip.
        assertEquals(4294967295L, station.deviceNo);
    }

    @Test
    public void issueServerInfo() throws JSONException {
        connect();
        host.call(ble, "PluginIssueServerInfoToBle", "127.0.0.9", "9000");
        assertAnswer(200, "服务器信息下发成功");
        assertEquals("127.0.0.9", data().getString("serverIP"));
        assertEquals(9000, data().getInt("serverPort"));
        assertEquals(9000, station.serverPort);
    }

    @Test
    public void diagnosisDescribesEachStatusCode() throws JSONException {
        connect();
        host.call(ble, "PluginDiagnosisDevice");
        JSONObject answer = host.page.last();
        // The diagnosis answer has no Result field, only the code string and the items.
        assertFalse(answer.has("Result"));
        // The nine status bytes are given in hex, three per code: 000102, 000200 and 000300.
        assertEquals("000102000200000300", answer.getString("primaryCodeStr"));
        JSONArray items = answer.getJSONArray("aData");
        assertEquals(3, items.length());
        // 000102 is a module-count code, so its third pair, 02, is shown as the number 2.
        assertEquals("模块数量[2]", items.getJSONObject(0).getString("description"));
        assertEquals("4G网络", items.getJSONObject(1).getString("module"));
        assertEquals("正常", items.getJSONObject(2).getString("type"));
        assertEquals("000300", items.getJSONObject(2).getString("primaryCode"));
    }

    @Test
    public void diagnosisRefusesALengthThatIsNotThreeBytesACode() throws JSONException {
        connect();
        // Four bytes do not split into three-byte codes.
        station.statusCodes = new byte[]{0x00, 0x01, 0x02, 0x00};
        host.call(ble, "PluginDiagnosisDevice");
        assertEquals("设备诊断通信回复协议长度不正确", host.page.last().getString("Description"));
    }

    @Test
    public void readNetworkConfig() throws JSONException {
        connect();
        host.call(ble, "PluginReadBleNetworkConfig");
        assertEquals("127.0.0.2", data().getString("localIP"));
        assertEquals("255.0.0.0", data().getString("localMask"));
        assertEquals("127.0.0.1", data().getString("localGateway"));
    }

    @Test
    public void writeNetworkConfig() throws JSONException {
        connect();
        host.call(ble, "PluginWriteBleNetworkConfig", "127.0.0.5", "255.255.255.0", "127.0.0.1");
        assertEquals("127.0.0.5", data().getString("localIP"));
        assertEquals("255.255.255.0", data().getString("localMask"));
        // Reading again shows that the station kept the written address and did not only echo it.
        host.call(ble, "PluginReadBleNetworkConfig");
        assertEquals("127.0.0.5", data().getString("localIP"));
    }

    @Test
    public void disconnectByTheUserIsNotReportedAsLost() throws JSONException {
        connect();
        host.call(ble, "PluginDisconnectBle");
        // A disconnect that the plug-in asked for is answered as done and never as a lost link.
        assertTrue(said(host.page, "断开成功") > 0);
        assertEquals(0, said(host.page, "连接已断开"));
    }

    @Test
    public void lostLinkIsReported() throws JSONException {
        connect();
        // The station drops the link from its own side, and the page gets Result 4.
        station.dropLink();
        assertAnswer(4, "连接已断开");
    }
}
