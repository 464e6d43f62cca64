/*
 * Runs once when the app process starts: it turns StartupConfig on, then gives the application
 * context to ToastUtil and ApiClient.
 */
package valsalor.com.base;

import android.app.Application;

import com.startup.config.StartupConfig;

import valsalor.com.util.ApiClient;
import valsalor.com.util.ToastUtil;

/**
 * 全局应用实例对象
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        StartupConfig.setEnabled(true);
        ToastUtil.init(getApplicationContext());
        ApiClient.init(getApplicationContext());
    }
}
