/*
 * Tab view that inflates tab_item_layout into itself and shows a title, an optional tip badge and
 * an image. The two constructors that receive XML attributes copy the TabButton styleable values
 * into those views. The context-only constructor leaves title and tip null until their setters
 * run. initView must run before initAttr, because the setters write straight into the found views.
 */
package com.belletor.dialer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.dialer.R;

public class TabButton extends FrameLayout {
	TextView titleView;
	TextView tipView;
	ImageView imageView;
	
	private String title;
	private String tip;
	
	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
		// Null becomes empty, and an empty tip hides the tip view with GONE so it takes no space.
		this.tip=this.tip==null ? "" : tip;
		tipView.setText(this.tip);
		if(this.tip.equals("")){
			tipView.setVisibility(View.GONE);
		}else{
			tipView.setVisibility(View.VISIBLE);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		this.title=this.title==null?"":title;
		titleView.setText(this.title);
	}
	
	public Drawable getTabImage() {
		return imageView.getDrawable();
	}

	public void setTabImage(Drawable tabImage) {
		imageView.setImageDrawable(tabImage);
	}

	public TabButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
		initAttr(context,attrs);
	}

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		initAttr(context,attrs);
	}

	public TabButton(Context context) {
		super(context);
		initView(context);
	}
	private void initAttr(Context context, AttributeSet attrs){
		// Reads values by position in the TabButton styleable: 0 is the image, 1 the title and 2
		// the tip.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabButton);
		String title =a.getString(1);
		setTitle(title);
		String tip = a.getString(2);
		setTip(tip);
		Drawable img = a.getDrawable(0);
		setTabImage(img);
		a.recycle();
	}
	
	private void initView(Context context){
		LayoutInflater.from(context).inflate(R.layout.tab_item_layout, this,true);
		titleView=(TextView)findViewById(R.id.tabTitle);
		tipView=(TextView)findViewById(R.id.tabTip);
		imageView=(ImageView)findViewById(R.id.tabImage);
	}

}
