package com.fenrotix.app.lazymoney.loader;

import android.app.Application;

/**
 * The application: creates the module loader that hands the screens their context, the
 * communication object and storage.
 */
public class ClientApp extends Application {
    private static ModuleLoader _moduleLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        _moduleLoader = new ModuleLoader(this);
    }

    public static ModuleLoader getModuleLoader() {
        return _moduleLoader;
    }
}
