/*
 * Holds four fixed byte sequences as public static arrays that any class reads by name; the final
 * class has no other members and only groups these constants.
 */
package app.smartcard2;

/**
 * Some constant APDU values.
 */
public final class ApduConstants {

    /**
     * Each array is one shared instance, so a caller writing into it changes it for every reader.
     */
    public static final byte[] resetApdu = new byte[] {(byte) 0x82, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    public static final byte[] signatureAid = new byte[] {(byte) 0x06, (byte) 0xD2, (byte) 0x76, (byte) 0x00, (byte) 0x01, (byte) 0x46, (byte) 0x01};
    public static final byte[] cardAid = new byte[] {(byte) 0x06, (byte) 0xD2, (byte) 0x76, (byte) 0x00, (byte) 0x00, (byte) 0x66, (byte) 0x01};
    public static final byte[] getResponseApdu = new byte[] {(byte) 0x90, (byte) 0x00, (byte) 0x00};
}
