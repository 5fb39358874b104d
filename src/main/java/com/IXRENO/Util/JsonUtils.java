/*
 * Packs a result code, a description and a data string into a JSON object under the keys Result,
 * Description and aData.
 */
package com.IXRENO.Util;

import java.util.HashMap;

import org.json.JSONObject;

public class JsonUtils {
    public static JSONObject strAssemblyToJsonResult(int resultCode, String description, String aData)
    {
        HashMap<String,Object> tempMap = new HashMap<>();
        tempMap.put("Result",resultCode);
        tempMap.put("Description",description);
        tempMap.put("aData",aData);
        return new JSONObject(tempMap);
    }
}
