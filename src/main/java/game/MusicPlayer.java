/*
 * Plays MIDI resources through one shared MIDP Player from getInstance, using each TRACK_ constant
 * minus one as an index into trackPaths. play loads a track only when nothing is currently
 * started, so a request made while another track is playing is dropped, not queued.
 * setEnabled(false) blocks later play calls and stops the current one, and media errors are
 * swallowed so sound never interrupts the caller.
 */
package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音乐播放器类
 * 管理BGM播放，支持循环、停止和开关控制
 */
public class MusicPlayer {

	/** 轨道 /res/normal.mid */
	public static final byte TRACK_NORMAL = 1;
	/** 轨道 /res/mp1.mid */
	public static final byte TRACK_MP1 = 2;
	/** 轨道 /res/mp2.mid */
	public static final byte TRACK_MP2 = 4;
	/** 轨道 /res/mp3.mid */
	public static final byte TRACK_MP3 = 3;
	/** 按钮音效轨道 */
	public static final byte TRACK_BUTTON = 5;
	/** 循环播放的轨道 /res/mtgs-40.mid */
	public static final byte TRACK_MTGS = 6;
	/** 轨道 /res/random.mid */
	public static final byte TRACK_RANDOM = 7;

	/** 音乐资源路径数组 */
	private String[] trackPaths = {
		"/res/normal.mid", "/res/mp1.mid", "/res/mp3.mid",
		"/res/mp2.mid", "/res/button.mid", "/res/mtgs-40.mid",
		"/res/random.mid"
	};

	/** 当前播放器 */
	private Player player;
	/** 是否启用音乐 */
	private boolean enabled;
	/** 单例实例 */
	private static MusicPlayer instance;

	/**
	 * 私有构造函数
	 */
	private MusicPlayer() {
		// Music starts switched on; only setEnabled turns it off.
		enabled = true;
	}

	/**
	 * 获取单例实例
	 * @return MusicPlayer实例
	 */
	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}

	/**
	 * 播放指定轨道
	 *
	 * @param track 轨道ID (TRACK_xxx常量)
	 */
	public void play(int track) {
		if (!enabled) return;

		try {
			// 正在播放时不打断当前音乐
			if (player != null && player.getState() == Player.STARTED) {
				return;
			}

			// 关闭之前的播放器
			if (player != null) {
				player.close();
				player = null;
			}

			// 加载资源
			InputStream is = getClass().getResourceAsStream(trackPaths[track - 1]);

			if (is != null) {
				player = Manager.createPlayer(is, "audio/midi");
				if (player != null) {
					// 设置循环: MTGS循环 (-1), 其它播放一次 (1)
					if (track == TRACK_MTGS) {
						player.setLoopCount(-1);
					} else {
						player.setLoopCount(1);
					}
					player.start();
				}
			}
		} catch (Exception e) {
			// 音乐播放失败不影响游戏
		}
	}

	/**
	 * 停止当前播放
	 */
	public void stop() {
		try {
			if (player != null) {
				// Stopping without closing keeps the player; the next play sees it is no longer
				// STARTED and closes it before loading a new one.
				player.stop();
			}
		} catch (Exception e) {
			// 忽略
		}
	}

	/**
	 * 设置音乐开关
	 *
	 * @param enabled true=启用，false=禁用
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!this.enabled) {
			stop();
		}
	}
}
