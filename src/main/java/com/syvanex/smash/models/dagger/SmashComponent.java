/*
 * Declares the injection graph, scoped as @Singleton and backed by SmashModule. It has one inject
 * method per class whose fields it fills, plus a getter for the HeaderInterceptor.
 */
package com.syvanex.smash.models.dagger;

import com.syvanex.smash.controllers.LoginActivity;
import com.syvanex.smash.controllers.MainActivity;
import com.syvanex.smash.controllers.SplashScreenActivity;
import com.syvanex.smash.controllers.UploadService;
import com.syvanex.smash.models.helpers.TransferUploadHelper;
import com.syvanex.smash.models.interceptors.HeaderInterceptor;
import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.CredentialManager;
import com.syvanex.smash.models.managers.DomainManager;
import com.syvanex.smash.models.managers.ServicesManager;
import com.syvanex.smash.models.managers.WebClient;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = SmashModule.class)
public interface SmashComponent {

  void inject(HeaderInterceptor headerInterceptor);

  void inject(Config config);

  void inject(CredentialManager credentialManager);

  void inject(DomainManager domainManager);

  void inject(ServicesManager servicesManager);

  void inject(WebClient webClient);

  void inject(TransferUploadHelper transferUploadHelper);

  void inject(UploadService uploadService);

  void inject(SplashScreenActivity splashScreenActivity);

  void inject(LoginActivity loginActivity);

  void inject(MainActivity mainActivity);

  /**
   * SmashModule calls this through SmashApp.getComponent() to add the header interceptor while
   * building each OkHttp client.
   */
  HeaderInterceptor getHeaderInterceptor();

}
