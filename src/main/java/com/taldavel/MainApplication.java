package com.taldavel;

import android.app.Application;

import branch.BranchIO;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.zenlavo.nucleus.securestore.SecureKeystorePackage;
import com.zenlavo.reactnative.couchbase.CouchbasePackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  public static final Companion Companion = new Companion();
  private static MainApplication instance;

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(new RNTaldaVelPackage(), new CouchbasePackage(), new SecureKeystorePackage());
    }
  };
  private BranchIO branchIO;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    branchIO = new BranchIO();
    t6.c_2.initialize(this);
    OkHttpClientProvider.setOkHttpClientFactory(new CertTransparencyInterceptor());
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load();
    }
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  public BranchIO getBranchIO() {
    return branchIO;
  }

  public static final class Companion {
    public MainApplication getInstance() {
      return instance;
    }
  }
}
