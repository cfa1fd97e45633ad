/*
 * Encodes a long in 1 to 9 bytes, most significant 7-bit group first, with 0x80 set on every byte
 * except the last. Values needing more than 56 bits take 9 bytes, and the ninth byte holds a full
 * 8 bits. length gives the byte count that writeTo emits and read consumes.
 */
package almero.connector.commons.cache;

import java.nio.ByteBuffer;

public class VarInt extends Number {
    private final long value;

    VarInt(long value) {
        this.value = value;
    }
    public static VarInt of(long value) { return new VarInt(value); }

    /**
     * Example: bytes 0x82 0x2C decode to (2 << 7) | 44 = 300. After eight bytes that all have 0x80
     * set, one raw byte is shifted in whole.
     */
    public static VarInt read(ByteBuffer buffer, int index) {
        long value = 0;
        boolean more = true;
        int i = 0;
        byte b;
        for (; more && i < 8; i++) {
            b = buffer.get(index + i);
            value <<= 7;
            value |= b & 0x7F;
            more = (b & 0x80) != 0;
        }
        if (more) {
            byte b1 = buffer.get(index + 8);
            value <<= 8;
            value |= b1 & 0xFF;
        }
        return new VarInt(value);
    }

    /**
     * Writes at index without moving bb's position; extra shifts every group up by one bit when
     * the last byte carries 8 bits. E.g. 300 becomes 0x82 then 0x2C.
     */
    public void writeTo(ByteBuffer bb, int index) {
        int len = length();
        int extra = (len == 9) ? 1 : 0;
        for (int i = 0; i < len - 1; i++) {
            int delta = ((len - i - 1) * 7 + extra);
            byte b = (byte) ((value >>> delta) & 0x7F | 0x80);
            bb.put(index + i, b);
        }
        byte b = (byte) (value & ((len == 9) ? 0xFF : 0x7F));
        bb.put(index + len - 1, b);
    }

    /**
     * Writes the same bytes at bb's position and advances it by length().
     */
    public void writeTo(ByteBuffer bb) {
        int len = length();
        int extra = (len == 9) ? 1 : 0;
        for (int i = 0; i < len - 1; i++) {
            int delta = ((len - i - 1) * 7 + extra);
            byte b = (byte) ((value >>> delta) & 0x7F | 0x80);
            bb.put(b);
        }
        byte b = (byte) (value & ((len == 9) ? 0xFF : 0x7F));
        bb.put(b);
    }

    /**
     * Splits the value: the bits from 16 upward become the int and the low 16 bits the short.
     */
    public CacheAddress cacheAddressValue() {
        return CacheAddress.of((int)(value >>> 16), (short)value);
    }

    /**
     * A bit length d gives ceil(d / 7) bytes, so 300 with 9 bits needs (9 + 6) / 7 = 2. Zero still
     * needs one byte, and from 57 bits on the result is 9.
     */
    public int length() {
        final int digitsCount = 64 - Long.numberOfLeadingZeros(value);
        switch (digitsCount) {
            case 0: return 1;
            case 64: return 9;
            default: return (digitsCount + 6) / 7;
        }
    }

    @Override public int intValue() {
        return (int) value;
    }

    @Override public long longValue() {
        return value;
    }

    @Override public float floatValue() {
        return value;
    }

    @Override public double doubleValue() {
        return value;
    }

    @Override public String toString() {
        return Long.toString(value);
    }

}
