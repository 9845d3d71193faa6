/*
 * Dialog base that inflates a shared lsdialog frame in its constructor; subclasses add their
 * content to it through inflateContent or addContent. Because the constructor calls initDialog, an
 * overriding findViews runs before the subclass's own fields are initialised. onCreate sizes the
 * window to 90% of screen width, dims the background by 0.8, hides the title bar and shows the
 * frame.
 */
package com.cyvirix.andlibs.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyvirix.download.R;

/**
 * 기본적인 다이얼로그 디자인을 가진다<br>
 * - initDialog 함수에서 lsdialog 레이아웃으로 Dialog의 컨테이너를 가져온다.<br>
 * - 사용자가 사용하고자 하는 다이얼로그의 Content는 inflateContent를 통해서 등록한다.<br>
 */
public class LSDialog extends Dialog  {
	protected ViewGroup contentView = null;
	protected TextView titleView;
	
	public LSDialog(Context context) {
		super(context);
		initDialog();
	}

	protected void findViews() {
	    titleView = (TextView) contentView.findViewById(R.id.title);
	}
	
	protected void inflateContent(int layoutId) {
		View view = ((LayoutInflater)getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
		// With a null parent the layout's root layout params are dropped; the view is appended
		// after whatever the frame already holds.
		contentView.addView(view);
	}
	
	protected void addContent(View view) {
	    contentView.addView(view);
	}
	
	protected void initDialog() {
		contentView = (ViewGroup) ((LayoutInflater)getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lsdialog, null);
        findViews();
	}
	
	protected int getDialogWidth() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// A 1080-pixel-wide display gives 972.
		int width = (int)(dm.widthPixels * 0.9f);
		return width;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.8f;
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		lpWindow.width = getDialogWidth();

		getWindow().setAttributes(lpWindow);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.drawable_rounded_skyblue_box);
		setContentView(contentView);
		getWindow().setLayout(lpWindow.width, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void setTitle(CharSequence title) {
	    // Sets the frame's title view, because the window title bar is removed in onCreate.
	    titleView.setText(title);
	}
	
}
