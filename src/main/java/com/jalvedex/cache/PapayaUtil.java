/*
 * Static helpers for decoding raw DEFLATE and gzip data, computing CRC-32 and MD5, serializing
 * values to a tagged binary format and back, converting text (HTML entities, URL query escapes,
 * UTF-8), checking phone numbers, comparing values loosely and doing byte and file I/O in the
 * application context's private file area. The helpers are mostly independent. dumplen must
 * predict exactly the bytes that dumps writes, and loads reads that same format back. gunzip and
 * inflate both drive the nested Inflater, getmd5 runs Md5 and returns its hex digest through
 * utf8_encode, formatphone builds on verifyphone and verifyphonelength, and same relies on empty.
 * The only shared mutable state is the CRC table, built when first needed.
 */
package com.jalvedex.cache;

import com.jalvedex.Papaya;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Holds only static members; the nested Inflater and Md5 carry the per-call state, and every
 * helper here that uses them creates a fresh instance.
 */
public final class PapayaUtil {
    /**
     * Lookup table of 256 CRC values; it stays null until update_crc first needs it, and
     * make_crc_table then fills it once.
     */
    private static long[] crcTable = null;
    /**
     * Country-code prefixes for which cutzero drops leading zeros from the local part; a country
     * string only has to start with one of them to match.
     */
    private static String[] countryPrefixes = {"91", "62", "254", "92"};

    // Minimal DEFLATE decoder (stored, fixed and dynamic Huffman blocks).
    static final class Inflater {
        /**
         * Decoder state: input is the compressed buffer, inputPos is the next byte not yet pulled
         * into bitBuffer, and bitBuffer holds bitCount pending bits, lowest bit first. inflate
         * resets all four, so one instance can decode several buffers in turn.
         */
        private byte[] input;
        private int inputPos;
        private int bitBuffer;
        private int bitCount;

        /**
         * Returns the next bits bits, least significant first as DEFLATE packs them, loading whole
         * bytes only while too few bits are pending, so at most 7 unused bits remain afterwards.
         * Example: with pending byte 0xB5 (10110101), readBits(3) returns 5 and leaves 10110 with
         * bitCount 5. readBits(0) returns 0 and consumes nothing, which the extra-bit reads for
         * lengths and distances rely on. Truncated input runs past the array and throws
         * ArrayIndexOutOfBoundsException.
         */
        private final int readBits(int bits) {
            while (this.bitCount < bits) {
                this.bitBuffer |= (this.input[this.inputPos++] & 255) << this.bitCount;
                this.bitCount += 8;
            }
            int value = this.bitBuffer & ((1 << bits) - 1);
            this.bitBuffer >>= bits;
            this.bitCount -= bits;
            return value;
        }

        /**
         * Huffman codes are packed most significant bit first, so the code grows one bit at a
         * time. After each bit, every table entry is scanned for a {length, code} pair equal to
         * what has been read, and the index of the matching entry is the symbol. Entries with
         * length 0 never match because bitLen starts at 1. A bit string that matches nothing keeps
         * reading until the input runs out.
         */
        private final int decodeSymbol(int[][] table) {
            int bitLen = 0;
            int code = 0;
            while (true) {
                code = (code << 1) | readBits(1);
                bitLen++;
                int i = 0;
                while (i < table.length) {
                    if (table[i][0] == bitLen && table[i][1] == code) {
                        return i;
                    }
                    i++;
                }
            }
        }

        // Builds canonical Huffman codes as {length, code} pairs per symbol.
        private static int[][] buildHuffmanTable(int[] codeLengths) {
            // Canonical assignment: count the codes of each length, derive the first code of each
            // length, then hand out consecutive codes to symbols in index order. Example: lengths
            // {2,1,3,3} give bl_count[1]=1, [2]=1 and [3]=2, so next_code[2]=(0+1)<<1=2 and
            // next_code[3]=(2+1)<<1=6; the four symbols get codes 10, 0, 110 and 111.
            int maxBits = 0;
            for (int i = 0; i < codeLengths.length; i++) {
                if (codeLengths[i] > maxBits) {
                    maxBits = codeLengths[i];
                }
            }
            // Both arrays are indexed by code length and so need maxBits+1 slots. Slot 0 is
            // counted too, but the loop below starts at length 2 and leaves next_code[1] at 0, so
            // unused symbols never shift the real codes.
            int maxBits2 = maxBits + 1;
            int[] bl_count = new int[maxBits2];
            int[] next_code = new int[maxBits2];
            for (int i2 = 0; i2 < maxBits2; i2++) {
                bl_count[i2] = 0;
                next_code[i2] = 0;
            }
            for (int i3 = 0; i3 < codeLengths.length; i3++) {
                bl_count[codeLengths[i3]] = bl_count[codeLengths[i3]] + 1;
            }
            for (int i4 = 2; i4 < maxBits2; i4++) {
                next_code[i4] = (next_code[i4 - 1] + bl_count[i4 - 1]) << 1;
            }
            // Row i holds symbol i's length and code. Symbols of length 0 still draw from
            // next_code[0], but decodeSymbol can never return them.
            int[][] table = (int[][]) Array.newInstance(Integer.TYPE, codeLengths.length, 2);
            for (int i5 = 0; i5 < codeLengths.length; i5++) {
                table[i5][0] = codeLengths[i5];
                table[i5][1] = next_code[codeLengths[i5]];
                next_code[codeLengths[i5]] = next_code[codeLengths[i5]] + 1;
            }
            return table;
        }

