/*
 * Keeps Ibis data process-wide in static fields, one for each kind: card, log, spots, tcn, image
 * pixels, image grid and VM log as byte arrays, and the VM dump as a String. Every caller shares
 * the same slots, and each setter replaces the previous value.
 */
package org.fenvatro.android.Objects;

import java.io.Serializable;

public class IbisQuestion implements Serializable {
    /**
     * These are static, so Java serialization of an IbisQuestion instance carries none of this
     * data, even though the class implements Serializable.
     */
    public static byte[] cardBC;
    public static byte[] log;
    public static byte[] spots;
    public static byte[] tcn;
    public static byte[] imagepix;
    public static String vmDump;
    public static byte[] imagegrid;
    public static byte[] vmLog;

    public static String getVmDump() {
        return vmDump;
    }

    public static void setVmDump(String vmDump) {
        IbisQuestion.vmDump = vmDump;
    }

    public static byte[] getImagepix() {
        return imagepix;
    }

    /**
     * Stores the array reference as given. Later writes into the caller's array show through
     * getImagepix, and the same holds for the other byte-array setters.
     */
    public static void setImagepix(byte[] imagepix) {
        IbisQuestion.imagepix = imagepix;
    }

    public static byte[] getImagegrid() {
        return imagegrid;
    }

    public static void setImagegrid(byte[] imagegrid) {
        IbisQuestion.imagegrid = imagegrid;
    }

    public static byte[] getVmLog() {
        return vmLog;
    }

    public static void setVmLog(byte[] vmLog) {
        IbisQuestion.vmLog = vmLog;
    }

    public static byte[] getTcn() {
        return tcn;
    }

    public static void setTcn(byte[] tcn) {
        IbisQuestion.tcn = tcn;
    }

    public static byte[] getSpots() {
        return spots;
    }

    public static void setSpots(byte[] spots) {
        IbisQuestion.spots = spots;
    }

    public static byte[] getLog() {
        return log;
    }

    public static void setLog(byte[] log) {
        IbisQuestion.log = log;
    }

    public static byte[] getCardBC() {
        return cardBC;
    }

    public static void setCardBC(byte[] cardBC) {
        IbisQuestion.cardBC = cardBC;
    }
}
