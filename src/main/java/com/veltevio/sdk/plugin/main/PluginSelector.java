/*
 * Decides which plugin package the SDK runs, using three records stored through GPSDKPluginInfo:
 * new, current and last. If the new record passes both availability checks it is promoted: current
 * moves to last, the old last file is deleted, new becomes current and the new slot is emptied.
 * Otherwise the current record is used if it passes; if not, the code falls back in order to an SD
 * card backup, then the last version, then the package shipped in assets. installPlugin then
 * unpacks the chosen package's dex entries and native libraries into the plugin directories.
 */
package com.veltevio.sdk.plugin.main;

import com.veltevio.sdk.plugin.config.FilePath;
import com.veltevio.sdk.plugin.model.GPSDKPluginInfo;
import com.veltevio.sdk.plugin.util.AssetsUtils;
import com.veltevio.sdk.plugin.util.LogTool;
import com.veltevio.sdk.plugin.util.ToastUtils;
import com.veltevio.sdk.plugin.util.UnZipUtils;
import com.veltevio.sdk.plugin.util.FileUtils;
import com.veltevio.sdk.plugin.util.ApplicationUtils;
import com.veltevio.sdk.plugin.main.utils.SoLibManager;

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
    public GPSDKPluginInfo resolveCurrentPlugin() {
        // 检测是否有下载成功的插件需要进行更新
        GPSDKPluginInfo latest = GPSDKPluginInfo.getNewGPSDKPluginInfoFromSp();

        LogTool.i("GPSDK_PLUGIN_Update", "检测是否更新了APK" + latest.isInfoAvalible() + ", " + latest.isSafeAvalible());

        GPSDKPluginInfo pluginInfo;
        // A downloaded update is promoted only when both checks pass; if either fails, the code
        // goes to the else branch and this branch's record changes are skipped.
        if (latest.isInfoAvalible() && latest.isSafeAvalible()) {
            LogTool.i("GPSDK_PLUGIN_Update", "更新的版本已经下载完成，使用最新的版本，并且将当前版本置放到上次版本，删除上次版本");

            LogTool.i("GPSDK_PLUGIN_Update", "新包版本：" + latest.getVersion());

            // 更新操作，当前版本设置上次版本
            GPSDKPluginInfo current = GPSDKPluginInfo.getCurGPSDKPluginInfoFromSp();
            GPSDKPluginInfo previous = GPSDKPluginInfo.getLastGPSDKPluginInfoFromSp();
            LogTool.i("GPSDK_PLUGIN_Update", "保存当前到上次");
            // Only a current record that passes isInfoAvalible is shifted into the last slot;
            // otherwise last is not rewritten here.
            if (current.isInfoAvalible()) {
                GPSDKPluginInfo.saveLastGPSDKPluginInfoFromSp(current);
            } else {
                LogTool.i("GPSDK_PLUGIN_Update", "当前信息不合法，代表不是更新，而是回滚造成的");
            }
            // 删除上次文件
            LogTool.i("GPSDK_PLUGIN_Update", "删除上次文件");
            // previous was read before the save above, so this deletes the file of the version
            // being dropped, not the one just moved into last.
            FileUtils.deleteFile(previous.getPath());
            LogTool.i("GPSDK_PLUGIN_Update", "保存最新的到当前");
            GPSDKPluginInfo.saveCurGPSDKPluginInfoFromSp(latest);
            // 将最新的设置为空
            LogTool.i("GPSDK_PLUGIN_Update", "清空最新");
            // Saving an empty record clears the new slot, so the next call takes the else branch
            // unless another download fills it again.
            GPSDKPluginInfo.saveNewGPSDKPluginInfoFromSp(new GPSDKPluginInfo());
            // The promoted record is filled from its own package file before return, the same step
            // the valid-current branch performs.
            latest.readInfoFromPlugin(latest.getPath());
            pluginInfo = latest;
        } else {
            // 没有更新，则检测当前版本的插件dex是否有效，无效则依次尝试从sd卡恢复、回滚到上次版本、使用assets里面的版本
            pluginInfo = GPSDKPluginInfo.getCurGPSDKPluginInfoFromSp();
            LogTool.i("GPSDK_PLUGIN_Update", "没有更新的APK" +
                    ", 检测当前版本是否合法，当前版本：" + pluginInfo.getVersion() + ", " + pluginInfo.getPath());

            if (pluginInfo.isInfoAvalible() && pluginInfo.isSafeAvalible()) {
                // 当前版本合法
                pluginInfo.readInfoFromPlugin(pluginInfo.getPath());
            } else {
                // 当前版本不合法
                FileUtils.deleteFile(pluginInfo.getPath());
                // 尝试从sd卡恢复
                LogTool.i("GPSDK_PLUGIN_Update", "当前版本不合法，尝试从SD卡恢复版本");
                // Each fallback returns null on failure, which chains to the next one.
                pluginInfo = restoreFromSdCardBackup(pluginInfo);

                if (pluginInfo == null) {
                    // 从SD卡恢复无效，尝试回滚到上次版本
                    LogTool.i("GPSDK_PLUGIN_Update", "从SD卡备份恢复失败，回滚到上个版本");
                    pluginInfo = rollbackToPrevious();

                    if (pluginInfo == null) {
                        // 上次版本不合法，拷贝assets里面的dex
                        LogTool.i("GPSDK_PLUGIN_Update", "上一版本不合法，回滚到assets里面的版本");
                        // restoreFromAssets never returns null, so the method's result is never
                        // null, though it may fail the checks.
                        pluginInfo = restoreFromAssets();
                        // 如果assets也无法使用GPSDK不能正常使用
                    }
                }
            }
        }

        return pluginInfo;
    }

    // 从SD卡恢复
    private GPSDKPluginInfo restoreFromSdCardBackup(GPSDKPluginInfo currentPlugin) {
        GPSDKPluginInfo backup = null;
        try {
            // The backup path and the working path are both derived from the same version string,
            // so this restores exactly the version that just failed.
            backup = new GPSDKPluginInfo(GPSDKPluginInfo.genPluginBackupPath(currentPlugin.getVersion()));
            // 拷贝dex到dex目录
            FileUtils.copyFile(backup.getPath(), GPSDKPluginInfo.genPluginPath(currentPlugin.getVersion()));
            // The record is pointed at the copied working file, so the checks below and later
            // loads use the copy rather than the backup.
            backup.setPath(GPSDKPluginInfo.genPluginPath(currentPlugin.getVersion()));

            // On failure both the copy and the backup are deleted, so the same bad backup is not
            // tried again on the next start.
            if (!backup.isInfoAvalible() || !backup.isSafeAvalible()) {
                FileUtils.deleteFile(backup.getPath());
                FileUtils.deleteFile(GPSDKPluginInfo.genPluginBackupPath(currentPlugin.getVersion()));
                backup = null;
            }
        } catch (Exception e) {
            // Any exception, such as a missing backup during the copy, is treated as no backup and
            // yields null.
            backup = null;
        }

        return backup;
    }

    // 回滚到上一个版本
    private GPSDKPluginInfo rollbackToPrevious() {
        // The last record is re-read from its file before validation, since the stored values
        // alone are not trusted here.
        GPSDKPluginInfo plugin = GPSDKPluginInfo.getLastGPSDKPluginInfoFromSp();

        // 尝试使用上次版本的数据
        plugin.readInfoFromPlugin(plugin.getPath());
        // On success the last version becomes current and the last slot is emptied, so a later
        // failure can only fall back to assets.
        if (plugin.isInfoAvalible() && plugin.isSafeAvalible()) {
            // 上次版本合法设置下当前版本
            GPSDKPluginInfo.saveCurGPSDKPluginInfoFromSp(plugin);
            // 将上次的设置为空
            GPSDKPluginInfo.saveLastGPSDKPluginInfoFromSp(new GPSDKPluginInfo());
        } else {
            // On failure the stored records are left unchanged and null signals the caller to try
            // assets.
            plugin = null;
        }

        return plugin;
    }

    // 回滚到assets版本
    private GPSDKPluginInfo restoreFromAssets() {
        // 拷贝assets里面的插件文件到GPSDK文件夹
        AssetsUtils.copyAssetsDataToSdcard(FilePath.GUOPAN_SDK_PLUGIN_ROOT + File.separator + GPSDKPluginInfo.PLUGIN_INFO_PLUGIN_NAME,
                GPSDKPluginInfo.PLUGIN_INFO_PLUGIN_NAME);
        // 获取临时文件中插件版本
        GPSDKPluginInfo tempInfo = new GPSDKPluginInfo(FilePath.GUOPAN_SDK_PLUGIN_ROOT + File.separator + GPSDKPluginInfo.PLUGIN_INFO_PLUGIN_NAME);

        File dexFile = new File(tempInfo.getPath());
        // The temporary file is then moved to the version-specific path, the same layout
        // genPluginPath gives every installed version.
        dexFile.renameTo(new File(GPSDKPluginInfo.genPluginPath(tempInfo.getVersion())));
        tempInfo.setPath(GPSDKPluginInfo.genPluginPath(tempInfo.getVersion()));

        // The records are saved before validation, so even an assets copy that fails the checks
        // becomes current, and last is emptied.
        GPSDKPluginInfo.saveCurGPSDKPluginInfoFromSp(tempInfo);
        GPSDKPluginInfo.saveLastGPSDKPluginInfoFromSp(new GPSDKPluginInfo());

        // Failure here only shows a toast; the record is still returned to the caller.
        if (!tempInfo.isSafeAvalible() || !tempInfo.isInfoAvalible()) {
            // 拷贝失败，GPSDK不能正常使用
            ToastUtils.show("加载失败，SDK无法正常启动");
        }
        return tempInfo;
    }

    /**
     * 安装指定插件
     * @param pluginInfo 插件信息
     * @return 安装是否成功
     */
    public boolean installPlugin(GPSDKPluginInfo pluginInfo) {
        // The dex directory is deleted and recreated so files from an earlier plugin cannot
        // remain; the opt and lib directories are only created, never cleared.
        FileUtils.deleteFile(FilePath.GUOPAN_SDK_PLUGIN_DEX);
        FilePath.makeRoot(FilePath.GUOPAN_SDK_PLUGIN_DEX);
        FilePath.makeRoot(FilePath.GUOPAN_SDK_PLUGIN_DEX_OPT);
        FilePath.makeRoot(FilePath.GUOPAN_SDK_PLUGIN_DEX_LIB);
        boolean success = true;
        // Each dex entry listed in getDexInfos is extracted from the package; the first failed
        // extraction returns false at once and skips the native library copy.
        for(int i=0; i<pluginInfo.getDexInfos().size(); ++i) {
            if(!UnZipUtils.unZipFiles(new File(pluginInfo.getPath()), FilePath.GUOPAN_SDK_PLUGIN_DEX + File.separator,
                    pluginInfo.getDexInfos().get(i).getDexName(), false).isUpzipSucc) return false;
        }
        SoLibManager.getSoLoader().copyPluginSoLib(ApplicationUtils.getApplication(), pluginInfo.getPath(), FilePath.GUOPAN_SDK_PLUGIN_DEX_LIB);

        // success is never changed, so reaching this line returns true.
        return success;
    }
}