        /**
         * Decodes blocks from offset until one has its final bit set, growing output in 2048-byte
         * steps, and returns a copy trimmed to the decoded length. Bytes after the final block,
         * such as a gzip trailer, are left unread.
         */
        final byte[] inflate(byte[] input, int offset) {
            int[][] distTable;
            int[][] litTable;
            int i;
            // Base values and extra-bit counts for length symbols 257 to 285 and distance symbols
            // 0 to 29, indexed from 0 as DEFLATE defines them. bl_order is the order in which a
            // dynamic block sends the lengths of its code-length alphabet.
            int[] storage_len_extra = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
            int[] storage_len_base = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
            int[] storage_dist_extra = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
            int[] storage_dist_base = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
            int[] bl_order = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
            int outputPos = 0;
            boolean isFinal = false;
            // Invariant for every store below: outputPos is less than output.length before a byte
            // is written, because the array grows as soon as the next position reaches its end.
            byte[] output = new byte[2048];
            this.bitCount = 0;
            this.bitBuffer = 0;
            this.input = input;
            this.inputPos = offset;
            // Each block starts with a 1-bit final flag and a 2-bit type: 0 means stored and 2
            // means dynamic Huffman. Every other type value takes the fixed-table branch.
            while (!isFinal) {
                isFinal = readBits(1) != 0;
                int type = readBits(2);
                if (type == 0) {
                    // Stored data begins on a byte boundary. Dropping the pending bits is enough,
                    // because readBits never holds more than the unused rest of the last byte it
                    // loaded.
                    this.bitCount = 0;
                    this.bitBuffer = 0;
                    // LEN is little-endian; the skip of 4 moves past LEN and the NLEN field that
                    // follows it.
                    int len = (this.input[this.inputPos] & 255) | ((this.input[this.inputPos + 1] & 255) << 8);
                    this.inputPos += 4;
                    for (int i2 = 0; i2 < len; i2++) {
                        // Bytes are copied one at a time so that the same grow-by-2048 step used
                        // for literals applies.
                        int outputPos2 = outputPos + 1;
                        output[outputPos] = this.input[this.inputPos];
                        this.inputPos++;
                        if (outputPos2 < output.length) {
                            outputPos = outputPos2;
                        } else {
                            byte[] outb = new byte[output.length + 2048];
                            System.arraycopy(output, 0, outb, 0, output.length);
                            outputPos = outputPos2;
                            output = outb;
                        }
                    }
                } else {
                    if (type == 2) {
                        // Dynamic header: HLIT+257 literal/length code lengths, HDIST+1 distance
                        // code lengths, and HCLEN+4 lengths for the 19-symbol code-length
                        // alphabet. Those last lengths are 3 bits each and arrive in bl_order
                        // sequence; entries that are not sent stay 0.
                        int hlit = readBits(5);
                        int hdist = readBits(5);
                        int hdist2 = hdist + 1;
                        int hclen = readBits(4);
                        int[] bl_len = new int[19];
                        for (int i3 = 0; i3 < 19; i3++) {
                            bl_len[i3] = 0;
                        }
                        for (int i4 = 0; i4 < hclen + 4; i4++) {
                            bl_len[bl_order[i4]] = readBits(3);
                        }
                        int[][] bl_table = buildHuffmanTable(bl_len);
                        // Literal and distance lengths are decoded as one run, because a repeat
                        // code may cross from one list into the other; the run is split
                        // afterwards.
                        int[] c_length = new int[hlit + 257 + hdist2];
                        int i5 = 0;
                        while (i5 < c_length.length) {
                            int sl = decodeSymbol(bl_table);
                            // Symbols 0 to 15 are lengths themselves. 16 repeats the previous
                            // length 3 to 6 times, 17 writes 3 to 10 zeros, and 18 writes 11 to
                            // 138 zeros. Example: symbol 17 with extra bits 2 gives i=5, so five
                            // zeros are stored and i5 advances by 5.
                            if (sl < 16) {
                                c_length[i5] = sl;
                                i5++;
                            } else {
                                if (sl == 16) {
                                    i = readBits(2) + 3;
                                    c_length[i5] = c_length[i5 - 1];
                                } else if (sl == 17) {
                                    i = readBits(3) + 3;
                                    c_length[i5] = 0;
                                } else {
                                    i = readBits(7) + 11;
                                    c_length[i5] = 0;
                                }
                                // The first of the i entries was set just above; this fills the
                                // remaining i-1 entries with the same value.
                                for (int j = 1; j < i; j++) {
                                    c_length[i5 + j] = c_length[i5];
                                }
                                i5 += i;
                            }
                        }
                        int[] sx = new int[hlit + 257];
                        int[] dx = new int[hdist2];
                        System.arraycopy(c_length, 0, sx, 0, hlit + 257);
                        System.arraycopy(c_length, hlit + 257, dx, 0, hdist2);
                        litTable = buildHuffmanTable(sx);
                        distTable = buildHuffmanTable(dx);
                    } else {
                        // Fixed DEFLATE code. Literals 0-143 use 8 bits starting at code 48,
                        // 144-255 use 9 bits starting at 400, 256-279 use 7 bits starting at 0,
                        // and 280-287 use 8 bits starting at 192. All 30 distance codes are 5 bits
                        // wide. Example: literal 'A' (65) is the 8-bit code 113.
                        litTable = (int[][]) Array.newInstance(Integer.TYPE, 288, 2);
                        distTable = (int[][]) Array.newInstance(Integer.TYPE, 30, 2);
                        for (int c = 0; c < 288; c++) {
                            if (c <= 143) {
                                litTable[c][0] = 8;
                                litTable[c][1] = c + 48;
                            } else if (c <= 255) {
                                litTable[c][0] = 9;
                                litTable[c][1] = c + 256;
                            } else if (c <= 279) {
                                litTable[c][0] = 7;
                                litTable[c][1] = c - 256;
                            } else {
                                litTable[c][0] = 8;
                                litTable[c][1] = c - 88;
                            }
                        }
                        for (int c2 = 0; c2 < 30; c2++) {
                            distTable[c2][0] = 5;
                            distTable[c2][1] = c2;
                        }
                    }
                    // Symbol 256 ends the block, lower symbols are literal bytes, and higher
                    // symbols start a length/distance pair.
                    while (true) {
                        int sym = decodeSymbol(litTable);
                        if (sym == 256) {
                            break;
                        } else if (sym < 256) {
                            int outputPos3 = outputPos + 1;
                            output[outputPos] = (byte) sym;
                            if (outputPos3 < output.length) {
                                outputPos = outputPos3;
                            } else {
                                byte[] outb2 = new byte[output.length + 2048];
                                System.arraycopy(output, 0, outb2, 0, output.length);
                                outputPos = outputPos3;
                                output = outb2;
                            }
                        } else {
                            // Example: symbol 265 maps to index 8, so the length is 11 plus one
                            // extra bit, giving 11 or 12. Distance symbol 4 gives 5 plus one extra
                            // bit, 5 or 6.
                            int sl2 = sym - 257;
                            int len2 = storage_len_base[sl2] + readBits(storage_len_extra[sl2]);
                            int sl3 = decodeSymbol(distTable);
                            int dist = storage_dist_base[sl3] + readBits(storage_dist_extra[sl3]);
                            // The match is copied byte by byte from dist positions back, so a
                            // distance shorter than the length repeats output written moments
                            // earlier. For example, dist 1 with length 5 writes the previous byte
                            // five times.
                            while (true) {
                                int len3 = len2 - 1;
                                if (len2 > 0) {
                                    output[outputPos] = output[outputPos - dist];
                                    outputPos++;
                                    if (outputPos < output.length) {
                                        len2 = len3;
                                    } else {
                                        byte[] outb3 = new byte[output.length + 2048];
                                        System.arraycopy(output, 0, outb3, 0, output.length);
                                        len2 = len3;
                                        output = outb3;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Drops the reference to the caller's buffer so the decoder does not keep it reachable
            // after returning.
            this.input = null;
            byte[] outb4 = new byte[outputPos];
            System.arraycopy(output, 0, outb4, 0, outputPos);
            return outb4;
        }

        Inflater() {
        }
    }

    /**
     * Letters, digits and -_.!~*'()% pass through unchanged, so an existing %XX escape stays as it
     * is. Other ASCII characters become one %XX, for example space becomes %20. Characters from
     * 128 to 2047 become two UTF-8 bytes and the rest become three, each written as lowercase %XX:
     * 'é' (233) becomes %c3%a9.
     */
    public static final String URLQueryEncode(String in) {
        int len = in.length();
        int i = 0;
        // The builder comes from StringUtils.acquireStringBuilder, and the value returned by
        // releaseStringBuilder at the end is the result.
        StringBuilder out = StringUtils.acquireStringBuilder(0);
        while (i < len) {
            char c = in.charAt(i);
            if ((c >= 'a' && c <= 'z') || ((c >= 'A' && c <= 'Z') || ((c >= '0' && c <= '9') || "-_.!~*'()%".indexOf(c) != -1))) {
                out.append(c);
            } else if (c < 128) {
                out.append(hex(c));
            } else {
                // non-ASCII characters are percent-encoded as UTF-8 bytes
                if (c <= 127 || c >= 2048) {
                    out.append(hex((char) ((c >> 12) | 224)));
                    out.append(hex((char) (((c >> 6) & 63) | 128)));
                    out.append(hex((char) ((c & 63) | 128)));
                } else {
                    out.append(hex((char) ((c >> 6) | 192)));
                    out.append(hex((char) ((c & 63) | 128)));
                }
            }
            i++;
        }
        return StringUtils.releaseStringBuilder(out);
    }

    /**
     * Shallow copy: keys and values are the same object references, so mutating a nested Vector or
     * HashMap shows through both maps.
     */
    public static final HashMap copy(HashMap in) {
        HashMap out = new HashMap();
        Iterator i = in.keySet().iterator();
        while (i.hasNext()) {
            Object k = i.next();
            out.put(k, in.get(k));
        }
        return out;
    }

    /**
     * Shallow copy in element order; the elements themselves are shared with the source.
     */
    public static final Vector copy(Vector in) {
        Vector out = new Vector();
        for (int i = 0; i < in.size(); i++) {
            out.addElement(in.elementAt(i));
        }
        return out;
    }

    // Returns the CRC-32 of the range as 4 big-endian bytes.
    public static final byte[] crc32(byte[] source, int offset, int length) {
        // The register starts as all ones and is inverted at the end; b[0] takes bits 24-31 of the
        // result and b[3] bits 0-7.
        long crc = update_crc(4294967295L, source, offset, length) ^ 0xffffffffL;
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) ((int) ((crc >> ((3 - i) << 3)) & 255));
        }
        return b;
    }

    /**
     * Leading zeros of the local number are removed when country starts with any entry of
     * countryPrefixes, then both parts are joined without a separator. Example: cutzero("91",
     * "0987") gives "91987", while a country matching no prefix keeps "0987" intact. Several
     * matching prefixes only repeat the strip, which changes nothing further.
     */
    public static final String cutzero(String country, String in) {
        int i = 0;
        while (true) {
            if (i >= countryPrefixes.length) {
                break;
            } else if (country.startsWith(countryPrefixes[i])) {
                while (in.startsWith("0")) {
                    in = in.substring(1);
                }
            }
            i++;
        }
        return country + in;
    }

    // Strips line breaks and resolves HTML character entities.
    public static final String decode(String source) {
        // After trimming, line feeds (10) and carriage returns (13) are deleted rather than
        // replaced, so text split across lines is joined directly.
        String entity;
        String text = source.trim();
        int i = text.indexOf(10);
        while (i != -1) {
            text = text.substring(0, i) + text.substring(i + 1);
            i = text.indexOf(10);
        }
        int i2 = text.indexOf(13);
        while (i2 != -1) {
            text = text.substring(0, i2) + text.substring(i2 + 1);
            i2 = text.indexOf(13);
        }
        // from is where the next '&' search starts. It always moves past the current '&', so
        // inserted replacement text is never rescanned.
        int from = 0;
        while (true) {
            int amp = text.indexOf(38, from);
            if (amp == -1) {
                return text;
            }
            int semicolon = text.indexOf(59, amp);
            // A reference counts only when ';' follows within 10 characters of '&'. Otherwise the
            // '&' stays literal and the search continues one character later.
            if (semicolon == -1 || semicolon > amp + 10) {
                from = amp + 1;
            } else {
                String name = text.substring(amp + 1, semicolon);
                if (name.length() != 0) {
                    // Numeric references: &#65; and &#x41; both give 'A', and only a lowercase x
                    // marks hex; &#; becomes empty. A non-numeric body such as &#zz; makes
                    // Integer.parseInt throw NumberFormatException out of this method.
                    if (name.charAt(0) == '#') {
                        if (name.length() == 1) {
                            entity = "";
                        } else if (name.charAt(1) == 'x') {
                            entity = new String(new char[]{(char) Integer.parseInt(name.substring(2), 16)});
                        } else {
                            entity = new String(new char[]{(char) Integer.parseInt(name.substring(1))});
                        }
                    } else if (name.equals("nbsp")) {
                        entity = " ";
                    } else if (name.equals("amp")) {
                        entity = "&";
                    } else if (name.equals("apos")) {
                        entity = "'";
                    } else if (name.equals("gt")) {
                        entity = ">";
                    } else if (name.equals("lt")) {
                        entity = "<";
                    } else if (name.equals("quot")) {
                        entity = "\"";
                    } else if (name.equals("shy")) {
                        entity = "-";
                    } else {
                        entity = "";
                    }
                } else {
                    // An empty name means the text was "&;", which is removed because name is
                    // empty.
                    entity = name;
                }
                text = text.substring(0, amp) + entity + text.substring(semicolon + 1);
                // Resuming right after the inserted text means "&amp;lt;" becomes "&lt;" and stays
                // that way, instead of becoming "<".
                from = entity.length() + amp;
            }
        }
    }

    public static final byte[] inflate(byte[] buffer) {
        // Decodes raw DEFLATE data starting at byte 0; no zlib or gzip header is expected.
        return new Inflater().inflate(buffer, 0);
    }

    public static final void del(String name) {
        // Removes the named file from the application context's private file area; the boolean
        // result of deleteFile is not used.
        Papaya.getApplicationContext().deleteFile(name);
    }

    // Number of bytes that dumps(Object) writes for the value.
    public static final int dumplen(Object o) {
        // Each branch must stay in step with the matching branch of dumps: a tag byte, then any
        // length field, then the payload. Example: Integer 300 needs 3 bytes, and the String "hi"
        // needs 3+2*2=7. null counts 1 for its tag, and types that dumps does not handle count 0.
        int len = 0;
        if (o == null) {
            len = 0 + 1;
        } else if (o instanceof Integer) {
            int value = ((Integer) o).intValue();
            if (value < -128 || value > 127) {
                if (value < -32768 || value > 32767) {
                    len = 0 + 5;
                } else {
                    len = 0 + 3;
                }
            } else {
                len = 0 + 2;
            }
        } else if (o instanceof Vector) {
            Vector v = (Vector) o;
            if (v.size() > 255) {
                len = 0 + 3;
            } else {
                len = 0 + 2;
            }
            // Container sizes add the recursive size of each element, or of each key and value for
            // maps.
            for (int i = 0; i < v.size(); i++) {
                len += dumplen(v.elementAt(i));
            }
        } else if (o instanceof byte[]) {
            byte[] buf = (byte[]) o;
            if (buf.length > 255) {
                if (buf.length <= 65535) {
                    len = 0 + 3;
                } else {
                    len = 0 + 5;
                }
            } else {
                len = 0 + 2;
            }
            len += buf.length;
        } else if (o instanceof int[]) {
            // int[] always takes the tag plus a two-byte count, then four bytes per element.
            len = 0 + 3 + (((int[]) o).length * 4);
        } else if (o instanceof String) {
            len = 0 + 3 + (((String) o).length() * 2);
        } else if (o instanceof String[]) {
            String[] strs = (String[]) o;
            int len2 = len + 3;
            for (int i2 = 0; i2 < strs.length; i2++) {
                if (strs[i2] != null) {
                    // Each string entry costs a two-byte length plus two bytes per char. A null
                    // entry is written as length 0 and costs just those two bytes.
                    len2 += 2 + (strs[i2].length() * 2);
                } else {
                    len2 += 2;
                }
            }
            len = len2;
        } else if (o instanceof Long) {
            len = 0 + 9;
        } else if (o instanceof HashMap) {
            HashMap h = (HashMap) o;
            if (h.size() > 255) {
                len = 0 + 3;
            } else {
                len = 0 + 2;
            }
            Iterator keys = h.keySet().iterator();
            while (keys.hasNext()) {
                Object k = keys.next();
                len += dumplen(k) + dumplen(h.get(k));
            }
        }
        return len;
    }

    // Serializes the value as a type tag followed by little-endian data.
    public static final void dumps(OutputStream os, Object o) throws IOException {
        // Tags: 0 null, 1-3 Integer in 1, 2 or 4 bytes, 4-5 Vector with a 1- or 2-byte count, 6-8
        // byte[] with a 1-, 2- or 4-byte length, 9 int[], 10 String as UTF-16 code units, 11
        // String[], 12 Long, 13-14 HashMap with a 1- or 2-byte count. Objects of any other type
        // write nothing, so no tag is left for loads to read back.
        if (o == null) {
            os.write(0);
        } else if (o instanceof Integer) {
            int value = ((Integer) o).intValue();
            // The smallest form that holds the value is chosen: -128..127 takes tag 1,
            // -32768..32767 takes tag 2, and anything else takes tag 3. Example: 300 is written as
            // 2, 0x2C, 0x01.
            if (value < -128 || value > 127) {
                if (value < -32768 || value > 32767) {
                    os.write(3);
                    os.write(value & 255);
                    os.write((value >> 8) & 255);
                    os.write((value >> 16) & 255);
                    os.write((value >> 24) & 255);
                    return;
                }
                os.write(2);
                os.write(value & 255);
                os.write((value >> 8) & 255);
                return;
            }
            os.write(1);
            os.write(value & 255);
        } else if (o instanceof Vector) {
            Vector v = (Vector) o;
            // Counts above 255 switch to the two-byte form, which can represent counts up to
            // 65535.
            if (v.size() <= 255) {
                os.write(4);
                os.write(v.size());
            } else {
                os.write(5);
                os.write(v.size() & 255);
                os.write((v.size() >> 8) & 255);
            }
            for (int i = 0; i < v.size(); i++) {
                dumps(os, v.elementAt(i));
            }
        } else if (o instanceof byte[]) {
            byte[] buf = (byte[]) o;
            if (buf.length <= 255) {
                os.write(6);
                os.write(buf.length);
            } else if (buf.length <= 65535) {
                os.write(7);
                os.write(buf.length & 255);
                os.write((buf.length >> 8) & 255);
            } else {
                os.write(8);
                os.write(buf.length & 255);
                os.write((buf.length >> 8) & 255);
                os.write((buf.length >> 16) & 255);
                os.write((buf.length >> 24) & 255);
            }
            // The payload bytes follow the length field unchanged.
            os.write(buf);
        } else if (o instanceof int[]) {
            int[] ints = (int[]) o;
            os.write(9);
            os.write(ints.length & 255);
            os.write((ints.length >> 8) & 255);
            for (int i2 = 0; i2 < ints.length; i2++) {
                // OutputStream.write(int) keeps only the low 8 bits, so these four calls emit the
                // int little-endian without explicit masking.
                os.write(ints[i2]);
                os.write(ints[i2] >> 8);
                os.write(ints[i2] >> 16);
                os.write(ints[i2] >> 24);
            }
        } else if (o instanceof String) {
            String str = (String) o;
            os.write(10);
            os.write(str.length() & 255);
            os.write((str.length() >> 8) & 255);
            for (int i3 = 0; i3 < str.length(); i3++) {
                // Each char is written as two bytes, low byte first, so every UTF-16 value,
                // surrogates included, round-trips. The length field counts chars, not bytes.
                os.write(str.charAt(i3));
                os.write(str.charAt(i3) >> 8);
            }
        } else if (o instanceof String[]) {
            String[] strs = (String[]) o;
            os.write(11);
            os.write(strs.length & 255);
            os.write((strs.length >> 8) & 255);
            for (int i4 = 0; i4 < strs.length; i4++) {
                if (strs[i4] != null) {
                    String str2 = strs[i4];
                    os.write(str2.length() & 255);
                    os.write((str2.length() >> 8) & 255);
                    for (int i5 = 0; i5 < str2.length(); i5++) {
                        os.write(str2.charAt(i5));
                        os.write(str2.charAt(i5) >> 8);
                    }
                } else {
                    // A null element is written as a zero length, the same as an empty string.
                    os.write(0);
                    os.write(0);
                }
            }
        } else if (o instanceof Long) {
            long value2 = ((Long) o).longValue();
            os.write(12);
            os.write((int) (value2 & 255));
            os.write((int) ((value2 >> 8) & 255));
            os.write((int) ((value2 >> 16) & 255));
            os.write((int) ((value2 >> 24) & 255));
            os.write((int) ((value2 >> 32) & 255));
            os.write((int) ((value2 >> 40) & 255));
            os.write((int) ((value2 >> 48) & 255));
            os.write((int) ((value2 >> 56) & 255));
        } else if (o instanceof HashMap) {
            HashMap h = (HashMap) o;
            if (h.size() <= 255) {
                os.write(13);
                os.write(h.size());
            } else {
                os.write(14);
                os.write(h.size() & 255);
                os.write((h.size() >> 8) & 255);
            }
            // Entries follow the map's iteration order as key-then-value pairs, and loads reads
            // them back in that same pairing.
            Iterator keys = h.keySet().iterator();
            while (keys.hasNext()) {
                Object k = keys.next();
                dumps(os, k);
                dumps(os, h.get(k));
            }
        }
    }

    public static final byte[] dumps(Object o) {
        // ByteArrayOutputStream does not throw on write, so the empty catch only satisfies the
        // checked signature of dumps(OutputStream, Object).
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            dumps(os, o);
            os.close();
        } catch (IOException e) {
        }
        return os.toByteArray();
    }

    public static final boolean empty(char c) {
        // Whitespace set used by empty and same: space, NUL, line feed, carriage return and tab.
        return c == ' ' || c == 0 || c == 10 || c == 13 || c == 9;
    }

    /**
     * Treated as empty: null, zero-length byte and int arrays, strings made only of empty(char)
     * characters, and Vectors or String[] whose elements are all empty; nulls inside a String[]
     * count as empty too. Every other type, including Integer, Long and a HashMap with no entries,
     * is never empty.
     */
    public static final boolean empty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof Vector) {
            Vector vector = (Vector) o;
            if (vector.size() == 0) {
                return true;
            }
            for (int i = 0; i < vector.size(); i++) {
                if (!empty(vector.elementAt(i))) {
                    return false;
                }
            }
            return true;
        } else if (o instanceof byte[]) {
            return ((byte[]) o).length == 0;
        } else if (o instanceof int[]) {
            return ((int[]) o).length == 0;
        } else if (o instanceof String) {
            String str = (String) o;
            for (int i2 = 0; i2 < str.length(); i2++) {
                if (!empty(str.charAt(i2))) {
                    return false;
                }
            }
            return true;
        } else if (!(o instanceof String[])) {
            return false;
        } else {
            String[] strs = (String[]) o;
            if (strs.length == 0) {
                return true;
            }
            for (int i3 = 0; i3 < strs.length; i3++) {
                if (!empty(strs[i3])) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * getFileStreamPath resolves the name inside the private file directory, so this checks the
     * same files that read, write and del use.
     */
    public static final boolean exist(String name) {
        return Papaya.getApplicationContext().getFileStreamPath(name).exists();
    }

    /**
     * Naive search for the first index at or after offset where match occurs in full. Positions
     * past array.length - match.length are not tried, so comparisons stay in bounds, and -1 means
     * no match. Example: array {1,2,3,2,3}, match {2,3} and offset 2 give 3.
     */
    public static final int find(byte[] array, byte[] match, int offset) {
        int len = match.length;
        int end = array.length - len;
        for (int i = offset; i <= end; i++) {
            boolean ok = true;
            int j = 0;
            while (true) {
                if (j >= len) {
                    break;
                } else if (array[i + j] != match[j]) {
                    ok = false;
                    break;
                } else {
                    j++;
                }
            }
            if (ok) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Non-empty input that has no recognised country code gets the string resource named badformat
     * appended. Otherwise it is rewritten as +code-rest, and the marker is still appended if
     * verifyphonelength rejects it. Example: "8613812345678" has a 2-digit code and passes the
     * length rule, giving "+86-13812345678". An empty string is returned unchanged.
     */
    public static final String formatphone(String in) {
        if (in.length() != 0) {
            int l = verifyphone(in);
            if (l <= 0) {
                in = in + Papaya.getApplicationContext().getString(R.stringID("badformat"));
            } else {
                int t = verifyphonelength(in);
                in = "+" + in.substring(0, l) + "-" + in.substring(l);
                if (t <= 0) {
                    in = in + Papaya.getApplicationContext().getString(R.stringID("badformat"));
                }
            }
        }
        return in;
    }

    /**
     * Formats a millisecond timestamp as dd/MM/yyyy using Calendar's default time zone.
     * Calendar.MONTH is zero-based, hence the +1, and both day and month are zero-padded to two
     * digits.
     */
    public static final String getdate(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(date));
        int i = calendar.get(Calendar.DAY_OF_MONTH);
        String s = (i < 10 ? "0" + i : "" + i) + "/";
        int i2 = calendar.get(Calendar.MONTH) + 1;
        String s2 = (i2 < 10 ? s + "0" + i2 : s + i2) + "/";
        return s2 + calendar.get(Calendar.YEAR);
    }

    /**
     * Returns the 32 lowercase hex characters of the MD5 digest as ASCII bytes, not the 16 raw
     * digest bytes. close runs in finally, after the hex string has been fully built, so it does
     * not affect the result.
     */
    public static byte[] getmd5(byte[] data) {
        Md5 md5 = new Md5();
        try {
            md5.update(data, data.length);
            return utf8_encode(md5.hexDigest());
        } finally {
            md5.close();
        }
    }

    /**
     * Same padding rules as getdate, with a 24-hour HH:mm prefix followed by a space.
     */
    public static final String gettime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        int i = calendar.get(Calendar.HOUR_OF_DAY);
        String s = (i < 10 ? "0" + i : "" + i) + ":";
        int i2 = calendar.get(Calendar.MINUTE);
        String s2 = (i2 < 10 ? s + "0" + i2 : s + i2) + " ";
        int i3 = calendar.get(Calendar.DAY_OF_MONTH);
        String s3 = (i3 < 10 ? s2 + "0" + i3 : s2 + i3) + "/";
        int i4 = calendar.get(Calendar.MONTH) + 1;
        String s4 = (i4 < 10 ? s3 + "0" + i4 : s3 + i4) + "/";
        return s4 + calendar.get(Calendar.YEAR);
    }

    // Skips the gzip header (and a stored file name) before inflating.
    public static final byte[] gunzip(byte[] buffer) {
        // Offset 10 is the end of the fixed gzip header. A flag byte of exactly 8 means a
        // NUL-terminated file name follows, and it is skipped together with its terminator; for
        // any other flag value decoding starts right at offset 10. The gzip trailer is never read,
        // because inflation stops at the final block.
        Inflater inflater = new Inflater();
        int offset = 10;
        if (buffer[3] == 8) {
            while (buffer[offset] != 0) {
                offset++;
            }
            offset++;
        }
        return inflater.inflate(buffer, offset);
    }

    /**
     * Emits %XX with lowercase digits. c must be below 256, since c / 16 indexes a 16-entry table.
     * Example: '&' (38) gives %26.
     */
    private static final String hex(char c) {
        char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        return "%" + hex[c / 16] + hex[c % 16];
    }

    /**
     * Streaming MD5. Construct it, feed bytes through update, then call hexDigest, which pads and
     * finalises on its first call and caches the result. close drops all arrays, and the instance
     * cannot hash again after that.
     */
    static final class Md5 {
        /**
         * Padding source: a single 0x80 byte followed by zeros. hexDigest takes only as many of
         * these bytes as are needed to reach 56 mod 64.
         */
        private static byte[] PADDING = {Byte.MIN_VALUE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        /**
         * buffer holds the bytes of a partial 64-byte block, and bitCount the total message length
         * in bits; its byte count mod 64 gives how full buffer is. digest caches the 16-byte
         * result, and state holds the four chaining words.
         */
        private byte[] buffer = null;
        private long bitCount = 0;
        private byte[] digest = null;
        private int[] state = null;

        /**
         * 32-bit left rotation; >>> shifts zero bits in from the top so the wrapped bits are not
         * smeared with copies of the sign bit.
         */
        private static int rotateLeft(int x, int n) {
            return (x << n) | (x >>> (32 - n));
        }

        /**
         * One MD5 operation: add the round function of b, c and d, the message word and the round
         * constant to acc, rotate left by s, and add b. stepF to stepI differ only in the round
         * function.
         */
        private static int stepF(int acc, int b, int c, int d, int x, int s, int ti) {
            return rotateLeft(acc + x + ti + ((b & c) | ((~b) & d)), s) + b;
        }

        private static int stepG(int acc, int b, int c, int d, int x, int s, int ti) {
            return rotateLeft(acc + x + ti + ((b & d) | ((~d) & c)), s) + b;
        }

        private static int stepH(int acc, int b, int c, int d, int x, int s, int ti) {
            return rotateLeft(acc + x + ti + (b ^ c ^ d), s) + b;
        }

        private static int stepI(int acc, int b, int c, int d, int x, int s, int ti) {
            return rotateLeft(acc + x + ti + ((~d | b) ^ c), s) + b;
        }

        /**
         * Loads the four MD5 initial chaining words and an empty 64-byte block buffer.
         */
        public Md5() {
            this.state = new int[4];
            this.buffer = new byte[64];
            this.bitCount = 0;
            this.state[0] = 1732584193;
            this.state[1] = -271733879;
            this.state[2] = -1732584194;
            this.state[3] = 271733878;
        }

        /**
         * Compresses the 64 bytes at buf[i..i+63]. They are read as 16 little-endian words and run
         * through 4 rounds of 16 operations, whose word order and shifts follow MD5, and the
         * results are added into state. buf may be the internal buffer or the caller's array.
         */
        private final void processBlock(byte[] buf, int i) {
            int a = this.state[0];
            int b = this.state[1];
            int c = this.state[2];
            int d = this.state[3];
            int[] x = new int[16];
            int index = 0;
            for (int j = 0; j < 64; j += 4) {
                x[index] = (buf[i + j] & 255) | ((buf[i + j + 1] & 255) << 8) | ((buf[i + j + 2] & 255) << 16) | ((buf[i + j + 3] & 255) << 24);
                index++;
            }
            int a2 = stepF(a, b, c, d, x[0], 7, -680876936);
            int d2 = stepF(d, a2, b, c, x[1], 12, -389564586);
            int c2 = stepF(c, d2, a2, b, x[2], 17, 606105819);
            int b2 = stepF(b, c2, d2, a2, x[3], 22, -1044525330);
            int a3 = stepF(a2, b2, c2, d2, x[4], 7, -176418897);
            int d3 = stepF(d2, a3, b2, c2, x[5], 12, 1200080426);
            int c3 = stepF(c2, d3, a3, b2, x[6], 17, -1473231341);
            int b3 = stepF(b2, c3, d3, a3, x[7], 22, -45705983);
            int a4 = stepF(a3, b3, c3, d3, x[8], 7, 1770035416);
            int d4 = stepF(d3, a4, b3, c3, x[9], 12, -1958414417);
            int c4 = stepF(c3, d4, a4, b3, x[10], 17, -42063);
            int b4 = stepF(b3, c4, d4, a4, x[11], 22, -1990404162);
            int a5 = stepF(a4, b4, c4, d4, x[12], 7, 1804603682);
            int d5 = stepF(d4, a5, b4, c4, x[13], 12, -40341101);
            int c5 = stepF(c4, d5, a5, b4, x[14], 17, -1502002290);
            int b5 = stepF(b4, c5, d5, a5, x[15], 22, 1236535329);
            int a6 = stepG(a5, b5, c5, d5, x[1], 5, -165796510);
            int d6 = stepG(d5, a6, b5, c5, x[6], 9, -1069501632);
            int c6 = stepG(c5, d6, a6, b5, x[11], 14, 643717713);
            int b6 = stepG(b5, c6, d6, a6, x[0], 20, -373897302);
            int a7 = stepG(a6, b6, c6, d6, x[5], 5, -701558691);
            int d7 = stepG(d6, a7, b6, c6, x[10], 9, 38016083);
            int c7 = stepG(c6, d7, a7, b6, x[15], 14, -660478335);
            int b7 = stepG(b6, c7, d7, a7, x[4], 20, -405537848);
            int a8 = stepG(a7, b7, c7, d7, x[9], 5, 568446438);
            int d8 = stepG(d7, a8, b7, c7, x[14], 9, -1019803690);
            int c8 = stepG(c7, d8, a8, b7, x[3], 14, -187363961);
            int b8 = stepG(b7, c8, d8, a8, x[8], 20, 1163531501);
            int a9 = stepG(a8, b8, c8, d8, x[13], 5, -1444681467);
            int d9 = stepG(d8, a9, b8, c8, x[2], 9, -51403784);
            int c9 = stepG(c8, d9, a9, b8, x[7], 14, 1735328473);
            int b9 = stepG(b8, c9, d9, a9, x[12], 20, -1926607734);
            int a10 = stepH(a9, b9, c9, d9, x[5], 4, -378558);
            int d10 = stepH(d9, a10, b9, c9, x[8], 11, -2022574463);
            int c10 = stepH(c9, d10, a10, b9, x[11], 16, 1839030562);
            int b10 = stepH(b9, c10, d10, a10, x[14], 23, -35309556);
            int a11 = stepH(a10, b10, c10, d10, x[1], 4, -1530992060);
            int d11 = stepH(d10, a11, b10, c10, x[4], 11, 1272893353);
            int c11 = stepH(c10, d11, a11, b10, x[7], 16, -155497632);
            int b11 = stepH(b10, c11, d11, a11, x[10], 23, -1094730640);
            int a12 = stepH(a11, b11, c11, d11, x[13], 4, 681279174);
            int d12 = stepH(d11, a12, b11, c11, x[0], 11, -358537222);
            int c12 = stepH(c11, d12, a12, b11, x[3], 16, -722521979);
            int b12 = stepH(b11, c12, d12, a12, x[6], 23, 76029189);
            int a13 = stepH(a12, b12, c12, d12, x[9], 4, -640364487);
            int d13 = stepH(d12, a13, b12, c12, x[12], 11, -421815835);
            int c13 = stepH(c12, d13, a13, b12, x[15], 16, 530742520);
            int b13 = stepH(b12, c13, d13, a13, x[2], 23, -995338651);
            int a14 = stepI(a13, b13, c13, d13, x[0], 6, -198630844);
            int d14 = stepI(d13, a14, b13, c13, x[7], 10, 1126891415);
            int c14 = stepI(c13, d14, a14, b13, x[14], 15, -1416354905);
            int b14 = stepI(b13, c14, d14, a14, x[5], 21, -57434055);
            int a15 = stepI(a14, b14, c14, d14, x[12], 6, 1700485571);
            int d15 = stepI(d14, a15, b14, c14, x[3], 10, -1894986606);
            int c15 = stepI(c14, d15, a15, b14, x[10], 15, -1051523);
            int b15 = stepI(b14, c15, d15, a15, x[1], 21, -2054922799);
            int a16 = stepI(a15, b15, c15, d15, x[8], 6, 1873313359);
            int d16 = stepI(d15, a16, b15, c15, x[15], 10, -30611744);
            int c16 = stepI(c15, d16, a16, b15, x[6], 15, -1560198380);
            int b16 = stepI(b15, c16, d16, a16, x[13], 21, 1309151649);
            int a17 = stepI(a16, b16, c16, d16, x[4], 6, -145523070);
            int d17 = stepI(d16, a17, b16, c16, x[11], 10, -1120210379);
            int c17 = stepI(c16, d17, a17, b16, x[2], 15, 718787259);
            int b17 = stepI(b16, c17, d17, a17, x[9], 21, -343485551);
            // Adding rather than assigning chains this block onto every earlier one.
            int[] iArr = this.state;
            iArr[0] = iArr[0] + a17;
            int[] iArr2 = this.state;
            iArr2[1] = iArr2[1] + b17;
            int[] iArr3 = this.state;
            iArr3[2] = iArr3[2] + c17;
            int[] iArr4 = this.state;
            iArr4[3] = iArr4[3] + d17;
        }

        /**
         * size is the number of bytes already in buffer, taken from bitCount before it grows;
         * input is always read from index 0. If the new bytes complete the block, 64-size of them
         * fill it and it is hashed. Whole 64-byte blocks are then hashed straight from input, and
         * the tail is copied to the start of buffer. Example: with 10 bytes buffered and 100 new
         * ones, 54 complete a block, no further full block fits, and 46 stay buffered.
         */
        private final void update(byte[] input, int inputLen) {
            int size = (int) ((this.bitCount >> 3) & 63);
            this.bitCount += (long) (inputLen << 3);
            byte[] buffer2 = this.buffer;
            int i = 64 - size;
            int j = 0;
            if (inputLen >= i) {
                System.arraycopy(input, 0, buffer2, size, i);
                processBlock(buffer2, 0);
                j = i;
                while (j + 63 < inputLen) {
                    processBlock(input, j);
                    j += 64;
                }
                size = 0;
            }
            System.arraycopy(input, j, buffer2, size, inputLen - j);
        }

        public final void close() {
            this.buffer = null;
            this.state = null;
            this.digest = null;
        }

        public final String hexDigest() {
            if (this.digest == null) {
                // The bit length is captured before padding, because update adds the padding to
                // bitCount. Padding brings the byte count to 56 mod 64, and the 8-byte
                // little-endian bit length completes the last block. Example: 3 bytes give index
                // 3, 53 padding bytes and one final 64-byte block. At index 56 a full 64 padding
                // bytes are needed, because the length no longer fits.
                byte[] bits = new byte[8];
                for (int i = 0; i < 8; i++) {
                    bits[i] = (byte) ((int) ((this.bitCount >>> (i * 8)) & 255));
                }
                int index = (int) ((this.bitCount >> 3) & 63);
                update(PADDING, index < 56 ? 56 - index : (64 + 56) - index);
                update(bits, 8);
                int[] s = this.state;
                byte[] digestBits = new byte[16];
                int index2 = 0;
                // The state words are emitted little-endian, so the low byte of state[0] becomes
                // the first digest byte.
                for (int j = 0; j < 16; j += 4) {
                    digestBits[j] = (byte) (s[index2] & 255);
                    digestBits[j + 1] = (byte) ((s[index2] >> 8) & 255);
                    digestBits[j + 2] = (byte) ((s[index2] >> 16) & 255);
                    digestBits[j + 3] = (byte) ((s[index2] >> 24) & 255);
                    index2++;
                }
                this.digest = digestBits;
            }
            byte[] digestBytes = this.digest;
            StringBuilder result = StringUtils.acquireStringBuilder(digestBytes.length * 2);
            for (int j2 = 0; j2 < digestBytes.length; j2++) {
                // Each byte becomes two lowercase hex digits, high nibble first: nibbles 0-9 map
                // to '0'-'9' (48 + n) and 10-15 map to 'a'-'f' (97 + n - 10).
                int c1 = ((digestBytes[j2] & 255) & 240) >> 4;
                int c2 = (digestBytes[j2] & 255) & 15;
                if (c1 > 9) {
                    c1 = (c1 + 97) - 10;
                } else {
                    c1 = c1 + 48;
                }
                result.append(new Character((char) c1));
                if (c2 > 9) {
                    c2 = (c2 + 97) - 10;
                } else {
                    c2 = c2 + 48;
                }
                result.append(new Character((char) c2));
            }
            return StringUtils.releaseStringBuilder(result);
        }
    }

    public static final boolean iconExist(String iconname) {
        return false;
    }

    /**
     * Names of all files in the application's private file directory, the same namespace used by
     * read, write, exist and del.
     */
    public static final String[] list() {
        return Papaya.getApplicationContext().fileList();
    }

    // Reads a value written by dumps(OutputStream, Object).
    public static final Object loads(ByteArrayInputStream is) {
        // Reads one tagged value and recurses for containers. Tag 0, an unknown tag, or end of
        // stream (read returns -1) yields null. Counts are checked against available() before
        // allocating, assuming at least 1 byte per Vector element, 4 per int, 2 per char, 2 per
        // String[] entry and 2 per map entry. A count that fails this check yields null, with its
        // header bytes already consumed.
        Object o = null;
        int type = is.read();
        switch (type) {
            case 1:
                // Casting to byte, and to short for tag 2, restores the sign of the short forms,
                // so 0xFF reads back as -1.
                o = new Integer((byte) is.read());
                break;
            case 2:
                // Java evaluates the read() calls left to right, so the first byte read is the low
                // one: 0x2C, 0x01 yields 300.
                o = new Integer((short) (is.read() | (is.read() << 8)));
                break;
            case 3:
                o = new Integer(is.read() | (is.read() << 8) | (is.read() << 16) | (is.read() << 24));
                break;
            case 4:
            case 5:
                int size = is.read();
                if (type == 5) {
                    size |= is.read() << 8;
                }
                if (size < 0 || size > is.available()) {
                    break;
                }
                Vector v = new Vector(size);
                for (int i = 0; i < size; i++) {
                    v.addElement(loads(is));
                }
                o = v;
                break;
            case 6:
            case 7:
            case 8:
                int byteCount = is.read();
                if (type == 7) {
                    byteCount |= is.read() << 8;
                } else if (type == 8) {
                    // A 4-byte length with its top bit set becomes negative and is rejected by the
                    // check below.
                    byteCount |= (is.read() << 8) | (is.read() << 16) | (is.read() << 24);
                }
                if (byteCount < 0 || byteCount > is.available()) {
                    break;
                }
                byte[] b = new byte[byteCount];
                o = b;
                try {
                    // ByteArrayInputStream fills the array from its remaining bytes, and the
                    // available() check above has shown there are enough.
                    is.read(b);
                    break;
                } catch (IOException e) {
                    break;
                }
            case 9:
                int intCount = is.read() | (is.read() << 8);
                if (intCount < 0 || intCount > is.available() / 4) {
                    break;
                }
                int[] ints = new int[intCount];
                o = ints;
                for (int i2 = 0; i2 < intCount; i2++) {
                    ints[i2] = is.read();
                    ints[i2] = ints[i2] | (is.read() << 8);
                    ints[i2] = ints[i2] | (is.read() << 16);
                    ints[i2] = ints[i2] | (is.read() << 24);
                }
                break;
            case 10:
                int charCount = is.read() | (is.read() << 8);
                if (charCount < 0 || charCount > is.available() / 2) {
                    break;
                }
                StringBuilder s = new StringBuilder(charCount);
                for (int i3 = 0; i3 < charCount; i3++) {
                    s.append((char) (((char) is.read()) | (((char) is.read()) << 8)));
                }
                o = s.toString();
                break;
            case 11:
                int stringCount = is.read() | (is.read() << 8);
                if (stringCount < 0 || stringCount > is.available() / 2) {
                    break;
                }
                String[] strs = new String[stringCount];
                o = strs;
                for (int i4 = 0; i4 < stringCount; i4++) {
                    StringBuilder s2 = new StringBuilder();
                    // A null written by dumps comes back here as an empty string, since both are
                    // stored as length 0.
                    int length = is.read() | (is.read() << 8);
                    int j = 0;
                    while (true) {
                        if (j >= length) {
                            break;
                        }
                        s2.append((char) (((char) is.read()) | (((char) is.read()) << 8)));
                        j++;
                    }
                    strs[i4] = s2.toString();
                }
                break;
            case 12:
                // Eight bytes, low byte first. Each read is widened to long before shifting, so
                // shifts of 32 and more keep the upper bytes.
                o = new Long(((long) is.read()) | (((long) is.read()) << 8) | (((long) is.read()) << 16) | (((long) is.read()) << 24) | (((long) is.read()) << 32) | (((long) is.read()) << 40) | (((long) is.read()) << 48) | (((long) is.read()) << 56));
                break;
            case 13:
            case 14:
                int entryCount = is.read();
                if (type == 14) {
                    entryCount |= is.read() << 8;
                }
                if (entryCount < 0 || entryCount > is.available() / 2) {
                    break;
                }
                HashMap h = new HashMap(entryCount);
                for (int i5 = 0; i5 < entryCount; i5++) {
                    // Arguments are evaluated left to right, so the key is decoded before its
                    // value, matching the order in which dumps writes them.
                    h.put(loads(is), loads(is));
                }
                o = h;
                break;
        }
        return o;
    }

    public static final Object loads(byte[] buffer) {
        // Decodes one value from the start of buffer; any bytes after it are ignored. close on a
        // ByteArrayInputStream has no effect.
        ByteArrayInputStream is = new ByteArrayInputStream(buffer);
        Object o = loads(is);
        try {
            is.close();
        } catch (IOException e) {
        }
        return o;
    }

    /**
     * Entry n is n pushed through 8 steps of the bit-reversed CRC-32 polynomial, the table form
     * that lets update_crc process one byte per step.
     */
    private static final void make_crc_table() {
        crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = (long) n;
            for (int k = 0; k < 8; k++) {
                if ((1L & c) != 0) {
                    c = 0xedb88320L ^ (c >> 1);
                } else {
                    c >>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    // Index of the first space or tab outside double quotes.
    public static final int next(String s) {
        // Quote characters toggle a flag, and spaces or tabs inside quotes are ignored; the quotes
        // themselves are neither skipped nor removed. Returns s.length() when no separator is
        // found, including after an unclosed quote. Example: for "a b" c (quotes included) the
        // result is 5, the space after the closing quote.
        int p = 0;
        boolean inQuotes = false;
        while (p < s.length()) {
            char c = s.charAt(p);
            if (inQuotes) {
                if (c == '\"') {
                    inQuotes = false;
                }
            } else if (c == '\"') {
                inQuotes = true;
            } else if (c == ' ' || c == 9) {
                break;
            }
            p++;
        }
        return p;
    }

    /**
     * Returns the whole file from the private file area, or null when it cannot be opened or read.
     */
    public static final byte[] read(String name) {
        byte[] b = null;
        FileInputStream fis = null;
        try {
            fis = Papaya.getApplicationContext().openFileInput(name);
            b = readAll(fis);
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return b;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. Any exception makes the result
     * null, and both streams are closed in every case, so the caller hands over ownership of in.
     */
    public static final byte[] readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] readAll;
        try {
            byte[] buf = new byte[1024];
            while (true) {
                int len = in.read(buf);
                if (len == -1) {
                    break;
                }
                out.write(buf, 0, len);
            }
            out.flush();
            readAll = out.toByteArray();
        } catch (Exception e) {
            readAll = null;
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return readAll;
    }

    /**
     * Big-endian: b[offset] is the most significant byte, and each byte is masked so its sign
     * extension cannot spill into higher bits. Example: 00 00 01 2C gives 300.
     */
    public static final int readInt(byte[] b, int offset) {
        return (((b[offset] << 24) & -16777216) | ((b[offset + 1] << 16) & 16711680) | ((b[offset + 2] << 8) & 65280) | (b[offset + 3] & 255)) << 0;
    }

    /**
     * Big-endian signed 16-bit value: FF FE gives -2, while readUShort gives 65534 for the same
     * bytes.
     */
    public static final short readShort(byte[] b, int offset) {
        return (short) (((b[offset] << 8) & 65280) | (b[offset + 1] & 255));
    }

    public static final int readUShort(byte[] b, int offset) {
        return ((b[offset] << 8) & 65280) | (b[offset + 1] & 255);
    }

    /**
     * Overwrites in place each non-overlapping occurrence of o with the first o.length bytes of n.
     * n must be at least that long, and the buffer length never changes. After a match the scan
     * resumes just past it, so buffer "aaaa" with o "aa" matches at 0 and 2 only.
     */
    public static final void replace(byte[] buffer, byte[] o, byte[] n) {
        int len = o.length;
        int end = buffer.length - len;
        for (int i = 0; i <= end; i++) {
            boolean search = true;
            int j = 0;
            while (true) {
                if (j >= len) {
                    break;
                } else if (buffer[i + j] != o[j]) {
                    search = false;
                    break;
                } else {
                    j++;
                }
            }
            if (search) {
                System.arraycopy(n, 0, buffer, i, len);
                i += len - 1;
            }
        }
    }

    /**
     * Returns a new array of the given size holding the first min(size, s.length) elements;
     * growing pads with zeros and shrinking truncates.
     */
    public static final byte[] resize(byte[] s, int size) {
        byte[] d = new byte[size];
        System.arraycopy(s, 0, d, 0, Math.min(size, s.length));
        return d;
    }

    public static final int[] resize(int[] s, int size) {
        int[] d = new int[size];
        System.arraycopy(s, 0, d, 0, Math.min(size, s.length));
        return d;
    }

    // Loose equality; with valid set, strings are compared ignoring whitespace.
    public static final boolean same(Object one, Object two, boolean valid) {
        // Checks run in order: identity, then both empty (so null, "" and " " all match), then
        // equal Integer values, then type-specific rules. Integers with different values, mixed
        // types and two distinct HashMaps all fall through to false.
        int i = 0;
        if (one == two) {
            return true;
        }
        if (empty(one) && empty(two)) {
            return true;
        }
        if ((one instanceof Integer) && (two instanceof Integer) && ((Integer) one).intValue() == ((Integer) two).intValue()) {
            return true;
        }
        // Vectors match element by element through same, and elements present in only one of them
        // must be empty. Example: [1] and [1, ""] are the same, while [1] and [1, 2] are not.
        if ((one instanceof Vector) && (two instanceof Vector)) {
            Vector a = (Vector) one;
            Vector b = (Vector) two;
            int i2 = 0;
            while (true) {
                if (i2 >= a.size()) {
                    i = a.size();
                    while (i < b.size()) {
                        if (!empty(b.elementAt(i))) {
                            return false;
                        }
                        i++;
                    }
                    return true;
                } else if ((i2 >= b.size() && !empty(a.elementAt(i2))) || (i2 < b.size() && !same(a.elementAt(i2), b.elementAt(i2), valid))) {
                    return false;
                } else {
                    i2++;
                }
            }
        } else if ((one instanceof Long) && (two instanceof Long)) {
            // Both values are divided by 86400 with integer division, and they count as the same
            // while the quotients differ by less than 800. Example: 0 and 799*86400 match, while 0
            // and 800*86400 do not.
            if (Math.abs((((Long) one).longValue() / 3600) / 24 - (((Long) two).longValue() / 3600) / 24) < 800) {
                return true;
            }
            return false;
        } else if ((one instanceof byte[]) && (two instanceof byte[])) {
            byte[] a2 = (byte[]) one;
            byte[] b2 = (byte[]) two;
            if (a2.length != b2.length) {
                return false;
            }
            int i3 = 0;
            while (true) {
                if (i3 >= a2.length) {
                    break;
                } else if (a2[i3] != b2[i3]) {
                    return false;
                } else {
                    i3++;
                }
            }
            return true;
        } else if ((one instanceof int[]) && (two instanceof int[])) {
            int[] a3 = (int[]) one;
            int[] b3 = (int[]) two;
            if (a3.length != b3.length) {
                return false;
            }
            int i4 = 0;
            while (true) {
                if (i4 >= a3.length) {
                    break;
                } else if (a3[i4] != b3[i4]) {
                    return false;
                } else {
                    i4++;
                }
            }
            return true;
        } else if (!(one instanceof String) || !(two instanceof String) || valid || !one.equals(two)) {
            if (!(one instanceof String) || !(two instanceof String) || !valid) {
                // String arrays are walked over the length of one. Each entry is compared through
                // same with the entry at the same index of two, or must be empty when two is
                // shorter.
                if ((one instanceof String[]) && (two instanceof String[])) {
                    String[] a4 = (String[]) one;
                    String[] b4 = (String[]) two;
                    int i5 = 0;
                    while (true) {
                        if (i5 >= a4.length) {
                            break;
                        } else if ((i5 >= b4.length && !empty(a4[i5])) || (i5 < b4.length && !same(a4[i5], b4[i5], valid))) {
                            return false;
                        } else {
                            i5++;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                String a5 = (String) one;
                String b5 = (String) two;
                int ai = 0;
                int bi = 0;
                // Both cursors skip empty(char) characters before each comparison, so only the
                // sequence of non-whitespace characters matters: "a b" and " ab " are the same.
                while (ai < a5.length()) {
                    while (ai < a5.length() && empty(a5.charAt(ai))) {
                        ai++;
                    }
                    while (bi < b5.length() && empty(b5.charAt(bi))) {
                        bi++;
                    }
                    if (ai >= a5.length()) {
                        break;
                    } else if (bi >= b5.length() || a5.charAt(ai) != b5.charAt(bi)) {
                        return false;
                    } else {
                        ai++;
                        bi++;
                    }
                }
                // Once one is exhausted, two may have only whitespace left.
                while (bi < b5.length() && empty(b5.charAt(bi))) {
                    bi++;
                }
                if (bi < b5.length()) {
                    return false;
                }
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * The thresholds treat t as seconds. 0 selects the currently text and under 60 the momentago
     * text. Under 3600 gives whole minutes, under 86400 whole hours, under 2592000 whole days, and
     * anything larger months of 30 days, each number followed by the matching resource text.
     * Example: 7200 gives 2 followed by the hourago text. Negative values take the under-60
     * branch.
     */
    public static final String timestring(long t) {
        return t == 0 ? Papaya.getApplicationContext().getString(R.stringID("currently")) : t < 60 ? Papaya.getApplicationContext().getString(R.stringID("momentago")) : t < 3600 ? (t / 60) + Papaya.getApplicationContext().getString(R.stringID("minago")) : t < 86400 ? (t / 3600) + Papaya.getApplicationContext().getString(R.stringID("hourago")) : t < 2592000 ? ((t / 3600) / 24) + Papaya.getApplicationContext().getString(R.stringID("dayago")) : (((t / 3600) / 24) / 30) + Papaya.getApplicationContext().getString(R.stringID("monthago"));
    }

    /**
     * Table-driven CRC-32 update over buf[offset..offset+len-1]. The low byte of the register,
     * xored with the data byte, picks a table entry, which is then xored with the register shifted
     * right by 8. The & 255 also discards the sign extension of negative bytes, and the table is
     * built on the first call.
     */
    private static long update_crc(long crc, byte[] buf, int offset, int len) {
        if (crcTable == null) {
            make_crc_table();
        }
        long c = crc;
        for (int n = offset; n < offset + len; n++) {
            c = crcTable[(int) ((((long) buf[n]) ^ c) & 255)] ^ (c >> 8);
        }
        return c;
    }

    public static final String utf8_decode(Object obj) {
        // obj must be a byte[]; any other type throws ClassCastException.
        byte[] b = (byte[]) obj;
        return utf8_decode(b, 0, b.length);
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences into one char each, so a char array as long as the
     * byte range is always large enough. Lead bytes are classified with signed shifts: b >> 7 == 0
     * for 0-127, b >> 5 == -2 for 110xxxxx, and b >> 4 == -2 for 1110xxxx. Any other byte, such as
     * a stray continuation byte, is skipped. Example: C3 A9 gives (3 << 6) + 41 = 233, 'é'.
     */
    public static final String utf8_decode(byte[] input, int offset, int length) {
        if (input == null) {
            return null;
        }
        int i = offset;
        int off = offset + length;
        int j = 0;
        char[] characters = new char[length];
        while (i < off) {
            byte b = input[i];
            if (b >> 7 == 0) {
                characters[j] = (char) b;
                j++;
            } else if (b >> 5 == -2) {
                characters[j] = (char) ((char) (b & 31) << 6);
                characters[j] = (char) (characters[j] + (input[i + 1] & 63));
                i++;
                j++;
            } else if (b >> 4 == -2) {
                characters[j] = (char) ((char) (b & 15) << 12);
                characters[j] = (char) (characters[j] + ((char) ((char) (input[i + 1] & 63) << 6)));
                int i2 = i + 2;
                characters[j] = (char) (characters[j] + (input[i2] & 63));
                i = i2;
                j++;
            }
            i++;
        }
        return new String(characters, 0, j);
    }

    /**
     * Inverse of utf8_decode: out is sized for the worst case of 3 bytes per char, then trimmed to
     * the bytes used. As in URLQueryEncode, every char of 2048 and above, each half of a surrogate
     * pair included, takes three bytes. Example: "Aé" gives 41 C3 A9. Null input returns null.
     */
    public static final byte[] utf8_encode(String in) {
        if (in == null) {
            return null;
        }
        int i = 0;
        int len = in.length();
        char[] chars = in.toCharArray();
        byte[] out = new byte[(len * 3)];
        for (int i2 = 0; i2 < len; i2++) {
            char c = chars[i2];
            if (c < 128) {
                out[i] = (byte) c;
                i++;
            } else if (c <= 127 || c >= 2048) {
                int i3 = i + 1;
                out[i] = (byte) ((c >> 12) | 224);
                int i4 = i3 + 1;
                out[i3] = (byte) (((c >> 6) & 63) | 128);
                out[i4] = (byte) ((c & 63) | 128);
                i = i4 + 1;
            } else {
                int i6 = i + 1;
                out[i] = (byte) ((c >> 6) | 192);
                out[i6] = (byte) ((c & 63) | 128);
                i = i6 + 1;
            }
        }
        byte[] buffer = new byte[i];
        System.arraycopy(out, 0, buffer, 0, i);
        return buffer;
    }

    // Length of the country calling code at the start of the number, or 0 if unsupported.
    public static final int verifyphone(String phone) {
        // Only all-digit strings of at least 8 characters are considered, and anything else gives
        // 0. A leading 0 gives 0, and a leading 1 or 7 gives a one-digit code. Otherwise the first
        // two digits are looked up: a pair in the first list gives 0, a pair in the second list
        // gives 2, and any other pair is taken as a three-digit code. Example: "8613812345678"
        // gives 2 and "254712345678" gives 3.
        int types = 0;
        if (phone.length() >= 8) {
            for (int i = 0; i < phone.length(); i++) {
                if (phone.charAt(i) < '0' || phone.charAt(i) > '9') {
                    return 0;
                }
            }
            switch (phone.charAt(0) - '0') {
                case 0:
                    return 0;
                case 1:
                case 7:
                    return 1;
                default:
                    int code = Integer.parseInt(phone.substring(0, 2));
                    int si = 0;
                    while (true) {
                        if (si >= new int[]{28, 83, 89}.length) {
                            int mi = 0;
                            while (true) {
                                if (mi >= new int[]{20, 27, 30, 31, 32, 33, 34, 36, 39, 40, 41, 43, 44, 45, 46, 47, 48, 49, 51, 52, 53, 54, 55, 56, 57, 58, 60, 61, 62, 63, 64, 65, 66, 81, 82, 84, 86, 90, 91, 92, 93, 94, 95, 98}.length) {
                                    return 3;
                                } else if (new int[]{20, 27, 30, 31, 32, 33, 34, 36, 39, 40, 41, 43, 44, 45, 46, 47, 48, 49, 51, 52, 53, 54, 55, 56, 57, 58, 60, 61, 62, 63, 64, 65, 66, 81, 82, 84, 86, 90, 91, 92, 93, 94, 95, 98}[mi] == code) {
                                    return 2;
                                } else {
                                    mi++;
                                }
                            }
                        } else if (new int[]{28, 83, 89}[si] == code) {
                            return 0;
                        } else {
                            si++;
                        }
                    }
            }
        }
        return types;
    }

    /**
     * Returns a positive value when the number passes the length rule for its country code, and 0
     * otherwise; formatphone tests only the sign. Code 1 needs exactly 11 digits and a following
     * three-digit group above 200 whose last two digits are below 90 and not 11; that group is
     * returned. Code 86 needs 13 digits with '1' as the third character. Every other recognised
     * code passes and returns its code length. Example: "12125551234" returns 212.
     */
    public static final int verifyphonelength(String phone) {
        int codeLength = verifyphone(phone);
        if (codeLength <= 0) {
            return 0;
        }
        int countryCode = Integer.parseInt(phone.substring(0, codeLength));
        if (countryCode == 1) {
            if (phone.length() != 11) {
                return 0;
            }
            int mid = Integer.parseInt(phone.substring(1, 4));
            if (mid <= 200) {
                return 0;
            }
            if (mid % 100 >= 90) {
                return 0;
            }
            if (mid % 100 == 11) {
                return 0;
            }
            return mid;
        } else if (countryCode != 86) {
            return codeLength;
        } else {
            if (phone.length() != 13) {
                return 0;
            }
            if (phone.charAt(2) != '1') {
                return 0;
            }
            return codeLength;
        }
    }

    // Moves a break position back to the start of the alphanumeric word it falls in.
    public static final int wrapword(String s, int pos) {
        // Applies only when pos lies strictly inside s and points at an ASCII letter or digit. pos
        // then moves back to the first character of that run, unless the run starts at index 0, in
        // which case pos stays put so a break never lands at the very start. Example: "hello
        // world" with pos 8 gives 6, while "helloworld" with pos 4 stays 4.
        if (pos < s.length() && pos > 0 && ((s.charAt(pos) >= 'a' && s.charAt(pos) <= 'z') || ((s.charAt(pos) >= 'A' && s.charAt(pos) <= 'Z') || (s.charAt(pos) >= '0' && s.charAt(pos) <= '9')))) {
            int p = pos;
            while (p > 0 && ((s.charAt(p - 1) >= 'a' && s.charAt(p - 1) <= 'z') || ((s.charAt(p - 1) >= 'A' && s.charAt(p - 1) <= 'Z') || (s.charAt(p - 1) >= '0' && s.charAt(p - 1) <= '9')))) {
                p--;
            }
            if (p > 0) {
                pos = p;
            }
        }
        return pos;
    }

    /**
     * Deletes any existing file first, then writes data with mode 0, the private mode of the
     * context file API. Returns true once the bytes are written and false on any exception. close
     * runs in finally, and a failure there does not change the result.
     */
    public static final boolean write(String name, byte[] data) {
        FileOutputStream fos = null;
        del(name);
        try {
            fos = Papaya.getApplicationContext().openFileOutput(name, 0);
            fos.write(data);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Big-endian counterpart of readInt: writeInt(300, buf, 0) stores 00 00 01 2C.
     */
    public static final void writeInt(int i, byte[] buf, int offset) {
        buf[offset] = (byte) ((i >> 24) & 255);
        buf[offset + 1] = (byte) ((i >> 16) & 255);
        buf[offset + 2] = (byte) ((i >> 8) & 255);
        buf[offset + 3] = (byte) (i & 255);
    }

    /**
     * Keeps only the low 16 bits of i, high byte first, matching readShort and readUShort.
     */
    public static final void writeShort(int i, byte[] buf, int offset) {
        buf[offset] = (byte) ((i >> 8) & 255);
        buf[offset + 1] = (byte) (i & 255);
    }
}
