/*
 * Decides once, on a background thread, whether the device is an Android box, and keeps the answer
 * for later reads. getInstance lazily creates the one shared object. initInBackThread works out
 * the flag and marks the object as initialised. isCurrDeviceInAndroidBox hands inited to
 * AnyValueCheckers.throwIfFalse before returning the flag, so reads belong after initialisation.
 * The answer is true only when the platform reports Android and the eth0 MAC lookup returns a
 * non-empty string.
 */
package com.fm.lib.utils;

import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AndroidBoxDefiner {

    /********************************** REGION WITH FIELDS ********************************************/

    private static final String TAG = AndroidBoxDefiner.class.getName();

    /**
     * Set only at the end of initInBackThread, so a later call skips detection and keeps the first
     * answer.
     */
    private final AtomicBoolean inited = new AtomicBoolean(false);
    private final AtomicBoolean currDeviceInAndroidBox = new AtomicBoolean();

    /********************************** REGION WITH METHOD - THAT WORK WITH INSTANCE ********************************************/

    private static final AtomicReference<AndroidBoxDefiner> instance = new AtomicReference<AndroidBoxDefiner>(null);

    /**
     * The AtomicReference also serves as the lock, so threads racing on the first call all get the
     * same object.
     */
    public static AndroidBoxDefiner getInstance() {
        AndroidBoxDefiner result = null;
        synchronized (instance) {
            result = instance.get();
            if(result == null) {
                result = new AndroidBoxDefiner();
                instance.set(result);
            }
        }
        return result;
    }

    /**
     *    Hide constructor because this is single class
     */
    private AndroidBoxDefiner() {

    }

    /********************************** REGION WITH PUBLIC  METHODS ********************************************/

    // IMPORTANT - this method must be run in background thread
    public void initInBackThread(IAppLogger appLogger) throws Throwable {
        ThreadType.checkNoVisualThread();

        if(!inited.get()) {
            // Reset to false first, so a non-Android platform or an empty MAC address leaves the
            // answer false.
            currDeviceInAndroidBox.set(false);
            boolean isAndroid = Provider.getPlatformWrapper().getVisualUtils().isAndroid();
            if(isAndroid) {
                // a readable eth0 MAC address marks the device as an Android box
                String macAddress = SystemUtils.getMacAddreesIfIhasRootForEth0AsSafe(appLogger);
                boolean noEmpty = !StringUtils.isEmpty(macAddress);
                if(noEmpty) {
                    currDeviceInAndroidBox.set(true);
                }
            }

            String message = String.format("AndroidBoxDefiner: inited value = %s", currDeviceInAndroidBox.get());
            appLogger.logError(TAG, message, null);

            inited.set(true);
        }

    }

    public boolean isCurrDeviceInAndroidBox() throws Throwable {
        AnyValueCheckers.throwIfFalse(inited.get());
        return  currDeviceInAndroidBox.get();
    }

}
