/*
 * Gives each device kind a display name and an EndPointType category. The display name can differ
 * from the constant name, for example "Windows Tablet" for WindowsTablet. isMobile is true only
 * for Smartphone and Tablet, the two constants mapped to MOBILE.
 */
package com.evvirex.agentSimulator.simulator;

public enum DeviceType {
    Smartphone ("Smartphone",EndPointType.MOBILE) ,
    Tablet ("Tablet",EndPointType.MOBILE),
    Desktop ("Desktop",EndPointType.WORKSTATION),
    Laptop("Laptop",EndPointType.WORKSTATION),
    WindowsTablet("Windows Tablet",EndPointType.WORKSTATION),
    Server ("Server",EndPointType.SERVER),
    RemoteDevice ("Remote Device",EndPointType.SESSION),
    VirtualDesktop ("Virtual Desktop",EndPointType.WORKSTATION),
    Hypervisor ("Hypervisor",EndPointType.HYPERVISOR);

    private String name;
    private EndPointType endpointType;

    DeviceType(String value, EndPointType endpointType) {
        this.name = value;
        this.endpointType = endpointType;
    }

    public boolean isMobile(){
        return EndPointType.MOBILE.equals(endpointType);
    }

    public EndPointType getEndpointType() {
        return endpointType;
    }

    public  String getName(){
        return this.name;
    }



    /**
     * Matches display names exactly and case-sensitively, so "Windows Tablet" finds WindowsTablet,
     * but "WindowsTablet" or null throws a RuntimeException.
     */
    public static DeviceType getDeviceTypeByName(String name){
        for (DeviceType deviceType: DeviceType.values()) {
            if (deviceType.getName().equals(name)){
                return deviceType;
            }
        }
        throw new RuntimeException("cant determine device type by name:"+name);
    }


}
