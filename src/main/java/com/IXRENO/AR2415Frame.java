/*
 * Builds and checks the byte frames exchanged with a Bluetooth device. Each CMD2 method fills in
 * PORT, COMMTYPE and BODY for one request (device number, server address, local network,
 * diagnosis, authentication), and getCRC8CheckedData then packs the current fields into a frame:
 * head, body length and sequence sharing one byte, port, type, body, then a CRC8 nibble sharing
 * the last byte with the tail. CMDResponseCheck applies the same layout in reverse to a reply,
 * checking head, tail nibble, CRC and the expected port and type. All methods share the one set of
 * mutable fields, so a frame object holds whichever request was built last.
 */
package com.IXRENO;

import android.util.Log;

import com.IXRENO.Util.Crc8Check;
import com.IXRENO.Util.HexUtil;
import com.IXRENO.Util.Utils;

import java.math.BigInteger;

/**
 * 研究所设备协议类
 */
public class AR2415Frame {
    public static final String TAG = "BleManager AR2415Frame";
    /**
     * Start byte written at frame[0] and required at cmdByte[0] in replies; the no-arg constructor
     * presets it.
     */
    private static final byte FUNCTION_HEAD = (byte) 0xA5;
    /**
     * Only the low nibble of the last frame byte holds this value; the high nibble carries the
     * CRC.
     */
    private static final byte FUNCTION_TAIL = 0x0F;
    private static final byte ACTION_READ = 0x0;
    private static final byte ACTION_WRITE = 0x1;

    public static final  byte RESULT_SUCCESS=0x0;
    public static final  byte RESULT_FAIL=0x1;
    /**
     * Port values go into frame[2] and type values into frame[3]; CMDResponseCheck compares reply
     * bytes 2 and 3 against a pair of these.
     */
    public static final  byte FUNCTION_PORT_01=0x01;
    public static final  byte FUNCTION_PORT_02=0x02;
    public static final  byte FUNCTION_PORT_03=0x03;
    public static final  byte FUNCTION_PORT_04=0x04;
    public static final  byte FUNCTION_PORT_FF=(byte)0xFF;
    public static final  byte FUNCTION_TYPE_01=0x01;
    public static final  byte FUNCTION_TYPE_02=0x02;
    public static final  byte FUNCTION_TYPE_03=0x03;
    public static final  byte FUNCTION_TYPE_04=0x04;
    public static final  byte FUNCTION_TYPE_05=0x05;
    public static final  byte FUNCTION_TYPE_06=0x06;


    private byte HEAD;
    private byte SEQ;
    private byte PORT;
    private byte COMMTYPE;
    /**
     * May stay null; getCRC8CheckedData then treats the body length as zero.
     */
    private byte[] BODY;
    private byte TAIL;

    public AR2415Frame(byte HEAD, byte SEQ, byte PORT, byte COMMTYPE, byte[] BODY, byte TAIL) {
        this.HEAD = HEAD;
        this.SEQ = SEQ;
        this.PORT = PORT;
        this.COMMTYPE = COMMTYPE;
        this.BODY = BODY;
        this.TAIL = TAIL;
    }

    /**
     * Only HEAD and TAIL are preset; SEQ stays 0 until set, and the CMD2Get/Set methods other than
     * CMD2Auth never touch HEAD, SEQ or TAIL.
     */
    public AR2415Frame() {
        HEAD=FUNCTION_HEAD;
        TAIL=FUNCTION_TAIL;
    }

    /*
     * 获取通用蓝牙通讯协议格式
     * L4B4：8 bit ;
     * HEAD(包头）;SEQ(流水号):
     * L:后续数据(PORT开始至校验码前一个字节结束）长度
     * B:标识位
     * PORT(端口号);
     * COMMTYPE(通信类型);
     * 可变：后续数据长度，为0时表示无此内容
     * 校验:CRC8校验，占最后一个字节的高4位
     * TAIL(包尾）
     *
     * 按照通用协议，最后一个字节低4位均为1111,即TAIL=0x0F
     *
     */

