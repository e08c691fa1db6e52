/*
 * Holds the string stored in a pay-apply invoice row's i_srctype: collected rows store "1" and
 * assigned rows store "2".
 */
package kd.fi.ap.enums;

/**
 * 付款申请单发票明细的行来源
 */
public enum ApplyInvSrcTypeEnum {

    /**
     * 发票采集
     */
    INVOICECOLLECT("1"),

    /**
     * 指定发票
     */
    ASSIGN("2");

    private final String value;

    ApplyInvSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
