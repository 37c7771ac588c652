package app.packet;

import static org.junit.Assert.assertEquals;

import app.globals.AppGlobals;

import org.junit.Test;

public class PacketTest {
    @Test
    public void valueGoesIntoTheFrameLittleEndianAndComesBack() {
        AppGlobals.INSTANCE.sequence = 5;
        Packet packet = new Packet((byte) 52, 0x1122334455667788L);
        assertEquals("0xFFFF34058877665544332211EEEEEE", packet.toString());
        assertEquals(0x1122334455667788L, packet.getPayloadValue());
        assertEquals(6, AppGlobals.INSTANCE.sequence);

        Packet floatPacket = new Packet((byte) 52, 1.5f);
        assertEquals(Float.floatToIntBits(1.5f), floatPacket.getPayloadValue());
    }
}
