/*
 * Shows a placeholder over content: a spinning icon with a message while loading, or an icon,
 * message, retry tip and optional explanation for data errors, network errors and empty results.
 * Callers drive it through setState or setStateWithMessages. These store the texts, cancel any
 * page still waiting on the handler, and either update the views at once (loading, hidden) or post
 * a show method 100 ms later. The show methods read the stored texts and errorImageRes when they
 * run, so setters called before the delay ends still apply.
 */
package com.talrobex.dualspaceprox.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrobex.dualspaceprox.R;

/**
 * 加载页，提示页
 * 
 */
public class HintView extends LinearLayout implements View.OnClickListener {

	/**
	 * Milliseconds before an error or empty page appears; a new state set within this window
	 * cancels it, so NETWORK_ERROR quickly followed by LOADING never shows the error page.
	 */
	private final int delay = 100;//表示延迟100ms
	/** Holds the delayed pages; each state change drops the one still pending. */
	private final Handler handler = new Handler();
	/**
	 * 加载图片资源ID
	 */
	int loadingImageRes = R.drawable.loading;
	/**
	 * 加载错误图片资源ID
	 */
	int errorImageRes = R.drawable.error;
	Context context;

	public HintView(Context context) {
		super(context, null);
		this.context = context;
		initView();
	}

	public HintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	/**
	 * 错误信息显示
	 */
	private TextView errorMessageView = null;
	/**
	 * 错误提示显示
	 */
	private TextView errorTipsView = null;
	/**
	 * 图标
	 */
	private ImageView iconView = null;
	/**
	 * 错误信息
	 */
	private String errorMessage = "";
	/**
	 * 错误提示
	 */
	private String errorTips = "";

	/**
	 * 详细说明
	 */
	private TextView explanationView = null;

	/**
	 * 加载页面状态
	 */
	public enum HintState {
		/**
		 * 加载中的页面
		 */
		LOADING,
		/**
		 * 网络错误
		 */
		NETWORK_ERROR,
		/**
		 * 隐藏
		 */
		HINDDEN,
		/**
		 * 数据加载错误
		 */
		DATA_ERROR,
		/**
		 * 无数据
		 */
		NO_DATA;
	}

	/**
	 * Starts as LOADING to match the spinning icon initView already shows; onClick reads it to
	 * decide whether to forward clicks.
	 */
	private HintState state = HintState.LOADING;

