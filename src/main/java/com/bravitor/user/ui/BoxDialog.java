/*
 * A two-button confirm dialog whose title, message and button captions are set by field before it
 * is shown. The first show runs onCreate, which finds the views, copies any non-null strings into
 * them through initData and attaches click handlers that forward to the optional yes and no
 * listeners. Setters called after that point only update fields and do not change the views
 * already on screen. The dialog ignores touches outside its window, and neither button dismisses
 * it on its own, so listeners must call dismiss.
 */
package com.bravitor.user.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravitor.common.util.ResUtils;

public class BoxDialog extends Dialog{
	private Button yes;//确定按钮
	private Button no;//取消按钮
	private TextView message;//消息提示
	private TextView titleTV;//消息标题
	private onNoOnclickListener noOnclickListener;//取消按钮被点击了的监听器
	private onYesOnclickListener yesOnclickListener;//确定按钮被点击了的监听器
	/** 
	 * 确定按钮显示的字，为null时保留默认文字
	 */
	private String yesStr;
	/** 
	 * 取消按钮显示的字，为null时保留默认文字
	 */
	private String noStr;
	private String messageStr, titleStr;

	
	/**
	 * 设置取消按钮的显示内容和监听 
	 */
	public void setNoOnclickListener(String str,onNoOnclickListener onNoOnclickListener) {
		// A null caption leaves any earlier caption or the layout's default text in place, while
		// the listener is always replaced, even with null.
		if(str!=null){
			noStr=str;
		}
		this.noOnclickListener = onNoOnclickListener;
	}
	/**
	 * 设置确定按钮的显示内容和监听 
	 */
	public void setYesOnclickListener(String str,onYesOnclickListener onYesOnclickListener) {
		if(str!=null){
			yesStr=str;
		}
		this.yesOnclickListener = onYesOnclickListener;
	}
	
	public BoxDialog(Context context, int theme) {
		super(context, theme);
	}
	
	
	public BoxDialog(Context context) {
        // Without an explicit theme, the dialog uses the style resolved by name at construction.
        super(context, ResUtils.getStyle("yd_customDialog"));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtils.getLayout("yd_boxdialog"));
		// Only outside touches are blocked here; the back key can still cancel the dialog.
		setCanceledOnTouchOutside(false);
		
		initView();
		initData();
		initEvent();
	}
	private void initView() {
		yes = (Button) this.findViewById(ResUtils.getId("yd_dialog_yes"));
		no = (Button) this.findViewById(ResUtils.getId("yd_dialog_no"));
		titleTV=(TextView) this.findViewById(ResUtils.getId("yd_dialog_atitle"));
		message = (TextView)this.findViewById(ResUtils.getId("yd_dialog_message"));
	}
	
	/**
	 * 将标题、消息和按钮文字填入界面
	 */
	private void initData() {
		// Each null check keeps the layout's text for any value that was never set.
		if (titleStr != null) {
			titleTV.setText(titleStr);
		}
		if (messageStr != null) {
			message.setText(messageStr);
		}
		if(yesStr!=null){
			yes.setText(yesStr);
		}
		if(noStr!=null){
			no.setText(noStr);
		}
	}
	
	private void initEvent() {
		//设置确定按钮被点击后，向外界提供监听  
		yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener, a tap does nothing and the dialog stays open.
				if (yesOnclickListener != null) {  
	                yesOnclickListener.onYesOnclick();  
	            }  
			}
		});  
		//设置取消按钮被点击后，向外界提供监听  
		no.setOnClickListener(new View.OnClickListener() {  
	  
	            @Override  
	            public void onClick(View v) {  
	                if (noOnclickListener != null) {  
	                    noOnclickListener.onNoClick();
	                }  
	            }  
	        });

		
	}
	
	
	/**
	 *  设置标题
	 * @param title
	 */
	public void setTitle(String title){
		// This only stores the title; it reaches the view in onCreate, so call it before the first
		// show.
		titleStr=title;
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
	
}
