/*
 * Builds player settings for low-latency live playback. It starts from the default options, turns
 * live mode on and looping off, then adds, overrides or removes single entries in the player,
 * codec and format option maps before returning the same object.
 */
package app.config;

import app.player.PlayerOptions;

public class PlayerOptionsFactory {

    public static PlayerOptions create() {
        // Every change below edits this object, so the defaults are replaced only where a key is
        // written again or removed.
        PlayerOptions options = PlayerOptions.createDefaults();
        options.setLive(true);
        options.setHardwareDecode(false);
        options.setLooping(false);
        options.getPlayerOptions().put("mediacodec-all-videos", "1");
        // 媒体H.265参数
        options.getPlayerOptions().put("mediacodec-hevc", "1");

        // 低延迟
        options.getPlayerOptions().put("start-on-prepared", "1");
        options.getCodecOptions().put("skip_frame", "5");
        options.getCodecOptions().remove("skip_loop_filter");// 删除跳过循环滤波选项
        options.getPlayerOptions().put("max-fps", "30");
        // 移除HTTP相关的格式选项
        options.getFormatOptions().remove("http-detect-range-support");
        options.getFormatOptions().remove("reconnect_streamed");
        options.getFormatOptions().remove("reconnect_delay_max");
        options.getFormatOptions().remove("icy");
        return options;
    }
}
