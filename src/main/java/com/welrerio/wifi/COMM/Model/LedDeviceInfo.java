/*
 * Describes one LED controller reached on the local network or through a remote service: its
 * identity, firmware, local and remote reachability, and its light state. The static helpers
 * choose or filter devices from lists. setState builds the state subclass matching deviceType on
 * the first call and copies into it afterwards, so initialize has to set deviceType before the
 * first setState. The wiring type is saved in SettingsStore under the unique id and, for type
 * 0x25, mirrored into the state's sub-mode. Equality and hashing go by uniqueId alone.
 */
package com.welrerio.wifi.COMM.Model;

import com.welrerio.wifi.Common.SettingsStore;
import welrerio.wifi.library.model.DeviceModel;

import java.util.ArrayList;

public class LedDeviceInfo implements java.io.Serializable {
    public enum Connection_status{
          Connection_status_Connecting
        , Connection_status_OnLine_Local
        , Connection_status_OnLine_RemoteOnly
        , Connection_status_OffLine
    }

    public enum Connection_Local_status{
          Connection_Local_status_NotFound
        , Connection_Local_status_Connecting
        , Connection_Local_status_Connected
        , Connection_Local_status_Failed
    }

    public enum Connection_Remote_status{
          Connection_Remote_status_NotFound
        , Connection_Remote_status_OnLine
        , Connection_Remote_status_OffLine
    }

    String ipAddress;
    int deviceType = 0x0;                                                   //设备类型
    int version = 0;                                                        //设备固件版本
    String deviceName, uniqueId, model;                                     //设备名称，设备 Unique ID，设备 model
    public Connection_Local_status localStatus = Connection_Local_status.Connection_Local_status_NotFound;
    public Connection_Remote_status remoteStatus = Connection_Remote_status.Connection_Remote_status_NotFound;
    /**
     * retryCount starts at 3, and initialize sets it back to 3.
     */
    public int errorCode = 0x0, retryCount = 3;

    /**
     * Prefers the first device with a local connection, then the first one online remotely; a null
     * or empty list, or no match, gives null.
     */
    public static LedDeviceInfo findAvailableDevice(ArrayList<LedDeviceInfo> devices) {
        LedDeviceInfo device = null;

        if(devices != null && devices.size() > 0) {
            for (LedDeviceInfo i : devices) {
                if (i.localStatus == Connection_Local_status.Connection_Local_status_Connected){
                    device = i;
                    break;
                }
            }
            if(device == null){
                for (LedDeviceInfo i : devices) {
                    if (i.remoteStatus == Connection_Remote_status.Connection_Remote_status_OnLine){
                        device = i;
                        break;
                    }
                }
            }
        }

        return device;
    }

    /**
     * A real type matches itself, and the group codes 300, 301 and 302 match sets of real types.
     * For example 0x33 matches 301 but not 300, and 302 accepts only 0x35 and 0x25.
     */
    public static boolean isTypeCompatible(LedDeviceInfo deviceInfo, int deviceType) {
        boolean compatible = false;

        if (deviceType == deviceInfo.getDeviceType()) {
            compatible = true;
        } else if (deviceType == 300) {
            if (deviceInfo.getDeviceType() == 0x44 || deviceInfo.getDeviceType() == 0x04 || deviceInfo.getDeviceType() == 0x54 || deviceInfo.getDeviceType() == 0x35 || deviceInfo.getDeviceType() == 0x25) {
                compatible = true;
            }
        } else if (deviceType == 301) {
            if (deviceInfo.getDeviceType() == 0x44 || deviceInfo.getDeviceType() == 0x04 || deviceInfo.getDeviceType() == 0x33 || deviceInfo.getDeviceType() == 0x54 || deviceInfo.getDeviceType() == 0x35 || deviceInfo.getDeviceType() == 0x25) {
                compatible = true;
            }
        } else if (deviceType == 302) {
            if (deviceInfo.getDeviceType() == 0x35 || deviceInfo.getDeviceType() == 0x25) {
                compatible = true;
            }
        }

        return compatible;
    }

