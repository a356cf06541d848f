package com.veltevio.sdk.plugin.main;

import com.veltevio.sdk.plugin.settings.PluginConfig;
import com.veltevio.sdk.plugin.model.PluginInfo;
import com.veltevio.sdk.plugin.common.AssetExtractor;
import com.veltevio.sdk.plugin.common.DebugLog;
import com.veltevio.sdk.plugin.common.ErrorLog;
import com.veltevio.sdk.plugin.common.FileUnpacker;
import com.veltevio.sdk.plugin.common.FileUtils;
import com.veltevio.sdk.plugin.common.GlobalContext;
import com.veltevio.sdk.plugin.main.registry.PluginRegistry;

import java.io.File;

/**
 * 插件选择器，扫描指定ace路径，选择当前扫描到的插件以及对已存在的插件进行加载
 */

public class PluginSelector {


    /**
     * 选择进行使用的插件
     *
     * @return 返回返回已经选择好的插件信息
     */
    public PluginInfo resolveCurrentPlugin() {
        // 检测是否有下载成功的插件需要进行更新
        PluginInfo latest = PluginInfo.loadLatest();

        // A downloaded update is taken only when it is both present and intact. Otherwise the
        // current record is checked, and the fallbacks run in order: SD card backup, then previous
        // version, then bundled assets.
        DebugLog.log("GPSDK_PLUGIN_Update", "检测是否更新了APK" + latest.isPresent() + ", " + latest.isIntact());

        PluginInfo pluginInfo;
        if (latest.isPresent() && latest.isIntact()) {
            DebugLog.log("GPSDK_PLUGIN_Update", "更新的版本已经下载完成，使用最新的版本，并且将当前版本置放到上次版本，删除上次版本");

            DebugLog.log("GPSDK_PLUGIN_Update", "新包版本：" + latest.getVersion());

            // 更新操作，当前版本设置上次版本
            PluginInfo current = PluginInfo.loadCurrent();
            // Previous must be read before current is saved over it. That way its file path still
            // names the old previous dex that gets deleted below.
            PluginInfo previous = PluginInfo.loadPrevious();
            DebugLog.log("GPSDK_PLUGIN_Update", "保存当前到上次");
            if (current.isPresent()) {
                PluginInfo.savePrevious(current);
            } else {
                DebugLog.log("GPSDK_PLUGIN_Update", "当前信息不合法，代表不是更新，而是回滚造成的");
            }
            // 删除上次文件
            DebugLog.log("GPSDK_PLUGIN_Update", "删除上次文件");
            FileUtils.deleteFile(previous.getFilePath());
            DebugLog.log("GPSDK_PLUGIN_Update", "保存最新的到当前");
            // Current is overwritten only after it has been copied into previous, so the old
            // version stays reachable by rollbackToPrevious.
            PluginInfo.saveAsCurrent(latest);
            // 将最新的设置为空
            DebugLog.log("GPSDK_PLUGIN_Update", "清空最新");
            // An empty PluginInfo clears the latest record, so the next call takes the else branch
            // instead of applying the same update again.
            PluginInfo.saveAsLatest(new PluginInfo());
            latest.setInstalledPath(latest.getFilePath());
            pluginInfo = latest;
        } else {
            // 没有更新，则检测当前版本的插件dex是否有效，无效则依次尝试从sd卡恢复、回滚到上次版本、使用assets里面的版本
            pluginInfo = PluginInfo.loadCurrent();
            DebugLog.log("GPSDK_PLUGIN_Update", "没有更新的APK" +
                    ", 检测当前版本是否合法，当前版本：" + pluginInfo.getVersion() + ", " + pluginInfo.getFilePath());

            if (pluginInfo.isPresent() && pluginInfo.isIntact()) {
                // 当前版本合法
                pluginInfo.setInstalledPath(pluginInfo.getFilePath());
            } else {
                // 当前版本不合法
                FileUtils.deleteFile(pluginInfo.getFilePath());
                // 尝试从sd卡恢复
                DebugLog.log("GPSDK_PLUGIN_Update", "当前版本不合法，尝试从SD卡恢复版本");
                // The broken current file is already deleted. The backup is looked up by the
                // current record's version.
                pluginInfo = restoreFromSdCardBackup(pluginInfo);

                // Null means the backup was missing or not intact, or copying it threw.
                if (pluginInfo == null) {
                    // 从SD卡恢复无效，尝试回滚到上次版本
                    DebugLog.log("GPSDK_PLUGIN_Update", "从SD卡备份恢复失败，回滚到上个版本");
                    pluginInfo = rollbackToPrevious();

                    if (pluginInfo == null) {
                        // 上次版本不合法，拷贝assets里面的dex
                        DebugLog.log("GPSDK_PLUGIN_Update", "上一版本不合法，回滚到assets里面的版本");
                        pluginInfo = restoreFromAssets();
                        // 如果assets也无法使用GPSDK不能正常使用
                    }
                }
            }
        }

        // Never null. After the assets fallback, however, the result can still fail isIntact.
        return pluginInfo;
    }

