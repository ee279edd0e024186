package com.talrobex.dualspaceprox;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.dualspaceprox.ads.AdHelper;
import com.talrobex.dualspaceprox.dualspace.adapter.AppAdapter;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.payinapp.AdPrefs;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.ui.widget.DragGridView;
import com.talrobex.dualspaceprox.util.ToastUtil;
import com.talrobex.framework.utils.DensityUtils;

import java.util.List;

/**
 * Views of the home screen (layout viewstub_main): the clone grid, progress and loading views,
 * the plus guide, ad area, VIP entry and the process-manager panel. The top bar's entries go to
 * MainActivity.onMenuAction (1 menu, 7 VIP, 9 process manager). The list area stays invisible
 * until initViews, which runs once permissions are granted.
 */
class ViewHelper {
    static final int ACTION_MENU = 1;
    static final int ACTION_VIP = 7;
    static final int ACTION_PROCESS_MANAGER = 9;

    private final MainActivity activity;

    /** Holds the grid; its parent is a LinearLayout, MainActivity resizes it around the ad. */
    View listContainer;
    View adLayout;
    ViewGroup adContainer;
    View plusGuideView;

    private View content;
    private DragGridView grid;
    private View listLoading;
    private View startLoading;
    private View progressLayout;
    private TextView progressText;
    private View vipEntry;
    private View panel;
    private ViewGroup panelList;
    private AppAdapter adapter;

    ViewHelper(MainActivity activity) {
        this.activity = activity;
    }

    void onCreate(Bundle savedInstanceState) {
        content = activity.findViewById(R.id.main_content);
        listContainer = activity.findViewById(R.id.main_list_container);
        grid = activity.findViewById(R.id.main_grid);
        listLoading = activity.findViewById(R.id.main_list_loading);
        plusGuideView = activity.findViewById(R.id.main_plus_guide);
        adLayout = activity.findViewById(R.id.main_ad_layout);
        adContainer = activity.findViewById(R.id.main_ad_container);
        startLoading = activity.findViewById(R.id.main_start_loading);
        progressLayout = activity.findViewById(R.id.main_progress);
        progressText = activity.findViewById(R.id.main_progress_text);
        vipEntry = activity.findViewById(R.id.main_vip_entry);
        panel = activity.findViewById(R.id.main_panel);
        panelList = activity.findViewById(R.id.main_panel_list);

        bindAction(R.id.dots_more, ACTION_MENU);
        bindAction(R.id.main_vip_entry, ACTION_VIP);
        bindAction(R.id.main_process_manager, ACTION_PROCESS_MANAGER);
        plusGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
        activity.findViewById(R.id.main_panel_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
            }
        });
    }

    private void bindAction(int viewId, final int action) {
        activity.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onMenuAction(action);
            }
        });
    }

    /** Shows the list area; called once permissions are granted. */
    void initViews() {
        listContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the grid. A long press on a clone starts DragGridView's drag mode (which opens the item
     * menu); the plus tile ignores long presses, and a locked (disabled) grid gets none.
     */
    void setupGrid(AppAdapter appAdapter, DragGridView.DragListener dragListener,
                   AdapterView.OnItemClickListener itemClickListener) {
        adapter = appAdapter;
        grid.setAdapter(appAdapter);
        grid.setOnItemClickListener(itemClickListener);
        grid.setDragMoveListener(dragListener);
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getTag(R.id.plus_sign_tag) != Boolean.TRUE) {
                    grid.scheduleLongPress();
                }
                return true;
            }
        });
    }

    void showInstallProgress(String appName) {
        showProgress(activity.getString(R.string.ui_installing, appName));
    }

    void showUpdateProgress(String appName) {
        showProgress(activity.getString(R.string.ui_updating, appName));
    }

    private void showProgress(String text) {
        progressText.setText(text);
        progressLayout.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    void showListLoading() {
        listLoading.setVisibility(View.VISIBLE);
    }

    void hideListLoading() {
        listLoading.setVisibility(View.GONE);
    }

    void showStartLoading() {
        startLoading.setVisibility(View.VISIBLE);
    }

    void hideStartLoading() {
        startLoading.setVisibility(View.GONE);
    }

    /**
     * Shows the guide pointing at the plus tile when the loaded clone list is empty.
     *
     * @return true when the guide is showing (the caller then holds back its other prompts)
     */
    boolean checkPermissionGuide() {
        InstalledAppManager manager = InstalledAppManager.getInstance();
        boolean show = manager.isLoaded() && manager.getApps().isEmpty();
        plusGuideView.setVisibility(show ? View.VISIBLE : View.GONE);
        return show;
    }

    /** The list was re-bound: the plus guide goes once there is a clone. */
    void onListChanged() {
        if (adapter != null && adapter.getCount() > 1) {
            plusGuideView.setVisibility(View.GONE);
        }
    }

    void setContentVisibility(int visibility) {
        content.setVisibility(visibility);
    }

    /** A locked grid takes no taps or long presses (e.g. while the update dialog is up). */
    void setLocked(boolean locked) {
        grid.setEnabled(!locked);
    }

    /** The ad area; when it goes, the list takes the space back. */
    void setAdVisibility(int visibility) {
        adLayout.setVisibility(visibility);
        if (visibility == View.GONE) {
            listContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    void setVipEntryVisibility(int visibility) {
        vipEntry.setVisibility(visibility);
    }

    boolean isPanelShowing() {
        return panel.getVisibility() == View.VISIBLE;
    }

    void hidePanel() {
        panel.setVisibility(View.GONE);
    }

    /** Opens the panel listing the clones, each with a button that stops its processes. */
    void showProcessManager() {
        panelList.removeAllViews();
        List<AppItemModel> apps = InstalledAppManager.getInstance().getApps();
        if (apps.isEmpty()) {
            panelList.addView(panelText(activity.getString(R.string.ui_process_empty)));
        }
        for (final AppItemModel app : apps) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(panelText(app.getAlias()), new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView stop = panelText(activity.getString(R.string.ui_process_stop));
            stop.setTextColor(Color.parseColor("#E53935"));
            stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VirtualCore.get().killApp(app.getPackageName(), app.userId);
                    ToastUtil.show(activity.getString(R.string.ui_process_stopped, app.getAlias()));
                }
            });
            row.addView(stop);
            panelList.addView(row);
        }
        panel.setVisibility(View.VISIBLE);
    }

    private TextView panelText(String text) {
        TextView view = new TextView(activity);
        int pad = DensityUtils.dp2px(activity, 10);
        view.setPadding(0, pad, pad, pad);
        view.setTextColor(Color.parseColor("#333333"));
        view.setTextSize(16);
        view.setText(text);
        return view;
    }

    /** Shows the VIP entry when it is enabled and billing is ready, as purchase results do. */
    void onResume() {
        boolean show = AdPrefs.isVipEntryEnabled() && VipManager.getInstance().isBillingReady();
        vipEntry.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Drops the ad area for a VIP and redraws the grid (disabled marks may have changed). */
    void refresh() {
        if (AdHelper.isVip()) {
            setAdVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** The process list would be stale on return, so the panel closes. */
    void onPause() {
        hidePanel();
    }

    void destroy() {
        grid.setOnItemClickListener(null);
        grid.setOnItemLongClickListener(null);
        grid.setDragMoveListener(null);
        adapter = null;
    }
}