    /**
     * Accepts the same three model names as isHfModelName plus any name starting with HF-A11, but
     * reads the name from a DeviceModel.
     */
    public static boolean isSupportedHfModel(DeviceModel deviceModel) {
        return "HF-LPB100-ZJ002".equals(deviceModel.getModel())
            || "HF-LPB100-ZJ001".equals(deviceModel.getModel())
            || "HF-LPB100-ZJ011".equals(deviceModel.getModel())
            || deviceModel.getModel().startsWith("HF-A11");
    }

    /**
     * Keeps list order; a device connected locally and online remotely reports local in
     * getConnectionStatus, so it lands here and not in filterRemoteOnly.
     */
    public static ArrayList<LedDeviceInfo> filterLocalOnline(ArrayList<LedDeviceInfo> deviceInfos) {
        ArrayList<LedDeviceInfo> devices = new ArrayList<>();
        for (LedDeviceInfo i : deviceInfos) {
            if (i.getConnectionStatus() == Connection_status.Connection_status_OnLine_Local) {
                devices.add(i);
            }
        }
        return devices;
    }

    /**
     * 53 is 0x35, the type setState maps to the bulb RGBCW state.
     */
    public static boolean isBublRgbcwType(int deviceType) {
        return deviceType == 53;
    }

    public static ArrayList<LedDeviceInfo> filterRemoteOnly(ArrayList<LedDeviceInfo> deviceInfos) {
        ArrayList<LedDeviceInfo> devices = new ArrayList<>();
        for (LedDeviceInfo i : deviceInfos) {
            if (i.getConnectionStatus() == Connection_status.Connection_status_OnLine_RemoteOnly) {
                devices.add(i);
            }
        }
        return devices;
    }

    public static boolean isSpecialModelName(String model) {
        return model.equalsIgnoreCase("HF-LPB100-ZJ2001") || model.startsWith("AK001-ZJ2") || model.equalsIgnoreCase("HF-A11-ZJ201");
    }

    /**
     * An empty list gives false; otherwise every device must be type 33 (0x21) or 82 (0x52), the
     * two types setState maps to the brightness and CCT states.
     */
    public static boolean allBrightnessOrCct(ArrayList<LedDeviceInfo> devices) {
        if (devices.size() == 0) {
            return false;
        }

        for (LedDeviceInfo i : devices) {
            if (i.getDeviceType() != 33 && i.getDeviceType() != 82) {
                return false;
            }
        }

        return true;
    }

    public static boolean isHfModelName(String deviceName) {
        return "HF-LPB100-ZJ002".equals(deviceName)
            || "HF-LPB100-ZJ001".equals(deviceName)
            || "HF-LPB100-ZJ011".equals(deviceName)
            || deviceName.startsWith("HF-A11");
    }

    /**
     * Returns 0 when nothing has been saved for this uniqueId.
     */
    public int getWiringType() {
        return SettingsStore.getInstance().getInt(uniqueId + "_WiringType", 0);
    }

    /**
     * For type 0x25 the state built by setState is DeviceStateInForRGBWCCTBoth, so the cast
     * reaches its setSubMode; before the first setState only the saved value changes.
     */
    public void setWiringType(int wiringType){
        SettingsStore.getInstance().saveInt(uniqueId + "_WiringType", wiringType);
        if(getDeviceType() == 0x25 && state != null){
            ((DeviceStateInForRGBWCCTBoth)state).setSubMode(wiringType);
        }
    }

    DeviceStateInfoBase state;
    public void initialize(int deviceType, int version, String model){
        this.deviceType = deviceType;
        this.version = version;
        this.model = model;
        this.retryCount = 3;
    }

