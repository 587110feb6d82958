/*
 * Runs the app's main screen: a toolbar whose add menu starts group, scene and device flows, a
 * navigation drawer whose header shows account or connection state, and a device fragment hosted
 * in a frame layout. onCreate builds the views and then sets up the ConnectionManager singleton,
 * registering this activity as its observer so remote-login changes rewrite the header text;
 * onDestroy removes the observer and resets the manager. Device setup, device management and login
 * run in child activities started with numeric request codes, and onActivityResult routes each
 * code to a follow-up screen or a fragment refresh. Theme, saved credentials and guide visibility
 * live in the SettingsStore and are read again at each use.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.all.util.IpAddressUtil;
import com.all.wifi.AccountPrefs;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.ConnectionManager.NotifyChangedType;
import com.welrerio.wifi.COMM.ConnectionManager.RemoteLoginStatus;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo.Connection_status;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.DeviceUtil;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.DataManager;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.Data.SceneItemBean;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.MultipleItemPickerDialog;
import com.welrerio.wifi.UserControl.SingleItemPickerDialog;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.view.GuideView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * The Observer side only receives ConnectionManager notifications after initConnectionState has
 * added this activity.
 */
public class ActivityMain extends ActivityOtherBase implements NavigationView.OnNavigationItemSelectedListener, Observer
{
    /**
     * Created in addMainFragment during onCreate; menu, dialog and result handlers call it
     * directly, so they rely on onCreate having run.
     */
    private MainDeviceFragment mainFragment;
    private DrawerLayout drawerLayout;
    /**
     * Title text in the drawer header; it shows the stored account id or a login-status string,
     * set from several flows.
     */
    private TextView accountText;
    /**
     * Drawer header view, kept so a theme change can recolor its background.
     */
    private View navHeaderView;

    /**
     * Set when the user is sent to Wi-Fi settings or an ACTION_WIFI_CHANGE intent arrives;
     * applyWifiSsid consumes and clears it on the next onStart.
     */
    boolean wifiChanged = false;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    private long lastBackPressTime = 0;

    /**
     * Only the home item is consumed here; the add items run their flow but still fall through to
     * the superclass, whose return value is passed back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean b = false;
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            b = true;
        } else if (id == R.id.menu_main_addGroup)
        {
            promptAddGroup();
        } else if (id == R.id.menu_main_addScene)
        {
            requestStoragePermission();
        } else if (id == R.id.menu_main_addDevice)
        {
            addDevice();
        }
        return b ? true : super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission()
    {
        // Runtime permission checks apply only from API 23; on older versions the scene prompt
        // opens directly.
        if (Build.VERSION.SDK_INT >= 23)
        {//请求权限
            String[] permissionNeed = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {//没有权限时，请求权限
                // Request code 1 must match the case in onRequestPermissionsResult, and the early
                // return makes the scene prompt wait for the grant.
                requestPermissions(permissionNeed, 1);//下面回调onRequestPermissionsResult中接收授权结果
                return;
            }
        }
        promptAddScene();
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        for (int i = 0; i < menu.size(); i++) {//遍历
            menu.getItem(i).getItemId();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings ("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, is treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {//已授权
                    promptAddScene();
                } else
                {//已拒绝
                    showConfirmDialog(getString(R.string.permission_apply), getString(R.string.apply_permission_store), new ConfirmListener()
                    {
                        @Override
                        public void onConfirm(boolean isOK)
                        {
                            if (isOK)
                            {
                                // On confirm, opens the system app-details page for this package,
                                // where the user can grant storage access by hand.
                                Uri uri = Uri.parse("package:" + App.getInstance().packageName);
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                                startActivity(intent);
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * A blank or whitespace-only name shows a toast and reopens this same prompt, so the dialog
     * comes back until a non-blank name is entered.
     */
    private void promptAddGroup()
    {
        showTrimmedInputDialog("", getString(R.string.input_group_name), "", new InputListener()
        {
            @Override
            public void onInput(String input)
            {
                if (input.trim().equals(""))
                {
                    Toast.makeText(activityContext, getString(R.string.input_group_name_null), Toast.LENGTH_SHORT).show();
                    promptAddGroup();
                } else
                {
                    // DataManager.createScene receives the trimmed name, then the fragment reloads
                    // its groups so the new entry is listed.
                    DataManager.createScene(input.trim(), activityContext);
                    mainFragment.refreshGroups();
                }
            }
        });
    }

