/*
 * Wraps a shared device state for display and editing, reading its bytes as unsigned values and
 * reusing the blue byte as a temperature whose unit is chosen by the fahrenheit flag.
 */
package com.welrerio.wifi.COMM.Model;

public class DeviceStateView {
    DeviceStateInfoBase state = null;

    public DeviceStateView(DeviceStateInfoBase _state) {
        state = _state;
    }

    public int getSpeed(){
        return state.speed & 0xFF;
    }

    public void setRed(int red){
        state.red = (byte)red;
    }

    public int getDelay(){
        return state.delay & 0xFF;
    }

    public void setGreen(int green){
        state.green = (byte)green;
    }

    public DeviceStateInfoBase getState(){
        return state;
    }

    /**
     * 设置显示单位（华氏度、摄氏度）
     * @param fahrenheit 0：摄氏度 1：华氏度
     * */
    public void setFahrenheit(int fahrenheit){
        // Any value other than 1 selects Celsius.
        if(fahrenheit == 1){
            state.fahrenheit = 0x01;
        } else {
            state.fahrenheit = 0x00;
        }
    }

    /**
     * For example red stored as -1 masks to 255 and gives 1.0.
     */
    public float getRedRatio() {
        return (float)(state.red & 0xFF) / 255f;
    }

    public float getGreenRatio() {
        return (float)(state.green & 0xFF) / 255f;
    }

    public int getTemperature(){
        // blue is read signed as Celsius; with the flag set, 25 becomes 32 + 45 = 77.
        return state.fahrenheit == 0x01 ? Math.round(32 + state.blue * 1.8f) : state.blue;
    }

    public int getWarmWhite(){
        return state.warmWhite & 0xFF;
    }

    public String getUnitSymbol() {
        return state.fahrenheit == 0x01 ? "℉" : "℃";
    }
}
