package app.settings.registry;

/**
 * 设置项集合，可通过 SettingsLoader.merge 合并
 */
public class SettingsSnapshot extends ItemRegistry {
}
