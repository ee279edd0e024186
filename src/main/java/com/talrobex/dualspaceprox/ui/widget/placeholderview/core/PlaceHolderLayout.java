/*
 * A FrameLayout that puts one placeholder view of a chosen type over its first child, such as a
 * loading or empty-state view. registerPlaceHolders creates each PlaceHolder, hands it the context
 * and stores its view in a map keyed by view. showPlaceHolder clears every child after the first,
 * then adds the matching view and calls onAttach. Removal calls onDetach before removeView. When
 * this layout leaves the window, every registered view is detached and removed, but map entries
 * stay, so a placeholder can be shown again later.
 */
package com.talrobex.dualspaceprox.ui.widget.placeholderview.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrobex.dualspaceprox.util.AppInitializer;

import java.util.Collection;
import java.util.HashMap;

public class PlaceHolderLayout extends FrameLayout {
    @NonNull
    private HashMap<View, PlaceHolder> placeHolders = new HashMap<>();
    @NonNull
    private OnAttachStateChangeListener detachListener = new OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }
        @Override
        public void onViewDetachedFromWindow(View v) {
            // Each registered placeholder gets onDetach when this layout leaves the window,
            // whether or not its view is currently a child.
            detachAll();
        }
    };

    public PlaceHolderLayout(Context context) {
        this(context, null);
    }

    public PlaceHolderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaceHolderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addOnAttachStateChangeListener(detachListener);
    }

    /**
     * Runs the detach callback only for views already in the map. The view stays mapped.
     */
    private void detachExisting(View current) {
        if (placeHolders.containsKey(current)) {
            detachPlaceHolder(current);
        }
    }

    private void attachPlaceHolder(PlaceHolder placeHolder, View view) {
        // If this view was attached before, onDetach runs first, so onAttach never runs twice
        // without a detach between them.
        detachExisting(view);
        placeHolders.put(view, placeHolder);
        placeHolder.onAttach();
    }

    private void detachPlaceHolder(View view) {
        // Null views and views not in the map are skipped. This lets removeAllButFirst pass any
        // child, including ones that are not placeholders.
        if (view != null && placeHolders.containsKey(view)) {
            PlaceHolder placeHolder = placeHolders.get(view);
            if (placeHolder != null) {
                placeHolder.onDetach();
            }
        }
    }

    /**
     * 分离所有占位视图。
     */
    private void detachAll() {
        if (!placeHolders.isEmpty()) {
            // Iterates over keys only and never changes the map inside the loop.
            for (View view : placeHolders.keySet()) {
                detachPlaceHolder(view);
                removeView(view);
            }
        }
    }

    /**
     * 注册占位视图。
     */
    public void registerPlaceHolders(@NonNull Collection<Class<? extends PlaceHolder>> classes) {
        try {
            for (Class<? extends PlaceHolder> clazz : classes) {
                // newInstance needs a public no-argument constructor. An exception stops the loop,
                // so earlier classes stay registered and later ones are skipped.
                PlaceHolder placeHolder = clazz.newInstance();
                // The context must be set before getPlaceHolder is called, because the view is
                // built from that placeholder.
                placeHolder.setContext(getContext());
                View placeHolderView = placeHolder.getPlaceHolder();
                placeHolders.put(placeHolderView, placeHolder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移除除第一个子视图以外的所有子视图。
     */
    public void removeAllButFirst() {
        int childCount = getChildCount();
        if (childCount > 1) {
            // Removes from the last index down, so the indices still to visit stay valid. With 3
            // children, index 2 is removed, then index 1, and index 0 is left.
            for (int i = childCount - 1; i >= 1; i--) {
                View child = getChildAt(i);
                detachPlaceHolder(child);
                removeView(child);
            }
        }
    }

    /**
     * 移除指定类型的占位视图。
     */
    public void removePlaceHolder(@NonNull Class<? extends PlaceHolder> type) {
        for (PlaceHolder placeHolder : placeHolders.values()) {
            // The class must match exactly, so a subclass of the given type does not match.
            if (placeHolder.getClass().equals(type)) {
                // Looks up the view stored for this placeholder by its value in the map.
                View view = AppInitializer.getKeyByValue(placeHolders, placeHolder);
                if (view != null) {
                    detachPlaceHolder(view);
                    removeView(view);
                }
            }
        }
    }

    /**
     * 显示指定类型的占位视图。
     */
    public void showPlaceHolder(@NonNull Class<? extends PlaceHolder> type, @Nullable PlaceholderManager.OnShowListener onShowListener) {
        // Clears any placeholder now showing while keeping the first child, normally the real
        // content.
        removeAllButFirst();
        for (PlaceHolder placeHolder : placeHolders.values()) {
            if (placeHolder.getClass().equals(type)) {
                View view = AppInitializer.getKeyByValue(placeHolders, placeHolder);
                if (view != null) {
                    // The view is added before onAttach, so the placeholder is already in the
                    // hierarchy when its callback runs. Each registered instance of the type is
                    // shown, and the listener is told about each one.
                    addView(view);
                    attachPlaceHolder(placeHolder, view);
                    if (onShowListener != null) {
                        onShowListener.onShown(view);
                    }
                }
            }
        }
    }
}
