package app.quaterio;

/**
 * Receives a PrepareResult whose code QuateRioManager.notifyCallback sets.
 */
public interface BridgeCallback {

    /**
     * 桥接服务结果回调
     */
    void onResult(PrepareResult result);

}
