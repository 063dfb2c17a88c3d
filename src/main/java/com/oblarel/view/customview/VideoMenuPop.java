/*
 * Wraps a dialog that shows a title, an icon, and either a progress bar or a silence label. The
 * constructor inflates the layout once and keeps its views; the setters update them whether or not
 * the dialog is showing, while show and dismiss control visibility.
 */
package com.oblarel.view.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblarel.R;
import com.growingio.android.sdk.agent.VdsAgent;

public class VideoMenuPop {

	private Context context;
	private Dialog dialog;
	private TextView titleView;
	private ImageView flagIcon;
	private ProgressBar progressBar;
	private TextView silenceView;
	public VideoMenuPop(Context context) {
		this.context=context;
		dialog = new Dialog(this.context, R.style.homespashstyle);
		View pop_view = View.inflate(context, R.layout.pop_video_menu, null);
		titleView = (TextView) pop_view.findViewById(R.id.tv_tips_name);
	    flagIcon = (ImageView) pop_view.findViewById(R.id.iv_menu_icon);
	    progressBar = (ProgressBar) pop_view.findViewById(R.id.pb_control_progress);
	    silenceView = (TextView) pop_view.findViewById(R.id.tv_voice_silence);
	    dialog.setContentView(pop_view);
	}
	
	public void setTitle(int id){
		titleView.setText(id);
	}
	
	public void setFlagIcon(int id){
		flagIcon.setImageResource(id);
	}
	
	public void setProgress(int progress){
		progressBar.setProgress(progress);
	}
	
	/**
	 * True puts the silence label in the progress bar's place; false restores the bar.
	 */
	public void showsilence(boolean show){
		progressBar.setVisibility(show?View.GONE:View.VISIBLE);;
		silenceView.setVisibility(show?View.VISIBLE:View.GONE);
	}
	
	public void show(){
		if (dialog != null) {
			try{
				// The dialog is shown through GrowingIO's VdsAgent, and any exception is printed,
				// not thrown.
				VdsAgent.showDialog(dialog);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void setMaxProgress(int max) {
		progressBar.setMax(max);
	}
	
	public void dismiss(){
		// Dismissal is attempted only while the dialog is showing.
		if (dialog != null&&dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
