/*
 * Shows a choice between two map modes and keeps it as two opposite booleans, AMapMode and
 * GoogleMapMode, in the private preferences file SwitchMapModeConfig. The check images are drawn
 * from the stored values when the screen opens. Tapping the first row saves at once. Tapping the
 * second row only flips the images and opens a confirmation dialog. The stored values change only
 * when the dialog's button is pressed, and cancelling the dialog redraws the images from what is
 * stored.
 */
package com.oblarel.view;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * 切换地图模式
 */
public class SwitchMapModeActivity extends BaseActivity {

    /**
     * Check images for the two rows; showStoredMode and the click listeners swap their drawables
     * between checked and unchecked.
     */
    public ImageView amapImage, googleMapImage;

    private ImageButton backButton;

    private TextView titleText;

    private RelativeLayout amapPrecedenceLayout, googleMapPrecedenceLayout;

    /**
     * Built on first use in showSwitchDialog and reused on every later tap of the second row.
     */
    private AlertDialog confirmDialog;

    private SharedPreferences prefs;

    /**
     * One editor is taken in initViews and shared by both write paths; each path puts both keys
     * and then commits.
     */
    private SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switch_map_mode_activity);

        initViews();
        setListeners();
    }

    private void initViews() {
        backButton = (ImageButton) this.findViewById(R.id.btnBack);

        titleText = (TextView) this.findViewById(R.id.tvTitle);
        titleText.setText(R.string.tv_switch_map_mode);

        amapPrecedenceLayout = (RelativeLayout) this.findViewById(R.id.rlAmapPrecedence);

        googleMapPrecedenceLayout = (RelativeLayout) this.findViewById(R.id.rlGoogleMapPrecedence);

        amapImage = (ImageView) this.findViewById(R.id.ivAmapPrecedence);

        googleMapImage = (ImageView) this.findViewById(R.id.ivGoogleMapPrecedence);

        prefs = SwitchMapModeActivity.this.getSharedPreferences("SwitchMapModeConfig", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Needs prefs and both image views to be set first, so it must stay at the end of
        // initViews.
        showStoredMode();
    }

    /**
     * With no saved values the defaults are true and false, so a fresh install shows the first row
     * checked and the second unchecked.
     */
    private void showStoredMode() {
        amapImage.setImageResource(prefs.getBoolean("AMapMode", true) ? R.drawable.check_box_new_checked : R.drawable.check_box_new_unchecked);
        googleMapImage.setImageResource(prefs.getBoolean("GoogleMapMode", false) ? R.drawable.check_box_new_checked : R.drawable.check_box_new_unchecked);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                SwitchMapModeActivity.this.finish();
            }
        });

        amapPrecedenceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                // Both keys are written together so that exactly one of them is true; commit
                // writes synchronously before the listener returns.
                googleMapImage.setImageResource(R.drawable.check_box_new_unchecked);
                amapImage.setImageResource(R.drawable.check_box_new_checked);

                prefsEditor.putBoolean("AMapMode", true);
                prefsEditor.putBoolean("GoogleMapMode", false);
                prefsEditor.commit();
            }
        });

        googleMapPrecedenceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Only the images change here; the stored keys keep their old values until the
                // dialog button confirms.
                googleMapImage.setImageResource(R.drawable.check_box_new_checked);
                amapImage.setImageResource(R.drawable.check_box_new_unchecked);
                showSwitchDialog();

            }
        });
    }

    private void showSwitchDialog() {
        // The title, message, listeners and button are set only once, when the dialog is first
        // built.
        if (confirmDialog == null) {
            confirmDialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
            confirmDialog.setTitle(R.string.tv_prompt);
            // An icon resource id of 0 shows no icon.
            confirmDialog.setIcon(0);
            confirmDialog.setMessage(getString(R.string.dialog_confirm_switch_map_mode));
            // Back or a tap outside cancels the dialog, and the images are re-read from
            // preferences. This undoes the visual flip made by the second row's listener.
            confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showStoredMode();
                }
            });
            // The negative button is the only path that stores the second mode as selected.
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.btn_me_got_it), new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);

                            // The write is guarded by isShowing, so it happens only while the
                            // dialog is on screen.
                            if (confirmDialog.isShowing()) {
                                confirmDialog.dismiss();
                                prefsEditor.putBoolean("AMapMode", false);
                                prefsEditor.putBoolean("GoogleMapMode", true);
                                prefsEditor.commit();
                            }

                        }

                    });
        }
        // Repeated taps while the dialog is open do not show it a second time.
        if (!confirmDialog.isShowing()) {
            Utility.showDialogWithOblaRelStyle(confirmDialog);
        }
    }
}