    /**
     * Same blank check as the group prompt; a non-blank name becomes a scene bean that is saved
     * before any devices are chosen for it.
     */
    private void promptAddScene()
    {
        showTrimmedInputDialog("", getString(R.string.input_scene_name), "", new InputListener()
        {
            @Override
            public void onInput(String input)
            {
                if (input.trim().equals(""))
                {
                    Toast.makeText(activityContext, getString(R.string.input_group_name_null), Toast.LENGTH_SHORT).show();
                    promptAddScene();
                } else
                {
                    SceneItemBean sceneItemBean = new SceneItemBean(input);
                    ModeUtils.saveSceneItem(activityContext, sceneItemBean);
                    chooseDevicesForScene(sceneItemBean);
                }
            }
        });
    }

    /**
     * Picks a path by checking, in order: a valid cloud login opens device setup (code 4); being
     * on the target Wi-Fi asks the user to switch networks; stored credentials trigger an
     * automatic login; otherwise the login screen opens tagged ACTION_ADD_DEVICE so a successful
     * login continues to setup.
     */
    private void addDevice()
    {
        if (FluxApi.isLoginValid())
        {
            startActivityForResult(new Intent(getApplicationContext(), ActivitySetupAdd.class), 4);
        } else if (isLoggedIn())
        {
            promptConnectWifi();
        } else
        {
            if (SettingsStore.getInstance().isLoggedIn())
            {//登录过，从local读取到账号密码，自动登录
                loginThenAddDevice();
            } else
            {//没有登录过
                Intent intent = new Intent(getApplicationContext(), ActivityUserLogin.class);
                intent.setAction("ACTION_ADD_DEVICE");
                startActivityForResult(intent, 6);
            }
        }
    }

