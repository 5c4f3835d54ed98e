/**
 * Pairs a string with an int tag and packs both into bytes. toBytes writes the tag as four
 * big-endian bytes, then each char of value as two bytes, high byte first; fromBytes reads the
 * same layout back.
 */
public final class TaggedString {
    public String value;
    public int tag;

    public TaggedString() {
    }

    public TaggedString(String value, int tag) {
        this.value = value;
        this.tag = tag;
    }

    public final byte[] toBytes() {
        byte[] encoded;
        // Tag 1 with value "A" gives 00 00 00 01 00 41: four tag bytes plus two bytes per char.
        byte[] result = new byte[(encoded = encodeUtf16(value)).length + 4];
        writeInt(result, 0, tag);
        System.arraycopy(encoded, 0, result, 4, encoded.length);
        return result;
    }

    public final void fromBytes(byte[] data) {
        tag = readInt(data, 0);
        // data must hold at least the four tag bytes. An odd trailing byte is dropped, because the
        // char count is length / 2.
        value = decodeUtf16(data, 4, data.length - 4);
    }

    private static void writeInt(byte[] dest, int offset, int value) {
        dest[offset] = (byte) (value >> 24);
        dest[offset + 1] = (byte) (value >> 16);
        dest[offset + 2] = (byte) (value >> 8);
        dest[offset + 3] = (byte) value;
    }

    private static int readInt(byte[] src, int offset) {
        // Only the first byte is left unmasked, since its sign-extended bits are shifted past bit
        // 31. The other bytes need & 0xFF so that negative values do not fill the higher bits.
        return src[offset] << 24
             | (src[offset + 1] & 0xFF) << 16
             | (src[offset + 2] & 0xFF) << 8
             | (src[offset + 3] & 0xFF);
    }

    private static byte[] encodeUtf16(String input) {
        char[] chars;
        byte[] result = new byte[(chars = input.toCharArray()).length << 1];
        for (int i = 0; i < chars.length; ++i) {
            result[i << 1] = (byte) (chars[i] >> 8);
            result[(i << 1) + 1] = (byte) chars[i];
        }
        return result;
    }

    private static String decodeUtf16(byte[] src, int offset, int length) {
        int charCount;
        char[] chars = new char[charCount = length >> 1];
        for (int i = 0; i < charCount; ++i) {
            chars[i] = (char) ((src[offset + (i << 1)] << 8)
                    | (src[offset + (i << 1) + 1] & 0xFF));
        }
        return new String(chars);
    }
}
