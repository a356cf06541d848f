/*
 * Chooses which plugin package to run and prepares its code for loading. getPluginInfo first looks
 * for a downloaded "new" record; if it is valid it becomes current, the previous current record
 * moves to the "last" slot, the old last file is deleted and the new slot is cleared. Otherwise it
 * checks the current plugin and, if that fails, recovers in a fixed order: the backup copy for the
 * same version, then the last record, then the package bundled in assets. unZipDex takes the
 * chosen record, extracts each listed dex into a freshly emptied dex folder and copies the native
 * libraries.
 */
package com.veltevio.sdk.plugin.main;

import com.veltevio.sdk.plugin.config.FilePath;
import com.veltevio.sdk.plugin.main.utils.SoLibManager;
import com.veltevio.sdk.plugin.model.GPSDKPluginInfo;
import com.veltevio.sdk.plugin.util.ApplicationUtils;
import com.veltevio.sdk.plugin.util.AssetsUtils;
import com.veltevio.sdk.plugin.util.FileUtils;
import com.veltevio.sdk.plugin.util.LogTool;
import com.veltevio.sdk.plugin.util.SPCenter;
import com.veltevio.sdk.plugin.util.ToastUtils;
import com.veltevio.sdk.plugin.util.UnZipUtils;

import java.io.File;

public class GPSDKPluginUpdate {

	private static final String TAG = "GPSDK_PLUGIN_Update";

	/**
	 * Returns the record to run; every branch ends with a record, because the assets fallback
	 * never returns null.
	 */
	public GPSDKPluginInfo getPluginInfo() {
		GPSDKPluginInfo pluginInfo = GPSDKPluginInfo
				.getNewGPSDKPluginInfoFromSp();
		LogTool.i(TAG,
				"检测是否更新了APK" + pluginInfo.isInfoAvalible() + ", "
						+ pluginInfo.isSafeAvalible());
		// Both the info and the safety check must pass before a download is promoted; otherwise
		// the stored new record is ignored and the current one is checked instead.
		if (pluginInfo.isInfoAvalible() && pluginInfo.isSafeAvalible()) {
			LogTool.i(TAG, "更新的版本已经下载完成，使用最新的版本，并且将当前版本置放到上次版本，删除上次版本");
			LogTool.i(TAG, "新包版本：" + pluginInfo.getVersion());

			GPSDKPluginInfo curPlugin = GPSDKPluginInfo
					.getCurGPSDKPluginInfoFromSp();
			GPSDKPluginInfo lastPlugin = GPSDKPluginInfo
					.getLastGPSDKPluginInfoFromSp();

			LogTool.i(TAG, "保存当前到上次");
			// Only a valid current record is copied into the last slot, so an invalid one never
			// becomes a rollback target.
			if (curPlugin.isInfoAvalible()) {
				// only the current plugin is avalible, we copy it as last
				// plugin.
				GPSDKPluginInfo.saveLastGPSDKPluginInfoFromSp(curPlugin);
			} else {
				LogTool.i(TAG, "当前信息不合法，代表不是更新，而是回滚造成的");
			}

			LogTool.i(TAG, "删除上次文件");
			// lastPlugin was read before the save above, so this deletes the file of the older
			// last record, not the one just moved into that slot.
			FileUtils.deleteFile(lastPlugin.getPath());

			LogTool.i(TAG, "保存最新的到当前");
			GPSDKPluginInfo.saveCurGPSDKPluginInfoFromSp(pluginInfo);

			LogTool.i(TAG, "清空最新");
			// Storing an empty record in the new slot makes the next start take the else branch
			// unless another download is recorded.
			GPSDKPluginInfo.saveNewGPSDKPluginInfoFromSp(new GPSDKPluginInfo());

			pluginInfo.readInfoFromPlugin(pluginInfo.getPath());
		} else {
			GPSDKPluginInfo curPlugin = GPSDKPluginInfo
					.getCurGPSDKPluginInfoFromSp();

			LogTool.i(TAG, "没有更新的APK, 检测当前版本是否合法，当前版本："
					+ curPlugin.getVersion() + ", " + curPlugin.getPath());

			// The failing current file is deleted before recovery starts, so its path is left free
			// for the copy made from the backup.
			if (!curPlugin.isInfoAvalible() || !curPlugin.isSafeAvalible()) {
				FileUtils.deleteFile(curPlugin.getPath());

				LogTool.i(TAG, "当前版本不合法，尝试从SD卡恢复版本");

				// Backup and last recovery return null on failure, which moves on to the next
				// source; the assets step is the final one.
				GPSDKPluginInfo backPlugin = retrivePluginFromBackup(curPlugin);
				if (backPlugin == null) {
					LogTool.i(TAG, "从SD卡备份恢复失败，回滚到上个版本");
					GPSDKPluginInfo lastPlugin = retrivePluginFromLast();
					if (lastPlugin == null) {
						LogTool.i(TAG, "上一版本不合法，回滚到assets里面的版本");
						GPSDKPluginInfo strangePlugin = retrivePluginFromAssets();
						pluginInfo = strangePlugin;
					} else {
						pluginInfo = lastPlugin;
					}
				} else {
					pluginInfo = backPlugin;
				}
			} else {
				pluginInfo = curPlugin;
				pluginInfo.readInfoFromPlugin(pluginInfo.getPath());
			}
		}
		return pluginInfo;
	}

