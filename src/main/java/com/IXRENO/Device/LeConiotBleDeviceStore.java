/*
 * Keeps scanned devices in a map keyed by Bluetooth address. Adding a device whose address is
 * already stored replaces the earlier entry, and removal matches by address rather than by object.
 */
package com.IXRENO.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeConiotBleDeviceStore {
    private final Map<String,LeAR2415BleDevice> mDeviceMap=new HashMap<>();

    public void addDevice(LeAR2415BleDevice device) {
        if(device!=null){
            mDeviceMap.put(device.getDevice().getAddress(),device);
        }
    }

    public void removeDevice(LeAR2415BleDevice device) {
        if(device!=null){
            if(mDeviceMap.containsKey(device.getDevice().getAddress())){
                mDeviceMap.remove(device.getDevice().getAddress());
            }
        }
    }

    public void clear() {
        mDeviceMap.clear();
    }


    /**
     * Hands out the live map, not a copy, so changes made through it change the store.
     */
    public Map<String,LeAR2415BleDevice> getDeviceMap(){
        return mDeviceMap;
    }

    public List<LeAR2415BleDevice> getDeviceList(){
        // Copying into a new list lets the sort run without touching the map, and the list comes
        // back ordered by address, ignoring case.
        List<LeAR2415BleDevice> devices=new ArrayList<>(mDeviceMap.values());
        Collections.sort(devices, new Comparator<LeAR2415BleDevice>() {
            @Override
            public int compare(LeAR2415BleDevice o1, LeAR2415BleDevice o2) {
                return o1.getDevice().getAddress().compareToIgnoreCase(o2.getDevice().getAddress());
            }
        });
        return devices;
    }
}