    /**
     * Logs in with the stored account id and password behind a loading indicator that the callback
     * dismisses first in every branch. Error code 0 with a true result continues to setup and puts
     * the account in the header; code 100 reopens the login screen tagged ACTION_ADD_DEVICE; any
     * other code shows the server's code and message.
     */
    private void loginThenAddDevice()
    {
        final String account = SettingsStore.getInstance().getString("AccountUserID", "");
        String pwd = SettingsStore.getInstance().getString("AccountUserPwd", "");
        showLoading(getString(R.string.txt_Loading));
        FluxApi.login(this, account, pwd, new FluxApi.ResultCallback<Boolean>()
        {
            @Override
            public void onResult(ApiResponse<Boolean> response)
            {
                dismissLoading();
                if (response.getErrorCode() == 0 && response.getData())
                {//云端登录成功
                    startActivityForResult(new Intent(getApplicationContext(), ActivitySetupAdd.class), 4);
                    accountText.setText(account);
                } else if (response.getErrorCode() == 100)
                {//重新登录
                    Intent intent = new Intent(getApplicationContext(), ActivityUserLogin.class);
                    intent.setAction("ACTION_ADD_DEVICE");
                    startActivityForResult(intent, 6);
                } else
                {//其他云端登录错误
                    showErrorDialog("", response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Only on OK: marks wifiChanged so the next onStart restarts the connection manager, then
     * opens system Wi-Fi settings with code 7, whose result calls addDevice again once the phone
     * is off the target Wi-Fi.
     */
    private void promptConnectWifi()
    {
        showCustomConfirmDialog("", getString(R.string.wifi_connect_router), getString(R.string.str_OK), getString(R.string.str_cancel), new ConfirmListener()
        {
            @Override
            public void onConfirm(boolean isOk)
            {
                if (isOk)
                {
                    wifiChanged = true;
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 7);
                }
            }
        });
    }

    @SuppressWarnings ("deprecation")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The drawer closes before any item is handled, and the method returns false for every
        // item.
        drawerLayout.closeDrawer(Gravity.START);

        if (id == R.id.menu_nav_main_device)
        {
            // On the target Wi-Fi this opens access-point settings (code 2); with a valid cloud
            // login, router settings (code 3, which refreshes devices on return); otherwise login
            // tagged ACTION_MANAGEMENT_DEVICE, so a successful login continues to router settings.
            if (isLoggedIn())
            {
                startActivityForResult(new Intent(getApplicationContext(), ActivitySettingAp.class), 2);
            } else if (FluxApi.isLoginValid())
            {
                startActivityForResult(new Intent(getApplicationContext(), ActivitySettingRouter.class), 3);
            } else
            {
                Intent intent = new Intent(getApplicationContext(), ActivityUserLogin.class);
                intent.setAction("ACTION_MANAGEMENT_DEVICE");
                startActivityForResult(intent, 6);
            }
        } else if (id == R.id.menu_nav_main_help)
        {
            // Help opens inside the app's web activity with a title, unlike the video link, which
            // goes through openUrl.
            openWebPage2(getString(R.string.actionBar_title_help), "https://lumio-support.example/support/solutions/9000107600");
        } else if (id == R.id.menu_nav_main_video)
        {
            openUrl("https://www.youtube.com/user/examplechannel/videos");
        } else if (id == R.id.menu_nav_main_buy || id == R.id.menu_nav_main_support)
        {//购买、支持：不做处理
        } else if (id == R.id.menu_nav_main_theme)
        {
            showThemeDialog();
        } else if (id == R.id.menu_nav_main_about)
        {
            startActivity(new Intent(getApplicationContext(), ActivityAbout.class));
        } else if (id == R.id.menu_nav_main_ifttt)
        {
            // Being on the target Wi-Fi is checked before the cloud login, so a user on it is
            // first asked to switch networks.
            if (isLoggedIn())
            {//已经在本地WIFI连接状态
                promptConnectWifi();
            } else if (FluxApi.isLoginValid())
            {//已云端登录，跳转浏览器打开
                // The placeholder is replaced by the stored account id, passed through Uri.encode
                // so reserved characters survive in the query, e.g. "a+b" becomes "a%2Bb"; an
                // empty stored id leaves the parameter empty.
                openUrl("https://lumio.lighthub.example/WebBrightHome/OAuthEcho/IFTTTForApp.aspx?ifttEmail=&accountEmail={当前登入用户Email}&CDPID=Lumio01&serverName=lumio"
                        .replace("{当前登入用户Email}", Uri.encode(SettingsStore.getInstance().getString("AccountUserID", ""))));
            } else
            {//没有本地连接，也没云端登录，提示先登录
                // The help text's {CDPName} placeholder is filled before display, and the listener
                // opens the login screen without checking the confirm flag.
                showOkDialog("", getString(R.string.ifttt_help).replace("{CDPName}", "Lumio"), new ConfirmListener()
                {
                    @Override
                    public void onConfirm(boolean isOk)
                    {
                        startActivity(new Intent(getApplicationContext(), ActivityUserLogin.class));
                    }
                });
            }
        } else if (id == R.id.menu_nav_main_alexa)
        {
            // The current date is formatted as eight digits, year then month then day, in the
            // default locale and time zone, and appended as the time parameter.
            String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));//当前时间
            openUrl("http://faq.lighthub.example/WebFAQ/wifi/brighthome/bh_link_alexa.htm?CDPName=Lumio&time=" + dateStr);
        } else if (id == R.id.menu_nav_main_google_assistant)
        {
            String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));//当前时间
            openUrl("http://faq.lighthub.example/WebFAQ/wifi/brighthome/bh_link_google.htm?CDPName=Lumio&time=" + dateStr);
        }

        return false;
    }

