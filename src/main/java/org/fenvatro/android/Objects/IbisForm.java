package org.fenvatro.android.Objects;

/**
 * Key names for the Ibis data parts, paired with the static buffers in IbisQuestion.
 */
public class IbisForm {
    // the form whose answers ReadIbisRecord fills from the Ibis app's files
    public static final long FORM_ID = 9214108603L;
    public static String CARDBC = "cardBc";
    public static String LOG = "log";
    public static String SPOTS = "spots";
    public static String TCN = "tcn";
    public static String IMG = "img_Data";
    public static String IMGGRID = "Grid";
    public static String VMLOG = "vmLog";
    public static String VMDUMP = "vmDump";
}