    /**
     * 第一步：校验设备代码是否合法，发送鉴权码
     *  发送鉴权码
     *  COMMTYPE=2
     *  PORT=1
     */
    public void CMD2Auth() {
        this.HEAD = FUNCTION_HEAD;
        // Takes only the first byte of the default sequence; getCRC8CheckedData XORs it into the
        // low nibble of frame[1].
        this.SEQ = Utils.getDefaultSeq()[0];
        this.PORT = FUNCTION_PORT_01;
        this.COMMTYPE = FUNCTION_TYPE_02;
        this.BODY = HexUtil.stringToBytes("AUTH_CODE_PLACEHOLDER");
        this.TAIL = FUNCTION_TAIL;
    }

    public boolean CMDResponseCheck(byte[] cmdByte, byte protPort, byte protType) {
        boolean result = false;
        // The checks run in order and stop at the first mismatch, each logging its own message, so
        // false does not say which one failed.
        if (cmdByte[0] != AR2415Frame.FUNCTION_HEAD) {
            Log.e(TAG, "WARING! operation back command's head frame not matched.");
        } else if ((byte) (cmdByte[cmdByte.length - 1] << 4) != (byte) 0xF0) {
            Log.e(TAG, "WARING! operation back command's end frame not matched.");
        } else {
            // The CRC covers every byte except the last one, matching how getCRC8CheckedData
            // computes it over head through body.
            byte[] cmd2Check = new byte[cmdByte.length - 1];
            for (int i = 0; i < cmd2Check.length; i++) {
                cmd2Check[i] = cmdByte[i];
            }
            byte check = Crc8Check.calcCrc8(cmd2Check);

            // Rebuilds the last byte the sender would produce, so a reply passes only if the CRC's
            // low four bits equal its top nibble.
            if ((byte) (check << 4 ^ FUNCTION_TAIL) != cmdByte[cmdByte.length - 1]) {
                Log.e(TAG, "WARING! auth operation back command crc8 check not matched.");
            } else {
                if(cmdByte[2] == protPort && cmdByte[3]==protType){
                    result = true;
                }else{
                    Log.e(TAG,"WARING! protocol port or type check not matched.");
                }
            }
        }
        return result;
    }

    /**
     *  获取设备编号
     *  COMMTYPE=1
     *  PORT=2
     */

    public void CMD2GetDeviceNO() {
        // The five zero bytes are the same size as the body CMD2SetDeviceNO sends.
        this.BODY = HexUtil.hexStringToBytes("0000000000");
        this.PORT = FUNCTION_PORT_02;
        this.COMMTYPE = FUNCTION_TYPE_01;
    }
    /**
     *  设置设备编号
     *  COMMTYPE=1
     *  PORT=2
     * 设备编号实际上就是一个4字节无符号整数
     * 界面输入的数据为int类型时，应当不会超过0xFFFFFFFF，若输入不合法则退出
     * */
    public boolean CMD2SetDeviceNO(String deviceNO) {
        boolean result = false;
        // Parses as decimal; a non-numeric string throws NumberFormatException from BigInteger
        // rather than returning false.
        BigInteger deviceNumber= new BigInteger(deviceNO,10);
        BigInteger maxDeviceNumber= new BigInteger("FFFFFFFF",16);
        // 0xFFFFFFFF (4294967295) is the largest value that fits the four number bytes.
        if (deviceNumber.compareTo(maxDeviceNumber)>0){
            Log.e(TAG,"Argument deviceNO is not Illegal");
        }else {
            byte[] byteDeviceNo= HexUtil.hexStringToBytes(deviceNumber.toString(16));
            byte[] byteBody=new byte[5];
            // Body is five bytes: a leading 0x01 followed by the number right-aligned in bytes 1
            // to 4; if the conversion yields two bytes they land in body[3] and body[4] and the
            // rest stay zero.
            if (byteDeviceNo.length > 4) {
                Log.e(TAG,"Argument deviceNO is not Illegal");
            } else {
                byteBody[0] = 0x01;
                System.arraycopy(byteDeviceNo, 0, byteBody, byteBody.length - byteDeviceNo.length, byteDeviceNo.length);
                this.BODY = byteBody;
                this.PORT = FUNCTION_PORT_02;
                this.COMMTYPE = FUNCTION_TYPE_01;
                result = true;
            }
        }
        return result;
    }
    /**
     * 获取服务器配置
     * COMMTYPE=3
     * PORT=2
     */
    public void CMD2GetServerConfig() {
        // Seven zero bytes, the same size as the body CMD2SetServerConfig builds.
        this.BODY = HexUtil.hexStringToBytes("00000000000000");
        this.PORT = FUNCTION_PORT_02;
        this.COMMTYPE = FUNCTION_TYPE_03;
    }

