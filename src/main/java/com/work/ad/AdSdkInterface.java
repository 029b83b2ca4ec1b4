package com.work.ad;

/**
 * 初始化回调：initAdConfigSdk 完成时调用 onSuccess
 */
public interface AdSdkInterface {
    void onSuccess();

    void onFailed();
}
