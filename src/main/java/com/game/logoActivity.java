/*
 * Runs the launch splash screen. It may first show a consent dialog, then requests runtime
 * permissions on Android 6.0 and later, then starts the ad configuration SDK on a background
 * thread and schedules a move to UnityPlayerActivity after three seconds. Control goes from
 * onCreate to ejectDialog or getPerm, then to initsdk either directly or through
 * onRequestPermissionsResult, and ends in gohome. Acceptance of the dialog is stored in the
 * "Notification_Permission" preferences, so later launches skip it.
 */
package com.game;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gallelia.meta.R;
import com.work.ad.AdConfigUtil;
import com.work.ad.AdSdkInterface;
import com.xstargame.sdk.ChannelTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import ndhcr.work.com.admodel.AdModel;

public class logoActivity extends Activity {
    /**
     * Set in onCreate. initsdk reads the application context through it from its worker thread,
     * and getActivity returns it.
     */
    public static logoActivity logoapp;

    public static logoActivity getActivity() {
        return logoapp;
    }
    private static final long SPLASH_DELAY_MILLIS = 3000;
    /** Posts the delayed jump to the game; what is still pending is removed in onDestroy. */
    private final Handler splashHandler = new Handler();

    Context mContext = null;
    /**
     * Makes getPerm return at once while set. initsdk and the denied branch of
     * onRequestPermissionsResult clear it.
     */
    private boolean isGetPerm = false;
    private final static int permCode = 100;
    private  SharedPreferences mTable;
    private  SharedPreferences.Editor mEdit;
    /**
     * Collects the permissions getPerm finds ungranted; its contents become the array passed to
     * requestPermissions.
     */
    private List<String> mPermList = new ArrayList<>();
    private  boolean mIshavePermission;

    int currentapiVersion = 0;

