/*
 * Downloads an ad configuration as JSON from a remote endpoint, serves single ad entries and a
 * config block out of it, and posts ad events and custom log entries to the same endpoint.
 * Initialization through initAdConfigSdk or setContext stores a Context, caches the version name
 * and two meta ids in InfoBean, opens one SharedPreferences file, and records in vpCode whether a
 * VPN interface, an HTTP proxy, both or neither is present. getADInfo keeps the downloaded text in
 * m_adconfig: on a miss it runs getADInfoOnline on a pool thread, waits 2 s, and falls back to a
 * built-in JSON. Every request builds a query string, URL-encodes it, Base64-encodes it and posts
 * it through httpPost, and the reply is decoded in the reverse order. getChannel and getConfig
 * return "" until isSucceessGetOaid is set by the OAID callback or by the 1.8 s timer in
 * initAdConfigSdk.
 */
package com.work.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.work.ad.helper.LogUtil;
import com.work.ad.helper.getOaidHelper;

import app.nativebridge.NativeConstants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 提供所需加载广告参数及对应服务器地址接口
 */
public class AdConfigUtil {
    /**
     * 程序上下文，使用的是全局Context，故不会引起内存泄漏
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    /**
     * 通过sharePrefs保存数据
     */
    public static SharedPreferences mDDDID_mTable;
    /**
     * Editor on the same preferences file as mDDDID_mTable, so what it writes is what the table
     * later reads; getOAIDAndUUID uses it to persist a UUID, and commit() writes synchronously on
     * the calling thread.
     */
    public static SharedPreferences.Editor mDDDID_Edit;
    /**
     * 广告配置数据
     */
    private static volatile String m_adconfig = "";
    /**
     * OAID获取接口回调成功判断
     */
    private static boolean isSucceessGetOaid = false;
    /**
     * 单例实例
     */
    private static volatile AdConfigUtil instance = null;

    /**
     * Only read in this class and never assigned, so getADInfo always takes its 2 s wait when the
     * cache is empty.
     */
    private static boolean getNetResult = true;
    
    /**
     * Network state sent as the vp parameter of the config request: "0" none, "1" VPN interface
     * only, "2" proxy only, "3" both; it is set only by the two init methods.
     */
    private static String vpCode = "0";

    
    /**
     * 设置上下文
     *
     * @param context
     */
    public static void setContext(Context context) {
        // Unlike initAdConfigSdk, this path does not hand the context to InfoBean and does not
        // start the OAID lookup, but it is the only path that starts the periodic log timer.
        mContext = context;
        // Must follow the assignment above, because setApkInfo reads mContext.
        setApkInfo();
        // Both the table and the editor open the file named by uuidKey, so values committed
        // through the editor are visible through the table.
        mDDDID_mTable = mContext.getSharedPreferences(NativeConstants.uuidKey(), Context.MODE_PRIVATE);
        mDDDID_Edit = mContext.getSharedPreferences(NativeConstants.uuidKey(), Context.MODE_PRIVATE).edit();
        // Either check may run twice. For example, a tun0 interface plus non-empty http.proxyHost
        // and http.proxyPort gives "3"; a tun0 interface alone fails the first test and then
        // passes the second, giving "1".
        if (isDeviceInVPN() && isWifiProxy(context)){
            Log.i("yswwww", "vpn+代理");
            vpCode = "3";
        }else if (isDeviceInVPN()){
            Log.i("yswwww", "vpn");
            vpCode = "1";
        }else if (isWifiProxy(context)){
            Log.i("yswwww", "代理");
            vpCode = "2";
        }else {
            Log.i("yswwww", "正常网络");
            vpCode = "0";
        }
    
        // Starts reporting only once; later calls find the timer already set and do nothing.
        startTimeLogUp();
    }
    
