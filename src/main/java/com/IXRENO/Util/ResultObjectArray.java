/*
 * Carries a result code, a description and a JSON payload; only the integer result can be set,
 * through setResultInfo.
 */
package com.IXRENO.Util;

import org.json.JSONObject;

public class ResultObjectArray {
    public static final String SUCCESS = "200";
    public static final String MALFUNC = null;
    private int mResult;
    private String mDescription;
    private JSONObject mData;

    public ResultObjectArray() {
    }

    public void setResultInfo(int result){
        this.mResult=result;

    }
}
