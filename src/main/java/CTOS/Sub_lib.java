package CTOS;

/**
 * Packs and reads the fields of the KMS2 C structs in the terminal's native (ARM, little-endian)
 * byte order.
 */
class Sub_lib {

    static byte[] int32toUshortByteArray(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }

    static byte[] int32toByteArray(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    static byte int32toUbyte(int value) {
        return (byte) value;
    }

    static int byteArraytoShort16(byte[] buf, int offset) {
        return (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8);
    }

    static int byteArraytoInt32(byte[] buf, int offset) {
        return (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8)
                | ((buf[offset + 2] & 0xFF) << 16) | ((buf[offset + 3] & 0xFF) << 24);
    }
}
