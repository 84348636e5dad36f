/*
 * Supplies the app's Context, its private SharedPreferences and OkHttp clients to the component,
 * all derived from the Context given at construction.
 */
package com.syvanex.smash.models.dagger;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvanex.smash.SmashApp;
import com.syvanex.smash.models.data.SharedStorage;
import com.syvanex.smash.models.interceptors.AuthAPIInterceptor;
import com.syvanex.smash.models.interceptors.VersionAPIInterceptor;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;

@Module
public class SmashModule {

  private Context mContext;

  public SmashModule(Context context) {
    mContext = context;
  }

  @Provides
  @Singleton
  Context provideAppContext() {
    return mContext;
  }

  @Provides
  @Singleton
  SharedPreferences provideSharedPreferences() {
    return SharedStorage.getPrivateShared(mContext);
  }

  /**
   * Unscoped, so every call builds a new client. Interceptors run in the order added: header, then
   * version, then auth. SmashApp.getComponent() must already return the component when this runs.
   */
  @Provides
  OkHttpClient provideOkhttpClient() {
    return new OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .addInterceptor(SmashApp.getComponent().getHeaderInterceptor())
        .addInterceptor(new VersionAPIInterceptor())
        .addInterceptor(new AuthAPIInterceptor())
        .build();
  }
}