    // 从SD卡恢复
    private PluginInfo restoreFromSdCardBackup(PluginInfo currentPlugin) {
        PluginInfo backup = null;
        try {
            // The backup is copied into the dex path for the same version, and the record is
            // repointed at that copy. The checks below therefore test the copy, not the backup
            // file.
            backup = new PluginInfo(PluginInfo.getBackupPath(currentPlugin.getVersion()));
            // 拷贝dex到dex目录
            FileUtils.copyFile(backup.getFilePath(), PluginInfo.getDexPath(currentPlugin.getVersion()));
            backup.setFilePath(PluginInfo.getDexPath(currentPlugin.getVersion()));

            // On a failed check both the copy and the backup are deleted, so a later start does
            // not retry the same backup.
            if (!backup.isPresent() || !backup.isIntact()) {
                FileUtils.deleteFile(backup.getFilePath());
                FileUtils.deleteFile(PluginInfo.getBackupPath(currentPlugin.getVersion()));
                backup = null;
            }
        } catch (Exception e) {
            // Any exception, such as a failed copy, counts as no usable backup.
            backup = null;
        }

        return backup;
    }

    // 回滚到上一个版本
    private PluginInfo rollbackToPrevious() {
        PluginInfo plugin = PluginInfo.loadPrevious();

        // 尝试使用上次版本的数据
        plugin.setInstalledPath(plugin.getFilePath());
        // Previous is promoted to current and the previous record is cleared. A second failure
        // then falls through to assets instead of returning to this version.
        if (plugin.isPresent() && plugin.isIntact()) {
            // 上次版本合法设置下当前版本
            PluginInfo.saveAsCurrent(plugin);
            // 将上次的设置为空
            PluginInfo.savePrevious(new PluginInfo());
        } else {
            plugin = null;
        }

        return plugin;
    }

    // 回滚到assets版本
    private PluginInfo restoreFromAssets() {
        // 拷贝assets里面的插件文件到GPSDK文件夹
        AssetExtractor.extract(PluginConfig.ROOT_DIR + File.separator + PluginInfo.TEMP_FILE_NAME,
                PluginInfo.TEMP_FILE_NAME);
        // 获取临时文件中插件版本
        PluginInfo tempInfo = new PluginInfo(PluginConfig.ROOT_DIR + File.separator + PluginInfo.TEMP_FILE_NAME);

        // The extracted temp file is renamed to the dex path for the version read from it, and the
        // record then follows the new path.
        File dexFile = new File(tempInfo.getFilePath());
        dexFile.renameTo(new File(PluginInfo.getDexPath(tempInfo.getVersion())));
        tempInfo.setFilePath(PluginInfo.getDexPath(tempInfo.getVersion()));

        // Records are saved before the integrity check, so even a failing assets copy becomes
        // current with previous cleared. The failure is only logged.
        PluginInfo.saveAsCurrent(tempInfo);
        PluginInfo.savePrevious(new PluginInfo());

        if (!tempInfo.isIntact() || !tempInfo.isPresent()) {
            // 拷贝失败，GPSDK不能正常使用
            ErrorLog.log("加载失败，SDK无法正常启动");
        }
        return tempInfo;
    }

    /**
     * 安装指定插件
     * @param pluginInfo 插件信息
     * @return 安装是否成功
     */
    public boolean installPlugin(PluginInfo pluginInfo) {
        // Staging is deleted and recreated so entries from an earlier install cannot mix with this
        // one.
        FileUtils.deleteFile(PluginConfig.STAGING_DIR);
        PluginConfig.ensureDirectory(PluginConfig.STAGING_DIR);
        PluginConfig.ensureDirectory(PluginConfig.BACKUP_DIR);
        PluginConfig.ensureDirectory(PluginConfig.PLUGIN_DIR);
        boolean success = true;
        // Each listed dex entry is unpacked from the plugin file into staging, and the first
        // failure returns false. With an empty list nothing is unpacked and the plugin is still
        // registered.
        for(int i=0; i<pluginInfo.getDexInfos().size(); ++i) {
            if(!FileUnpacker.unpack(new File(pluginInfo.getFilePath()), PluginConfig.STAGING_DIR + File.separator,
                    pluginInfo.getDexInfos().get(i).getEntryName(), false).success) return false;
        }
        PluginRegistry.getInstance().register(GlobalContext.get(), pluginInfo.getFilePath(), PluginConfig.PLUGIN_DIR);

        return success;
    }
}
