package com.talrobex.dualspaceprox.ui.widget.sort;

/**
 * An entry of a sorted list; its key is what the index column of SortRecyclerView shows.
 */
public interface SortItem {
    String getSortKey();
}