    Dialog dialog = null;
    /**
     * Tracks the consent check box. The confirm button continues only while this is true.
     */
    boolean yd = true;
    Dialog dialog_yhxy = null;
    Configuration mConfiguration;
    /**
     * Screen orientation read when the consent dialog is built, and reused to pick the layouts of
     * the text dialogs. Any value other than landscape or portrait leaves the dialog without a
     * layout.
     */
    int ori;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.logosplash);

        // Context
        mContext = this;
        logoapp = this;

        // get sdk version
        currentapiVersion = Build.VERSION.SDK_INT;

        // The activity was brought to the front of an existing task
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // ChannelTool.showYS decides whether consent comes before permissions. Runtime permissions
        // exist only from API 23, so older devices go straight to initsdk.
        if (ChannelTool.showYS) {
            ejectDialog();
        } else {
            if(currentapiVersion >= Build.VERSION_CODES.M){
                getPerm();

            }else{
                initsdk();
            }
        }

    }
    /**
     * Repeats the showYS check so that callers other than onCreate also respect the switch.
     */
    public void ejectDialog(){
        if(!ChannelTool.showYS){
            return;
        }

        mTable = getSharedPreferences("Notification_Permission", Context.MODE_PRIVATE);
        mEdit = getSharedPreferences("Notification_Permission", Context.MODE_PRIVATE).edit();

        // A true value means the user accepted on an earlier launch, so the dialog is skipped and
        // the flow continues as the confirm button would.
        mIshavePermission=mTable.getBoolean("mIshavePermission", false);
        if(mIshavePermission){
            if(currentapiVersion >= Build.VERSION_CODES.M){
                getPerm();

            }else{
                initsdk();
            }
            return;

        }



        mConfiguration  = getResources().getConfiguration();


        dialog = new Dialog(this, R.style.qc_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ori = mConfiguration.orientation; //获取屏幕方向
        if(ori == Configuration.ORIENTATION_LANDSCAPE){
            //横屏
            dialog.setContentView(R.layout.sss_qc_dialog);
        }else if(ori == Configuration.ORIENTATION_PORTRAIT){
            //竖屏
            dialog.setContentView(R.layout.sss_qc_dialog_shu);
        }


        // Not cancelable, so the back key cannot dismiss the dialog without a choice.
        dialog.setCancelable(false);
        dialog.show();




        CheckBox checkBox = dialog.findViewById(R.id.qc_checkBox_yd);
        // Starts from the check state set in the layout. The listener at the end of this method
        // keeps yd in sync.
        yd = checkBox.isChecked();
        Button btnconfirm = dialog.findViewById(R.id.qc_confirm);
        Button btnyhxy = dialog.findViewById(R.id.qc_button_yhxy);
        Button btnyszc = dialog.findViewById(R.id.qc_button_yszc);

        btnconfirm.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(yd){
                    // commit writes synchronously, so the saved acceptance is in place before the
                    // flow moves on.
                    mEdit.putBoolean("mIshavePermission", true);
                    mEdit.commit();
                    dialog.dismiss();

                    if(currentapiVersion >= Build.VERSION_CODES.M){
                        getPerm();

                    }else{
                        initsdk();
                    }

                }else{
                    Toast.makeText(logoActivity.this, "请阅读和同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Builds a separate dialog titled "用户协议" over the consent dialog, using the orientation
        // captured above.
        btnyhxy.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                dialog_yhxy = new Dialog(logoActivity.this, R.style.qc_dialog);
                dialog_yhxy.requestWindowFeature(Window.FEATURE_NO_TITLE);

                if(ori == Configuration.ORIENTATION_LANDSCAPE){
                    dialog_yhxy.setContentView(R.layout.sss_qc_dialog_yhxy);
                }else if(ori == Configuration.ORIENTATION_PORTRAIT){
                    dialog_yhxy.setContentView(R.layout.sss_qc_dialog_yhxy_shu);
                }


                dialog_yhxy.setCancelable(false);
                TextView text_yhxy_title = dialog_yhxy.findViewById(R.id.qc_yhxy_title);
                text_yhxy_title.setText("用户协议");
                TextView text_yhxy = dialog_yhxy.findViewById(R.id.qc_yhxy);

                String yhxyString= "";

                text_yhxy.setText(yhxyString);
                dialog_yhxy.show();
                Button btnyhxy_confirm = dialog_yhxy.findViewById(R.id.qc_yhxy_confirm);
                btnyhxy_confirm.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        dialog_yhxy.dismiss();
                    }
                });
            }
        });

        // Same as the agreement button but titled "隐私政策". Both buttons store their dialog in
        // dialog_yhxy, so it holds only the most recent one.
        btnyszc.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                dialog_yhxy = new Dialog(logoActivity.this, R.style.qc_dialog);
                dialog_yhxy.requestWindowFeature(Window.FEATURE_NO_TITLE);

                if(ori == Configuration.ORIENTATION_LANDSCAPE){
                    dialog_yhxy.setContentView(R.layout.sss_qc_dialog_yhxy);
                }else if(ori == Configuration.ORIENTATION_PORTRAIT){
                    dialog_yhxy.setContentView(R.layout.sss_qc_dialog_yhxy_shu);
                }
                dialog_yhxy.setCancelable(false);

                TextView text_yhxy_title = dialog_yhxy.findViewById(R.id.qc_yhxy_title);
                text_yhxy_title.setText("隐私政策");
                TextView text_yhxy = dialog_yhxy.findViewById(R.id.qc_yhxy);

                String yhxyString= "";
                text_yhxy.setText(yhxyString);

                dialog_yhxy.show();
                Button btnyhxy_confirm = dialog_yhxy.findViewById(R.id.qc_yhxy_confirm);
                btnyhxy_confirm.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        dialog_yhxy.dismiss();
                    }
                });
            }
        });

        checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            yd=true;
                        }else{
                            yd=false;
                        }
                    }
                });
    }
    /**
     * Reads the stream as UTF-8 line by line and appends "\n" after each line. For example,
     * "a\r\nb" becomes "a\nb\n". On an IOException it returns whatever was read so far.
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    /**
     * Called on API 23 and above. It checks five permissions and either continues to initsdk or
     * asks for the missing ones.
     */
    private void getPerm() {
        if (isGetPerm)
            return;
        isGetPerm = true;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            mPermList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mPermList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            mPermList.add(Manifest.permission.WRITE_CALENDAR);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mPermList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mPermList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // An empty list means all five are already granted, so no system prompt is shown.
        if (0 == mPermList.size()) {
            //所有权限授权过给次APP，则想后续跳转处理
            initsdk();
        } else {//请求权限
            String[] permissions = new String[mPermList.size()];
            mPermList.toArray(permissions);
            // The user's answer arrives in onRequestPermissionsResult, which decides whether
            // initsdk runs.
            ActivityCompat.requestPermissions(this, permissions, permCode);
        }
    }
    /**
     * Starts ad config set-up off the main thread and, in parallel, the timer that leads to
     * gohome. Only a failure callback leaves the splash early.
     */
    private void initsdk() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                AdConfigUtil.setDebug(false);
                AdConfigUtil.initAdConfigSdk(logoapp.getApplicationContext(), new AdSdkInterface() {
                    @Override
                    public void onSuccess() {
                        // Success only records a flag in ChannelTool. Leaving the splash is left
                        // to the timer.
                        ChannelTool.isSuccessKP = true;

                    }

                    @Override
                    public void onFailed() {
                        // On failure the game starts at once. finish then leads to onDestroy,
                        // which removes the pending timer post.
                        Intent intent = new Intent(mContext, UnityPlayerActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }).start();

        // Cleared before the delayed jump so a later getPerm call can run its checks again. The
        // 3000 ms timer starts without waiting for the ad config callbacks, and is dropped if the
        // splash is destroyed first.
        isGetPerm = false;
        splashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gohome();
            }
        },SPLASH_DELAY_MILLIS);
    }

    private void gohome() {
        // With kpSwitch on, control passes to AdModel.doKaipingAD and this branch starts no
        // activity itself. If that call throws, the game starts directly.
        if (ChannelTool.kpSwitch) {

            try {
                Log.e("xyb","走oppo开屏");
                AdModel.doKaipingAD("103",this);
            } catch (Exception e) {
                startActivity(new Intent(mContext, UnityPlayerActivity.class));
                finish();
            }
        } else {
            startActivity(new Intent(mContext, UnityPlayerActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message on this handler, including the
        // gohome post.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Below API 23 no prompt was issued by this class, so the flag is only reset.
        if (currentapiVersion < Build.VERSION_CODES.M) {
            isGetPerm = false;
            return;
        }
        // Current grants are checked again instead of reading grantResults. Only phone state and
        // external storage decide the outcome, so calendar or location may be refused and initsdk
        // still runs.
        boolean isOk = true;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            isOk = false;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            isOk = false;
        }
        if (isOk) {
            initsdk();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(logoActivity.this, "应用缺少SDK运行必须的电话、使用存储空间两个权限！请点击\"应用权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
                }
            });

            // Opens this app's details page in system settings, then finishes the splash. The user
            // has to relaunch after granting.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            isGetPerm = false;
            finish();
        }
    }
}
