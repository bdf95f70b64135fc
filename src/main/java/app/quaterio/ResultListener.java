package app.quaterio;

/**
 * Receives the result of a status check made by QuateRioManager.queryStatus.
 */
public interface ResultListener {

    /**
     * 状态查询结果监听
     */
    void onResult(PrepareResult result);

}
