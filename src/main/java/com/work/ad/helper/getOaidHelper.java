/*
 * Reads the OAID from OaidService, stores it in InfoBean and then passes it to the caller's
 * AppIdsUpdater, all on the calling thread.
 */
package com.work.ad.helper;

import android.content.Context;

import com.phone.oaid.OaidService;
import com.work.ad.InfoBean;

/**
 * 向系统的 OAID 服务获取 OAID，保存到 InfoBean 后回调
 */
public class getOaidHelper {

    public interface AppIdsUpdater {
        void OnIdsAvalid(String oaid);
    }

    private final AppIdsUpdater appIdsUpdater;

    public getOaidHelper(AppIdsUpdater appIdsUpdater) {
        this.appIdsUpdater = appIdsUpdater;
    }

    public void getDeviceIds(Context context) {
        String oaid = OaidService.getOaid(context);
        // The value is stored before the callback, so the listener can already read it from
        // InfoBean.
        InfoBean.getInstance().setOaid(oaid);
        appIdsUpdater.OnIdsAvalid(oaid);
    }
}
