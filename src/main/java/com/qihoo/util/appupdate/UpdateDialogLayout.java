/*
 * Builds the update dialog's view tree in code. A transparent root centers a 300dp column holding
 * a banner image, a close icon pinned to the banner's top right, and a white body below it. The
 * body stacks a title, a scrollable message, a button bar with a WiFi button and a composite
 * upgrade row, and a "later" text. The activity fills and wires these views through the getters
 * and public fields, while setPositiveButtonText and setDialogTopBanner adjust the upgrade row and
 * the header afterwards. The texts set here are placeholders that callers overwrite.
 */
package com.qihoo.util.appupdate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class UpdateDialogLayout extends RelativeLayout {

	private TextView titleView;
	private TextView messageView;
	private Button wifiButton;
	public LinearLayout positiveButtonRow;// 立即升级
	public TextView laterButton;// 稍后再说

	private TextView upgradeText;

	private TextView oldSizeText;

	private TextView newSizeText;

	private TextView closeParenText;
	public ImageView closeIcon;// 右上角关闭按钮
	private LinearLayout scrollContent;
	private ScrollView scrollView;// 更新信息显示区域
	private RelativeLayout bodyLayout;
	private ImageView banner;
	private RelativeLayout contentContainer;
	private RelativeLayout rootLayout;
	/**
	 * The 10 is replaced by 5dp converted to pixels at the start of initViews, before any view
	 * uses it.
	 */
	private int cornerRadius = 10;
	private LinearLayout buttonBar;

	/**
	 * Kept so setDialogTopBanner can convert dp and reach ButtonStyler after construction.
	 */
	private Context context = null;

	public UpdateDialogLayout(Context context) {
		super(context);
		this.context = context;
		initViews(context);
	}

	public UpdateDialogLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews(context);
	}

	public UpdateDialogLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews(context);
	}

	private void initViews(Context context) {
		cornerRadius = AppUpdater.dpToPx(context, 5f);

		int textSize;
		RelativeLayout.LayoutParams contentParams, innerParams, lp;
		ViewGroup.LayoutParams rootParams;

		rootParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// The root is this view itself, so everything below is added directly to the dialog's
		// content view.
		rootLayout = this;

		rootLayout.setLayoutParams(rootParams);
		rootLayout.setBackgroundColor(Color.TRANSPARENT);

		// 	centered container
		int contentContainerWidth = AppUpdater.dpToPx(context, 300);
		contentParams = new RelativeLayout.LayoutParams(contentContainerWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Centers the fixed 300dp column inside the transparent, wrap-content root.
		contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		contentContainer = new RelativeLayout(context);
		rootLayout.addView(contentContainer, contentParams);

		// 	banner image
		final int bannerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		final int bannerWidth = AppUpdater.dpToPx(context, 300f);

		innerParams = new LayoutParams(bannerWidth, bannerHeight);

		banner = new ImageView(context);
		// An id is set so that RelativeLayout rules on sibling views can point at this banner,
		// which they cannot do for a view without one.
		banner.setId(banner.hashCode());
		// The 30dp minimum keeps a visible header strip above the body when no bitmap is set.
		banner.setMinimumHeight(AppUpdater.dpToPx(context, 30.0f));
		banner.setScaleType(ImageView.ScaleType.FIT_XY);
		ButtonStyler.applyCornerRadii(banner,
				Color.WHITE, cornerRadius, cornerRadius, 0, 0);

		contentContainer.addView(banner, innerParams);

		// close icon at the banner's top right
		lp = new LayoutParams(AppUpdater.dpToPx(context, 26),
				AppUpdater.dpToPx(context, 26));
		// The close icon is a sibling of the banner in contentContainer, so these rules pin it to
		// the banner's top and right edges, inset by 3dp.
		lp.addRule(RelativeLayout.ALIGN_RIGHT, banner.getId());
		lp.addRule(RelativeLayout.ALIGN_TOP, banner.getId());
		lp.setMargins(0, AppUpdater.dpToPx(context, 3),
				AppUpdater.dpToPx(context, 3), 0);

		closeIcon = new ImageView(context);
		closeIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		ButtonStyler.getInstance(this.context).applyImageStyle(
				closeIcon,
				Color.WHITE);
		contentContainer.addView(closeIcon, lp);

		//body
		innerParams = new LayoutParams(bannerWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// The body sits directly under the banner at the same 300dp width, so the two read as one
		// card.
		innerParams.addRule(RelativeLayout.BELOW, banner.getId());

		bodyLayout = new RelativeLayout(context);
		bodyLayout.setPadding(0, 0, 0, AppUpdater.dpToPx(context, 15f));// 设置容器内组件的边距
		ButtonStyler.applyCornerRadii(bodyLayout, Color.WHITE,
				0, 0, cornerRadius, cornerRadius);
		contentContainer.addView(bodyLayout, innerParams);

		//title
		lp = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The title is centered horizontally, 7dp below the body's top.
		lp.setMargins(0, AppUpdater.dpToPx(context, 7f), 0, 0);
		lp.addRule(CENTER_HORIZONTAL);

		titleView = new TextView(context);
		titleView.setId(titleView.hashCode());
		titleView.setText("发现新版本啦");
		titleView.setTextColor(ButtonStyler.getInstance(this.context).themeColor);

		titleView.setIncludeFontPadding(false);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);// 标题
		bodyLayout.addView(titleView, lp);

		//message区域的scroll view
		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// The scroll view needs its own id because the button bar is positioned BELOW it.
		lp.addRule(RelativeLayout.BELOW, titleView.getId());
		lp.setMargins(0, AppUpdater.dpToPx(context, 18f), 0, 0);
		lp.addRule(CENTER_HORIZONTAL);

		scrollView = new ScrollView(context);
		scrollView.setId(scrollView.hashCode());
		scrollView.setPadding(AppUpdater.dpToPx(context, 24f), 0,
				AppUpdater.dpToPx(context, 24f), 0);// scroll
		bodyLayout.addView(scrollView, lp);

		//message
		LinearLayout.LayoutParams scrollContentParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		scrollContent = new LinearLayout(context);
		// A ScrollView may host only one direct child, so the message sits inside this
		// LinearLayout.
		scrollView.addView(scrollContent, scrollContentParams);

		ViewGroup.LayoutParams messageParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		messageView = new TextView(context);
		// Placeholder text; the activity replaces it through getMessageView.
		messageView.setText("发现新版本啦\n"
				+ "发现新版本啦\n"
				+ "发现新版本啦\n"
				+ "发现新版本啦\n"
				+ "发现新版本啦\n"
				+ "发现新版本啦\n"
				+ "发现新版本啦\n");
		messageView.setTextColor(Color.BLACK);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
		// Adds 4dp to each line's height while keeping the multiplier at 1.
		messageView.setLineSpacing(AppUpdater.dpToPx(context, 4f), 1.0f);
		scrollContent.addView(messageView, messageParams);

		/**
		 *   创建 button bar
		 */

		lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// The bar sits below the message area, with 20dp above it and 8dp below it.
		lp.addRule(RelativeLayout.BELOW, scrollView.getId());
		lp.setMargins(0, AppUpdater.dpToPx(context, 20), 0,
				AppUpdater.dpToPx(context, 8));

		buttonBar = new LinearLayout(context);
		buttonBar.setId(buttonBar.hashCode());
		buttonBar
				.setPadding(AppUpdater.dpToPx(context, 10f), 0,
						AppUpdater.dpToPx(context, 10f), 0);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		bodyLayout.addView(buttonBar, lp);

		/**
		 * 创建 buttonBar 中的子视图
		 */
		int buttonHeight = AppUpdater.dpToPx(context, 39f);

		// zero width, buttons share the bar by weight
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				0, buttonHeight);
		// Both buttons get width 0 and weight 1, so they split the free space evenly. On a 300dp
		// bar with 10dp padding each side, 280dp minus 10dp margins on each side of each button
		// leaves 240dp, or 120dp per button. When the activity sets the WiFi button to GONE, the
		// upgrade row takes all 260dp.
		buttonParams.weight = 1;
		buttonParams.setMargins(AppUpdater.dpToPx(context, 10f), 0,
				AppUpdater.dpToPx(context, 10f), 0);

		wifiButton = new Button(context);
		wifiButton.setText("WiFi下再下载");
		wifiButton.setTextColor(Color.BLUE);
		wifiButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		wifiButton.setPadding(0, 0, 0, 0);

		positiveButtonRow = new LinearLayout(context);
		positiveButtonRow.setOrientation(LinearLayout.HORIZONTAL);
		positiveButtonRow.setGravity(Gravity.CENTER);
		textSize = 16;
		lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		upgradeText = new TextView(context);
		upgradeText.setText("立即升级(");
		upgradeText.setTextColor(Color.WHITE);
		upgradeText.setIncludeFontPadding(false);
		upgradeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		upgradeText.setPadding(0, 0, 0, 0);
		positiveButtonRow.addView(upgradeText, lp);

		lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The row reads as "立即升级(" + old size + new size + ")"; the old size uses
		// DeleteLineTextView, so it is drawn struck through.
		oldSizeText = new DeleteLineTextView(context);
		oldSizeText.setText("0.0M");
		oldSizeText.setTextColor(Color.WHITE);
		oldSizeText.setIncludeFontPadding(false);
		oldSizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		oldSizeText.setPadding(0, 0, 0, 0);
		positiveButtonRow.addView(oldSizeText, lp);

		lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		newSizeText = new TextView(context);
		newSizeText.setText(" 1.0M");
		newSizeText.setTextColor(Color.WHITE);
		newSizeText.setIncludeFontPadding(false);
		newSizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		newSizeText.setPadding(0, 0, 0, 0);
		positiveButtonRow.addView(newSizeText, lp);

		lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		closeParenText = new TextView(context);
		closeParenText.setText(")");
		closeParenText.setTextColor(Color.WHITE);
		closeParenText.setIncludeFontPadding(false);
		closeParenText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		closeParenText.setPadding(0, 0, 0, 0);
		positiveButtonRow.addView(closeParenText, lp);
		ButtonStyler.getInstance(this.context).applyRoundedStyle(positiveButtonRow,
				cornerRadius, cornerRadius, cornerRadius, cornerRadius);
		ButtonStyler.getInstance(this.context).applyButtonStyle(wifiButton,
				cornerRadius, cornerRadius, cornerRadius, cornerRadius);

		// Added in this order, the WiFi button sits on the left and the upgrade row on the right.
		buttonBar.addView(wifiButton, buttonParams);
		buttonBar.addView(positiveButtonRow, buttonParams);

		/**
		 *    稍后再说按钮
		 */
		textSize = 16;

		laterButton = new TextView(context);
		laterButton.setText("稍后再说");
		laterButton.setTextColor(Color.BLACK);
		laterButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		laterButton.setPadding(0, 0, 0, 0);// laterButton按钮到文字上部的间距

		lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The later text is centered under the button bar, inside the body's 15dp bottom padding.
		lp.addRule(RelativeLayout.BELOW, buttonBar.getId());
		lp.addRule(CENTER_HORIZONTAL);
		bodyLayout.addView(laterButton, lp);
		rootLayout.setVisibility(VISIBLE);
	}

	// getters

	public final TextView getTitleView() {
		return titleView;
	}

	public final TextView getMessageView() {
		return messageView;
	}

	public final Button getWifiButton() {
		return wifiButton;
	}

	/**
	 * Flag 0 hides the struck-through size and puts sizeText in the new-size slot, so "4KB" reads
	 * as 立即升级(4KB). Flag 1 swaps the leading text and hides the other three parts. Any other flag
	 * leaves the row unchanged, and sizeOld is not read.
	 */
	public void setPositiveButtonText(int newApkFlag, String sizeOld, String sizeText) {
		switch (newApkFlag) {
			case 0:
				oldSizeText.setVisibility(View.GONE);
				newSizeText.setText(sizeText);
				break;
			case 1:
				upgradeText.setText("已有安装包, 直接安装");
				oldSizeText.setVisibility(View.GONE);
				newSizeText.setVisibility(View.GONE);
				closeParenText.setVisibility(View.GONE);

				break;
		}
	}

	public final View getBodyLayout() {
		return bodyLayout;
	}

	public void setDialogTopBanner(Bitmap banner) {
		if (banner != null) {
			// The banner keeps the column width of 300dp, and its height is half the bitmap's
			// pixel height, integer-divided and then passed through dpToPx; a 201px bitmap gives
			// dpToPx(100).
			final int bannerWidth = AppUpdater.dpToPx(context, 300f);
			final int bannerHeight = AppUpdater.dpToPx(context,
					banner.getHeight() / 2);
			RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(
					bannerWidth, bannerHeight);
			// These new params replace the ones from initViews, so the banner takes the computed
			// size.
			this.banner.setLayoutParams(innerParams);
			this.banner.setBackgroundColor(Color.TRANSPARENT);
			this.banner.setImageBitmap(banner);

			ButtonStyler.getInstance(context).applyImageStyle(
					closeIcon,
					Color.WHITE);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					AppUpdater.dpToPx(context, 26.0f),
					AppUpdater.dpToPx(context, 26));
			lp.addRule(RelativeLayout.ALIGN_RIGHT, this.banner.getId());
			lp.addRule(RelativeLayout.ALIGN_TOP, this.banner.getId());
			lp.setMargins(0, 0, 0, 0);
			// Resetting the margins to 0 drops the 3dp inset from initViews, so the icon sits
			// flush in the banner's corner.
			closeIcon.setLayoutParams(lp);

		} else {
			// Without a bitmap the plain header is restored with its minimum height and corner
			// styling, and the close icon is styled gray instead of the white used in initViews.
			this.banner.setMinimumHeight(AppUpdater.dpToPx(context, 30.0f));
			ButtonStyler.applyCornerRadii(this.banner,
					Color.WHITE, cornerRadius, cornerRadius, 0, 0);
			ButtonStyler.getInstance(context).applyImageStyle(
					closeIcon, Color.GRAY);

		}
	}

}