    /**
     * 设置服务器配置
     * COMMTYPE=3
     * PORT=2
     * 需要传入IP（格式范例：192.168.1.6） 和 端口（范例：8080）
     * BODY={address type,IP1,IP2,IP3,IP4,PORT1,PORT2}
     */
    public boolean CMD2SetServerConfig(String IP, String port){
        boolean result = false;
        String[] IPs = IP.split("\\.");
        if (IPs.length != 4) {
            Log.e(TAG,"Argument IP is not Illegal");
        } else {
            // Seven bytes: type, four IP bytes, two port bytes.
            byte[] byteBody = new byte[IPs.length + 3];
            byteBody[0] = 0x01; //address type
            for (int i = 0; i < IPs.length; i++) {
                // Each part is cast to a byte, so "192" is stored as 0xC0.
                byteBody[i + 1] = (byte) Integer.parseInt(IPs[i]);
            }
            // The port is checked only after the IP parts are parsed, and BODY, PORT and COMMTYPE
            // stay unchanged when it is rejected.
            if (Integer.parseInt(port) > 0xFFFF) {
                Log.e(TAG,"Argument port is not Illegal");
            } else {

                byte[] bytePort = HexUtil.intToPortBytes(Integer.parseInt(port));

                // A one-byte port array is placed in the low byte with 0x00 above it, so the port
                // always fills the last two body bytes, high byte first.
                if (bytePort.length==1){
                    byteBody[byteBody.length-2]=0x00;
                    byteBody[byteBody.length-1]=bytePort[0];
                }else{
                    byteBody[byteBody.length-2]=bytePort[0];
                    byteBody[byteBody.length-1]=bytePort[1];
                }

                this.BODY = byteBody;
                Utils.printData(TAG+" set server config hexdata is:",byteBody);
                this.PORT = FUNCTION_PORT_02;
                this.COMMTYPE = FUNCTION_TYPE_03;
                result = true;
            }
        }

        return result;
    }

    /**
     * 设备信息诊断
     * PORT=3
     *  COMMTYPE=1
     */
    public void CMD2DiagnosisDeviceInfo(){
        // No body; getCRC8CheckedData then builds a five-byte frame.
        this.BODY=HexUtil.hexStringToBytes("");
        this.PORT=FUNCTION_PORT_03;
        this.COMMTYPE=FUNCTION_TYPE_01;
    }

    /**
     *  获取本地网络配置
     *  PORT=2
     *  COMMTYPE=5
     */
    public void CMD2GetLocalNetworkInfo(){
        // Thirteen zero bytes, the size of the body CMD2SetLocalNetworkInfo builds.
        this.BODY=HexUtil.hexStringToBytes("00000000000000000000000000");
        this.PORT = FUNCTION_PORT_02;
        this.COMMTYPE = FUNCTION_TYPE_05;
    }
    /**
     * 设置本地网络配置
     * BODY={address type,IP1..IP4,MASK1..MASK4,GATEWAY1..GATEWAY4}
     */
    public boolean CMD2SetLocalNetworkInfo(String IP,String mask,String gateway){
        // Starts true and turns false only when a part count is wrong; parse errors in the numbers
        // throw instead.
        boolean result = true;
        String[] IPs = IP.split("\\.");
        String[] masks = mask.split("\\.");
        String[] gateways = gateway.split("\\.");

        if (IPs.length != 4 || masks.length!=4 || gateways.length!=4) {
            Log.e(TAG,"Argument IP or mask or gateway is not Illegal");
            result = false;
        } else {
            // Thirteen bytes: type at 0, IP at 1–4, mask at 5–8, gateway at 9–12, filled by the
            // offsets below in one pass.
            byte[] byteBody = new byte[IPs.length + masks.length + gateways.length+ 1];
            byteBody[0] = 0x01; //address type
            for (int i = 0; i < IPs.length; i++) {
                byteBody[i + 1] = (byte) Integer.parseInt(IPs[i]);
                byteBody[i + 5] = (byte) Integer.parseInt(masks[i]);
                byteBody[i + 9] = (byte) Integer.parseInt(gateways[i]);
            }
            this.PORT = FUNCTION_PORT_02;
            this.COMMTYPE = FUNCTION_TYPE_05;
            this.BODY=byteBody;
            Utils.printData(TAG+" set server config hexdata is:",byteBody);
        }
        return result;
    }

