/*
 * Hosts a trip home fragment under a floating plus button that opens and closes an edit menu with
 * two entries: one starts the long-trip map editor and one starts a life story. A tap on the plus
 * button or on the intro gif first checks for a local user id and sends users without one to
 * login. Otherwise it toggles the editMode flag and calls animateEditMenu, which plays a 300 ms
 * set built from createButtonAnimator. The animating flag is set while that set plays, and the
 * plus button and backdrop ignore taps until it clears. closeEditAnimation is the shared way out,
 * used by the menu entries, the backdrop and the back key.
 */
package com.oblarel.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblarel.CrashApplication;
import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.life.LifeStoryActivity;
import com.oblarel.net.bean.NetDestinationSearchData;
import com.oblarel.utility.DeviceUtils;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.CircleGifDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

public class TripHomeActivity extends AppCompatActivity {

    private TripHomeFragment tripHomeFragment;
    private FloatingActionButton plusButton;
    private ImageButton longTripButton;
    private ImageButton lifeStoryButton;
    private LinearLayout longTripLayout;
    private LinearLayout lifeStoryLayout;
    private RelativeLayout plusLayout;
    private CircleGifDraweeView playGifView;
    /**
     * Created during construction, which Android does on the UI thread, so the 9 s runnable that
     * hides the intro gif runs there.
     */
    Handler handler = new Handler();
    /**
     * True while the menu is open or opening. Click handlers set it before the animation starts,
     * and closeEditAnimation clears it at once even when its own animation is delayed.
     */
    public boolean editMode;
    /**
     * Set in onAnimationStart and cleared in onAnimationEnd of the menu set; while it is true,
     * taps on the plus button and the backdrop do not start another animation.
     */
    private boolean animating;
    /**
     * The two state codes given to animateEditMenu and createButtonAnimator; createButtonAnimator
     * treats any value other than stateOpen as a close.
     */
    private final int stateOpen = 0;
    private final int stateClosed = 1;

