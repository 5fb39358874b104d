/*
 * Checks the lookup that turns a six-hex-digit diagnosis code into a type, module and description,
 * and keeps the code itself as the primary code.
 */
package com.IXRENO.Util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatusCodeCAR2415Test {
    private final StatusCodeCAR2415 statusCode = new StatusCodeCAR2415();

    private void assertItem(String code, String type, String module, String description) {
        DiagnosisItem item = statusCode.getDescriptionByResultCode(code);
        assertEquals(type, item.getType());
        assertEquals(module, item.getModule());
        assertEquals(description, item.getDescription());
        assertEquals(code, item.getPrimaryCode());
    }

    @Test
    public void threePartKeyWinsOverTwoPartFallBack() {
        // 010203 has its own entry; 010299 has none, so the lookup falls back to the entry for its
        // first two pairs.
        assertItem("010203", "故障", "4G网络", "4G网络|无信号");
        assertItem("010299", "故障", "4G网络", "4G网络|其他异常");
    }

    @Test
    public void moduleCountTakesTheThirdPairAsNumber() {
        assertItem("000105", "正常", "射频模块", "模块数量[5]");
    }

    @Test
    public void unknownCodesAreLabelledUnknown() {
        assertItem("020500", "故障状态未知", "模块状态未知", "未知状态");
    }
}
