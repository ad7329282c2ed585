/*
 * A download-and-install prompt with two modes chosen by updateSwitch: a forced mode with a single
 * yes button that cannot be cancelled, and an optional mode with a two-button layout. Title and
 * message set before the first show are copied in by onCreate. Tapping yes or ok calls the yes
 * listener and swaps the buttons for a progress text. The caller then updates that text through
 * setDownloadProgress, and tapping it calls the install listener. setUnClose, reSetTitle and
 * setDownloadProgress touch views directly, so they work only after the dialog has been shown.
 */
package com.bravitor.user.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravitor.common.util.ResUtils;

public class DownloadDialog extends Dialog{
	private Button yes;//确定按钮
	private Button ok;//两按钮布局中的确定按钮
	private TextView message;//消息提示
	private TextView yd_downloading;//下载进度，点击后安装
	private TextView titleTV;//消息标题
	private onNoOnclickListener noOnclickListener;//取消按钮被点击了的监听器
	private onYesOnclickListener yesOnclickListener;//确定按钮被点击了的监听器
	private onInstallListener installOnclickListener;//安装按钮被点击了的监听器

	private String messageStr, titleStr;
	private int updateSwitch;
	private LinearLayout yd_twobutton_layout;

	/**
	 * 设置取消按钮的监听 
	 * @param onNoOnclickListener
	 */
	public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {

		this.noOnclickListener = onNoOnclickListener;
	}
	/**
	 * 设置确定按钮的监听 
	 * @param onYesOnclickListener 
	 */
	public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {

		this.yesOnclickListener = onYesOnclickListener;
	}
	
	
	public void setOnInstallListener(onInstallListener onInstallListener) {

		this.installOnclickListener = onInstallListener;
	}
	
	/**
	 * When updateSwitch is 1, only the single yes button shows and neither back nor an outside touch
	 * closes the dialog. Any other value shows the two-button layout and hides yes. The
	 * one-argument constructor leaves updateSwitch at 0 and uses the default theme.
	 */
	public DownloadDialog(Context context, int updateSwitch) {
		super(context, ResUtils.getStyle("yd_customDialog"));
		this.updateSwitch = updateSwitch;
	}
	
	public DownloadDialog(Context context) {
        super(context);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtils.getLayout("yd_download"));
		
		initView();
		initData();
		initEvent();
	}
	private void initView() {
		// The close button is looked up first because the handler wiring in initEvent depends on
		// every view found here.
		close = (Button) this.findViewById(ResUtils.getId("yd_download_dialog_close"));
		yes = (Button) this.findViewById(ResUtils.getId("yd_download_dialog_yes"));
		yd_twobutton_layout = (LinearLayout) this.findViewById(ResUtils.getId("yd_twobutton_layout"));
		if (updateSwitch == 1) {
			yd_twobutton_layout.setVisibility(View.INVISIBLE);
			setCanceledOnTouchOutside(false);
			setCancelable(false);
		}else{
			// The two-button layout is left visible here.
			yes.setVisibility(View.INVISIBLE);
		}
		ok = (Button) this.findViewById(ResUtils.getId("yd_download_dialog_ok"));
		yd_downloading = (TextView) this.findViewById(ResUtils.getId("yd_downloading"));
		// The progress text is hidden until a download starts, so the install listener cannot fire
		// before then.
		yd_downloading.setVisibility(View.INVISIBLE);
		titleTV=(TextView) this.findViewById(ResUtils.getId("yd_download_dialog_atitle"));
		message = (TextView)this.findViewById(ResUtils.getId("yd_download_dialog_message"));
		// A scrolling movement method lets a long message scroll inside its fixed-size view.
		message.setMovementMethod(ScrollingMovementMethod.getInstance());
	}
	
	/**
	 * 将标题和消息填入界面
	 */
	private void initData() {
		if (titleStr != null) {
			titleTV.setText(titleStr);
		}
		if (messageStr != null) {
			message.setText(messageStr);
		}

	}

	/**
	 * This must follow show, since close is null until onCreate has run.
	 */
	public void setUnClose() {
		close.setVisibility(View.INVISIBLE);
	}

	private Button close;//关闭按钮

	private void initEvent() {

		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Close only calls the no listener and does not dismiss anything itself, so the
				// listener decides whether the dialog goes away.
				if (noOnclickListener != null) {
					noOnclickListener.onNoClick();
				}

			}
		});
		//设置确定按钮被点击后，向外界提供监听  
		yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Buttons change only when a listener exists, so with none set the yes button
				// stays visible and no download state is shown.
				if (yesOnclickListener != null) {  
	                yesOnclickListener.onYesOnclick();
					// Hiding yes keeps it from being tapped again while the download is in
					// progress.
					yes.setVisibility(View.INVISIBLE);
					yd_downloading.setVisibility(View.VISIBLE);
	            }  
			}
		});

		// 设置下载并安装按钮被点击后，向外界提供监听
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (yesOnclickListener != null) {
					yesOnclickListener.onYesOnclick();
					// The whole two-button layout is hidden, including close if it sits inside
					// that layout.
					yd_twobutton_layout.setVisibility(View.INVISIBLE);
					yd_downloading.setVisibility(View.VISIBLE);
				}
			}
		});
		// 设置安装按钮被点击后
		yd_downloading.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Installing is started by tapping the progress text, which becomes visible only
				// after yes or ok was tapped.
				if (installOnclickListener != null) {
					installOnclickListener.onInstallOnclick();

				}
			}
		});

		
	}
	
	
	/**
	 *  设置标题
	 * @param title
	 */
	public void setTitle(String title){
		titleStr=title;
	}
	/**
	 *  重设置标题
	 * @param title
	 */
	public void reSetTitle(String title){
		// This writes straight to the view, unlike setTitle, so it works only after onCreate.
		titleTV.setText(title);
	}

	/**
	 *  设置下载进度
	 * @param s
	 */
	public void setDownloadProgress(String s) {
		// The caller supplies the text in its final form, for example "45%", and this method shows
		// it as given.
		yd_downloading.setText(s);
	}
	/** 
     * 设置对话框消息提示TextView显示的内容 
     *  
     * @param message 
     */  
    public void setMessage(String message) {  
        messageStr = message;  
    }  
  
    
    /** 
     * 从外界Activity为确定按钮添加点击事件 
     */  
    public interface onYesOnclickListener{
        public void onYesOnclick();  
    }  
    /** 
     * 从外界Activity为取消按钮添加点击事件 
     */  
    public interface onNoOnclickListener {  
        public void onNoClick();  
    }
    /** 
     * 从外界Activity为安装按钮添加点击事件 
     */  
    public interface onInstallListener {  
        public void onInstallOnclick();  
    }
	
}
