/*
 * Loads the SDK's asset properties file once into a process-wide singleton and answers key lookups
 * from it. initProperties must run before getBasicConfigValue returns anything; until then, or
 * after a failed read, every lookup gives null. Both methods lock the one instance, so a lazy load
 * and a read cannot interleave.
 */
package com.talnenix.commonsdk.base.utils;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 读取sdk配置文件 assets/talnenix_config.properties
 */
public class TalnenixPropertiesUtils {
    private static final String TAG = "TalnenixPropertiesUtils";
    private static final String CONFIG_FILE_NAME = "talnenix_config.properties";
    private static final TalnenixPropertiesUtils INSTANCE = new TalnenixPropertiesUtils();

    private Properties mProperties;

    public static TalnenixPropertiesUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The file ships inside the apk and cannot change while the process runs, so it is read
     * once; the Application and PermissionActivity both call this.
     */
    public synchronized void initProperties(Context context) {
        // Once a load has succeeded, later calls do nothing; after a failure mProperties stays
        // null, so the next call tries the file again.
        if (mProperties != null) {
            return;
        }
        try (InputStream in = context.getAssets().open(CONFIG_FILE_NAME)) {
            Properties properties = new Properties();
            // The file is read as UTF-8 through a reader, because Properties.load(InputStream)
            // would assume ISO-8859-1 and garble non-Latin values.
            properties.load(new InputStreamReader(in, "UTF-8"));
            // The map is published only after a complete load, so a half-read file is never seen
            // by lookups.
            mProperties = properties;
        } catch (Throwable throwable) {
            LogUtils.e(TAG, "读取配置文件失败 " + CONFIG_FILE_NAME + ": " + throwable);
        }
    }

    /**
     * @return the value, or null when the key is absent or the file was not read
     */
    public synchronized String getBasicConfigValue(String key) {
        return mProperties == null ? null : mProperties.getProperty(key);
    }
}
