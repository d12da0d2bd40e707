package com.soltavex.tungsten.common.mysql;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * One MySQL wire packet: a 3-byte payload length, a 1-byte sequence number
 * and the payload. A packet read from a stream has a read cursor over its
 * payload; a packet built by the server side grows as values are put into it
 * and is written with {@link #write(OutputStream, byte)}.
 */
public class MySQLPacket
{
    private static Logger    logger         = Logger.getLogger(MySQLPacket.class);

    /** Largest payload of a single packet; a longer one continues in the next. */
    public static final int  MAX_DATA_LENGTH = 0xFFFFFF;

    private byte[]           data;
    private int              length;
    private int              position       = 0;
    private final byte       packetNumber;

    /**
     * Creates an empty packet to be filled with the put methods.
     */
    public MySQLPacket()
    {
        this.data = new byte[64];
        this.length = 0;
        this.packetNumber = 0;
    }

    /**
     * Creates a packet holding the given payload, with the cursor at its
     * start.
     */
    public MySQLPacket(byte packetNumber, byte[] payload)
    {
        this.data = payload;
        this.length = payload.length;
        this.packetNumber = packetNumber;
    }

    /**
     * Reads one packet from the stream.
     * 
     * @param in the stream to read from
     * @param logPacket if true, the packet header is logged at debug level
     * @return the packet, or null when the stream ends before a new packet
     * @throws IOException if reading fails or the stream ends inside a packet
     */
    public static MySQLPacket readPacket(InputStream in, boolean logPacket)
            throws IOException
    {
        // The first length byte is read alone so that a stream ending cleanly between packets can
        // be told apart from one ending inside a packet.
        int first = in.read();
        if (first < 0)
            return null;
        byte[] header = new byte[3];
        readFully(in, header);
        // Little-endian. For example, the bytes 0x05 0x01 0x00 give 5 + 256 = 261.
        int dataLength = first | (header[0] & 0xff) << 8
                | (header[1] & 0xff) << 16;
        // A length of 0 gives an empty payload.
        byte[] payload = new byte[dataLength];
        readFully(in, payload);
        if (logPacket && logger.isDebugEnabled())
            logger.debug("Read packet #" + header[2] + " of " + dataLength
                    + " bytes");
        return new MySQLPacket(header[2], payload);
    }

    private static void readFully(InputStream in, byte[] buffer)
            throws IOException
    {
        int read = 0;
        while (read < buffer.length)
        {
            int n = in.read(buffer, read, buffer.length - read);
            if (n < 0)
                throw new EOFException("Stream ended inside a packet");
            read += n;
        }
    }

    /** Returns the payload length. */
    public int getDataLength()
    {
        return length;
    }

    /** Returns the sequence number of the packet. */
    public byte getPacketNumber()
    {
        return packetNumber;
    }

    /** Returns the number of payload bytes after the cursor. */
    public int getRemainingBytes()
    {
        return length - position;
    }

    /** Returns the next len bytes and moves the cursor past them. */
    public byte[] getBytes(int len)
    {
        byte[] result = Arrays.copyOfRange(data, position, position + len);
        position += len;
        return result;
    }

    /** Returns the next byte as an unsigned value. */
    public int getByte()
    {
        // The mask turns the signed byte into 0..255.
        return data[position++] & 0xff;
    }

    /** Reads a little-endian integer of the given number of bytes. */
    public long getInteger(int bytes)
    {
        long value = 0;
        for (int i = 0; i < bytes; i++)
            value |= (long) (data[position++] & 0xff) << (8 * i);
        return value;
    }

    /** Reads a length-encoded integer (-1 for the NULL marker 0xFB). */
    public long getLengthEncodedInteger()
    {
        int first = getByte();
        if (first < 0xfb)
            return first;
        if (first == 0xfb)
            return -1;
        // 0xfc is followed by 2 bytes, 0xfd by 3, and any other first byte by 8.
        return getInteger(first == 0xfc ? 2 : first == 0xfd ? 3 : 8);
    }

    /** Reads a NUL-terminated UTF-8 string (or up to the end of the payload). */
    public String getNullTerminatedString()
    {
        int start = position;
        while (position < length && data[position] != 0)
            position++;
        String s = new String(data, start, position - start,
                StandardCharsets.UTF_8);
        // Skips the terminator, but does not move past the end when none was found.
        if (position < length)
            position++;
        return s;
    }

    private void ensure(int more)
    {
        if (length + more > data.length)
            data = Arrays.copyOf(data, Math.max(data.length * 2, length
                    + more));
    }

    /** Appends one byte. */
    public MySQLPacket putByte(int b)
    {
        ensure(1);
        data[length++] = (byte) b;
        return this;
    }

    /** Appends the bytes as they are. */
    public MySQLPacket putBytes(byte[] bytes)
    {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, length, bytes.length);
        length += bytes.length;
        return this;
    }

    /** Appends a little-endian integer of the given number of bytes. */
    public MySQLPacket putInteger(long value, int bytes)
    {
        for (int i = 0; i < bytes; i++)
            putByte((int) (value >>> (8 * i)));
        return this;
    }

    /** Appends a length-encoded integer. */
    public MySQLPacket putLengthEncodedInteger(long value)
    {
        if (value >= 0 && value < 0xfb)
            return putByte((int) value);
        if (value >= 0 && value < 0x10000)
            return putByte(0xfc).putInteger(value, 2);
        if (value >= 0 && value < 0x1000000)
            return putByte(0xfd).putInteger(value, 3);
        // Negative values also end up here and are sent as their 8-byte two's complement.
        return putByte(0xfe).putInteger(value, 8);
    }

    /** Appends a length-encoded string, or the NULL marker for null. */
    public MySQLPacket putLengthEncodedString(byte[] bytes)
    {
        if (bytes == null)
            return putByte(0xfb);
        return putLengthEncodedInteger(bytes.length).putBytes(bytes);
    }

    /** Appends a length-encoded UTF-8 string; null is sent as "". */
    public MySQLPacket putLengthEncodedString(String s)
    {
        // Unlike the byte[] form, null here becomes an empty string, not the NULL marker.
        return putLengthEncodedString((s == null ? "" : s)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Appends a UTF-8 string and a NUL byte. */
    public MySQLPacket putNullTerminatedString(String s)
    {
        return putBytes(s.getBytes(StandardCharsets.UTF_8)).putByte(0);
    }

    /**
     * Writes the payload as one packet, or as several when it is too long
     * for one, numbered from packetNumber on. The stream is not flushed.
     * 
     * @return the sequence number of the last packet written
     */
    public byte write(OutputStream out, byte packetNumber) throws IOException
    {
        int offset = 0;
        while (true)
        {
            int chunk = Math.min(length - offset, MAX_DATA_LENGTH);
            // write(int) sends only the low 8 bits, so these three calls give the little-endian
            // length.
            out.write(chunk);
            out.write(chunk >>> 8);
            out.write(chunk >>> 16);
            out.write(packetNumber);
            out.write(data, offset, chunk);
            offset += chunk;
            // A full-size chunk tells the reader that more follows. A payload of exactly 0xFFFFFF
            // bytes therefore ends with an extra empty packet.
            if (chunk < MAX_DATA_LENGTH)
                return packetNumber;
            // The byte wraps from 127 to -128. Only the low 8 bits are written, so the wire
            // numbers run 0x7f, 0x80.
            packetNumber++;
        }
    }
}
