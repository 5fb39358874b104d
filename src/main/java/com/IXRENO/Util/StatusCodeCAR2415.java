/*
 * Decodes a six-character status code into a DiagnosisItem. The code splits into two-character
 * type, module and detail parts. The description comes from a map of pipe-joined keys: the
 * three-part key is tried first, then the two-part key, then an unknown-status text. Type and
 * module labels come separately from fixed switches on the same parts, and the constructor fills
 * the map.
 */
package com.IXRENO.Util;

import java.util.HashMap;

public class StatusCodeCAR2415 {
    private static final String MAL_DESCRIPTION = "AR2415设备故障类";
    private String code;
    /**
     * Keys join two-character parts with |, as type|module or type|module|detail, and in most
     * entries the value joins a module name and its text with |.
     */
    private HashMap<String, String> codeMap = new HashMap<>();
    private String module;
    private String type;

    public StatusCodeCAR2415() {
        initMap();
    }

    /**
     * Returns the live, raw-typed map, so writes through it change later lookups.
     */
    public HashMap getStatusMap() {
        return codeMap;
    }

    private void initMap() {
        if (codeMap.size() > 0) {
            codeMap.clear();
        }
        codeMap.put("00|01", "模块数量");
        codeMap.put("00|02|00", "设备已上线");
        codeMap.put("00|02|01", "正在拨号，请稍等...");
        codeMap.put("00|03|00", "设备已上线");
        codeMap.put("00|03|01", "正在尝试连接服务器...");
        /**
         * 主机-射频模块出现异常
         * 01：无射频模块异常
         * 02：射频模块通信异常
         */
        codeMap.put("01|01", "射频模块|其他异常");
        codeMap.put("01|01|01", "射频模块|无射频模块异常");
        codeMap.put("01|01|02", "射频模块|射频模块通信异常");
        /**
         * 主机-4G网络出现异常
         * 01：模块串口通信异常
         * 02：模块未检测到SIM
         * 03：无信号
         * 04：注册运营商基站失败
         * 05：PPP拨号失败
         * 06：TCP 连接建立失败，检查SIM欠费、锁定或者设备服务器IP地址信息是否存在异常
         * 07：连接建立成功，设备注册被拒绝，请确认平台是否正确添加设备
         */
        codeMap.put("01|02", "4G网络|其他异常");
        codeMap.put("01|02|01", "4G网络|模块串口通信异常");
        codeMap.put("01|02|02", "4G网络|模块未检测到SIM");
        codeMap.put("01|02|03", "4G网络|无信号");
        codeMap.put("01|02|04", "4G网络|注册运营商基站失败");
        codeMap.put("01|02|05", "4G网络|PPP拨号失败");
        codeMap.put("01|02|06", "4G网络|TCP 连接建立失败，检查SIM欠费、锁定或者设备服务器IP地址信息是否存在异常");
        codeMap.put("01|02|07", "4G网络|连接建立成功，设备注册被拒绝，请确认平台是否正确添加设备");
        /**
         * 主机-有线网络异常
         * 01：网线断开
         * 02：无法与服务器建立连接
         * 03：连接建立成功，设备注册被拒绝，请确认平台是否正确添加设备
         * 04：其他异常
         */
        codeMap.put("01|03", "有线网络|其他异常");
        codeMap.put("01|03|01", "有线网络|网线断开");
        codeMap.put("01|03|02", "有线网络|无法与服务器建立连接");
        codeMap.put("01|03|03", "有线网络|连接建立成功，设备注册被拒绝，请确认平台是否正确添加设备");
        codeMap.put("01|03|04", "有线网络|其他异常");
        /**
         * 主机-网络模块出现异常类型
         * 01：网络模块-串口通信异常
         */
        codeMap.put("01|04|01", "网络模块-串口通信异常");
        /**
         * 主机-其他异常类型
         */
        codeMap.put("01", "其他模块|其他异常");

    }

    public String getModuleStrByModule(String byteStr){
       String description;
       switch (byteStr){
           case "01":
                description="射频模块";
                break;
           case "02":
               description="4G网络";
               break;
           case "03":
               description="有线网络";
               break;
           default:
               description="模块状态未知";
       }
       return description;
    }
    public String getTypeStrByType(String byteStr){
        String description;
        switch (byteStr){
            case "00":
                description="正常";
                break;
            case "01":
                description="故障";
                break;
            default:
                description="故障状态未知";
        }
        return description;
    }
    public DiagnosisItem getDescriptionByResultCode(String partCodeStr) {
        if (codeMap.size()==0) {
            initMap();
        }
        // partCodeStr needs at least six characters, or substring throws
        // StringIndexOutOfBoundsException. Characters past the sixth play no part in the lookup
        // but are kept in primaryCode.
        String partType = partCodeStr.substring(0, 2);
        String partModule = partCodeStr.substring(2, 4);
        String partCode = partCodeStr.substring(4, 6);
        String resultStr;
        // The three-part key wins over the two-part one. For example, 010203 finds 01|02|03
        // directly, while 010299 misses and falls back to 01|02.
        if(codeMap.get(String.format("%s|%s|%s", partType, partModule, partCode))!=null){
            resultStr=codeMap.get(String.format("%s|%s|%s", partType, partModule, partCode));
        }else if(codeMap.get(String.format("%s|%s", partType, partModule))!=null){
            resultStr=codeMap.get(String.format("%s|%s", partType, partModule));
           // == compares references, and it holds here because the map value and this literal are
           // the same interned constant of this class. Example: 000105 falls back to 00|01 and the
           // text gains [5]. parseInt reads the part as decimal, so a part such as 0A throws
           // NumberFormatException.
           if("模块数量"==resultStr){
               resultStr=resultStr+"["+Integer.parseInt(partCode)+"]";
           }
        }else{
            resultStr="未知状态";
        }
        // The description is already resolved from the raw parts, so reusing these variables for
        // labels leaves it unchanged; 010203 gets the fault type label and the 4G module label.
        partType = getTypeStrByType(partCodeStr.substring(0, 2));
        partModule = getModuleStrByModule(partCodeStr.substring(2, 4));
        return new DiagnosisItem(partType,partModule,resultStr,partCodeStr);
    }

}