	/**
	 * Copies the backup for the current record's version into the data plugin path and points the
	 * record there. If the result fails either check, both the data copy and the backup are
	 * deleted. Any exception, such as a missing backup file, also gives null.
	 */
	private GPSDKPluginInfo retrivePluginFromBackup(GPSDKPluginInfo curPlugin) {
		GPSDKPluginInfo backPlugin = null;

		// try to retrive plugin from sd card.
		try {
			// search the backup plugin file.
			backPlugin = new GPSDKPluginInfo(
					GPSDKPluginInfo.genPluginBackupPath(curPlugin.getVersion()));

			// copy back to data folder.
			FileUtils.copyFile(backPlugin.getPath(),
					GPSDKPluginInfo.genPluginPath(curPlugin.getVersion()));

			// change path.
			backPlugin.setPath(GPSDKPluginInfo.genPluginPath(curPlugin
					.getVersion()));

			if (!backPlugin.isInfoAvalible() || !backPlugin.isSafeAvalible()) {
				FileUtils.deleteFile(backPlugin.getPath());
				FileUtils
						.deleteFile(GPSDKPluginInfo
								.genPluginBackupPath(curPlugin.getVersion()));

				backPlugin = null;
			}

		} catch (Exception ex) {
			backPlugin = null;
		}

		return backPlugin;
	}

	/**
	 * On success the last record becomes current and the last slot is cleared, so the same version
	 * is not offered as a rollback again.
	 */
	private GPSDKPluginInfo retrivePluginFromLast() {
		GPSDKPluginInfo lastPlugin = GPSDKPluginInfo
				.getLastGPSDKPluginInfoFromSp();
		lastPlugin.readInfoFromPlugin(lastPlugin.getPath());

		if (!lastPlugin.isInfoAvalible() || !lastPlugin.isSafeAvalible()) {
			lastPlugin = null;
		} else {
			GPSDKPluginInfo.saveCurGPSDKPluginInfoFromSp(lastPlugin);
			GPSDKPluginInfo.saveLastGPSDKPluginInfoFromSp(new GPSDKPluginInfo());
		}
		return lastPlugin;
	}

