/*
 * Wraps the search_layout input box and delete icon, exposing the text field and listener hooks to
 * callers.
 */
package com.talrobex.dualspaceprox.ui.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrobex.dualspaceprox.R;

import viewinject.BindView;
import viewinject.ViewInjector;

/**
 * 搜索布局
 * 
 */
public class SearchView extends RelativeLayout {

	@BindView(R.id.input_edit)
	private EditText inputEditView;
	@BindView(R.id.delete)
	private ImageView deleteView;

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SearchView(final Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		LayoutInflater.from(context).inflate(R.layout.search_layout, this, true);
		// Injection must follow inflation so the BindView fields find the inflated children;
		// before this call they are null.
		ViewInjector.inject(this);
	}

	/**
	 * 监听文本输入
	 * 
	 * @param textWatcher
	 */
	public void addTextWatcher(TextWatcher textWatcher) {
		inputEditView.addTextChangedListener(textWatcher);
	}

	/**
	 * 清空输入
	 */
	public void clearInput() {
		// Setting empty text notifies the watchers added through addTextWatcher, like any other
		// edit.
		inputEditView.setText("");
	}

	/**
	 * 让输入框获得焦点
	 */
	public void requestInputFocus() {
		inputEditView.requestFocus();
	}

	/**
	 * 获取输入控件
	 * 
	 * @return view
	 */
	public EditText getInputEditView() {
		return inputEditView;
	}

	/**
	 * 获取当前输入的文本
	 * 
	 * @return string
	 */
	public String getInputText() {
		// Surrounding whitespace is dropped, so "  app " returns "app" and blank input returns an
		// empty string.
		return inputEditView.getEditableText().toString().trim();
	}

	/**
	 * 设置删除按钮点击监听
	 * 
	 * @param onClickListener
	 */
	public void setDeleteListener(OnClickListener onClickListener) {
		// The delete icon does not clear the box by itself; the listener decides what happens, for
		// example by calling clearInput.
		deleteView.setOnClickListener(onClickListener);
	}

}
