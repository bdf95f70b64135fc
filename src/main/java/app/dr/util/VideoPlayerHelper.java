/*
 * Checks a video source and, if it passes, applies a fixed set of playback options to an
 * IjkVideoView. configurePlayer starts from the PlayerOptions defaults and overrides its flags. It
 * then adds entries to the player and codec option maps, removes several codec and format keys,
 * and hands the result to the view. It returns false without touching the view when the view or
 * path is null or the source fails isPlayableFile.
 */
package app.dr.util;

import com.quarero.lib.ijkplayer.IjkVideoView;

import java.io.File;

import app.player.PlayerOptions;
import app.core.activity.DrHelper;

/**
 * 视频播放器配置工具类
 */
public class VideoPlayerHelper {
    
    /**
     * 配置视频播放器选项
     * @param videoView 视频播放器视图
     * @param videoPath 视频路径
     * @return 是否配置成功
     */
    public static boolean configurePlayer(IjkVideoView videoView, String videoPath) {
        if (videoView == null || videoPath == null) {
            return false;
        }
        
        // 检查文件是否可播放
        if (!isPlayableFile(videoPath)) {
            return false;
        }
        
        // 创建配置
        PlayerOptions options = PlayerOptions.createDefaults();
        options.setLive(true);
        options.setHardwareDecode(false);
        options.setLooping(false);
        options.getPlayerOptions().put("mediacodec-all-videos", "1");        
        options.getPlayerOptions().put("mediacodec-hevc", "1");       
        options.getPlayerOptions().put("start-on-prepared", "1");        
        options.getPlayerOptions().put("max-fps", "30");        
        options.getCodecOptions().put("skip_frame", "5");          
        // These removals drop whatever the defaults put under these keys before the options reach
        // the view.
        options.getCodecOptions().remove("skip_loop_filter");        
        options.getFormatOptions().remove("http-detect-range-support");        
        options.getFormatOptions().remove("reconnect_streamed");        
        options.getFormatOptions().remove("reconnect_delay_max");        
        options.getFormatOptions().remove("icy");        
        videoView.setCustomConfig(options);
        return true;
    }
    
    /**
     * 检查文件是否可以播放
     * @param filePath 文件路径
     * @return 是否可播放
     */
    public static boolean isPlayableFile(String filePath) {
        // While the callback reports a connection, every path is accepted without further checks,
        // remote URLs included.
        if (DrHelper.getCallback().isConnected()) {
            return true;
        }
        try {
            // Otherwise only existing local files ending in .mp4 or .ts in any letter case pass.
            // For example, an existing /sdcard/A.MP4 passes, while any path starting with http
            // fails.
            if (filePath == null || filePath.startsWith("http")) {
                return false;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
            String lowerCasePath = filePath.toLowerCase();
            return lowerCasePath.endsWith(".mp4") || lowerCasePath.endsWith(".ts");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
