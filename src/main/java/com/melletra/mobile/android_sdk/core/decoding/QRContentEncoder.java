/*
 * Decodes a string into integer fields of given bit widths, reading it as one continuous bit
 * stream so a field can span characters.
 */
package com.melletra.mobile.android_sdk.core.decoding;

/**
 * Reads fixed-width fields from an encoded string: each character gives 5 bits (0-9A-V,
 * case-insensitive), and the fields are read most significant bit first.
 */
public class QRContentEncoder {
    private static final int BITS_PER_CHAR = 5;
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUV";

    private final EncodingFormat format;

    public QRContentEncoder(EncodingFormat format) {
        this.format = format;
    }

    public int[] decode(String encoded, int[] fieldBitWidths) throws ParameterException {
        int totalBits = 0;
        for (int width : fieldBitWidths) {
            totalBits += width;
        }
        // Rejects input with fewer bits than the fields need; extra characters are ignored.
        if (encoded.length() * BITS_PER_CHAR < totalBits) {
            throw new ParameterException("Too short for " + format + ": " + encoded);
        }
        int[] fields = new int[fieldBitWidths.length];
        int bit = 0;
        for (int f = 0; f < fieldBitWidths.length; f++) {
            for (int i = 0; i < fieldBitWidths[f]; i++, bit++) {
                // bit / 5 picks the character that holds the current bit.
                int value = ALPHABET.indexOf(Character.toUpperCase(encoded.charAt(bit / BITS_PER_CHAR)));
                if (value < 0) {
                    throw new ParameterException("Invalid character in " + encoded);
                }
                // Appends the next bit, most significant first within each character, e.g. 'A' is
                // 10 = 01010, so its bit 1 gives 1.
                fields[f] = (fields[f] << 1) | ((value >> (BITS_PER_CHAR - 1 - bit % BITS_PER_CHAR)) & 1);
            }
        }
        return fields;
    }
}