    /**
     * Starts this screen with an explicit intent that carries no extras or flags.
     */
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TripHomeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_home_layout);

        tripHomeFragment = (TripHomeFragment) getFragmentManager().findFragmentById(R.id.fragment_trip_home);
        longTripButton = (ImageButton) findViewById(R.id.ib_long_trip);
        lifeStoryButton = (ImageButton) findViewById(R.id.ib_life_story);
        longTripLayout = (LinearLayout) findViewById(R.id.ll_long_trip);
        lifeStoryLayout = (LinearLayout) findViewById(R.id.ll_life_story);
        plusLayout = (RelativeLayout) findViewById(R.id.rl_plus);
        playGifView = (CircleGifDraweeView) findViewById(R.id.gif_play);
        plusButton = (FloatingActionButton) findViewById(R.id.fab_plus);

        // Margins are fixed per platform level. From Lollipop on, the plus button, long-trip
        // button and gif get one set of margins. Before Lollipop the life-story button is also
        // adjusted, and the long-trip button gets a negative bottom margin of -15 dp. All values
        // are given in dp and converted with DisplayUtils.dpToPx.
        if (DeviceUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams plusButtonLayoutParams = (RelativeLayout.LayoutParams) plusButton.getLayoutParams();
            plusButtonLayoutParams.setMargins(0, 0, DisplayUtils.dpToPx(this, 12), DisplayUtils.dpToPx(this, 18));
            plusButton.setLayoutParams(plusButtonLayoutParams);

            RelativeLayout.LayoutParams longTripButtonLayoutParams = (RelativeLayout.LayoutParams) longTripButton.getLayoutParams();
            longTripButtonLayoutParams.setMargins(0, 0, DisplayUtils.dpToPx(this, 12), DisplayUtils.dpToPx(this, 4));
            longTripButton.setLayoutParams(longTripButtonLayoutParams);

            RelativeLayout.LayoutParams playGifViewLayoutParams = (RelativeLayout.LayoutParams) playGifView.getLayoutParams();
            playGifViewLayoutParams.setMargins(DisplayUtils.dpToPx(this, 37), DisplayUtils.dpToPx(this, 37), DisplayUtils.dpToPx(this, 28), DisplayUtils.dpToPx(this, 34));
            playGifView.setLayoutParams(playGifViewLayoutParams);
        } else {
            RelativeLayout.LayoutParams longTripButtonLayoutParams = (RelativeLayout.LayoutParams) longTripButton.getLayoutParams();
            longTripButtonLayoutParams.setMargins(0, 0, DisplayUtils.dpToPx(this, 18), DisplayUtils.dpToPx(this, -15));
            longTripButton.setLayoutParams(longTripButtonLayoutParams);

            RelativeLayout.LayoutParams lifeStoryButtonLayoutParams = (RelativeLayout.LayoutParams) lifeStoryButton.getLayoutParams();
            lifeStoryButtonLayoutParams.setMargins(0, 0, DisplayUtils.dpToPx(this, 18), 0);
            lifeStoryButton.setLayoutParams(lifeStoryButtonLayoutParams);

            RelativeLayout.LayoutParams plusButtonLayoutParams = (RelativeLayout.LayoutParams) plusButton.getLayoutParams();
            plusButtonLayoutParams.setMargins(0, 0, DisplayUtils.dpToPx(this, 4), DisplayUtils.dpToPx(this, 2));
            plusButton.setLayoutParams(plusButtonLayoutParams);

            RelativeLayout.LayoutParams playGifViewLayoutParams = (RelativeLayout.LayoutParams) playGifView.getLayoutParams();
            playGifViewLayoutParams.setMargins(DisplayUtils.dpToPx(this, 37), DisplayUtils.dpToPx(this, 37), DisplayUtils.dpToPx(this, 32), DisplayUtils.dpToPx(this, 36));
            playGifView.setLayoutParams(playGifViewLayoutParams);
        }
        // The plus artwork is loaded into the gif view through Fresco; the timer below and the
        // gif's click handler act only when its controller exposes an animatable.
        FrescoManager.loadResource(R.drawable.homepage_plus).into(playGifView);
        // After 9 s the gif is stopped and hidden, but only if its controller has an animatable.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playGifView.getController().getAnimatable() != null) {
                    playGifView.getController().getAnimatable().stop();
                    playGifView.setVisibility(View.GONE);
                }
            }
        }, 9000);

        // Listeners are attached last, after every view field above has been looked up, because
        // the handlers read those fields.
        setupListeners();
    }

    /**
     * Builds one animator for a menu item. Opening moves the item up from 150 px below its place
     * to its place, and closing moves it back down. With alphaOnly the item also fades from 0 to 1
     * on open and from 1 to 0 on close. Otherwise it spins a full turn (0 to 360 on open, -360 to
     * 0 on close) and scales from 0 to 1 or from 1 to 0 on both axes. No duration is set here; the
     * caller's AnimatorSet supplies it.
     */
    public ObjectAnimator createButtonAnimator(View target, final int state, boolean alphaOnly) {
        PropertyValuesHolder translationYPropertyValue = PropertyValuesHolder.ofFloat("translationY", state == stateOpen ? 150 : 0, state == stateOpen ? 0 : 150);
        PropertyValuesHolder rotationPropertyValue = PropertyValuesHolder.ofFloat("rotation", state == stateOpen ? 0 : -360, state == stateOpen ? 360 : 0);
        PropertyValuesHolder scaleXPropertyValue = PropertyValuesHolder.ofFloat("scaleX", state == stateOpen ? 0 : 1, state == stateOpen ? 1 : 0);
        PropertyValuesHolder scaleYPropertyValue = PropertyValuesHolder.ofFloat("scaleY", state == stateOpen ? 0 : 1, state == stateOpen ? 1 : 0);
        PropertyValuesHolder alphaPropertyValue = PropertyValuesHolder.ofFloat("alpha", state == stateOpen ? 0 : 1, state == stateOpen ? 1 : 0);

        ObjectAnimator animation;
        if (alphaOnly) {
            animation = ObjectAnimator.ofPropertyValuesHolder(target, translationYPropertyValue, alphaPropertyValue);
        } else {
            animation = ObjectAnimator.ofPropertyValuesHolder(target, translationYPropertyValue, rotationPropertyValue, scaleXPropertyValue, scaleYPropertyValue);
        }
        return animation;
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden items keep their space in the layout.
     */
    private void setMenuItemsVisible(boolean visiable) {
        int visibility = visiable ? View.VISIBLE: View.INVISIBLE;
        lifeStoryLayout.setVisibility(visibility);
        lifeStoryButton.setVisibility(visibility);
        longTripLayout.setVisibility(visibility);
        longTripButton.setVisibility(visibility);
    }

    //编辑菜单展开/收起的动画效果
    private void animateEditMenu(final int state) {
        // On open the plus button turns from 0 to 135 degrees and the backdrop fades from 0 to 1;
        // on close both run back.
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(plusButton, "rotation", state == stateClosed ? 135 : 0, state == stateClosed ? 0 : 135);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(plusLayout, "alpha", state == stateClosed ? 1 : 0, state != stateClosed ? 1 : 0);
        ObjectAnimator longTripButtonAnimator = createButtonAnimator(longTripButton, state == stateOpen ? stateOpen : stateClosed, false);
        ObjectAnimator lifeStoryButtonAnimator = createButtonAnimator(lifeStoryButton, state == stateOpen ? stateOpen : stateClosed, false);
        ObjectAnimator longTripLayoutAnimator = createButtonAnimator(longTripLayout, state == stateOpen ? stateOpen : stateClosed, true);
        ObjectAnimator lifeStoryLayoutAnimator = createButtonAnimator(lifeStoryLayout, state == stateOpen ? stateOpen : stateClosed, true);

        // All animators share 300 ms and run together. The plus button's rotation is added only
        // from Lollipop on, so on older devices the button does not turn.
        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(300);
        if (DeviceUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            animSet.playTogether(rotateAnimator, alphaAnimator, longTripButtonAnimator, lifeStoryButtonAnimator, longTripLayoutAnimator, lifeStoryLayoutAnimator);
        } else {
            animSet.playTogether(alphaAnimator, longTripButtonAnimator, lifeStoryButtonAnimator, longTripLayoutAnimator, lifeStoryLayoutAnimator);
        }
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                // Everything is made visible at the start in both directions, because a close
                // animates the items out from a visible state.
                plusLayout.setVisibility(View.VISIBLE);
                setMenuItemsVisible(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // Only a close hides things at the end; after an open, the menu items and the
                // backdrop stay visible.
                if(state == stateClosed) {
                    setMenuItemsVisible(false);
                    plusLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animSet.start();
    }

    private void goToLogin() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    private void setupListeners(){
        plusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A local user id of -1 means no one is logged in; such a tap opens login and
                // never toggles the menu.
                if (UserCenter.getInstance(TripHomeActivity.this).getLocalUserId() == -1) {
                    goToLogin();
                } else if (!animating){
                    if(editMode) {
                        //关闭编辑模式
                        editMode = false;
                        animateEditMenu(stateClosed);
                    } else {
                        //打开编辑模式,切换不同的编辑图标
                        editMode = true;
                        animateEditMenu(stateOpen);
                    }
                }
                // The event is sent on every tap, including taps that led to login and taps that
                // were dropped.
                TCAgent.onEvent(TripHomeActivity.this, getString(R.string.talking_data_tab_edit));
            }
        });

        plusLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if(!animating) {
                    // 当处于编辑模式时，点击空白页面，关闭编辑菜单
                    closeEditAnimation(false);
                }
            }
        });

        longTripButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                TCAgent.onEvent(TripHomeActivity.this, getString(R.string
                        .talking_data_create_long_trip));
                // The editor is started first, and the menu close follows 500 ms later; this path
                // does not check animating.
                openTripEditor();
                closeEditAnimation(true);
            }
        });

        lifeStoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The life story screen opens only when Utility.isUploadingWithTip returns false;
                // the menu closes in either case.
                if (!Utility.isUploadingWithTip(TripHomeActivity.this)) {
                    TCAgent.onEvent(TripHomeActivity.this, getString(R.string
                            .talking_data_create_life_story));
                    LifeStoryActivity.launch(TripHomeActivity.this);
                }
                closeEditAnimation(true);
            }
        });

        playGifView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The tap does anything only when the controller has an animatable. There is no
                // animating check here.
                if (playGifView.getController().getAnimatable() != null) {
                    playGifView.getController().getAnimatable().stop();
                    playGifView.setVisibility(View.GONE);
                    // The gif has already been stopped and hidden by this point, so it goes away
                    // even when the tap leads to login.
                    if (UserCenter.getInstance(TripHomeActivity.this).getLocalUserId() == -1) {
                        goToLogin();
                    } else {
                        //打开编辑模式,切换不同的编辑图标
                        editMode = true;
                        animateEditMenu(stateOpen);
                    }
                }
            }
        });
    }

    // 打开创建长途的界面
    public void openTripEditor() {
        // Both branches build the same intent: type is the string "null", not a null extra, and
        // mode is 0. If the first attempt throws NoClassDefFoundError, the start is tried again
        // and CrashApplication.onClassLoadError is called.
        try {
            Intent intent = new Intent(this, AMapTripEditActivity.class);
            //如果从长途进入地图编辑，intent需要的type为字符串"null"
            intent.putExtra("type", "null");
            intent.putExtra("mode", 0);
            startActivity(intent);
        } catch (NoClassDefFoundError e) {
            Intent intent = new Intent(this, AMapTripEditActivity.class);
            //如果从长途进入地图编辑，intent需要的type为字符串"null"
            intent.putExtra("type", "null");
            intent.putExtra("mode", 0);
            startActivity(intent);
            CrashApplication.onClassLoadError();
        }
        // Runs after either branch, so the editor enters with R.anim.down_in while this screen
        // uses R.anim.holder.
        overridePendingTransition(R.anim.down_in, R.anim.holder);
    }

    /**
     * With mIsDelay set, the close is posted 500 ms later on a new Handler for the calling thread;
     * otherwise it runs at once. editMode is cleared immediately in both cases, so the next plus
     * tap is treated as an open.
     */
    public void closeEditAnimation(boolean mIsDelay) {
        if (mIsDelay) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateEditMenu(stateClosed);
                }
            }, 500);
        } else {
            animateEditMenu(stateClosed);
        }
        editMode = false;
    }

    /**
     * Returns whatever reload of the hosted fragment returns; the fragment is looked up once in
     * onCreate.
     */
    public List<NetDestinationSearchData> getDestinations() {
        return tripHomeFragment.reload();
    }

    @Override
    public void onBackPressed() {
        // When this screen is embedded in a parent activity, back first closes an open menu and
        // otherwise goes to the parent. When it stands alone, the default back handling runs even
        // with the menu open.
        if (getParent() != null) {
            if (editMode) {
                closeEditAnimation(false);
            } else {
                getParent().onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // The TalkingData calls are paired: onPause here and onResume below mark when the screen
        // is visible.
        super.onPause();
        // TalkingData 统计
        TCAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TalkingData 统计
        TCAgent.onResume(this);
    }
}
