/*
 * Runs startup in a fixed order: it first stores the four device codes from AppConstants against
 * the application, then runs AppSetup with the same application context.
 */
package app.startup;

import app.config.AppConstants;
import app.core.activity.DeviceConfig;
import app.dr.util.AppHolder;
import app.setup.AppSetup;

public class AppInitializer {

    public static void initialize() {
        // 设置设备配置信息
        DeviceConfig.saveConfig(
                AppHolder.getApplication(),
                AppConstants.productCode,
                AppConstants.firmwareCode,
                AppConstants.hardwareCode,
                AppConstants.modelCode
        );


        // 使用应用上下文完成其余初始化
        AppSetup.init(AppHolder.getApplication());
    }
}