	/**
	 * Copies the bundled package to the plugin root under its fixed name, builds a record from it,
	 * then renames the file to the path for its version.
	 */
	private GPSDKPluginInfo retrivePluginFromAssets() {

		AssetsUtils.copyAssetsDataToSdcard(FilePath.GUOPAN_SDK_PLUGIN_ROOT
				+ File.separator
				+ GPSDKPluginInfo.PLUGIN_INFO_PLUGIN_NAME, GPSDKPluginInfo.PLUGIN_INFO_PLUGIN_NAME);

		GPSDKPluginInfo strangePlugin = new GPSDKPluginInfo(
				FilePath.GUOPAN_SDK_PLUGIN_ROOT
						+ File.separator
						+ GPSDKPluginInfo.PLUGIN_INFO_PLUGIN_NAME);
		// The record is built from the root path first because its version is needed to work out
		// the target path of the rename.
		File strangePluginFile = new File(strangePlugin.getPath());
		strangePluginFile.renameTo(new File(GPSDKPluginInfo.genPluginPath(strangePlugin.getVersion())));

		strangePlugin.setPath(GPSDKPluginInfo.genPluginPath(strangePlugin.getVersion()));

		GPSDKPluginInfo.saveCurGPSDKPluginInfoFromSp(strangePlugin);
		GPSDKPluginInfo.saveLastGPSDKPluginInfoFromSp(new GPSDKPluginInfo());
		
		// An invalid bundled package is still saved as current and returned; only a toast is
		// shown.
		if (!strangePlugin.isSafeAvalible() || !strangePlugin.isInfoAvalible()){
			ToastUtils.show("加载失败，SDK无法正常启动");
		}

		return strangePlugin;
	}

	/**
	 * Copies a package from a fixed external-storage path to its versioned path and writes the
	 * current path and version directly under string keys.
	 */
	private GPSDKPluginInfo copyPluginFromSdcard() {

		GPSDKPluginInfo strangePlugin = new GPSDKPluginInfo("/sdcard/"
				+ GPSDKPluginInfo.PLUGIN_INFO_PLUGIN_NAME);

		FileUtils.copyFile("/sdcard/"
				+ GPSDKPluginInfo.PLUGIN_INFO_PLUGIN_NAME,
				GPSDKPluginInfo.genPluginPath(strangePlugin.getVersion()));
		strangePlugin.setPath(GPSDKPluginInfo.genPluginPath(strangePlugin
				.getVersion()));

		SPCenter.putString("PLUGIN_INFO_CUR_PATH",
				GPSDKPluginInfo.genPluginPath(strangePlugin
						.getVersion()));
		SPCenter.putString("PLUGIN_INFO_CUR_VERSION",
				strangePlugin.getVersion());

		return strangePlugin;
	}

	/**
	 * 解压dex
	 * 
	 * @return true：解压完毕，false:解压失败
	 */
	public boolean unZipDex(GPSDKPluginInfo pluginInfo) {
		// The dex folder is deleted first so dex files from an earlier plugin do not remain; the
		// opt and lib folders are only created, not emptied.
		FileUtils.deleteFile(FilePath.GUOPAN_SDK_PLUGIN_DEX);
		FilePath.makeRoot(FilePath.GUOPAN_SDK_PLUGIN_DEX);
		FilePath.makeRoot(FilePath.GUOPAN_SDK_PLUGIN_DEX_OPT);
		FilePath.makeRoot(FilePath.GUOPAN_SDK_PLUGIN_DEX_LIB);
		// 解压
		for (int i = 0; i < pluginInfo.getDexInfos().size(); i++) {
			UnZipUtils.UpZipResult unzipConfigResult = UnZipUtils.unZipFiles(new File(
					pluginInfo.getPath()),
					FilePath.GUOPAN_SDK_PLUGIN_DEX + File.separator, pluginInfo.getDexInfos().get(i).getDexName(), false);
			// Returns on the first dex that fails to extract; files already extracted stay in
			// place.
			if (!unzipConfigResult.isUpzipSucc)
				return false;

		}

		// 复制so库

		SoLibManager
				.getSoLoader()
				.copyPluginSoLib(
						ApplicationUtils.getApplication(),
						pluginInfo
								.getPath(),
						FilePath.GUOPAN_SDK_PLUGIN_DEX_LIB);

		// The native-library copy returns no result that is checked here, so true means every
		// listed dex was extracted.
		return true;
	}

}
