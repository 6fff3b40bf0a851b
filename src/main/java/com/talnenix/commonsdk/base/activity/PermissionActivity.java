/*
 * Shows a configured splash image, optionally asks for runtime permissions, and then opens the
 * next screen picked from the basic configuration: an ad-plugin splash activity, the game's main
 * activity after a delay, or the main activity at once. onCreate loads the properties first, since
 * every later lookup reads them. It then either hands the permission request to PermissionHelper,
 * whose outcome arrives through requestPermissionsSuccess or requestPermissionsFail, or calls
 * goNextActivity directly. Optional SDKs are reached only by reflection, and each such call
 * catches Throwable, so a missing plugin is just logged. Delayed navigation lives on mHandler,
 * which onDestroy clears, and mGDTStartReported keeps the start report to one success per activity
 * instance.
 */
package com.talnenix.commonsdk.base.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.talnenix.commonsdk.R;
import com.talnenix.commonsdk.base.constans.BaseConstans;
import com.talnenix.commonsdk.base.utils.CheckUtils;
import com.talnenix.commonsdk.base.utils.TalnenixPropertiesUtils;
import com.talnenix.commonsdk.base.utils.LogUtils;
import com.talnenix.commonsdk.base.utils.SpUtils;
import com.talnenix.commonsdk.base.utils.permission.PermissionHelper;
import com.talnenix.commonsdk.base.utils.permission.PermissionInterface;

import java.lang.reflect.Method;

/**
 * 动态获取权限页面
 */
public class PermissionActivity extends Activity implements PermissionInterface {
    private static final String TAG = "PermissionActivity";
    //是否需要动态获取权限 值为true或false
    private static final String NEED_PERMISSION_KEY = "need_permission";
    //显示开屏的方式 不显示为splash_none, splash_joypac显示joypac的, splash_uparpu显示uparpu, splash_oppo显示oppo的
    public static final String SPLASH_TYPE_KEY = "splash_type_key";
    //显示joypac开屏
    public static final String SPLASH_TYPE_TALNENIX = "splash_talnenix";
    /**
     * goNextActivity compares mSplashType only with the uparpu, oppo and talnenix values, so this
     * value, like SPLASH_TYPE_NONE or an absent key, reaches its last branch and opens the main
     * activity immediately.
     */
    public static final String SPLASH_TYPE_TALNENIX_CHINA = "splash_talnenix_china";
    //显示uparpu开屏
    public static final String SPLASH_TYPE_UPARPU = "splash_uparpu";
    //显示oppo开屏
    public static final String SPLASH_TYPE_OPPO = "splash_oppo";
    //不显示开屏
    public static final String SPLASH_TYPE_NONE = "splash_none";
    //引导页的横竖屏是否是横屏 不是横屏不需要配置，获取不到这个key就是用竖屏
    public static final String SPLASH_ORIENTATION_KEY = "splash_orientation_key";
    /**
     * Compared as a string with the constant on the left, so an absent (null) or any other
     * orientation value means portrait.
     */
    public static final String SPLASH_ORIENTATION_LANDSCAPE = "2";
    // 展示图片的key
    public static final String SPLASH_IMG_KEY = "splash_img_key";
    // 展示国际的图片
    public static final String SPLASH_IMG_INTERNATIONAL = "splash_img_international";
    // 展示中国的图片
    public static final String SPLASH_IMG_CN_COMMON = "splash_img_china";
    // 狙击手开屏图
    public static final String SPLASH_IMG_SNIPER_GP = "sniper_img_sniper_gp";
    // 狙击手开屏图
    public static final String SPLASH_IMG_SNIPER_CN = "sniper_img_sniper_cn";
    // 国内的竖屏画出真相
    public static final String SPLASH_IMG_DRAW_DEFENCE_CN = "splash_img_draw_defence_cn";
    // 国外的竖屏画出真相
    public static final String SPLASH_IMG_DRAW_DEFENCE_GP = "splash_img_draw_defence_gp";
    // 回家的引导页
    public static final String SPLASH_IMG_GO_HOME = "splash_img_gohome";
    // 偷猫 国内
    public static final String SPLASH_IMG_HIDECAT_CN = "hidecat_img_cn";

    /**
     * Read with a default of true and written false by goNextActivity on the first launch, so only
     * the first run skips the splash flow.
     */
    private static final String SP_FIRST_OPEN_SPLASH = "first_open_splah";

