package com.talrobex.dualspaceprox.dualspace.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrobex.framework.utils.DensityUtils;

/**
 * Even spacing (4dp each side) around the cells of the clone picker grid.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int space = DensityUtils.dp2px(parent.getContext(), 4);
        outRect.set(space, space, space, space);
    }
}
