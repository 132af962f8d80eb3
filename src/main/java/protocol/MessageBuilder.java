package protocol;

import java.io.ByteArrayOutputStream;

/**
 * Builds one message of the top-up and mobile-money servers: type (u16), length (u16), then
 * attributes of id (u16), value length (u16) and value. The length is 4 plus the attribute bytes
 * (the offset where the attributes end), and 4 zero bytes close the message, so a reader that
 * takes the length as the body size reads the attributes and the closing bytes.
 */
public final class MessageBuilder {
    private final int type;
    private ByteArrayOutputStream attributes = new ByteArrayOutputStream();

    public MessageBuilder(int type) {
        this.type = type;
    }

    /** Starts the message afresh. */
    public void init() {
        attributes = new ByteArrayOutputStream();
    }

    public void addStringAttribute(int id, String value) {
        addBytes(id, value == null ? new byte[0] : value.getBytes());
    }

    /** A 4-byte big-endian value. */
    public void addIntAttribute(int id, int value) {
        addBytes(id, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    private void addBytes(int id, byte[] value) {
        writeShort(attributes, id);
        writeShort(attributes, value.length);
        attributes.write(value, 0, value.length);
    }

    public byte[] build() {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        writeShort(message, type);
        writeShort(message, 4 + attributes.size());
        byte[] body = attributes.toByteArray();
        message.write(body, 0, body.length);
        message.write(new byte[4], 0, 4);
        return message.toByteArray();
    }

    /** The wire form of a built message: the same bytes. */
    public static byte[] encode(byte[] message) {
        return message;
    }

    /** Big-endian unsigned 16-bit value at offset. */
    public static int readShort(int offset, byte[] data) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }
}
