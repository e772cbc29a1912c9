/**
 * Big-endian signed 16-bit values in a byte array, the layout of the stored key bindings.
 */
public final class ByteCodec {

    static int readShort(byte[] b, int at) {
        // The cast sign-extends, so bytes FF FE read back as -2.
        return (short)((b[at] << 8) | (b[at + 1] & 0xff));
    }

    static void writeShort(byte[] b, int at, int v) {
        // Only the low 16 bits are kept, so values outside the short range wrap.
        b[at] = (byte)(v >> 8);
        b[at + 1] = (byte)v;
    }
}
