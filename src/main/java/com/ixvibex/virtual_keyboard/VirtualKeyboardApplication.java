/*
 * Keeps a static reference to the application object, assigned in onCreate after the base class
 * has initialised, and exposes it through getInstance.
 */
package com.ixvibex.virtual_keyboard;

import com.ixvibex.core.CoreApplication;

public class VirtualKeyboardApplication extends CoreApplication {

    private static VirtualKeyboardApplication vkApplicationInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        vkApplicationInstance = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static VirtualKeyboardApplication getInstance() {
        return vkApplicationInstance;
    }
}