    private PermissionHelper mPermissionHelper;
    /**
     * Created while the activity is being constructed on the main thread, so the delayed
     * navigation runnables run on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Shared by the talnenix branch and the delayed plugin-splash branch in goNextActivity.
     */
    private static final long SPLASH_TALNENIX_DELAY_TIME = 1500;
    //是否每次都显示开屏 true是，false否
    public static final String SHOW_SPLASH = "showSplash";
    /**
     * Read twice in onCreate from the same key; goNextActivity only logs it.
     */
    private String mOrientation;
    private String mSplashType;
    /**
     * Set only after the reflective call succeeds, so a missing class lets later calls try again.
     */
    private boolean mGDTStartReported;
    //集成了oppo广告支持类
    public static final String OPPO_AD_ADAPTER_CALSS = "com.talnenix.oppoadplugin.OppoAdAdapter";
    //集成了upsdk广告
    private static final String UPSDK_AD_ADAPTER_CLASS = "com.talnenix.upsdkplugin.UpSDKADAdapter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Throwable from any step stops the remaining steps and is only printed, so a failure
        // before the permission branch leaves this screen shown without moving on.
        try {
            //初始化配置信息
            TalnenixPropertiesUtils.getInstance().initProperties(this);
            setContentView(R.layout.activity_splash);
            ImageView ivSplash = findViewById(R.id.iv_splash);
            ivSplash.setVisibility(View.VISIBLE);
            // 选择图片前先读取横竖屏配置
            mOrientation = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(SPLASH_ORIENTATION_KEY);
            String splashImg = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(SPLASH_IMG_KEY);
            Log.e(TAG, "PermissionActivity splashImg:" + splashImg);
            // Example: splash_img_key "splash_img_china" with orientation "2" shows
            // talnenix_splash_cn_land; an unknown or absent value falls to the international
            // branch.
            if (SPLASH_IMG_CN_COMMON.equals(splashImg)) {
                Log.e(TAG, "PermissionActivity 显示国内版图片");
                if (SPLASH_ORIENTATION_LANDSCAPE.equals(mOrientation)) {
                    ivSplash.setImageResource(R.mipmap.talnenix_splash_cn_land);
                } else {
                    ivSplash.setImageResource(R.mipmap.talnenix_splash_cn_port);
                }
            } else if (SPLASH_IMG_DRAW_DEFENCE_CN.equals(splashImg)) {
                // This branch and the next four always use a portrait image, whatever the
                // orientation setting.
                ivSplash.setImageResource(R.mipmap.draw_splash_cn_port);
            } else if (SPLASH_IMG_SNIPER_CN.equals(splashImg)) {
                ivSplash.setImageResource(R.mipmap.sniper_splash_port_cn);
            } else if (SPLASH_IMG_SNIPER_GP.equals(splashImg)) {
                ivSplash.setImageResource(R.mipmap.sniper_splash_port_gp);
            } else if (SPLASH_IMG_GO_HOME.equals(splashImg)) {
                ivSplash.setImageResource(R.mipmap.gohome_splash_port);
            } else if (SPLASH_IMG_HIDECAT_CN.equals(splashImg)) {
                ivSplash.setImageResource(R.mipmap.hidecat_splash_cn_port);
            } else {
                Log.e(TAG, "PermissionActivity 显示国际版图片");
                if (SPLASH_ORIENTATION_LANDSCAPE.equals(mOrientation)) {
                    ivSplash.setImageResource(R.mipmap.talnenix_splash_inter_land);
                } else {
                    // The draw-defence GP image is only picked in portrait; in landscape this key
                    // also shows talnenix_splash_inter_land.
                    if (SPLASH_IMG_DRAW_DEFENCE_GP.equals(splashImg)) {
                        ivSplash.setImageResource(R.mipmap.draw_splash_gp_port);
                    } else {
                        ivSplash.setImageResource(R.mipmap.talnenix_splash_inter_port);
                    }
                }
            }

            String isNeedPermission = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(NEED_PERMISSION_KEY);
            // Only the exact string "true" triggers the request; anything else, including a
            // missing key, goes on without asking.
            if ("true".equals(isNeedPermission)) {
                // This activity is both the context and the PermissionInterface, supplying the
                // permission list, the request code and the success and failure callbacks.
                mPermissionHelper = new PermissionHelper(this, this);
                mPermissionHelper.requestPermissions();
                Log.e(TAG, "PermissionActivity onCreate 需要权限 先获取权限:" + isNeedPermission);
            } else {
                goNextActivity();
                Log.e(TAG, "PermissionActivity onCreate 不需要权限直接走goNextActivity:" + isNeedPermission);
            }

            // Runs after navigation has been started or scheduled, so the launch URI is still
            // forwarded even when finish() was already called.
            Uri uri = getIntent().getData();
            Log.e(TAG, "PermissionActivity onCreate uri:" + uri);
            adjustAppWillOpenUrl(uri);
            mOrientation = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(SPLASH_ORIENTATION_KEY);
            // Landscape is requested only when the config says "2" and the current request
            // differs, which avoids setting the same orientation again.
            if (SPLASH_ORIENTATION_LANDSCAPE.equals(mOrientation)) {
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    Log.e(TAG, "PermissionActivity 执行横屏");
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // A relaunch that reuses this activity forwards its new URI in the same way as
            // onCreate.
            Uri uri = intent.getData();
            Log.e(TAG, "PermissionActivity onNewIntent uri:" + uri);
            adjustAppWillOpenUrl(uri);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reportGDT runs both here and from requestPermissionsSuccess; reportGDTStart reports
        // once per screen.
        reportGDT();
    }

    @Override
    protected void onDestroy() {
        // A screen that is left or recreated within the splash delay opens nothing.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * On API 23 and above the report waits for READ_PHONE_STATE to be granted; below 23 runtime
     * permissions do not exist, so it reports directly.
     */
    private void reportGDT() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.e(TAG, "PermissionActivity onResume sdk版本>=23 并已有权限 reportGDT");
                    reportGDTStart();
                }
            } else {
                Log.e(TAG, "PermissionActivity onResume sdk版本<23 直接reportGDT");
                reportGDTStart();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void reportGDTStart() {
        // onResume and requestPermissionsSuccess can both reach here, and this flag makes only the
        // first successful call report.
        if (mGDTStartReported) {
            return;
        }
        try {
            LogUtils.e(TAG, "PermissionActivity reportGDT start");
            // Static no-argument method found by name; any failure, such as the class being
            // absent, is logged and the flag stays false.
            Class<?> gdtActionClazz = Class.forName("com.talnenix.gdtaction.constans.GDTUtils");
            Method reportGDTStartMethod = gdtActionClazz.getMethod("reportGDTStart");
            reportGDTStartMethod.invoke(null);
            mGDTStartReported = true;
            LogUtils.e(TAG, "PermissionActivity reportGDT end startApp");
        } catch (Throwable e) {
            LogUtils.e(TAG, "PermissionActivity reportGDT 没有gdt sdk");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper is asked first, and super gets the result only when the helper does not
        // handle it.
        if (!mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public int getPermissionsRequestCode() {
        // Request code handed to PermissionHelper through the interface.
        return 10000;
    }

    @Override
    public String[] getPermissions() {
        // READ_PHONE_STATE here is the permission reportGDT checks before reporting.
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    }

    @Override
    public void requestPermissionsSuccess() {
        // Navigation is started first; the report follows, and the flag in reportGDTStart stops a
        // second report from onResume.
        goNextActivity();
        reportGDT();
        //初始化趣游仔
        initQYZ(getApplicationContext(), "true");
    }

    @Override
    public void requestPermissionsFail() {
        // A denied request still moves on, so refusing permissions does not block the game.
        goNextActivity();
    }

    private void goNextActivity() {
        try {
            mSplashType = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(SPLASH_TYPE_KEY);
            Log.e(TAG, "PermissionActivity goNextActivity splash type:" + mSplashType + "  mOrientation:" + mOrientation);
            // When showSplash is "true" the first-launch check is skipped and the splash type
            // applies on every launch.
            String showSplash = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(SHOW_SPLASH);
            if ("true".equals(showSplash)) {
                Log.e(TAG, "PermissionActivity goNextActivity 配置了每次都展示开屏");
            } else {
                //获取sp 是否第一次启动 第一次启动不展示开屏
                boolean isFirstOpen = SpUtils.getBooleanValueFromSP(getApplicationContext(), SP_FIRST_OPEN_SPLASH, true);
                if (isFirstOpen) {
                    // On the first launch the splash type is ignored and the main activity opens
                    // at once; the flag is then stored false so later launches follow the splash
                    // type.
                    goToMainActivity();
                    //将标志值设置为false
                    SpUtils.setParam(getApplicationContext(), SP_FIRST_OPEN_SPLASH, false);
                    Log.e(TAG, "PermissionActivity goNextActivity 第一次启动游戏不展示开屏");
                    return;
                }
            }
            if (SPLASH_TYPE_UPARPU.equals(mSplashType)) {
                Log.e(TAG, "PermissionActivity 显示uparpu的 splash");
                //直接打开uparpu的splash
                boolean hasAddUparpu = CheckUtils.checkClassExist(UPSDK_AD_ADAPTER_CLASS);
                if (hasAddUparpu) {
                    Log.e(TAG, "PermissionActivity 打开uparpu splash hasAddUparpu:" + hasAddUparpu);
                    goToUpSplashActivity();
                } else {
                    Log.e(TAG, "PermissionActivity 没有集成uparpu 打开mainactivity hasAddUparpu:" + hasAddUparpu);
                    goToMainActivity();
                }
            } else if (SPLASH_TYPE_OPPO.equals(mSplashType)) {
                Log.e(TAG, "PermissionActivity 显示oppo的 splash");
                //延迟打开oppo的splash
                boolean hasOppo = CheckUtils.checkClassExist(OPPO_AD_ADAPTER_CALSS);
                if (hasOppo) {
                    Log.e(TAG, "PermissionActivity 打开oppo的 splash hasOppo:" + hasOppo);
                    // The delay keeps this activity's image on screen first; onDestroy removes the
                    // pending runnable if the activity goes away before it fires.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "PermissionActivity 延迟打开 goToOppoSplashActivity");
                            goToOppoSplashActivity();
                        }
                    }, SPLASH_TALNENIX_DELAY_TIME);
                } else {
                    Log.e(TAG, "PermissionActivity 没有集成oppo 打开mainactivity hasOppo:" + hasOppo);
                    goToMainActivity();
                }
            } else if (SPLASH_TYPE_TALNENIX.equals(mSplashType)) {
                Log.e(TAG, "PermissionActivity 显示joypac splash");
                // The talnenix splash is this activity's own image, held for 1500 ms before the main
                // activity opens.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "PermissionActivity 延迟打开 goToMainActivity");
                        goToMainActivity();
                    }
                }, SPLASH_TALNENIX_DELAY_TIME);
            } else {
                // Reached for splash_none, splash_talnenix_china, an unknown value or a missing
                // key.
                Log.e(TAG, "PermissionActivity 马上打开 goToMainActivity");
                goToMainActivity();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Opens the plugin splash and finishes this activity; if the class cannot be loaded it only
     * logs and nothing is opened, which is why callers check the adapter class first.
     */
    private void goToUpSplashActivity() {
        try {
            Log.e(TAG, "PermissionActivity goToSplashActivity");
            Class clazz = Class.forName("com.talnenix.upsdkplugin.SplashActivity");
            startActivity(new Intent(this, clazz));
            finish();
        } catch (Throwable e) {
            LogUtils.e(TAG, "没有 com.talnenix.upsdkplugin.SplashActivity");
        }
    }

    private void goToOppoSplashActivity() {
        try {
            Log.e(TAG, "PermissionActivity goToOppoSplashActivity");
            Class clazz = Class.forName("com.talnenix.oppoadplugin.OppoSplashActivity");
            startActivity(new Intent(this, clazz));
            finish();
        } catch (Throwable e) {
            LogUtils.e(TAG, "没有 集成oppo");
        }
    }

    /**
     * Game main activity class name comes from the basic configuration; finish() keeps this screen
     * out of the back stack.
     */
    private void goToMainActivity() {
        try {
            Log.e(TAG, "PermissionActivity goToMainActivity");
            String mainClassName = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(BaseConstans.BASE_GAME_MAIN_ACTIVITY_CLASS_NAME);
            Log.e(TAG, "PermissionActivity goToMainActivity mainClassName:" + mainClassName);
            // A missing or null class name throws here, and the catch only prints it, so nothing
            // is opened.
            Class clazz = Class.forName(mainClassName);
            startActivity(new Intent(this, clazz));
            finish();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reflective call to Adjust's static appWillOpenUrl(Uri, Context); the URI is passed as is,
     * including null when the launch carried no data.
     */
    private void adjustAppWillOpenUrl(Uri uri) {
        try {
            Class<?> clazz = Class.forName("com.adjust.sdk.Adjust");
            Method method = clazz.getMethod("appWillOpenUrl", Uri.class, Context.class);
            method.invoke(null, uri, getApplicationContext());
            LogUtils.e(TAG, "PermissionActivity adjustAppWillOpenUrl uri:" + uri);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Public and static so it can be called without this activity; it initialises only when useQYZ
     * is exactly "true" and passes isAgainInit straight to initQyz.
     */
    public static void initQYZ(Context context, String isAgainInit) {
        try {
            String useQYZ = TalnenixPropertiesUtils.getInstance().getBasicConfigValue("useQYZ");
            if ("true".equals(useQYZ)) {
                Log.e(TAG, "PermissionActivity 初始化趣游仔");
                Class<?> clazz = Class.forName("com.talnenix.qyzplugin.QyzdUtils");
                Method method = clazz.getMethod("initQyz", Context.class, String.class);
                method.invoke(null, context, isAgainInit);
            } else {
                Log.e(TAG, "PermissionActivity 不用初始化趣游仔");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, "PermissionActivity 没有趣游仔类");
        }
    }
}
