/*
 * A dialog that shows the available login methods as a row of icon buttons and starts the chosen
 * login. initViews binds the views, then either fetches login types through LoginTypeManager
 * (spinner first, then the list or a network-error state with a retry button) or, when the Config
 * flag is already set, builds the list at once. Clicks are routed by the label stored in each
 * item's tag to a third-party channel, account or SUID login. The shared handler carries the timed
 * tasks: a 20 s window-tracking task, a 1.5 s task that reveals a close button, and a 1 s check
 * that clears a spinner left behind when a login flow returns without a callback.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.analyze.Analytics;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.bean.LoginWay;
import com.ralsatec.global.domain.LoginInfo;
import com.ralsatec.global.global.GlobalState;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.global.manager.LoginTypeManager;
import com.ralsatec.global.service.ServiceManager;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.ConstantUtils;
import com.ralsatec.global.utils.InputValidator;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.utils.SessionUtils;
import com.ralsatec.global.widget.CustomHorizontalScrollView;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoginDialog extends BaseDialog implements View.OnClickListener, OnLoginListener {



    /**
     * Replaced with a new list by each buildLoginWays call; createLoginList reads its size after
     * addLoginWayViews to decide whether the scroll bar shows.
     */
    public List<LoginWay> loginWays;

    /**
     * Set from "dialog_back" in parseArguments; decides whether the back button starts visible and
     * whether a back press dismisses or only shows a toast.
     */
    public boolean backEnabled;

    public LinearLayout loginListLayout;

    public LinearLayout progressLayout;

    public ImageView progressImage;

    public LinearLayout backButton;

    public ImageView backImage;

    public LinearLayout helpButton;


    /**
     * Resolved once at construction; onClick identifies the tapped item by comparing its name with
     * these strings, so if two resources had equal text the earlier branch in onClick would win.
     */
    public final String googleLabel = getResString(R.string.hg_str_google);
    public final String facebookLabel = getResString(R.string.hg_str_facebook);
    public final String twitterLabel = getResString(R.string.hg_str_twitter);
    public final String lineLabel = getResString(R.string.hg_str_line);
    public final String hmsLabel = getResString(R.string.hg_str_hms);
    public final String oppoLabel = getResString(R.string.hg_str_oppo);
    public final String accountLabel = getResString(R.string.hg_str_account);
    public final String touristLabel = getResString(R.string.hg_str_tourist);
    public final String gamewithLabel = getResString(R.string.hg_str_gamewith);
    public final String emailLabel = getResString(R.string.hg_str_email);
    public final String suidLabel = getResString(R.string.hg_str_relation_suid_login);


    /**
     * Scheduled by onViewEnd and removed by cancelTrackTimer, which any click and onStop call.
     */
    public Runnable trackRunnable;

    /**
     * Posted by showLoadingState; onSuccess removes it, but onFailure leaves it pending, so after
     * an error the close button still appears 1.5 s after loading began.
     */
    public Runnable timeoutRunnable;

    public FancyButton continueButton;

    /**
     * Starts at 0, so the first click always passes the 3.5 s check.
     */
    public long lastClickTime = 0L;

    /**
     * Becomes true only when the timeout reveals the close button; the back-button click consumes
     * it with getAndSet, so setIsLoginClose is reported at most once per reveal.
     */
    public final AtomicBoolean closeFlag = new AtomicBoolean(false);

    /**
     * Set when any login starts and cleared by each third-party callback; onResume turns a
     * still-set flag into a delayed hideLoading.
     */
    public boolean loginPending = false;




    public LoginDialog(Activity activity) {
        super(activity);

        // Tracks the window show at construction, before parseArguments and initViews run.
        DataAnalyzeUtils.showLoginWindow(activity);
    }






    private void trackWindowView(){



        DataAnalyzeUtils.trackWindow(activity);

    }

    /**
     * Reached only through timeoutRunnable; it turns the back button into a close button with its
     * own icon.
     */
    private void showCloseButton() {
        backButton.setVisibility(View.VISIBLE);
        backImage.setImageResource(ResUtils.id(activity,R.drawable.hg_sdk_dialog_img_close));

        closeFlag.compareAndSet(false,true);

    }

    @Override
    public void onViewEnd() {
        super.onViewEnd();

        DataAnalyzeUtils.track(activity,"g_l_view_end");

        // Tracks the window again 20 s (1000*20 ms) after the view ends, unless a click or onStop
        // cancels it first.
        trackRunnable =  () -> {
            trackWindowView();

        };

        handler.postDelayed(trackRunnable,1000*20);

    }




    /**
     * Swaps the progress area for the list and stops the spinner's rotation.
     */
    public final void showLoginList() {
        loginListLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        progressImage.clearAnimation();
    }

    // Hides the loading state if the third-party login returned without a callback
    public Runnable checkLoginRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoading();
        }
    };

    /**
     * Called from initViews when config is present, or from the load callback on success; the
     * help, agreement, logo and scroll views are looked up here, not in initViews.
     */
    public final void createLoginList() {

        DataAnalyzeUtils.track(activity,"g_l_create_LoginList");

        showLoginList();


        helpButton = (LinearLayout) findViewById(R.id.img_help);
        helpButton.setOnClickListener(this);

        if (!Global.getInstance().isShowHelpDialog()) {
            helpButton.setVisibility(View.GONE);
        }

        TextView userAgreeMent = (TextView) findViewById(R.id.txt_user_agreement);

        InputValidator.setAgreementText(activity,userAgreeMent);

        LinearLayout itemLayout = findViewById(R.id.ll_login_way);
        addLoginWayViews(itemLayout);

        ImageView logo = (ImageView) findViewById(R.id.img_logo);


        CommonUtils.setImageLogo(activity,logo);

        FrameLayout scrollBar = (FrameLayout) findViewById(R.id.fl_scroll_bar);
        // With more than four items each takes a fixed quarter width and the row overflows, so the
        // scroll bar is shown; INVISIBLE keeps its space when it is not needed.
        if(loginWays.size() > 4){
            scrollBar.setVisibility(View.VISIBLE);
        }else{
            scrollBar.setVisibility(View.INVISIBLE);
        }

        ImageView scrollBarImg = (ImageView) findViewById(R.id.img_scroll_bar);
        ImageView backViewImg = (ImageView) findViewById(R.id.backView);
        CustomHorizontalScrollView scrollView = (CustomHorizontalScrollView) findViewById(R.id.horizontal_scroll_login_way);
        scrollView.setOnScrollListener((scrollX, offsetX) -> {
            if(scrollBar.getVisibility() == View.VISIBLE){
                FrameLayout.LayoutParams scrollBarImgLayoutParams = (FrameLayout.LayoutParams)scrollBarImg.getLayoutParams();
                FrameLayout.LayoutParams backViewImgLayoutParams = (FrameLayout.LayoutParams)backViewImg.getLayoutParams();

                // Moves the thumb over the free track in proportion to scrollX/offsetX, in integer
                // maths with the multiply first: track 200, thumb 50, scrollX 60, offsetX 120
                // gives (200-50)*60/120 = 75.
                scrollBarImgLayoutParams.setMarginStart((backViewImgLayoutParams.width - scrollBarImgLayoutParams.width) * scrollX / offsetX);
                scrollBarImg.setLayoutParams(scrollBarImgLayoutParams);
            }

        });
    }

    /**
     * Each item is a bold single-line TextView with its icon above the text, tagged with its
     * LoginWay and sharing this dialog as click listener.
     */
    public final void addLoginWayViews(LinearLayout itemLayout){
        DataAnalyzeUtils.track(activity,"g_l_view_createUI");

        List<LoginWay> list = buildLoginWays();



        for (LoginWay loginWay : list) {
            TextView textView = new TextView(activity);

            // Up to four items share the row by equal weight; beyond that each is (dialogWidth -
            // 50dp)/4 wide, e.g. 700 px with dip2px(50)=150 gives 137 px, so four fit and the rest
            // scroll.
            LinearLayout.LayoutParams lp = list.size() <= 4?new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1):new LinearLayout.LayoutParams(((getDialogWidth() - dip2px(50)) / 4), LinearLayout.LayoutParams.WRAP_CONTENT);

            textView.setLayoutParams(lp);
            Drawable drawable = activity.getResources().getDrawable(loginWay.getIconRes());


            // Bounds must be set by hand because setCompoundDrawables, unlike the
            // WithIntrinsicBounds variant, draws the drawable with whatever bounds it already has.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());

            textView.setCompoundDrawables(null, drawable, null, null);
            textView.setCompoundDrawablePadding(12);
            textView.setText(loginWay.getName());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            textView.setTextColor(activity.getResources().getColor(ResUtils.id(activity,R.color.hg_sdk_font_color_17)));
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setSingleLine(true);


            itemLayout.addView(textView);

            textView.setOnClickListener(this);
            // onClick reads this tag back to find which login method was tapped.
            textView.setTag(loginWay);
        }
    }

    // Ignores clicks within 3.5 seconds of the last accepted one
    public final boolean isClickTooFrequent(long curTimeMillis){
        if ((curTimeMillis - lastClickTime) < 3500L){
            return true;
        }
        // Only an accepted click moves the window: accepted at 10000 ms, rejected at 12000,
        // accepted again at 13600.
        lastClickTime = curTimeMillis;
        return false;
    }


    //由第三方登录
    public final void loginWithThird(ThirdChannel channel, int loginType) {
        if (isClickTooFrequent(System.currentTimeMillis())) {
            return;
        }

        // The clicked type is stored globally before the flow starts; loginPending lets onResume
        // clear the spinner if the flow returns with no callback.
        ConstantUtils.sClickedLoginType = loginType;
        showLoading();
        loginPending = true;
        DataAnalyzeUtils.chooseLoginType(activity, "1", channel.getTag(), "0");
        // This dialog is the OnLoginListener, so the result arrives through onLoginCancel,
        // onLoginFailed or onLoginSucceed below.
        ThirdController.loginThird(activity, channel, this);
    }


    public final void loginWithAccount() {
        if (isClickTooFrequent(System.currentTimeMillis())) {
            return;
        }

        // No spinner is shown on this path.
        ConstantUtils.sClickedLoginType = LoginHistoryDialog.LOGIN_TYPE_ACCOUNT;
        DataAnalyzeUtils.chooseLoginType(activity, "1", "account", "0");

        loginPending = true;
        // The result goes to CommonUtils.onLoginBack with the tag "acount", not to this dialog's
        // login callbacks.
        SDKManager.accountPasswordLogin(activity, new OnResultListener() {
            @Override
            public void onResult(Intent intent) {
                CommonUtils.onLoginBack(activity,intent,"acount");
            }
        });
    }

    /**
     * Same guard and tracking as loginWithAccount, but through SDKManager.suidLogin, and its
     * result reaches onLoginBack tagged "suid".
     */
    public final void loginWithSuid(){
        if (isClickTooFrequent(System.currentTimeMillis())) {
            return;
        }

        ConstantUtils.sClickedLoginType = LoginHistoryDialog.LOGIN_TYPE_SUID;
        DataAnalyzeUtils.chooseLoginType(this.activity, "1", "SUID", "0");
        this.loginPending = true;

        SDKManager.suidLogin(activity, true, new OnResultListener() {
            @Override
            public void onResult(Intent param) {
                CommonUtils.onLoginBack(activity,param,"suid");
            }
        });
    }

    /**
     * Adds entries in a fixed order (Google, Facebook, Twitter, email, SUID, Line, GameWith, HMS,
     * OPPO, account), each gated by a Global switch and, for channels checked here, isSupport. The
     * tourist entry lands at index 3 via addTouristIfRoom, or at the end when three or fewer
     * others exist: Google, Facebook, Twitter and account give [G, F, T, tourist, account], while
     * Google and account give [G, account, tourist].
     */
    public final List<LoginWay> buildLoginWays() {


        loginWays = new ArrayList<>();

        boolean isTouristShow = true;
        LoginWay qkLoginWay = new LoginWay(ResUtils.id(activity,R.drawable.hg_sdk_icon_tourist),touristLabel);


       // When the tourist button switch is off, the stored "hgIsShowTourist" value decides: only 0
       // hides the entry, while the default -1 and any other value keep it.
       if(!Global.getInstance().isShowTouristButton()){
           int spIsShow = ConfigUtil.readConfigFromSharedPreferences(activity,"hgIsShowTourist",-1);
           Log.d("hgsdk","spIsShow:"+ spIsShow);
           isTouristShow = spIsShow == 0? false:true;
       }


        LoginWay googleWay = new LoginWay(ResUtils.id(activity,R.drawable.hg_sdk_icon_google),googleLabel);
        if(Global.getInstance().isShowGp()){
            if(ThirdChannel.GOOGLE.isSupport()){
                loginWays.add(googleWay);
            }
        }


        LoginWay fbWay = new LoginWay(ResUtils.id(activity,R.drawable.hg_sdk_icon_facebook),facebookLabel);
        if(Global.getInstance().isShowFb()){
            if(ThirdChannel.FB.isSupport()){
                loginWays.add(fbWay);
            }
        }


        LoginWay twitterLoginWay = new LoginWay(ResUtils.id(activity,R.drawable.hg_sdk_icon_twitter),twitterLabel);
        if(Global.getInstance().isShowTwitter()){
            if(ThirdChannel.TWITTER.isSupport()){
                loginWays.add(twitterLoginWay);
            }
        }


        LoginWay emailLoginWay = new LoginWay(ResUtils.id(activity,R.drawable.hg_sdk_icon_email_login),emailLabel);
        if(Global.getInstance().isShowEmailLogin()){

            addTouristIfRoom(isTouristShow, qkLoginWay);
            loginWays.add(emailLoginWay);
        }

        LoginWay suidLoginWay = new LoginWay(ResUtils.id(activity,R.drawable.hg_sdk_icon_suid),suidLabel);
        if(Global.getInstance().isShowUname()){
            addTouristIfRoom(isTouristShow, qkLoginWay);
            loginWays.add(suidLoginWay);
        }


        LoginWay lineLoginWay = new LoginWay(ResUtils.id(activity,R.drawable.hg_sdk_icon_line),lineLabel);
        if(Global.getInstance().isShowLine()){
            if(ThirdChannel.LINE.isSupport()){
                addTouristIfRoom(isTouristShow, qkLoginWay);
                loginWays.add(lineLoginWay);
            }
        }


        LoginWay gamewithLoginWay = new LoginWay(ResUtils.id(activity,R.drawable.hg_sdk_icon_gamewith),gamewithLabel);
        if(Global.getInstance().isShowGameWith()){
            addTouristIfRoom(isTouristShow, qkLoginWay);
            loginWays.add(gamewithLoginWay);
        }

        LoginWay hmsLoginWay = new LoginWay(ResUtils.id(activity,R.drawable.hg_sdk_icon_login_hms),hmsLabel);
        if(Global.getInstance().isShowHmsLogin()){
            if(ThirdChannel.HMS_LOGIN.isSupport()){
                addTouristIfRoom(isTouristShow, qkLoginWay);
                loginWays.add(hmsLoginWay);
            }
        }


        LoginWay oppoLoginWay = new LoginWay(ResUtils.id(activity,R.drawable.hg_sdk_icon_login_oppo),oppoLabel);
        if(Global.getInstance().isShowOPPOLogin()){
            if(ThirdChannel.OPPO_LOGIN.isSupport()){
                addTouristIfRoom(isTouristShow, qkLoginWay);
                loginWays.add(oppoLoginWay);
            }
        }


        LoginWay accountLoginWay = new LoginWay(ResUtils.id(activity,R.drawable.hg_sdk_icon_account),accountLabel);
        if(Global.getInstance().isShowAccount()){
            addTouristIfRoom(isTouristShow, qkLoginWay);
            loginWays.add(accountLoginWay);
        }


        // Reached with three or fewer items only if addTouristIfRoom never inserted tourist, since
        // an insertion leaves at least five, so the entry is never added twice.
        if(loginWays.size() <= 3) {
            if (Global.getInstance().isShowQk()){
                if (isTouristShow){
                    loginWays.add(qkLoginWay);
                }
            }
        }


        DataAnalyzeUtils.track(activity,"g_l_view_l_size_"+loginWays.size());


        return loginWays;
    }

    // Puts the tourist entry in the fourth slot when it is enabled
    public final void addTouristIfRoom(boolean isTouristShow, LoginWay qkLoginWay) {
        // The first three candidates pass no check, so the fourth entry always comes through here;
        // the exact match on 3 means only one call inserts.
        if(loginWays.size() == 3) {
            if (Global.getInstance().isShowQk()){
                if (isTouristShow){
                    loginWays.add(qkLoginWay);
                }
            }
        }
    }

    /**
     * Shows the spinner and arms the 1.5 s close-button timeout before requesting; the callbacks
     * then show the list or the error state.
     */
    public final void loadLoginTypes() {

        DataAnalyzeUtils.track(activity,"g_l_init_LoginList");

        showLoadingState();
        LoginTypeManager.requestLoginTypes(activity, new LoginTypeManager.LoginTypeCallback() {

            @Override
            public void onSuccess(LoginInfo loginInfo, boolean fromNet) {
                // Cancels the close button when the list arrives before the 1.5 s timeout has
                // fired.
                if(timeoutRunnable != null){
                    handler.removeCallbacks(timeoutRunnable);
                    timeoutRunnable = null;
                }


                Analytics.track(activity,
                        "g_l_getlogtype",
                        "login_list",
                        SessionUtils.getLoginList()
                );

                // Syncs the login list before createLoginList builds the buttons.
                SessionUtils.syncLoginList(activity);
                createLoginList();
            }

            @Override
            public void onFailure(int code, String message) {

                Analytics.trackStep(activity,
                        "g_l_getlogtype",
                        "req_err",

                        "req_err",
                        message,
                        "req_code",code

                );
                // Leaves the progress area showing with the retry button, which calls
                // loadLoginTypes again.
                showNetworkError();

            }
        });
    }

    /**
     * Nulling the field makes a second call a no-op.
     */
    public final void cancelTrackTimer(){
        if (trackRunnable != null) {
           handler.removeCallbacks(trackRunnable);
           trackRunnable = null;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.hg_sdk_dialog_login;
    }

    /**
     * Without the back flag the dialog cannot be dismissed by back; the user is told to log in
     * first.
     */
    @Override
    public void onBackPressed() {
        if(backEnabled){
            dismiss();
        }else {
            CommonUtils.showToast(activity, activity.getString(ResUtils.id(activity, R.string.hg_str_please_login_first)), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);

        // Any click stops the pending 20 s window tracking.
        cancelTrackTimer();

        Object object = view.getTag();
        if(object instanceof LoginWay) {
            LoginWay loginWay = (LoginWay) object;

            ThirdChannel channel;
            // The label comparison picks the channel; every third-party branch passes the
            // channel's own getValueInt as its login type.
            if(loginWay.getName().equals(googleLabel)) {
                channel = ThirdChannel.GOOGLE;
                loginWithThird(channel,channel.getValueInt());
            }
            else if (loginWay.getName().equals(facebookLabel)) {
                channel = ThirdChannel.FB;
                loginWithThird(channel,channel.getValueInt());
            }
            else if (loginWay.getName().equals(twitterLabel)) {
                channel = ThirdChannel.TWITTER;
                loginWithThird(channel,channel.getValueInt());
            }
            else if (loginWay.getName().equals(lineLabel)) {
                channel = ThirdChannel.LINE;
                loginWithThird(channel,channel.getValueInt());
            }
            else if (loginWay.getName().equals(hmsLabel)) {
                channel = ThirdChannel.HMS_LOGIN;
                loginWithThird(channel,channel.getValueInt());
            }
            else if (loginWay.getName().equals(oppoLabel)) {
                channel = ThirdChannel.OPPO_LOGIN;
                loginWithThird(channel,channel.getValueInt());
            }
            else if(loginWay.getName().equals(gamewithLabel)){
                channel = ThirdChannel.GAMEWITH;
                loginWithThird(channel,channel.getValueInt());
            }else if(loginWay.getName().equals(emailLabel)){
                channel = ThirdChannel.EMAIL_LOGIN;
                loginWithThird(channel,channel.getValueInt());
            }
            else if (loginWay.getName().equals(accountLabel)) {
                loginWithAccount();
            }
            else if(loginWay.getName().equals(touristLabel)){
                channel = ThirdChannel.TOURIST;
                loginWithThird(channel,channel.getValueInt());
            }
            else if(loginWay.getName().equals(suidLabel)){
                loginWithSuid();
            }
        }else if(view == helpButton){
            DialogNavigator.ParamsBuilder<String, Object> params = createParams();
            params.put("key_overlay",Boolean.TRUE);
            DialogNavigator.showDialog(activity,HelpSupportDialog.class,params);
        } else if(view == backButton) {
            // Reports closing only when the button was revealed as a close button; the dialog is
            // closed in either case.
            if(closeFlag.getAndSet(false)){
                Global.getInstance().setIsLoginClose();

            }
            DialogNavigator.closeDialog(activity);
        } else if(view == continueButton) {
            loadLoginTypes();
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the noticeLoginDialogShow(true) call in setContentView.
        Global.getInstance().noticeLoginDialogShow(false);
    }

    @Override
    public void onLoginCancel(ThirdChannel channel) {
        DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "0", "cancel");
        // Clearing the flag and removing the check stops onResume's delayed hideLoading from
        // acting on a finished flow.
        this.loginPending = false;
        handler.removeCallbacks(this.checkLoginRunnable);
        showToast(getResString(R.string.hg_str_login_cancle));
        this.hideLoading();
    }

    @Override
    public void onLoginFailed(ThirdChannel channel, String message) {
        DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "0", message);
        this.loginPending = false;
        handler.removeCallbacks(this.checkLoginRunnable);
        showToast(message);
        this.hideLoading();
    }

    @Override
    public void onLoginSucceed(ThirdChannel channel, LoginResult loginResult) {
        DataAnalyzeUtils.loginCallBack(activity, "1", channel.getTag(), "0", "1", "success");
        this.loginPending = false;
        handler.removeCallbacks(this.checkLoginRunnable);
        // Unlike cancel and failure, success does not hide loading here; the tourist path and
        // other channels hand the result, with this listener, to separate CommonUtils checks.
        ServiceManager.getInstance(activity).refresh();

        if(channel == ThirdChannel.TOURIST){
            CommonUtils.touristCheck(activity,channel,loginResult,this);
        }else {
            CommonUtils.checkThirdData(activity, channel, loginResult, this);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Returning to the dialog after starting a login waits 1 s before hiding the spinner; a
        // login callback arriving first removes that task.
        if(this.loginPending){
            this.loginPending = false;
            handler.postDelayed(this.checkLoginRunnable,1000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops window tracking when the dialog is no longer visible.
        cancelTrackTimer();
    }

    /**
     * Reuses the progress area with a static image and the retry button instead of the spinner.
     */
    public final void showNetworkError() {
        loginListLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        progressImage.clearAnimation();
        continueButton.setVisibility(View.VISIBLE);

        progressImage.setImageResource(ResUtils.id(activity,R.drawable.hg_sdk_login_wifi));
    }

    public final void showLoadingState() {

        // Each call replaces the field with a new task; the close button appears 1.5 s later
        // unless onSuccess removes it first.
        timeoutRunnable = () -> {
            showCloseButton();
        };

        handler.postDelayed(timeoutRunnable, 1500L);

        loginListLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.GONE);
        progressImage.setImageResource(ResUtils.id(activity,R.drawable.hg_sdk_login_loading));


        // Rotates from 360 to 0 degrees around the image centre, one turn every 2 s, without end.
        RotateAnimation rotateAnimation = new RotateAnimation(360.0F,
                0.0F,
                Animation.RELATIVE_TO_SELF,
                0.5F,
                Animation.RELATIVE_TO_SELF,
                0.5F);
        rotateAnimation.setDuration(2000L);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        progressImage.startAnimation(rotateAnimation);
    }

    @Override
    public void setContentView(View contentView) {
        // The window is forced to full screen, and setupLayoutParams sizes the inner root.
        setContentView(contentView,(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);


        // Marks the login dialog as shown; onDestroy reports false.
        Global.getInstance().noticeLoginDialogShow(true);

    }

    @Override
    public void parseArguments(Map<String, Object> data) {
        super.parseArguments(data);

        DataAnalyzeUtils.track(activity,"g_l_view_init_data");
        // Read before initViews, which uses it to decide whether the back button starts visible.
        backEnabled = getParam("dialog_back",false);

    }

    /**
     * Requires backEnabled from parseArguments; then, without the Config flag, login types are
     * fetched, otherwise the list is built at once and the init request is repeated until its
     * success flag is set.
     */
    @Override
    public void initViews() {

        DataAnalyzeUtils.track(activity,"g_l_view_init_view");

        loginListLayout =  findViewById(R.id.login_list_layout);
        progressLayout = findViewById(R.id.login_progress_layout);
        progressImage = findViewById(R.id.login_progress_img);
        continueButton = findViewById(R.id.login_progress_continue);
        continueButton.setOnClickListener(this);
        backButton = (LinearLayout)findViewById(R.id.img_back);
        backImage = (ImageView) findViewById(R.id.image_view_back);
        backButton.setOnClickListener(this);

        if(backEnabled) {
            backButton.setVisibility(View.VISIBLE);
        }


        if(!GlobalState.isSet(GlobalState.GlobalFlag.Config)) {
            loadLoginTypes();
        }else {
            createLoginList();
            if(!GlobalState.isSet(GlobalState.GlobalFlag.Init_Req_Succ)){
                LoginTypeManager.requestInit(activity);
            }
        }

    }


    @Override
    public void setupLayoutParams() {
        super.setupLayoutParams();

        // The root is centred at full dialog width and 1.077 times the dialog height, truncated: a
        // height of 600 gives 646.
        int w = getDialogWidth();
        double scale = 1.077;
        int h = (int)(getDialogHeight() * scale);

        DataAnalyzeUtils.track(activity,"g_l_view_w_h_"+w+"_"+h);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);

        lp.gravity = Gravity.CENTER;

        findViewById(R.id.layout_root).setLayoutParams(lp);
    }


}
