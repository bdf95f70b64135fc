/*
 * Plain data holder filled by QuateRioManager and handed to callbacks and listeners.
 */
package app.quaterio;

import android.content.Intent;

public class PrepareResult {

    /**
     * vpn异常码
     * */
    public int resultCode = 0000;

    /**
     * vpn 拉起申请应用权限弹窗
     * */
    public Intent prepareIntent;

}
