/*
 * Static lookup tables tie the two-letter reader model codes to integer device-type codes, and
 * those codes to display names and upper-case parameter strings; getDeviceName reads the
 * display-name table.
 */
package com.vallanor.impay.cswiper;

import com.vallanor.impay.utils.LogUtil;

import java.util.HashMap;

/**
 * 刷卡器解析类
 */
public class DeviceTool {
    /**
     * Same seven codes as the keys of hashDeviceTypes, in a fixed order.
     */
    public static String[] types = {"cz", "ca", "ea", "iz", "iy", "mz", "ia"};
    public static HashMap<String, Integer> hashDeviceTypes = new HashMap<String, Integer>() {
        {
            put("cz", 8197);
            put("ca", 8193);
            put("ea", 8196);
            put("iz", 8198);
            put("iy", 8199);
            put("mz", 8200);
            put("ia", 8201);
        }
    };
    public static HashMap<Integer, String> deviceTypeMap = new HashMap<Integer, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(8197, "CZ型刷卡器");
            // 8193 and 8201 share this display name, while deviceTypeParameter still tells them
            // apart as CA and IA.
            put(8193, "CA/IA型刷卡器");
            put(8196, "EA型刷卡器");
            put(8198, "IZ型刷卡器");
            put(8199, "IY型刷卡器");
            put(8200, "MZ型刷卡器");
            put(8201, "CA/IA型刷卡器");
        }
    };
    public static HashMap<Integer, String> deviceTypeParameter = new HashMap<Integer, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(8197, "CZ");
            put(8193, "CA");
            put(8196, "EA");
            put(8198, "IZ");
            put(8199, "IY");
            put(8200, "MZ");
            put(8201, "IA");
        }
    };
    public static int[] swiperTypeOrders = {8193, 8199,
            8197, 8198};

    /**
     * 根据deviceType获取刷卡器型号
     */
    public String getDeviceName(int deviceType) {
        String name = deviceTypeMap.get(deviceType);
        LogUtil.printError("device type:" + deviceType + "  device name:" + name);
        return name;
    }

}
