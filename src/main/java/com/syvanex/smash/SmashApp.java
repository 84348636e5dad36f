package com.syvanex.smash;

import android.app.Application;

import com.syvanex.smash.models.dagger.DaggerSmashComponent;
import com.syvanex.smash.models.dagger.SmashComponent;
import com.syvanex.smash.models.dagger.SmashModule;

/**
 * The application: builds the Dagger component that every activity, the service and the
 * interceptors draw on, before any of them starts.
 */
public class SmashApp extends Application {

    private static SmashComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        component = DaggerSmashComponent.builder()
                .smashModule(new SmashModule(this))
                .build();
    }

    public static SmashComponent getComponent() {
        return component;
    }
}
