package com.talrobex.dualspaceprox.ui.widget.sort;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Supplies SortRecyclerView with its content adapter and the index keys of that content.
 */
public interface SortSource<T extends SortItem> {
    List<String> getSortKeys();

    RecyclerView.Adapter<?> getAdapter();
}