    /**
     * Later calls copy into the existing object, so its type and sub-mode stay. The first call
     * picks a subclass from deviceType, and any unlisted type keeps the passed object itself.
     */
    public void setState(DeviceStateInfoBase _state){
        if (this.state != null) {
            this.state.copyFrom(_state);
        } else {
            if (deviceType == 0x44 || deviceType == 0x54) {
                state = new DeviceStateInForBulbRGBW(_state);
            } else if (deviceType == 0x04) {
                state = new DeviceStateInForRGBWBoth(_state);
            } else if (deviceType == 0x33) {
                state = new DeviceStateInForRGB(_state);
            }
            else if (isBublRgbcwType(deviceType)) {
                state = new DeviceStateInForBublRGBCW(_state);
            }
            else if (deviceType == 0x25) {
                state = new DeviceStateInForRGBWCCTBoth(getWiringType(), _state);

                // For type 0x25, a scene of 2 or more with a speed other than 0x20 and 0x21
                // carries the wiring in speed. Values 0..7 are saved as given, and anything else,
                // including the negative bytes from values above 0x7F, resets it to 0. For example
                // speed 5 saves wiring type 5 and sets subMode 5 on the new state.
                if(state.scene >= 2 && state.speed != 0x20 && state.speed != 0x21){
                    if(state.speed >= 0 && state.speed <= 7){
                        setWiringType(state.speed);
                    }
                    else{
                        setWiringType(0);
                    }
                }
            }
            else if (deviceType == 0x21) {
                state = new DeviceStateInForBrightness(_state);
            }
            else if (deviceType == 0x52) {
                state = new DeviceStateInForCCT(_state);
            }
            else if (deviceType == 0xA1) {
                state = new DeviceStateInForRGBSymphony(_state);
            }
            else {
                state = _state;
            }
        }
    }

    public void setIpAddress(String _ip) { ipAddress = _ip; }

    public DeviceStateInfoBase getState(){
        return state;
    }

    public void setDeviceName(String _name) { deviceName = _name;  }

    public void setUniqueId(String _uniqueId) { uniqueId = _uniqueId; }

    public boolean isOnline(){
        return getConnectionStatus() == Connection_status.Connection_status_OnLine_Local || getConnectionStatus() == Connection_status.Connection_status_OnLine_RemoteOnly;
    }

    /**
     * Local connecting counts as Connecting only while the remote side is not online; with remote
     * online it becomes RemoteOnly. A local connection wins over any remote status, and local
     * Failed or NotFound with remote not online gives OffLine.
     */
    public Connection_status getConnectionStatus(){
        Connection_status status = Connection_status.Connection_status_OffLine;

        if(localStatus == Connection_Local_status.Connection_Local_status_Connecting && remoteStatus != Connection_Remote_status.Connection_Remote_status_OnLine){
            status = Connection_status.Connection_status_Connecting;
        }
        else if(localStatus == Connection_Local_status.Connection_Local_status_Connected){
            status = Connection_status.Connection_status_OnLine_Local;
        }
        else if(localStatus != Connection_Local_status.Connection_Local_status_Connected && remoteStatus == Connection_Remote_status.Connection_Remote_status_OnLine){
            status = Connection_status.Connection_status_OnLine_RemoteOnly;
        }

        return status;
    }

    public String getIpAddress(){ return ipAddress; }

    /**
     * Two devices are equal when their unique ids match, including both being null; no other field
     * counts.
     */
    @Override
    public boolean equals(Object o) { //判断两个是否相同
        boolean equal = true;

        if (this == o) {
            equal = true;
        }
        else{
            if(o == null){
                equal = false;
            }
            else if (!(o instanceof LedDeviceInfo)) {
                equal = false;
            }
            else{
                LedDeviceInfo device = (LedDeviceInfo) o;
                String ownId = getUniqueId();
                if(ownId == null ? device.getUniqueId() != null : !ownId.equals(device.getUniqueId())){
                    equal = false;
                }
            }
        }

        return equal;
    }

    public int getDeviceType(){
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Hashes only uniqueId, matching what equals compares.
     */
    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    public String getModel() {
        return model;
    }

    public int getRetryCount(){
        return retryCount;
    }

    public int getVersion() {
        return version;
    }

    public boolean isLpb100Model() {
        return model.startsWith("HF-LPB100-");
    }

    public boolean isAkModel() {
        return model.startsWith("AK");
    }

    public boolean isSpecialModel() {
        return isSpecialModelName(model);
    }

    public boolean isBrightnessOrCctType() {
        return deviceType == 33 || deviceType == 82;
    }

    /**
     * Types 37 (0x25), 51 (0x33), 4 and 161 (0xA1) get the endpoint on port 8806, and every other
     * type gets the one on port 8805.
     */
    public String getServerEndpoint() {
        return deviceType == 37
            || deviceType == 51
            || deviceType == 4
            || deviceType == 161
            ? "TCP,8806,control.server.example"
            : "TCP,8805,main.server.example";
    }
}
