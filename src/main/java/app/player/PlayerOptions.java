/*
 * Holds player settings as three string-to-string maps, one per category key, plus looping, live
 * and hardware-decode flags. The two factories build a general preset and a low-latency live
 * preset. Callers read each map through its getter and can pass it on or edit it further.
 */
package app.player;

import java.util.HashMap;

public class PlayerOptions {

    public static final String OPT_CATEGORY_PLAYER = "OPT_CATEGORY_PLAYER";
    public static final String OPT_CATEGORY_CODEC = "OPT_CATEGORY_CODEC";
    public static final String OPT_CATEGORY_FORMAT = "OPT_CATEGORY_FORMAT";

    /**
     * These flags are kept separate from the maps, and both factories leave them at these
     * defaults; only the setters change them.
     */
    public boolean live = false;
    public boolean hardwareDecode = false;
    public boolean looping = false;

    // 按分类存储的选项
    public HashMap<String, HashMap<String, String>> optionCategories = new
            HashMap<>();

    // 创建默认配置
    public static PlayerOptions createDefaults() {
        PlayerOptions options = new PlayerOptions();


        // 初始化分类存储
        HashMap<String, String> playerOptions = new HashMap<>();
        HashMap<String, String> codecOptions = new HashMap<>();
        HashMap<String, String> formatOptions = new HashMap<>();
        // The maps are registered before they are filled, so the puts that follow land in the
        // stored maps through these same references.
        options.optionCategories.put(OPT_CATEGORY_PLAYER, playerOptions);
        options.optionCategories.put(OPT_CATEGORY_CODEC, codecOptions);
        options.optionCategories.put(OPT_CATEGORY_FORMAT, formatOptions);


        // 播放设置

        playerOptions.put("start-on-prepared", "0");// 准备好后，不自动播放

        // 视频解码优化
        codecOptions.put("skip_loop_filter", "0"); // 是否跳过环路滤波
        codecOptions.put("skip_frame", "0"); // 是否跳过解码

        // 网络层优化
        formatOptions.put("http-detect-range-support", "0");// 不检测 Range 支持
        formatOptions.put("reconnect_streamed", "1");  // 启用流媒体重连
        formatOptions.put("reconnect_delay_max", "1");  // 最大重连延迟1
        formatOptions.put("icy", "0"); // 关闭 ICY 元数据
        return options;
    }

    // 创建直播配置
    public static PlayerOptions createLive() {
        PlayerOptions options = new PlayerOptions();

        // Each factory builds its own fresh maps, so editing one preset never affects the other.
        // The same key can carry different values, for example reconnect_delay_max is "1" in the
        // default preset and "100" here.
        HashMap<String, String> playerOptions = new HashMap<>();
        HashMap<String, String> codecOptions = new HashMap<>();
        HashMap<String, String> formatOptions = new HashMap<>();
        options.optionCategories.put(OPT_CATEGORY_PLAYER, playerOptions);
        options.optionCategories.put(OPT_CATEGORY_FORMAT, formatOptions);
        // The order differs from createDefaults, but that has no effect because values are looked
        // up by key in a HashMap.
        options.optionCategories.put(OPT_CATEGORY_CODEC, codecOptions);
        // ===== 播放层优化 =====

        // 启用低延迟模式
        playerOptions.put("packet-buffering", "0");
        playerOptions.put("infbuf", "1");// 无限缓冲
        playerOptions.put("an", "1"); // 不处理音频
        playerOptions.put("framedrop", "1"); // 丢帧优化
        playerOptions.put("live-optimize", "1"); // 直播优化

        playerOptions.put("max-read-error", "1"); // 最大读取错误为1
        playerOptions.put("max-cached-duration", "2000"); // 最大缓存时长 2 秒
        // ===== 编解码优化 =====

        codecOptions.put("tune", "zerolatency");
        codecOptions.put("preset", "ultrafast");


        // ===== TS流专用优化 =====
        formatOptions.put("flush_packets", "1");    // 确保及时刷新写入
        // TS流重连机制
        formatOptions.put("reconnect_streamed", "1");
        formatOptions.put("reconnect", "1");
        formatOptions.put("reconnect_delay_max", "100");
        formatOptions.put("analyzeduration", "1000000"); // 1 秒（微秒）
        return options;
    }

    public HashMap<String, String> getCodecOptions() {
        // The stored map itself is returned, so edits change these options.
        return optionCategories.get(OPT_CATEGORY_CODEC);
    }

    /**
     * Like the codec getter, this returns the stored map itself. It returns null if that category
     * key has been removed from the public optionCategories map.
     */
    public HashMap<String, String> getFormatOptions() {
        return optionCategories.get(OPT_CATEGORY_FORMAT);
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isHardwareDecode() {
        return hardwareDecode;
    }

    /**
     * Returns the stored player map, so any puts made on the result change this options object.
     */
    public HashMap<String, String> getPlayerOptions() {
        return optionCategories.get(OPT_CATEGORY_PLAYER);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setHardwareDecode(boolean hardwareDecode) {
        this.hardwareDecode = hardwareDecode;
    }

}
