/*
 * Fetches a real state reply from a type 0x25 LedControllerStandIn over the network and checks
 * what CommandBuilder.ResponseParser.parseState reads from it. It then feeds the parser a copy
 * with its checksum byte changed, a copy one byte short and a copy one byte long. The controller
 * is stopped in finally, so a failed assertion does not leave it running.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.LedControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @Test
    public void stateReplyParsesAndDamagedRepliesAreRejected() throws Exception {
        LedControllerStandIn device = new LedControllerStandIn("127.0.1.11", 0x25).start();
        try {
            byte[] reply = DeviceQueryHelper.sendCommandWithResponse(device.getIp(), CommandBuilder.buildStateCommand(), 3000).getValue();
            DeviceStateInfoBase state = CommandBuilder.ResponseParser.parseState(reply);
            assertEquals(0x25, state.getMode());
            assertEquals(5, state.getScene());
            assertTrue(state.isPowerOn());
            assertEquals(0x61, state.getStatusFlag());

            // The cases imply a 14-byte reply: index 13 is the checksum byte, and the lengths 13
            // and 15 are each one byte off.
            byte[] wrongChecksum = reply.clone();
            wrongChecksum[13]++;
            assertNull(CommandBuilder.ResponseParser.parseState(wrongChecksum));
            assertNull(CommandBuilder.ResponseParser.parseState(Arrays.copyOf(reply, 13)));
            assertNull(CommandBuilder.ResponseParser.parseState(Arrays.copyOf(reply, 15)));
        } finally {
            device.stop();
        }
    }
}
