package welrerio.wifi.library.model;

/**
 * A module as its discovery reply describes it: "ip,MAC,model", for example
 * "192.168.1.20,B4E842123250,AK001-ZJ2101".
 */
public class DeviceModel {
    private String ip;
    private String macAddress;
    private String model;

    /**
     * Returns null unless the reply has three comma-separated fields with a non-empty IP and MAC.
     * The model may be empty.
     */
    public static DeviceModel parse(String reply) {
        String[] fields = reply.trim().split(",", -1);
        if (fields.length != 3 || fields[0].trim().isEmpty() || fields[1].trim().isEmpty()) {
            return null;
        }
        DeviceModel deviceModel = new DeviceModel();
        deviceModel.ip = fields[0].trim();
        deviceModel.macAddress = fields[1].trim();
        deviceModel.model = fields[2].trim();
        return deviceModel;
    }

    public String getIp() {
        return ip;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModel() {
        return model;
    }
}