    /**
     * Theme ids are 1 default, 2 dark and 3 light; any other stored value is shown as default. The
     * list holds those three items in that order with exactly one preselected.
     */
    private void showThemeDialog()
    {
        int nowThemeId = SettingsStore.getInstance().getInt("AppTheme", 1);
        ArrayList<ListValueItem> themeList = new ArrayList<ListValueItem>();

        ListValueItem themeDefault = new ListValueItem(1, "Default", false);
        ListValueItem themeDark = new ListValueItem(2, "Dark", false);
        ListValueItem themeLight = new ListValueItem(3, "Light", false);
        if (2 == nowThemeId)
        {
            themeDark.setSelected(true);
        } else if (3 == nowThemeId)
        {
            themeLight.setSelected(true);
        } else
        {
            themeDefault.setSelected(true);
        }
        themeList.add(themeDefault);
        themeList.add(themeDark);
        themeList.add(themeLight);

        SingleItemPickerDialog dialog = new SingleItemPickerDialog(activityContext, themeList, new SingleItemPickerDialog.ItemPickListener()
        {
            @SuppressWarnings ("deprecation")
            @Override
            public void onItemSelected(ListValueItem selectedItem)
            {
                // Saved before repainting because applyTitleColor reads the theme back from the
                // settings store rather than taking it as an argument.
                SettingsStore.getInstance().saveInt("AppTheme", selectedItem.value);

                //提交更改
                if (selectedItem.value == 2)
                {
                    navHeaderView.setBackgroundResource(R.color.dark_NavHeaderColor);
                    drawerLayout.setBackgroundResource(R.color.dark_ActivityBackground);
                } else if (selectedItem.value == 3)
                {
                    navHeaderView.setBackgroundResource(R.color.light_NavHeaderColor);
                    drawerLayout.setBackgroundResource(R.color.light_ActivityBackground);
                } else
                {
                    navHeaderView.setBackgroundResource(R.color.NavHeaderColor);
                    // The default theme restores a drawable background, while dark and light use
                    // plain colors.
                    drawerLayout.setBackgroundResource(R.drawable.bg_a_main);
                }
                mainFragment.refreshListAdapter();
                applyTitleColor(accountText);
            }
        });
        dialog.show();
    }

    /**
     * Takes varargs so several views share one theme lookup; ids map 2 to dark, 3 to light and
     * anything else to the default title color.
     */
    private void applyTitleColor(TextView... textViews)
    {
        int themeId = SettingsStore.getInstance().getInt("AppTheme", 1);
        if (2 == themeId)
        {
            for (TextView tv : textViews)
            {
                tv.setTextColor(getResources().getColor(R.color.dark_TitleTextColor));
            }
        } else if (3 == themeId)
        {
            for (TextView tv : textViews)
            {
                tv.setTextColor(getResources().getColor(R.color.light_TitleTextColor));
            }
        } else
        {
            for (TextView tv : textViews)
            {
                tv.setTextColor(getResources().getColor(R.color.TitleTextColor));
            }
        }
    }

    /**
     * Sends the title and URL as the Title and Url extras of the in-app web activity.
     */
    private void openWebPage2(String title, String url)
    {
        Intent intent = new Intent(this, ActivityWeb.class);
        intent.putExtra("Title", title);
        intent.putExtra("Url", url);
        startActivity(intent);
    }

    /**
     * Returns DeviceUtil.isTargetWifi for a fresh AccountPrefs; the class uses it as the
     * local-network test, separate from FluxApi.isLoginValid for the cloud login.
     */
    public boolean isLoggedIn()
    {
        return DeviceUtil.isTargetWifi(new AccountPrefs(this));
    }

    /**
     * The header text is only set when AccountPrefs reports a connection:
     * login_status_login_failed3 if the SSID matches the upper-cased BSSID prefix and the IP
     * starts with 10.10.123., else the unlogin text. It writes accountText, so initViews must run
     * first.
     */
    public void initConnectionState()
    {
        AccountPrefs accountPrefs = new AccountPrefs(getApplicationContext());
        if (accountPrefs.isConnected())
        {
            String ssid = accountPrefs.getSsid();
            String ledName = accountPrefs.getBssid().toUpperCase();
            // The stored address is an int and is converted to dotted form so the string prefix
            // test can run on it.
            String ip = IpAddressUtil.intToIp(accountPrefs.getIpAddress());

            if (DeviceUtil.matchesSsidPrefix(ssid, ledName) && ip.startsWith("10.10.123."))
            {
                accountText.setText(getString(R.string.login_status_login_failed3));
            } else
            {
                accountText.setText(getString(R.string.login_status_unlogin));
            }
        }
        // create has to come before getInstance, which every later use in this class relies on;
        // onDestroy undoes the observer registration.
        ConnectionManager.create(activityContext);
        ConnectionManager.getInstance().addObserver(this);
        addMainFragment();
    }

