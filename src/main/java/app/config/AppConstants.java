/*
 * Holds mutable static device identification codes, a server host, the app name and a debug flag;
 * AppInitializer reads the four codes.
 */
package app.config;

public class AppConstants {
    // 设备标识
    public static String productCode = "1070";
    public static String firmwareCode = "NT9X";
    public static String hardwareCode = "D046";
    public static String modelCode = "M000";

    // 服务器
    public static String serverHost = "192.168.1.254";

    // 应用信息
    public static String appName = "novatek_wh";
    public static boolean debugEnabled = true;
}
