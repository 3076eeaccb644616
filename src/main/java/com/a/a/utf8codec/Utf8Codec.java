/*
 * Converts between a Java string and a string that holds its UTF-8 bytes, one byte value (0 to
 * 255) per char. encode splits the input into code points and emits one to four byte-chars for
 * each. decode treats each input char as a byte, rebuilds code points through readCodePoint and
 * readContinuationByte, and rejects malformed or overlong sequences with Utf8Exception. The
 * decoder's input and cursor live in static fields, which is why decode is synchronized. For
 * example, "é" (U+00E9) encodes to the chars 0xC3 0xA9 and decodes back.
 */
package com.a.a.utf8codec;

import java.util.ArrayList;
import java.util.List;

public class Utf8Codec {
    /**
     * Decoder state: the input bytes, the next index to read and the input length. decode sets
     * these, and they are valid only inside that call.
     */
    private static int[] bytes;
    private static int bytePos;
    private static int byteCount;


    public static String encode(String in) {
        int[] codePoints = toCodePoints(in);

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = -1, length = codePoints.length; ++i < length; ) {
            int codePoint = codePoints[i];
            stringBuilder.append(encodeCodePoint(codePoint));
        }

        return stringBuilder.toString();
    }

    public static synchronized String decode(String in) throws Utf8Exception {
        int codePoint;
        bytes = toCodePoints(in);
        byteCount = bytes.length;
        bytePos = 0;

        List<Integer> points = new ArrayList <>();

        while ((codePoint = readCodePoint()) != -1) {
            points.add(codePoint);
        }

        return fromCodePoints(toIntArray(points));
    }

    /**
     * A surrogate pair becomes one code point, while an unpaired surrogate is kept as its own
     * value.
     */
    private static int[] toCodePoints(String in) {
        int len = in.length();
        int[] codePoints = new int[in.codePointCount(0, len)];

        for (int cpIdx = 0, idx = 0; idx < len; cpIdx++) {
            int cp = in.codePointAt(idx);
            codePoints[cpIdx] = cp;
            idx += Character.charCount(cp);
        }

        return codePoints;
    }

    private static String encodeCodePoint(int cp) {
        StringBuilder converted = new StringBuilder();

        if ((cp & -128/*0xFFFFFF80*/) == 0) { // U+00000000 - U+0000007F
            // 1 byte
            converted
                    .append(Character.toChars(cp));
        } else {
            // Each multi-byte branch writes the lead byte and any middle continuation bytes; the
            // last continuation byte, which holds the low six bits, is added below for all of
            // them.
            if ((cp & -2048/*FFFFF800*/) == 0) {  // U+00000080 - U+000007FF
                // 2 bytes
                converted
                        .append(Character.toChars(
                                (cp >>  6 & 0x1F) | 0xC0
                        ));

            } else if ((cp & -65536/*FFFF0000*/) == 0) { // U+00000800 - U+0000FFFF
                // 3 bytes
                converted
                        .append(Character.toChars(
                                (cp >> 12 & 0x0F) | 0xE0
                        )).append(
                                continuationByte(cp, 6)
                        );

            } else if ((cp & -2097152/*FFE00000*/) == 0) { // U+00010000 - U+001FFFFF
                // 4 bytes
                converted
                        .append(Character.toChars(
                                (cp >> 18 & 0x07) | 0xF0
                        )).append(
                                continuationByte(cp, 12)
                        ).append(
                                continuationByte(cp, 6)
                        );

            }

            converted
                    .append(
                            Character.toChars((cp & 0x3F) | 0x80)
                    );
        }

        return converted.toString();
    }

    /**
     * Gives the six bits starting at offset as a 10xxxxxx byte; for example, offset 6 of U+20AC
     * yields 0x82.
     */
    private static char[] continuationByte(int cp, int offset) {
        return Character.toChars(
                ((cp >> offset) & 0x3F) | 0x80
        );
    }


    /**
     * Returns the next code point, or -1 once every byte has been consumed; -1 cannot clash with a
     * result because every result is non-negative.
     */
    private static int readCodePoint() throws Utf8Exception {
        int codePoint;

        if (bytePos > byteCount) {
            throw new Utf8Exception("Invalid byte index");
        }

        if (bytePos == byteCount) {
            return -1;
        }

        // read first byte
        codePoint = bytes[bytePos] & 0xFF;
        // The mask above keeps only the low eight bits of each input char, so the input must hold
        // byte values.
        ++bytePos;

        // 1 byte

        // U+0000–U+007F
        if ((codePoint & 0x80) == 0) {
            return codePoint;
        }

        // 2 bytes

        // U+0080–U+07FF
        if ((codePoint & 0xE0) == 0xC0) {
            codePoint &= 0x1F;
            codePoint = (codePoint << 6) | readContinuationByte();
            // Rejects overlong forms: C0 80 would decode to 0, which fits in one byte.
            if (codePoint < 0x80) {
                // invalid continuation byte
                throw new Utf8Exception("Invalid continuation byte");
            }
            return codePoint;
        }

        // 3 bytes

        // U+0800–U+FFFF
        if ((codePoint & 0xF0) == 0xE0) {
            codePoint &= 0x0F;
            codePoint = (codePoint << 12) | (readContinuationByte() << 6);
            codePoint |= readContinuationByte();
            if (codePoint < 0x800) {
                // invalid continuation byte
                throw new Utf8Exception("Invalid continuation byte");
            }
            return codePoint;
        }

        // 4 bytes

        // U+10000–U+10FFFF
        if ((codePoint & 0xF8) == 0xF0) {
            codePoint &= 7;
            codePoint =
                    (codePoint << 18) |
                            (readContinuationByte() << 12) |
                            (readContinuationByte() << 6) |
                            readContinuationByte();
            // Also rejects values past U+10FFFF; for example, F4 90 80 80 gives 0x110000.
            if (codePoint < 0x10000 || codePoint > 0x10FFFF) {
                throw new Utf8Exception("Invalid continuation byte");
            }
            return codePoint;
        }

        // Reached by a lead byte of the form 10xxxxxx or in the range 0xF8 to 0xFF.
        throw new Utf8Exception("Invalid continuation byte");
    }

    private static int readContinuationByte() throws Utf8Exception {
        int byte1;

        // Running out of bytes mid-sequence, such as a lone 0xC3 at the end, fails here.
        if (bytePos < byteCount) {
            byte1 = bytes[bytePos] & 0xFF;
        } else {
            throw new Utf8Exception("Invalid byte index");
        }

        ++bytePos;
        // A continuation byte must match 10xxxxxx, and only its six payload bits are returned.
        if ((byte1 & 0xC0) == 0x80) {
            return byte1 & 0x3F;
        }

        // invalid continuation byte
        throw new Utf8Exception("Invalid continuation byte");
    }

    /**
     * appendCodePoint writes a surrogate pair for values above U+FFFF.
     */
    private static String fromCodePoints(int[] codePoints) {
        StringBuilder result = new StringBuilder();

        for (int codePoint : codePoints) {
            result.appendCodePoint(codePoint);
        }

        return result.toString();
    }

    private static int[] toIntArray(List<Integer> integers) {
        int[] result = new int[integers.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = integers.get(i);
        }

        return result;
    }
}