    /**
     * 初始化 AdConfigUtil
     *
     * @param context          Activity或Application 上下文
     * @param adSdkInterface   回调接口
     */
    public static void initAdConfigSdk(final Context context, final AdSdkInterface adSdkInterface) {
        // With a null context the stored state and vpCode stay as they were, yet the OAID request
        // and the delayed callback below still run.
        if (context != null) {
            mContext = context;
            // InfoBean gets the context here before setApkInfo writes the meta ids into it.
            InfoBean.getInstance().setContext(mContext);
            setApkInfo();
            mDDDID_mTable = mContext.getSharedPreferences(NativeConstants.uuidKey(), Context.MODE_PRIVATE);
            mDDDID_Edit = mContext.getSharedPreferences(NativeConstants.uuidKey(), Context.MODE_PRIVATE).edit();
        
            if (isDeviceInVPN() && isWifiProxy(context)){
                Log.i("yswwww", "vpn+代理");
                vpCode = "3";
            }else if (isDeviceInVPN()){
                Log.i("yswwww", "vpn");
                vpCode = "1";
            }else if (isWifiProxy(context)){
                Log.i("yswwww", "代理");
                vpCode = "2";
            }else {
                Log.i("yswwww", "正常网络");
                vpCode = "0";
            }
        }
        try {
            // When the OAID arrives, the config download is started first, and getADInfo blocks
            // this callback's thread for up to 2 s; only after that is the ready flag set.
            getOaidHelper.AppIdsUpdater idsUpdater = new getOaidHelper.AppIdsUpdater() {
                @Override
                public void OnIdsAvalid(String oaid) {
                    getADInfo();
                    isSucceessGetOaid = true;
                }

            };
            getOaidHelper getOaidHelper = new getOaidHelper(idsUpdater);
            // Any failure here is caught, so the delayed callback below is still scheduled and the
            // caller still gets onSuccess.
            getOaidHelper.getDeviceIds(context);
        } catch (Exception e) {
            e.printStackTrace();
        }



        // A Handler needs a Looper on the current thread; a worker thread without one gets a
        // temporary Looper here.
        final boolean ownLooper = Looper.myLooper() == null;
        if (ownLooper) {
            Looper.prepare();
        }

        // After 1800 ms onSuccess fires and the ready flag is set whether or not the OAID callback
        // ever ran, which bounds how long getChannel and getConfig keep returning "".
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // adSdkInterface is dereferenced without a check, so it must be non-null.
                adSdkInterface.onSuccess();
                isSucceessGetOaid = true;
                if (ownLooper) {
                    // quitSafely lets already-queued messages finish, then ends the Looper.loop
                    // call below so initAdConfigSdk can return.
                    Looper.myLooper().quitSafely();
                }
            }
        }, 1800);

        // Only a looper prepared here is run, and the timer above quits it, so this call returns
        // after onSuccess. A thread that already has a looper keeps running its own.
        if (ownLooper) {
            Looper.loop();
        }

    }

    /**
     * 缓存 版本名称以及应用、公司编号
     */
    private static void setApkInfo() {
        // Any exception, such as a missing meta-data key or a value that is too short, jumps to
        // the catch block, and none of the three InfoBean setters runs.
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pkinfo = pm.getPackageInfo(mContext.getPackageName(), 0);
            // versionName can be null if the manifest sets none; uploadCustomizeLog then fails on
            // versionName.isEmpty() and sends nothing.
            String versionName = pkinfo.versionName;

            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Only characters at indexes 6 to 9 are kept; for a value "AAAAAA1234BBBB" the app id
            // is "1234", and the line below takes indexes 10 to 13, giving "BBBB".
            String appId = appInfo.metaData.getString(NativeConstants.appIdMetaKey()).substring(6, 10);
            String companyId = appInfo.metaData.getString(NativeConstants.companyIdMetaKey()).substring(10, 14);

            // These three values become the ap, cp and ve parameters in every request built below.
            InfoBean.getInstance().setMeta_appid(appId);
            InfoBean.getInstance().setMeta_companyid(companyId);
            InfoBean.getInstance().setVersionName(versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据给定广告id返回自己所取配置
     *
     * @param adid 指定广告id
     * @return 渠道配置参数
     */
    public static String getChannel(String adid) {

        // Before the ready flag is set, the caller's thread sleeps 500 ms and gets "", not the
        // default JSON, so callers must treat "" as not ready and ask again.
        if (!isSucceessGetOaid) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return "";
        }
        boolean ck = false;
        // Returned when mContext is null or when the config cannot be parsed, because the catch
        // block keeps whatever ret held.
        String ret = "{\"BW\":\"0\",\"AD\":\"0\",\"FS\":\"0\",\"PB\":\"0\",\"IDS\":[{\"ID\":\"0\",\"EF\":\"0\",\"AP\":\"0\"}],\"RDI\":\"0\",\"DF\":\"0\",\"TI\":\"30\",\"TCT\":\"0\"}";
        try {

            if (null == mContext) {
                throw new IllegalStateException(NativeConstants.notInitializedMessage());
            }

            // Can block for up to 2 s on a cache miss, and may return the built-in fallback
            // config.
            String str = getADInfo();
            JSONObject jsonObject = new JSONObject(str);
            JSONArray jsonArray = jsonObject.getJSONArray("ADList");
            // The loop does not stop at a match, so if several entries share the id, the last one
            // wins.
            for (int i = 0; i < jsonArray.length(); i++) {
                // org.json's getString turns a numeric value such as 97 into "97", so adid must be
                // given in that string form.
                String mid = jsonArray.getJSONObject(i).getString(NativeConstants.adIdField());
                if (mid.equals(adid)) {
                    ck = true;
                    ret = jsonArray.getJSONObject(i).toString();
                }
            }
            // An id missing from the list yields the same default, except BW is "1" instead of
            // "0", which lets callers tell an unknown id from an error.
            if (!ck) {
                ret = "{\"BW\":\"1\",\"AD\":\"0\",\"FS\":\"0\",\"PB\":\"0\",\"IDS\":[{\"ID\":\"0\",\"EF\":\"0\",\"AP\":\"0\"}],\"RDI\":\"0\",\"DF\":\"0\",\"TI\":\"30\",\"TCT\":\"0\"}";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 获取联调配置
     *
     * @return
     */
    public static String getConfig() {

        // Same not-ready rule as getChannel: a 500 ms sleep, then "".
        if (!isSucceessGetOaid) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return "";
        }

        String ret = "{\"LCP\":\"1\",\"ISBE\":\"0\",\"REALX\":\"0\",\"FAKEX\":\"0\",\"SWAPX\":\"0\",\"RDILD\":\"0\"}";
        try {

            if (null == mContext) {
                throw new IllegalStateException(NativeConstants.notInitializedMessage());
            }

            // Parsing the fallback config also succeeds here, since it contains a CONF object.
            String str = getADInfo();
            JSONObject jsonObject = new JSONObject(str);
            // getJSONObject throws when CONF is absent or not an object, and the catch below then
            // restores the default.
            JSONObject jsonConfig = jsonObject.getJSONObject("CONF");
            // The string form of a JSONObject is at least "{}", so an empty CONF is returned as
            // "{}" and not replaced by the default.
            if (!jsonConfig.toString().isEmpty())
                ret = jsonConfig.toString();
        } catch (Exception e) {
            ret = "{\"LCP\":\"1\",\"ISBE\":\"0\",\"REALX\":\"0\",\"FAKEX\":\"0\",\"SWAPX\":\"0\",\"RDILD\":\"0\"}";
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 返回广告配置
     *
     * @return
     */
    public static String getADInfo() {
        // m_adconfig is volatile, so text written by the download thread is seen here without
        // locking; once it is non-empty, no more downloads start.
        if (!TextUtils.isEmpty(m_adconfig)) {
            return m_adconfig;
        }
        //开启线程下载广告配置
        ThreadPoolExecutor pool = new ThreadPoolExecutor(10, 100, 10,
                TimeUnit.MINUTES, new LinkedBlockingDeque<>());
        // The download runs on a new pool per cache miss, and each pool gets this single task.
        pool.execute(new Runnable() {
            @Override
            public void run() {
                getADInfoOnline();
            }
        });
        // The pool's thread ends once the download is done.
        pool.shutdown();


        //等待getADInfoOnline()执行完毕


        if (getNetResult) {
            // The wait is a fixed 2 s and is not joined to the download; a slower download misses
            // this call but still fills the cache for the next one.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(m_adconfig)) {
            return m_adconfig;
        }

        // The fallback is returned but never stored in m_adconfig, so every later call tries the
        // download again.
        return "{\"CONF\":{\"LCP\":\"1\",\"ISBE\":\"0\"},\"ADList\":[{\"ID\":97,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_1\",\"AP\":\"52\",\"EF\":\"1\",\"FR\":\"100\",\"BV\":\"0\"},{\"ID\":\"YOUR_AD_UNIT_ID_2\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"3\",\"TI\":\"0\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":98,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_3\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"4\",\"TI\":\"0\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":100,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"0\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"3\",\"TI\":\"0\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":132,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_4\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"6\",\"TI\":\"0\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":103,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_4\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"2\",\"TI\":\"0\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":104,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_5\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"1\",\"TI\":\"30\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":904,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"0\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"8\",\"TI\":\"0\",\"TCT\":\"1\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":50,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_6\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"4\",\"TI\":\"0\",\"TCT\":\"1\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":51,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_3\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"4\",\"TI\":\"0\",\"TCT\":\"1\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":52,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_3\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"4\",\"TI\":\"0\",\"TCT\":\"1\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":53,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_1\",\"AP\":\"52\",\"EF\":\"1\",\"FR\":\"100\",\"BV\":\"0\"},{\"ID\":\"YOUR_AD_UNIT_ID_2\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"4\",\"TI\":\"0\",\"TCT\":\"1\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":118,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_7\",\"AP\":\"52\",\"EF\":\"1\",\"FR\":\"100\",\"BV\":\"0\"},{\"ID\":\"YOUR_AD_UNIT_ID_8\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"3\",\"TI\":\"0\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":119,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_1\",\"AP\":\"52\",\"EF\":\"1\",\"FR\":\"100\",\"BV\":\"0\"},{\"ID\":\"YOUR_AD_UNIT_ID_2\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"3\",\"TI\":\"0\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":120,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_1\",\"AP\":\"52\",\"EF\":\"1\",\"FR\":\"100\",\"BV\":\"0\"},{\"ID\":\"YOUR_AD_UNIT_ID_2\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"3\",\"TI\":\"0\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":121,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_1\",\"AP\":\"52\",\"EF\":\"1\",\"FR\":\"100\",\"BV\":\"0\"},{\"ID\":\"YOUR_AD_UNIT_ID_2\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"3\",\"TI\":\"0\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":122,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_1\",\"AP\":\"52\",\"EF\":\"1\",\"FR\":\"100\",\"BV\":\"0\"},{\"ID\":\"YOUR_AD_UNIT_ID_2\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"3\",\"TI\":\"0\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":123,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_1\",\"AP\":\"52\",\"EF\":\"1\",\"FR\":\"100\",\"BV\":\"0\"},{\"ID\":\"YOUR_AD_UNIT_ID_2\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"3\",\"TI\":\"0\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"},{\"ID\":124,\"AD\":\"1\",\"FS\":\"0\",\"PB\":\"10\",\"SP\":100,\"IDS\":[{\"ID\":\"YOUR_AD_UNIT_ID_7\",\"AP\":\"52\",\"EF\":\"1\",\"FR\":\"100\",\"BV\":\"0\"},{\"ID\":\"YOUR_AD_UNIT_ID_8\",\"AP\":\"2\",\"EF\":\"0\",\"FR\":\"0\",\"BV\":\"0\"}],\"DF\":\"3\",\"TI\":\"0\",\"TCT\":\"0\",\"RDI\":\"0\",\"BSP\":0,\"BWP\":0,\"BHP\":0,\"BW\":\"0\"}]}";
    }

    /**
     * 获取OAID、UUID
     *
     * @return
     */

    private static String[] getOAIDAndUUID() {
        // Reads the OAID from the prefs file named by uuidKey. If that throws, for example because
        // mDDDID_mTable is still null before init, it reads a separate file named by oaidKey, and
        // finally falls back to InfoBean.
        String oaid = null;
        String uuid = null;
        try {
            oaid = mDDDID_mTable.getString(NativeConstants.oaidKey(), "");
        } catch (Exception e) {

            e.printStackTrace();
            try {
                //从本地读取oaid
                oaid = mContext.getSharedPreferences(NativeConstants.oaidKey(), Context.MODE_PRIVATE)
                        .getString(NativeConstants.oaidKey(), "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(oaid)){
            oaid = InfoBean.getInstance().getOaid();
        }

        try {
            uuid = mDDDID_mTable.getString(NativeConstants.uuidKey(), "");
        } catch (Exception e) {
            e.printStackTrace();

            try {
                //从本地读取uuid
                uuid = mContext.getSharedPreferences(NativeConstants.uuidKey(), Context.MODE_PRIVATE)
                        .getString(NativeConstants.uuidKey(), "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // A UUID found only in InfoBean is written to prefs, so it is found there on later calls.
        if (TextUtils.isEmpty(uuid)){
            uuid = InfoBean.getInstance().getUuid();
            if (!TextUtils.isEmpty(uuid)){
                try {
                    mDDDID_Edit.putString(NativeConstants.uuidKey(), uuid);
                    mDDDID_Edit.commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (TextUtils.isEmpty(uuid)) {
            // Makes "YYDS" plus 32 hex digits, 36 characters in all. It is stored both in prefs
            // and in InfoBean, so later calls and reports send the same value.
            uuid = "YYDS" + UUID.randomUUID().toString().replace("-", "");
            try {
                mDDDID_Edit.putString(NativeConstants.uuidKey(), uuid);
                mDDDID_Edit.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            InfoBean.getInstance().setUuid(uuid);
        }
        // An OAID that is still empty is sent as "0" and is not cached, so the next call looks it
        // up again.
        if (TextUtils.isEmpty(oaid)){
            oaid = "0";
        }else {
            InfoBean.getInstance().setOaid(oaid);
        }
        return new String[]{oaid, uuid};
    }

    /**
     * 更新配置表
     */
    public static void getADInfoOnline() {

        String[] oaidAndUUID = getOAIDAndUUID();
        String oaid = oaidAndUUID[0];
        String uuid = oaidAndUUID[1];

        String url = NativeConstants.urlPrefix() + NativeConstants.urlSuffix();

        String versionName = InfoBean.getInstance().getVersionName();
        // For example cp=1234&ap=5678&av=3018&mi=0&ve=1.0&api=adconf&vp=0&si=YYDS… where av is
        // always 3018 and vp is the network code from init.
        String mData = "cp=" + InfoBean.getInstance().getMeta_companyid() + "&ap=" +
                InfoBean.getInstance().getMeta_appid() + "&av=3018&mi=" + oaid +
                "&ve="+versionName+"&api=adconf&vp=" + vpCode + "&si=" + uuid;

        try {

            // The whole query string is URL-encoded before Base64, so '&' and '=' travel as %26
            // and %3D inside the encoded body.
            String data = URLEncoder.encode(mData, "UTF-8");
            byte[] md2 = data.getBytes();
            mData = MyBase64Utils.encode(md2);
            byte[] data2 = mData.getBytes();
            // The result is "" on any non-200 status, redirect, timeout or error, and m_adconfig
            // then keeps its old value.
            String ret = httpPost(url, null, data2, null);

            if (!TextUtils.isEmpty(ret)) {
                // decode returns "" when URL decoding fails; the next two lines repeat the
                // decoding and assign again, so the value from here remains only if the decoding
                // below throws.
                m_adconfig = decode(ret);
                String config = MyBase64Utils.decode(ret);

                m_adconfig = URLDecoder.decode(config, "UTF-8");
                LogUtil.i("yswwgetADInfoOnline retb " + m_adconfig);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reverses the request encoding: Base64 first, then URL decoding as UTF-8. On a URL-decoding
     * exception it returns "" instead of throwing.
     */
    public static String decode(String input) {
        // 将base64编码的字符串 decode
        String input2 = MyBase64Utils.decode(input);
        String outPut = "";

        try {
            outPut = URLDecoder.decode(input2, "utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return outPut;
    }

    /**
     * http上报接口
     *
     * @param strURL
     * @param p
     * @param data2
     * @param charsetName
     * @return
     */
    public static String httpPost(String strURL,
                                  String[] p,
                                  byte[] data2,
                                  String charsetName) {
        HttpURLConnection connection = null;
        String ret = "";
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            // Header name and value come from NativeConstants and are sent on every request, both
            // config fetches and reports.
            connection.setRequestProperty(NativeConstants.headerName(), NativeConstants.headerValue());
            // Together with the read timeout below, one request can take about 6 s before failing,
            // which is longer than the 2 s that getADInfo waits.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply is treated like any other non-200 reply
            // and gives "".
            connection.setInstanceFollowRedirects(false);

            // Opening the output stream already connects, so the connect() call further down has
            // no effect.
            OutputStream os = connection.getOutputStream();

            os.write(data2);
            os.close();

            connection.connect();
            int code = connection.getResponseCode();
            Log.i("yswwww", "日志上报返回码:" + code);
            // Only a 200 reply has its body read; every other status returns "".
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();

                BufferedReader streamReader = null;
                // Without a charset name, the platform default charset decodes the body.
                if (!TextUtils.isEmpty(charsetName))
                    streamReader = new BufferedReader(new InputStreamReader(in,
                            charsetName), 8192);
                else
                    streamReader = new BufferedReader(new InputStreamReader(in), 8192);


                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                try {
                    // readLine drops line breaks, so a body split over several lines is joined
                    // into one string, which is harmless for Base64 text.
                    while ((inputStr = streamReader.readLine()) != null) {
                        responseStrBuilder.append(inputStr);
                    }
                    ret = responseStrBuilder.toString();

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    try {
                        streamReader.close();
                        in.close();
                    } catch (Exception ex) {
                        // A failure while closing discards a body that was already read
                        // completely.
                        ret = "";
                        ex.printStackTrace();
                    }


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Runs on every path, including errors, so the connection is always released.
                connection.disconnect();
            }
        }
        return ret;
    }


    /**
     * 上报AD点击
     *
     * @param clickid
     * @param m_size
     */
    public static void Clickad(String clickid,
                               String m_size,
                               String columnID) {

        // Parameters map to the report as ak = clickid, so = m_size, ci = columnID; "1" is the
        // click event type.
        upLogAD(clickid, m_size, columnID, "1");

    }

    /**
     * 上报AD关闭
     *
     * @param clickid
     * @param m_size
     */
    public static void closead(String clickid,
                               String m_size,
                               String columnID) {
        // Close event, type "2", with the same parameter mapping as Clickad.
        upLogAD(clickid, m_size, columnID, "2");

    }

    /**
     * 上报AD显示
     *
     * @param clickid
     * @param m_size
     */
    public static void showad(String clickid,
                              String m_size,
                              String columnID) {
        // Display event, type "0".
        upLogAD(clickid, m_size, columnID, "0");

    }

    /**
     * 上报AD失败
     *
     * @param clickid
     * @param m_size
     */
    public static void failad(String clickid,
                              String m_size,
                              String columnID) {

        // Failure event, type "3", sent without a message field.
        upLogAD(clickid, m_size, columnID, "3");

    }

    /**
     * 上报AD失败
     *
     * @param clickid
     * @param m_size
     */
    public static void failad(String clickid,
                              String m_size,
                              String columnID,
                              String errmsg) {

        // Same failure event, but errmsg is sent as the ms field.
        upLogAD(clickid, m_size, columnID, "3", errmsg);

    }

    /**
     * 上报广告拉取
     *
     * @param clickid
     * @param m_size
     */
    public static void Getad(String clickid,
                             String m_size,
                             String columnID) {
        // Fetch event, type "4".
        upLogAD(clickid, m_size, columnID, "4");
    }

    /**
     * 上报自动关闭
     *
     * @param clickid
     * @param m_size
     */
    public static void AutoClosead(String clickid,
                                   String m_size,
                                   String columnID) {
        // Auto-close event, type "5".
        upLogAD(clickid, m_size, columnID, "5");
    }

    /**
     * 上报AD相关日志
     *
     * @param adid      广告id
     * @param adNo      广告编号
     * @param column_id 栏位id
     * @param flag      第一项为上报类型，0：显示，1：点击，2：关闭，3：失败，4：拉取，5：自动关闭；第二项为可选的附加信息
     */
    public static void upLogAD(final String adid,
                               final String adNo,
                               final String column_id,
                               final String... flag) {

        //开启线程，上报日志
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the new thread and may commit a freshly generated UUID to prefs.
                    String[] oaidAndUUID = getOAIDAndUUID();
                    String oaid = oaidAndUUID[0];
                    String uuid = oaidAndUUID[1];
                    String url = NativeConstants.urlPrefix() + NativeConstants.urlSuffix();
                    String mData = "";

                    String componyid = InfoBean.getInstance().getMeta_companyid();
                    String appid = InfoBean.getInstance().getMeta_appid();

                    // With exactly one flag, no ms field is sent; with two or more flags, flag[1]
                    // becomes ms and any further flags are ignored. With no flags, flag[0] throws,
                    // the catch block below takes over, and nothing is sent.
                    if (flag.length == 1)
                        mData = "cp=" + componyid + "&ap=" +
                                appid + "&av=3018&mi=" + oaid +
                                "&si=" + uuid + "&ak=" +
                                adid + "&et=" + flag[0] +
                                "&sp=0&so=" + adNo + "&ci=" + column_id + "&api=adevent";
                    else
                        mData = "cp=" + componyid + "&ap=" +
                                appid + "&av=3018&mi=" + oaid +
                                "&si=" + uuid + "&ak=" +
                                adid + "&et=" + flag[0] +
                                "&sp=0&so=" + adNo + "&ci=" + column_id + "&ms=" + flag[1] + "&api=adevent";
                    if (!TextUtils.isEmpty(mData)) {
                        String data = URLEncoder.encode(mData, "UTF-8");
                        byte[] md2 = data.getBytes();
                        mData = MyBase64Utils.encode(md2);
                        byte[] data2 = mData.getBytes();
                        // The reply is ignored, and a failed report is neither retried nor queued.
                        httpPost(url, null, data2, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }




    /**
     * 上报自定义日志
     *
     * @param customizeKey   键
     * @param customizeValue 值
     */
    public static void uploadCustomizeLog(final String customizeKey, final String customizeValue) {

        //开启线程，上报日志
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the same identifiers as the ad reports, so custom logs and ad events
                    // carry matching mi and si values.
                    String[] oaidAndUUID = getOAIDAndUUID();
                    String oaid = oaidAndUUID[0];
                    String uuid = oaidAndUUID[1];
                    Log.i("yswwww", "oaid:" + oaid + "，uuid:" + uuid);
                    String url = NativeConstants.urlPrefix() + NativeConstants.urlSuffix();
                    String mData = "";

                    String componyid = InfoBean.getInstance().getMeta_companyid();
                    String appid = InfoBean.getInstance().getMeta_appid();

                    String versionName = InfoBean.getInstance().getVersionName();
                    // An empty version name is sent as "0".
                    if (versionName.isEmpty()) {
                        versionName = "0";
                    }

                    // For example
                    // cp=1234&ap=5678&av=3018&mi=0&si=YYDS…&ve=1.0&ck=new_point&cv=Timer_Log_Reporting_15&api=logupc.
                    // The key and value are inserted as given, before the whole string is
                    // URL-encoded.
                    mData = "cp=" + componyid + "&ap=" +
                            appid + "&av=3018&mi=" + oaid +
                            "&si=" + uuid + "&ve=" + versionName + "&ck=" +
                            customizeKey + "&cv=" + customizeValue +
                            "&api=logupc";
                    Log.i("yswwww", "uploadCustomizeLogdata:" + mData);
                    String data = URLEncoder.encode(mData, "UTF-8");
                    byte[] md2 = data.getBytes();
                    mData = MyBase64Utils.encode(md2);
                    byte[] data2 = mData.getBytes();
                    httpPost(url, null, data2, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public static void setDebug(boolean isDebug) {
        // Toggles LogUtil output process-wide, including the message that logs the downloaded
        // config.
        LogUtil.isDebug = isDebug;
    }

    /**
     * http代理判断
     * @param context
     * @return boolean
     */
    private static boolean isWifiProxy(Context context) {
        // From API 14 onward the proxy comes from the JVM properties http.proxyHost and
        // http.proxyPort; older releases use android.net.Proxy.
        final boolean IS_ICS_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        String proxyAddress;
        String proxyPort;
        if (IS_ICS_OR_LATER) {
            proxyAddress = System.getProperty("http.proxyHost");
            proxyPort = System.getProperty("http.proxyPort");
        } else {
            proxyAddress = Proxy.getHost(context);
            // String.valueOf of an int is never empty, so on this path only the host decides the
            // result.
            proxyPort = String.valueOf(Proxy.getPort(context));
        }
        return (!TextUtils.isEmpty(proxyAddress)) && (!TextUtils.isEmpty(proxyPort));
    }

    /**
     * vpn 检查
     * @return boolean
     */
    private static boolean isDeviceInVPN() {
        boolean inVPN = false;
        try {
            Log.i("yswwww", "" + NetworkInterface.getNetworkInterfaces());
            // Returns true at the first interface named exactly tun0 or ppp0. If enumeration
            // throws, for example when getNetworkInterfaces returns null, the result is false.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                final String intfName = intf.getName();
                if (intfName.equals("tun0") || intfName.equals("ppp0")) {
                    inVPN = true;
                    Log.i("yswwww", "isDeviceInVPN  current device is in VPN.");
                    break;
                }
                Log.i("yswwww", intfName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inVPN;
    }


    public static String returnOaid(){
        // Returns the OAID cached in InfoBean, or "" when none is cached, never null.
        if (!TextUtils.isEmpty(InfoBean.getInstance().getOaid())){
            return InfoBean.getInstance().getOaid();
        }else {
            return "";
        }
    }
    /*************************************************** 上报日志功能： 后台日志 ************************************************************/
    /** 定义计时器 */
    static Timer timer;
    /** 定义任务内容 */
    static MyTask myTask;
    /** 已上报的计时秒数 */
    private static int timeLog=0;
    /**
     * Runs on the Timer's background thread. Each run reports the counter, then adds 15, so the
     * values sent are 0, 15, 30 and so on, counting seconds in step with the 15 s period.
     */
    private static class MyTask extends TimerTask {

        @Override
        public void run() {
            // The report itself starts yet another thread, so this timer thread is never held up
            // by the network.
            uploadCustomizeLog("new_point", "Timer_Log_Reporting_"+timeLog);
            Log.e("test11111","customizeKey,message:Timer_Log_Reporting_"+timeLog);
            timeLog = timeLog+15;
        }
    }
    private static void startTimeLogUp(){
        // Checking both fields keeps setContext from starting a second timer; the first run is
        // immediate (delay 0), and later runs follow every 15000 ms on the Timer's own thread.
        if (timer == null && myTask == null){
            //初始化
            timer = new Timer();
            //初始化
            myTask = new MyTask();
            //表示15秒执行日志上报
            timer.schedule(myTask, 0, 15 * 1000);
        }
    }
    /*************************************************** 上报日志功能： 后台日志 ************************************************************/

}