    /**
     *
     * @param bytes 需要处理的原始数据
     * @param start 截取开始位置
     * @param length 取出数据长度
     * @return 截取后的数据，参数不合法时返回原始数据
     */
    public byte[] subByte(byte[] bytes,int start,int length){
        byte[] resultBytes;
        // On a non-positive length or a start past the end, the input array itself is returned
        // instead of a copy.
        if (length <=0 || start > bytes.length){
            Log.e(TAG,"param not illegal");
            resultBytes = bytes;
        }else{
            resultBytes = new byte[length];
            for (int i = 0; i < resultBytes.length; i++) {
                resultBytes[i] = bytes[start + i];
            }
        }
        return resultBytes;
    }

    public byte getHEAD() {
        return HEAD;
    }

    public byte getSEQ() {
        return SEQ;
    }

    public byte getPORT() {
        return PORT;
    }

    public byte getCOMMTYPE() {
        return COMMTYPE;
    }

    public byte[] getBODY() {
        return BODY;
    }

    public byte getTAIL() {
        return TAIL;
    }



    public void setHEAD(byte HEAD) {
        this.HEAD = HEAD;
    }

    public void setSEQ(byte SEQ) {
        this.SEQ = SEQ;
    }

    public void setPORT(byte PORT) {
        this.PORT = PORT;
    }

    public void setCOMMTYPE(byte COMMTYPE) {
        this.COMMTYPE = COMMTYPE;
    }

    public void setBODY(byte[] BODY) {
        this.BODY = BODY;
    }

    public void setTAIL(byte TAIL) {
        this.TAIL = TAIL;
    }

    public byte[] getCRC8CheckedData() {
        // Frame size is body plus five fixed bytes (head, length/seq, port, type, check/tail); for
        // CMD2GetDeviceNO's five-byte body that gives ten bytes.
        int bodyLength = getBODY() == null ? 0 : getBODY().length;
        Log.d("BleManager getBODY", String.valueOf(bodyLength));
        byte[] frame = new byte[bodyLength + 5];
        byte frameLength = (byte) (bodyLength);
        frame[0] = getHEAD();
        // length in the high nibble, seq in the low nibble
        frame[1] = (byte) (frameLength << 4 ^ getSEQ());
        Log.e("BleManager frameLength", HexUtil.byteToBit(frameLength));
        Log.e("BleManager getSEQ():", HexUtil.byteToBit(getSEQ()));
        Log.d("BleManager length+seq", (HexUtil.byteToBit(frameLength).substring(4) + HexUtil.byteToBit(getSEQ()).substring(4)));
        frame[2] = getPORT();
        frame[3] = getCOMMTYPE();
        for (int i = 0; i < bodyLength; i++) {
            frame[i + 4] = getBODY()[i];
        }
        //check
        byte[] crc8data = new byte[bodyLength + 4];
        // The CRC input is the frame without its last byte, so it must be copied before that byte
        // is filled in.
        System.arraycopy(frame, 0, crc8data, 0, bodyLength+4);

        Utils.printData("BleManager crc", crc8data);
        byte check = Crc8Check.calcCrc8(crc8data);
        Utils.printByte("BleManager crc ", check);
        // The CRC's low four bits move to the top nibble and the tail fills the bottom;
        // CMDResponseCheck rebuilds the same value to verify replies.
        frame[frame.length - 1] = (byte) (check << 4 ^ getTAIL());
        Utils.printByte("BleManager check", check);
        Log.d("BleManager check+tail", HexUtil.byteToBit(check).substring(4) + HexUtil.byteToBit(getTAIL()).substring(4));
        Log.e("BleManager check", HexUtil.byteToBit(check));
        Log.e("BleManager getTAIL():", HexUtil.byteToBit(getTAIL()));
        Utils.printData("BleManager", frame);
        return frame;
    }
}