    private void addMainFragment()
    {
        // commit schedules the transaction, so the fragment attaches asynchronously, but the field
        // is assigned at once for later callers.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mainFragment = new MainDeviceFragment();
        transaction.add(R.id.a_main_fragmentLayout, mainFragment);
        transaction.commit();
    }

    /**
     * Routes child results. Code 6 with OK shows the stored account id, then uses the returned
     * action to continue to setup or router settings; with no result data it restarts the
     * connection manager on the current SSID. Codes 3 and 8 refresh devices, 9 refreshes scenes,
     * and 7 retries addDevice while the phone is off the target Wi-Fi.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6)
        {
            if (resultCode == RESULT_OK)
            {
                String userid = SettingsStore.getInstance().getString("AccountUserID", "");
                accountText.setText(userid);
                // A result intent whose action is neither tag leaves this branch doing nothing
                // beyond the header update.
                if (data != null)
                {
                    if ("ACTION_ADD_DEVICE".equals(data.getAction()))
                    {
                        startActivityForResult(new Intent(getApplicationContext(), ActivitySetupAdd.class), 4);
                    } else if ("ACTION_MANAGEMENT_DEVICE".equals(data.getAction()))
                    {
                        startActivityForResult(new Intent(getApplicationContext(), ActivitySettingRouter.class), 3);
                    }
                } else
                {
                    AccountPrefs accountPrefs = new AccountPrefs(getApplicationContext());
                    ConnectionManager.getInstance().start(accountPrefs.getSsid());
                }
            }
        } else if (requestCode == 7)
        {
            if (!DeviceUtil.isTargetWifi(new AccountPrefs(this)))
            {//如果当前还没有连接router，继续调用
                addDevice();
            }
        } else if (requestCode == 8)
        {
            mainFragment.refreshDevices();
        } else if (requestCode == 9)
        {
            mainFragment.refreshScenes();
        } else if (requestCode == 3)
        {
            //云端
            mainFragment.refreshDevices();
        }
    }

    /**
     * initViews must come before initConnectionState, which writes to accountText and adds the
     * fragment into the inflated layout.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();
        initConnectionState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Removes this observer before resetting the manager, guarded by a null check on the
     * singleton.
     */
    protected void onDestroy()
    {
        if (ConnectionManager.getInstance() != null)
        {
            ConnectionManager.getInstance().deleteObserver(this);
            ConnectionManager.getInstance().reset();
        }
        super.onDestroy();
    }

