/*
 * Public-field holder with no logic; the caller fills it in and hands it over whole.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

/**
 * Registration settings handed to the native engine by NdmClient.connect; the engine reads the
 * fields by name.
 */
public class NdmConfigData {
    public String regRenewalBaseTimer = "";
    public String regRenewalSpreadTimer = "";
    public String regRetryBaseTimer = "";
    public String regRetrySpreadTimer = "";
    public String reconnBaseTimer = "";
    public String reconnSpreadTimer = "";
    public String asp1IpAddr = "";
    /**
     * Both server ports and dmPort start out preset, so a caller that leaves them untouched still
     * sends a port.
     */
    public String asp1Port = "10020";
    public String asp2IpAddr = "";
    public String asp2Port = "10020";
    public String ttsVoiceUri = "";
    public String ttsVoiceFontUri = "";
    public String pbUri = "";
    public String pwdUri = "";
    public String egcAvail = "";
    public String dmPort = "16800";
    public String username = "";
    public String passwd = "";
    public String buid = "";
    public String domain = "";
    /**
     * If never set, the int fields stay 0 and the two flags stay false.
     */
    public int talkgroupId;
    public boolean isTalkgroupSilent;
    public int ranType;
    public boolean forceFullReg;
}