	/**
	 * 显示数据错误
	 */
	private void showDataError() {
		stopAnimation();
		setVisibility(View.VISIBLE);
		postInvalidate();
		if (hasExplanation) {
			explanationView.setVisibility(View.VISIBLE);
		}
		getErrorTipsTextView().setVisibility(View.VISIBLE);
		getErrorImageView().setBackgroundResource(errorImageRes);
		errorMessageView.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(errorMessage)) {
			setErrorMessage(errorMessage);
		} else {
			setErrorMessage(R.string.network_loading_error);
		}
		// A null tips value hides the tips line, while an empty one falls back to the re_load
		// string; setState passes "", so it shows that default tip here.
		if (errorTips == null) {
			getErrorTipsTextView().setVisibility(View.GONE);
		} else if (!TextUtils.isEmpty(errorTips)) {
			setErrorTipsMsg(errorTips);
		} else {
			setErrorTipsMsg(R.string.re_load);
		}
	}

	private void initView() {
		// Attaches err_page to this view, so the children can be found with findViewById on this
		// view.
		LayoutInflater.from(context).inflate(R.layout.err_page, this, true);
		errorMessageView = findViewById(R.id.errorMessage);
		errorTipsView = findViewById(R.id.errorTips);
		iconView = findViewById(R.id.iv_hint_icon);
		explanationView = findViewById(R.id.detailed_explanation);
		setBackgroundResource(R.color.loading_bg);
		setOnClickListener(this);
		// The view starts visible and spinning before any setState call, using the default loading
		// image because no setter can run earlier.
		startLoadingAnimation(loadingImageRes);
	}

	/**
	 * 显示网络错误
	 */
	private void showNetworkError() {
		stopAnimation();
		setVisibility(View.VISIBLE);
		postInvalidate();
		getErrorTipsTextView().setVisibility(View.VISIBLE);
		// The error icon replaces the loading icon as the background of the same ImageView, after
		// its rotation was cleared above.
		getErrorImageView().setBackgroundResource(errorImageRes);
		errorMessageView.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(errorMessage)) {
			setErrorMessage(errorMessage);
		} else {
			setErrorMessage(R.string.network_loading_error);
		}
		// Unlike showDataError, a null tips value counts as empty here, so the re_load tip is
		// shown.
		if (!TextUtils.isEmpty(errorTips)) {
			setErrorTipsMsg(errorTips);
		} else {
			setErrorTipsMsg(R.string.re_load);
		}
	}

	/**
	 * 显示没有数据
	 */
	private void showNoData() {
		stopAnimation();
		setVisibility(View.VISIBLE);
		postInvalidate();
		getErrorTipsTextView().setVisibility(View.VISIBLE);
		getErrorImageView().setBackgroundResource(errorImageRes);
		// The roles swap here: the stored message goes into the tips line and the stored tips into
		// the message line. An empty value leaves whatever text that line last had, so after
		// setState(NO_DATA) both lines keep their earlier text.
		if (!TextUtils.isEmpty(errorMessage)) {
			setErrorTipsMsg(errorMessage);
		}
		errorMessageView.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(errorTips)) {
			setErrorMessage(errorTips);
		}
	}

	private ImageView getErrorImageView() {
		return iconView;
	}

	private TextView getErrorTipsTextView() {
		return errorTipsView;
	}

	/**
	 * 延迟显示数据错误
	 */
	private void postDataError() {
		// The Handler is bound to the Looper of the thread that made the view. Call
		// setStateWithMessages on the UI thread, because the runnable updates views.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showDataError();
			}
		}, delay);
	}

	/**
	 * 延迟显示网络错误
	 */
	private void postNetworkError() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showNetworkError();
			}
		}, delay);
	}

	/**
	 * 延迟显示无数据
	 */
	private void postNoData() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showNoData();
			}
		}, delay);
	}

	/**
	 * 开始提示页加载动画
	 */
	private void startLoadingAnimation(int loadingImageResource) {
		getErrorImageView().setBackgroundResource(loadingImageResource);
		// Turns the icon from 0 to 360 degrees around its own centre, one turn per 2000 ms at
		// constant speed, until stopAnimation clears it.
		Animation animation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(2000);
		animation.setRepeatMode(Animation.RESTART);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		getErrorImageView().startAnimation(animation);
	}

	/**
	 * 停止动画
	 */
	private void stopAnimation() {
		getErrorImageView().clearAnimation();
	}

	/**
	 * 获取提示页内容的TextView
	 */
	public TextView getErrorTextView() {
		return errorMessageView;
	}

	/**
	 * 设置状态提示
	 * 
	 * @param state
	 */
	public void setState(HintState state) {
		// Passes empty texts, so the loading and error pages use their default strings and the
		// empty page keeps its prior text.
		setStateWithMessages(state, "", "");
	}

	/**
	 * 设置状态提示
	 * 
	 * @param state
	 */
	public void setStateWithMessages(HintState state, String message,
			String tips) {
		this.state = state;
		this.errorMessage = message;
		this.errorTips = tips;
		// Dropping every pending runnable first means only the latest state's page can appear,
		// however fast states change.
		handler.removeCallbacksAndMessages(null);
		explanationView.setVisibility(View.GONE);
		switch (state) {
		case HINDDEN:
			setVisibility(View.GONE);
			break;
		case DATA_ERROR:
			postDataError();
			break;
		case NETWORK_ERROR:
			postNetworkError();
			break;
		case NO_DATA:
			postNoData();
			break;
		case LOADING:
			setVisibility(View.VISIBLE);
			postInvalidate();
			startLoadingAnimation(loadingImageRes);
			getErrorTipsTextView().setVisibility(View.GONE);
			if (!TextUtils.isEmpty(message)) {
				setErrorMessage(message);
			} else {
				// Restarts the spin with the current loadingImageRes, so setLoadingImage takes
				// effect at the next LOADING state.
				setErrorMessage(R.string.loadding);
			}
			errorMessageView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks while LOADING or HINDDEN are ignored. The state is set before the delayed page
		// shows, so a click in the 100 ms gap is still forwarded.
		switch (state) {
		case NETWORK_ERROR:
		case DATA_ERROR:
		case NO_DATA:
			if (clickListener != null) {
				clickListener.onClick(v);
			}
			break;
		default:
			break;
		}

	}

	private OnClickListener clickListener;

	/** 精确设置背景颜色 ：如：255，0，0*/
	public void setErrorBgColor(int color) {
		setBackgroundColor(color);
	}

	/**
	 * 设置图标
	 * 
	 * @param resId 图标ID
	 */
	public void setErrorImageResourceId(int resId) {
		// Read only when an error or empty page is shown, so a page already on screen keeps its
		// icon.
		errorImageRes = resId;
	}

	/**
	 * 提示页的点击监听
	 * 
	 * @param onClickListener
	 */
	public void setErrorListener(OnClickListener onClickListener) {
		clickListener = onClickListener;
	}

	/**
	 * 设置提示页提示消息
	 * 
	 * @param resId 内容ID
	 */
	public void setErrorMessage(int resId) {
		errorMessageView.setText(resId);
	}

	/** 精确设置字体颜色 */
	public void setErrorMsgColor(int color) {
		errorMessageView.setTextColor(color);
	}

	/**
	 * 设置提示页提示消息
	 * 
	 * @param resId 内容ID
	 */
	public void setErrorTipsMsg(int resId) {
		errorTipsView.setText(resId);
	}
	
	private boolean hasExplanation = false;
	/**
	 * set explanation for error view
	 * @param text the explanation
	 */
	public void setExplanation(String text) {
		// Shows the line at once, even while loading. The next state change hides it, and only
		// showDataError shows it again.
		hasExplanation = !TextUtils.isEmpty(text);
		explanationView.setVisibility(hasExplanation ? View.VISIBLE : View.GONE);
		explanationView.setText(text);
	}
	/**
	 * listener for display more info
	 * @param onClickListener
	 */
	public void setExplanationListener(OnClickListener onClickListener) {
		explanationView.setOnClickListener(onClickListener);
	}
	//设置加载页面图片
	public void setLoadingImage(int loadingImage){
		loadingImageRes = loadingImage;
	}
	
	/**
	 * 设置提示页提示消息
	 * 
	 * @param msg 内容
	 */
	public void setErrorMessage(String msg) {
		errorMessageView.setText(msg);
	}

	
	/**
	 * 设置提示页提示消息
	 * 
	 * @param msg 内容
	 */
	public void setErrorTipsMsg(String msg) {
		errorTipsView.setText(msg);
	}
	
}
