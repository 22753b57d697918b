package se.zalvivex.booster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.zalvivex.booster.impl.message.RegisterMsg;
import se.zalvivex.booster.types.EndpointAddress;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.boostermanagement.BoosterManagementProtocol;
import se.zalvivex.boostermanagement.protobuf.ReportExecCmd;
import se.zalvivex.boostermanagement.protobuf.RequestExecCmd;

class WireFormatTest {

    @Test
    void execCommandRoundTripsThroughAnEndpointMessage() throws Exception {
        RequestExecCmd request = RequestExecCmd.newBuilder().setCmd("show peers").build();
        ProtobufMessage sent = new ProtobufMessage(0x01000002, new int[] {0x02000001},
                (short) 3, (short) 50, request);

        ProtobufMessage received = (ProtobufMessage) ProtobufMessage.FACTORY.createMessage(sent.toByteArray());
        assertEquals(0x01000002, received.getSender());
        assertArrayEquals(new int[] {0x02000001}, received.getReceivers());
        assertTrue(received.isa((short) 3, (short) 50));
        assertEquals("show peers", RequestExecCmd.parseFrom(received.getCodedInputStream()).getCmd());

        ReportExecCmd report = ReportExecCmd.newBuilder().setCmd("show peers").setSuccess(true).setResult("no peers").build();
        ProtobufMessage answer = new ProtobufMessage(0x02000001, new int[] {0x01000002},
                (short) 3, (short) 51, report);
        ProtobufMessage back = new ProtobufMessage(answer.toByteArray());
        assertEquals("no peers", ReportExecCmd.parseFrom(back.getCodedInputStream()).getResult());
    }

    @Test
    void nodeMessageIsFramedAndReadBack() {
        VNodeAddress address = VNodeAddress.createVNodeAddress("127.0.0.1", 8688);
        RegisterMsg msg = new RegisterMsg(address, "!guid-1", "127.0.0.1:9000", Set.of("highTie", "BoosterName=a"));
        byte[] frame = msg.toByteArray();

        assertArrayEquals(NodeMsg.MAGIC, java.util.Arrays.copyOf(frame, 4));
        assertEquals(frame.length, NodeMsg.getMessageSize(frame));
        assertEquals(1002, NodeMsg.getMessageCode(frame));
        RegisterMsg read = new RegisterMsg(frame, null);
        assertEquals("20", read.getName());
        assertEquals(8688, read.getAddress().getPort());
        assertEquals("!guid-1", read.getToken());
        assertEquals("127.0.0.1:9000", read.getRealm());
        assertEquals(Set.of("highTie", "BoosterName=a"), read.getTags());
    }

    @Test
    void endpointAddressWithNoAddressIsWrittenAndReadBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new EndpointAddress(VNodeAddress.NO_ADDRESS, 7).write(new DataOutputStream(bytes));
        EndpointAddress read = EndpointAddress.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertSame(VNodeAddress.NO_ADDRESS, read.getAddress());
        assertEquals(7, read.getId());
    }
}
