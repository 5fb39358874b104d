/*
 * Holds one decoded status entry as four mutable strings: a type label, a module label, a
 * description and the raw code it came from.
 */
package com.IXRENO.Util;

public class DiagnosisItem {
    private String type;
    private String module;
    private String description;
    private String primaryCode;

    public void setType(String type) {
        this.type = type;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrimaryCode(String primaryCode) {
        this.primaryCode = primaryCode;
    }

    /**
     * StatusCodeCAR2415 passes its values in this order and uses the input code itself as
     * primaryCode.
     */
    public DiagnosisItem(String type, String module, String description, String primaryCode) {
        this.type=type;
        this.module=module;
        this.description=description;
        this.primaryCode=primaryCode;
    }

    public String getType() {
        return type;
    }

    public String getModule() {
        return module;
    }

    public String getDescription() {
        return description;
    }

    public String getPrimaryCode() {
        return primaryCode;
    }

    @Override
    public String toString() {
        // A null field prints as the text null inside its quotes, for example type='null'.
        return "DiagnosisItem{" +
                "type='" + type + '\'' +
                ", module='" + module + '\'' +
                ", description='" + description + '\'' +
                ", primaryCode='" + primaryCode + '\'' +
                '}';
    }
}