    /**
     * An open drawer takes any key and just closes. Otherwise a back press exits only within 1000
     * ms of the previous toast: a press at time t shows the toast and stores t, a press at t+800
     * finishes, and a press at t+1500 shows the toast again. Other keys go to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean b = true;
        if (drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (System.currentTimeMillis() - lastBackPressTime > 1000)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.press_exit), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else
            {
                finish();
            }
        } else
        {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    /**
     * Only raises the flag; the connection manager restart waits for applyWifiSsid on the next
     * onStart.
     */
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent != null && intent.getAction() != null && "ACTION_WIFI_CHANGE".equals(intent.getAction()))
        {//WIFI改变
            wifiChanged = true;
        }
    }

    @SuppressWarnings ("deprecation")
    private void initViews()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_main_toolbar);

        // The overflow icon is replaced with a plus icon, so the three add items open from a plus
        // button.
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_add_white_24dp));
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.a_main_drawer_layout);
        // The two string resources serve as the drawer's open and close accessibility
        // descriptions; syncState aligns the toggle icon with the current drawer state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.str_Yes, R.string.str_No);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.a_main_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The header is the first header view of the navigation view; the account text and click
        // target are looked up inside it.
        navHeaderView = navigationView.getHeaderView(0);//获取视图
        final LinearLayout accountOperateLayout = (LinearLayout) navHeaderView.findViewById(R.id.nav_header_main_rootView);
        accountText = (TextView) navHeaderView.findViewById(R.id.nav_header_main_tvTitle);

        final GuideView guideView = (GuideView) findViewById(R.id.a_main_guideView);
        // The guide shows by default until the user closes it once; closing stores false, so later
        // launches hide it.
        if (SettingsStore.getInstance().getBoolean("GuideViewVisibility", true))
        {
            guideView.setVisibility(View.VISIBLE);
            guideView.setText(getString(R.string.press_left_add));
            guideView.setCloseListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SettingsStore.getInstance().saveBoolean("GuideViewVisibility", false);
                    guideView.setVisibility(View.GONE);
                }
            });
        } else
        {
            guideView.setVisibility(View.GONE);
        }

        accountOperateLayout.setOnClickListener(new View.OnClickListener()
        {
            // Off the target Wi-Fi, a valid cloud login offers logout and anything else opens
            // login with code 6 and no action tag. On the target Wi-Fi it closes the drawer and
            // asks the user to switch networks.
            public void onClick(View view)
            {
                if (!isLoggedIn())
                {
                    if (FluxApi.isLoginValid())
                    {
                        showConfirmDialog("", getString(R.string.login_status_Logout), new ConfirmListener()
                        {
                            @Override
                            public void onConfirm(boolean confirmed)
                            {
                                if (confirmed)
                                {
                                    // Logout clears the saved login time and password but keeps
                                    // the account id, then drops the remote connection and marks
                                    // the remote status as logged out.
                                    FluxApi.saveLoginTime(false);
                                    SettingsStore.getInstance().saveString("AccountUserPwd", "");
                                    Toast.makeText(getApplicationContext(), getString(R.string.login_status_Logout_success), Toast.LENGTH_SHORT).show();

                                    accountText.setText(R.string.login_status_unlogin);
                                    ConnectionManager.getInstance().disconnectRemote();
                                    ConnectionManager.getInstance().setRemoteLoginStatus(RemoteLoginStatus.RemoteLoginStatus_UnLogin);
                                }
                            }
                        });
                    } else
                    {
                        startActivityForResult(new Intent(getApplicationContext(), ActivityUserLogin.class), 6);
                    }
                } else
                {
                    if (drawerLayout.isDrawerOpen(Gravity.START))
                    {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                    promptConnectWifi();
                }
            }
        });
    }

    /**
     * Runs each time the activity becomes visible, so the title and connection manager follow
     * Wi-Fi changes made in other screens.
     */
    protected void onStart()
    {
        super.onStart();
        updateTitle();
        applyWifiSsid();
    }

    /**
     * Shows the current SSID as the title while on the target Wi-Fi, otherwise the fixed text
     * "Home".
     */
    private void updateTitle()
    {
        if (DeviceUtil.isTargetWifi(new AccountPrefs(this)))
        {
            setTitle(new AccountPrefs(this).getSsid());
        } else
        {
            setTitle("Home");
        }
    }

    private void applyWifiSsid()
    {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // This acts only when the Wi-Fi changed since the manager started, or this activity was told
        // so (wifiChanged, which it clears). The manager is restarted on the
        // current SSID, with a toast naming it when the SSID is not empty.
        if (connectionManager != null && (connectionManager.isWifiChanged() || wifiChanged))
        {
            wifiChanged = false;
            String ssid = new AccountPrefs(this).getSsid();
            if (ssid.isEmpty())
            {
                connectionManager.start(ssid);
            } else
            {
                Toast.makeText(this, getString(R.string.wifi_change_to).replace("{toSSID}", ssid), Toast.LENGTH_SHORT).show();
                connectionManager.start(ssid);
            }
        }
    }

    /**
     * Offers only devices whose type is neither 209 nor 0 and that are online locally or
     * remote-only. If the fragment has no devices at all, the scene screen opens directly with an
     * empty list; a non-empty list with no eligible devices still opens the picker with no items.
     */
    private void chooseDevicesForScene(final SceneItemBean sceneItemBean)
    {
        if (mainFragment.getDeviceList().size() > 0)
        {
            final ArrayList<ListValueItem> stringArray = new ArrayList<ListValueItem>();
            for (LedDeviceInfo ledDeviceInfo : mainFragment.getDeviceList())
            {
                if (ledDeviceInfo.getDeviceType() != 209 && ledDeviceInfo.getDeviceType() != 0)
                {
                    if (ledDeviceInfo.getConnectionStatus() == Connection_status.Connection_status_OnLine_Local || ledDeviceInfo.getConnectionStatus() == Connection_status.Connection_status_OnLine_RemoteOnly)
                    {
                        // The device object rides along as the item's extra so the picked items
                        // can be mapped back to device ids.
                        stringArray.add(new ListValueItem(0, DeviceUtil.getDeviceName(ledDeviceInfo, activityContext), ledDeviceInfo));
                    }
                }
            }
            MultipleItemPickerDialog dialog = new MultipleItemPickerDialog(activityContext, stringArray, new MultipleItemPickerDialog.OnItemsPickedListener()
            {
                @Override
                public void onItemsPicked(ArrayList<ListValueItem> selectedItems)
                {
                    ArrayList<String> selectedDeviceNames = new ArrayList<String>();
                    for (ListValueItem item : selectedItems)
                    {
                        // Each picked item's extra is cast back to LedDeviceInfo and its unique id
                        // is collected for the GROUP_DEVICE_MAC extra.
                        selectedDeviceNames.add(((LedDeviceInfo) item.extra).getUniqueId());
                    }

                    Intent sceneIntent = new Intent(activityContext, ActivityScene.class);
                    sceneIntent.putExtra("SceneItem", sceneItemBean);
                    sceneIntent.putExtra("GROUP_DEVICE_MAC", selectedDeviceNames);
                    // Code 9 makes onActivityResult refresh the fragment's scenes when the scene
                    // screen returns.
                    startActivityForResult(sceneIntent, 9);
                }
            });

            dialog.show();
        } else
        {
            final ArrayList<String> emptyList = new ArrayList<String>();
            final Intent intent = new Intent(activityContext, ActivityScene.class);
            intent.putExtra("SceneItem", sceneItemBean);
            intent.putExtra("GROUP_DEVICE_MAC", emptyList);
            startActivityForResult(intent, 9);
        }
    }

    /**
     * Ignored while on the target Wi-Fi; otherwise only remote-login-status changes count, and the
     * status is read from the singleton rather than from the argument. Logging in and both error
     * states show the unlogin text, errors add a snackbar, success shows the stored account id,
     * and any other status leaves the header as it was.
     */
    public void update(Observable observable, Object arg)
    {
        if (!isLoggedIn())
        {
            if (arg.equals(NotifyChangedType.NotifyChangedType_RemoteLoginStatusChanged))
            {
                RemoteLoginStatus loginStatus = ConnectionManager.getInstance().getRemoteLoginStatus();
                if (loginStatus == RemoteLoginStatus.RemoteLoginStatus_Logining)
                {//登录中
                    accountText.setText(getString(R.string.login_status_unlogin));
                } else if (loginStatus == RemoteLoginStatus.RemoteLoginStatus_LoginSuccess)
                {//登录成功
                    String userid = SettingsStore.getInstance().getString("AccountUserID", "");
                    accountText.setText(userid);
                } else if (loginStatus == RemoteLoginStatus.RemoteLoginStatus_LoginNetworkError)
                {//登录错误
                    accountText.setText(getString(R.string.login_status_unlogin));
                    showSnackbar(drawerLayout, R.string.login_status_login_failed1);
                } else if (loginStatus == RemoteLoginStatus.RemoteLoginStatus_LoginPasswordError)
                {//密码错误
                    accountText.setText(R.string.login_status_unlogin);
                    showSnackbar(drawerLayout, R.string.login_status_login_failed2);
                }
            }
        }
    }
}
