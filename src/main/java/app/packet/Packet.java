/*
 * Builds and parses fixed 15-byte frames: bytes 0–1 are 0xFF start markers, byte 2 the opcode,
 * byte 3 a sequence number, bytes 4–11 an 8-byte little-endian payload and bytes 12–14 0xEE end
 * markers. The opcode constructors fill a frame for sending and stamp it from the shared sequence
 * counter in AppGlobals. addByte assembles a received frame one byte at a time. isValid checks
 * only the array length and the five marker bytes, and it gates getPayload and toString.
 */
package app.packet;

import app.export.ActiveSession;
import app.globals.AppGlobals;

import java.io.Serializable;

public class Packet implements Serializable
{
    public int length = 15; // default value
    public byte [] data = new byte[15]; // 15 bytes of data
    public int index = 0;

    /**
     * Markers are left unset, so isValid is false and toString prints "0xNot a Valid Packet."
     * until addByte fills the frame.
     */
    public Packet()
    {
        for (int i =0; i<length; i++) {
            data[i] = (byte)0x00;
        }
    }

    public Packet(byte opcode)
    {
        for (int i =0; i<length; i++)
        {
            data[i] = (byte)0x00;
        }
        // Also add markers
        setMarkers();

        setOpcode(opcode);

        // Each opcode constructor uses up one sequence number, so a packet that is built but never
        // sent still advances the counter.
        incrementSequence();
    }

    public Packet(byte opcode, float value)
    {
        for (int i =0; i<length; i++)
        {
            data[i] = (byte)0x00;
        }
        // Also add markers
        setMarkers();

        setOpcode(opcode);

        incrementSequence();

        // Convert float to byte array + set payload
        byte [] bytes = new byte[8];
        // Only bytes 4–7 are filled, low byte first, and bytes 8–11 stay 0. Example: 1.0f has bits
        // 0x3F800000, stored as 00 00 80 3F.
        int intValue = Float.floatToIntBits(value);
        for(int i = 0;i<4;i++){
            bytes[i] = (byte)((intValue >> (8*i)) & 0xFF);
        }
        setPayload(bytes);
    }

    public Packet(byte opcode, long value)
    {
        for (int i =0; i<length; i++)
        {
            data[i] = (byte)0x00;
        }
        // Also add markers
        setMarkers();

        setOpcode(opcode);

        incrementSequence();

        // Convert long to a byte array + set payload
        byte [] bytes = new byte[8];
        // The unsigned shift stores all 8 bytes low byte first, so 258 becomes 02 01 00 00 00 00
        // 00 00.
        for(int i = 0;i<8;i++){
            bytes[i] = (byte)((value >>>(8*i)) & 0xFF);
        }
        setPayload(bytes);
    }


    /**
     * index is the next slot to fill: slots 0–1 must be 0xFF, slots 2–12 are taken as they come,
     * and slots 13–14 must be 0xEE. A wrong marker resets index to 0 and drops that byte without
     * re-testing it as a start, leaving earlier bytes in data. Example: FF 00 fails at slot 1.
     * After 15 accepted bytes, index is 15 and the frame is complete.
     */
    public boolean addByte(byte newValue)
    {
        // Check we have a valid message, returns true or false
        if (index > 12)
        {
            // Expect End Marker
            if (newValue != (byte)0xEE)
            {
                index = 0;
                return false;
            }

            data[index] = newValue;
            index++;

            return true;
        }
        else if (index > 1)
        {
            // Don't check start of data
            data[index] = newValue;
            index++;

            return true;
        }
        else{
            // Expect Start Marker
            if (newValue != (byte)0xFF)
            {
                index = 0;
                return false;
            }

            data[index] = newValue;
            index++;

            return true;
        }
    }

    public void setMarkers()
    {
        for (int i = 12; i < 15; i++) {
            data[i] = (byte)0xEE;
        }

        for (int i = 0; i < 2; i++) {
            data[i] = (byte)0xFF;
        }
    }

    public byte getOpcode()
    {
        return data[2];
    }

    public byte [] getPayload()
    {
        byte [] payload = null;
        if(isValid())
        {
            payload = new byte[8];

            for (int i = 0; i < 8; i++)
            {
                payload[i] = data[i+4];
            }
        }

        return payload;
    }

    /**
     * Requires a valid frame, since getPayload returns null otherwise. Each byte is masked with
     * 0xFF to stop sign extension and added low byte first, so 02 01 00... gives 258 and eight
     * 0xFF bytes give -1.
     */
    public long getPayloadValue()
    {
        byte [] payload = getPayload();
        long payloadValue = 0;

        for (int i = 0; i < payload.length; ++i)
        {
            payloadValue  += (long) (payload[i] & 0xFF) << (8 * i);
        }

        return payloadValue;
    }

    public boolean isValid()
    {
        // Check we have a valid message, returns true or false
        if (data.length != 15) {
            // Incorrect length
            return false;
        }
        else if (data[0] != (byte)0xFF) {
            // Incorrect marker
            return false;
        }

        else if (data[1] != (byte)0xFF) {
            // Incorrect marker
            return false;
        }

        else if (data[12] != (byte)0xEE) {
            // Incorrect marker
            return false;
        }
        else if (data[13] != (byte)0xEE) {
            // Incorrect marker
            return false;
        }

        else if (data[14] != (byte)0xEE) {
            // Incorrect marker
            return false;
        }
        else {
            return true;
        }
    }

    public void setOpcode(byte value)
    {
        data[2] = value;
    }

    /**
     * Copies at most 8 bytes into slots 4–11; a shorter array leaves the remaining payload bytes
     * unchanged.
     */
    public void setPayload(byte [] payload)
    {
        int payloadLength = 8;
        if (payload.length < 8)
        {
            payloadLength= payload.length;
        }
        for (int i = 0; i < payloadLength; i++)
        {
            data[i+4] = payload[i];
        }
    }

    /**
     * Stamps the current shared counter and then stores it plus one, so the byte wraps from 127 to
     * -128.
     */
    public void incrementSequence()
    {
        byte sequence = AppGlobals.instance.sequence;

        data[3] = sequence;

        sequence++;

        AppGlobals.instance.sequence = sequence;
    }


    // Print all hex values in packet
    public String toString()
    {
        // ActiveSession.toHex renders each of the 15 bytes in turn after a single 0x prefix.
        StringBuffer sb = new StringBuffer();
        sb.append("0x");
        if(isValid()) {
            for (int i = 0; i < data.length; i++) {
                sb.append(ActiveSession.toHex(data[i]));
            }
        }
        else
            sb.append("Not a Valid Packet.");

        return sb.toString();
    }
}
