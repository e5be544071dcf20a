package com.fenrotix.app.lazymoney.loader;

import android.content.Context;

import com.com.moneymaker.app.framework.CommunicationBase;
import com.com.moneymaker.app.framework.Storage;

/**
 * Holds the app-wide parts: the application context, storage and the communication object.
 */
public class ModuleLoader {
    private final Context _context;
    private final Storage _storage;
    private final CommunicationBase _communication;

    public ModuleLoader(Context context) {
        _context = context;
        _storage = new Storage(context);
        _communication = new CommunicationBase(context, _storage);
    }

    public Context getContext() {
        return _context;
    }

    public Storage getStorage() {
        return _storage;
    }

    public CommunicationBase getCommunication() {
        return _communication;
    }
}
