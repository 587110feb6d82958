/*
 * Supplies the three pieces DeviceStateClient asks for: request bytes, expected reply length and
 * parser. The constructor fixes payload and length from the model's type code. A model with code 0
 * keeps a null payload and length 0, while code 3 gets the state command with a 14-byte reply.
 */
package com.welrerio.wifi.COMM.payload;

import com.welrerio.wifi.COMM.DeviceStateClient;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.DeviceUtil;

public class DeviceStateQuery extends DeviceStateClient {

    byte[] payload = null;
    int responseLength = 0;
    int deviceType = 0;

    public DeviceStateQuery(String ip, LedDeviceInfo deviceInfo) {
        super(ip, deviceInfo);
        deviceType = DeviceUtil.getDeviceTypeCode(deviceInfo.getModel());
        // only type code 3 gets a state query payload
        if(deviceType == 3){
            responseLength = 14;
            payload = CommandBuilder.buildStateCommand();
        }
    }

    @Override
    protected DeviceStateInfoBase parseState(byte[] response) {
        return CommandBuilder.ResponseParser.parseState(response);
    }

    @Override
    protected byte[] buildQuery() {
        return payload;
    }

    @Override
    protected int expectedLength() {
        return responseLength;
    }
}
