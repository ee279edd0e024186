/*
 * Lists the installed apps in a four-column grid and lets the user clone a checked set in one
 * batch. The list comes from InstalledAppManager's cache when it is already loaded; otherwise it
 * is queried on a background thread and posted back to the main thread. The clone button hands the
 * checked entries to InstalledAppManager.cloneApps. The fragment then follows the run through the
 * manager's listener callbacks: onCloneStatus updates the progress text and onCloneFinished ends
 * it. The cloning flag is set when a batch starts and cleared on finish, and it gates row toggles,
 * a second tap and the finish handling.
 */
package com.talrobex.dualspaceprox.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrozo.virtual.client.stub.KeepAliveService;
import com.talrobex.dualspaceprox.MainActivity;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.dualspace.adapter.AppListAdapter;
import com.talrobex.dualspaceprox.dualspace.adapter.GridItemDecoration;
import com.talrobex.dualspaceprox.dualspace.model.AddAppItemModel;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.util.ToastUtil;
import com.talrobex.framework.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Clone picker page of CloneAppActivity: lists the apps installed on the phone, the user checks
 * some and clones them in one batch. When the batch is done the first clone is recorded, the
 * engine's keep-alive service starts and the home screen opens (key_first_init), and the activity
 * finishes with RESULT_OK. Back is ignored while cloning.
 */
public class CloneAppFragment extends SupportFragment
        implements AppListAdapter.OnItemClickListener, InstalledAppManager.InstalledAppListener {
    private static final int GRID_SPAN_COUNT = 4;

    /**
     * Passed to the adapter at construction; showApps refills this same list in place rather than
     * replacing it, then notifies the adapter.
     */
    private final List<AddAppItemModel> items = new ArrayList<>();
    private AppListAdapter adapter;
    private View loadingView;
    private View cloneButton;
    private TextView statusView;
    /**
     * True from the start of a batch until onCloneFinished; while set, row toggles and further
     * clone taps are ignored.
     */
    private boolean cloning;

    /**
     * Created disabled so back works normally until a batch starts; once enabled, its empty
     * handler swallows back presses, and it stays enabled because the activity finishes at the end
     * of the batch.
     */
    private final OnBackPressedCallback blockBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
        }
    };

    public static CloneAppFragment newInstance() {
        return new CloneAppFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clone_app, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        loadingView = view.findViewById(R.id.clone_loading);
        statusView = view.findViewById(R.id.clone_status);
        cloneButton = view.findViewById(R.id.clone_button);
        cloneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cloneCheckedApps();
            }
        });
        RecyclerView list = view.findViewById(R.id.clone_list);
        list.setLayoutManager(new GridLayoutManager(getContext(), GRID_SPAN_COUNT));
        list.addItemDecoration(new GridItemDecoration());
        adapter = new AppListAdapter(items, requireContext());
        adapter.setOnItemClickListener(this);
        list.setAdapter(adapter);
        // Tied to the view lifecycle owner, so the callback is removed together with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), blockBack);

        // Must be registered before a batch starts or the status and finish callbacks would not
        // reach this fragment; it is removed again in onDestroyView.
        InstalledAppManager.getInstance().addListener(this);
        loadApps();
    }

    private void loadApps() {
        final InstalledAppManager manager = InstalledAppManager.getInstance();
        // An already loaded list is shown at once, with no background query.
        if (manager.isLoaded()) {
            showApps(manager.getLoadedApps());
            return;
        }
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<AppItemModel> apps = manager.queryInstalledApps();
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // adapter is set to null in onDestroyView, so a query that completes after
                        // the view is gone is dropped instead of touching released views.
                        if (adapter != null) {
                            showApps(apps);
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces every row with a new AddAppItemModel wrapper; a null list still hides the spinner
     * and leaves the grid empty.
     */
    private void showApps(List<AppItemModel> apps) {
        loadingView.setVisibility(View.GONE);
        items.clear();
        if (apps != null) {
            for (AppItemModel app : apps) {
                items.add(new AddAppItemModel(app));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemChecked(AddAppItemModel model, int position) {
        if (cloning) {
            return;
        }
        model.checked = !model.checked;
        adapter.notifyItemChanged(position);
    }

    private void cloneCheckedApps() {
        if (cloning) {
            return;
        }
        List<AppItemModel> picked = new ArrayList<>();
        for (AddAppItemModel item : items) {
            if (item.checked) {
                // The AddAppItemModel wrapper itself goes into a List of AppItemModel, so it is
                // one, and these wrappers are what cloneApps receives.
                picked.add(item);
            }
        }
        // With nothing checked, only a toast is shown and no state changes.
        if (picked.isEmpty()) {
            ToastUtil.show(getString(R.string.add_app_not_empty));
            return;
        }
        cloning = true;
        blockBack.setEnabled(true);
        cloneButton.setEnabled(false);
        statusView.setText(R.string.cloning_application);
        statusView.setVisibility(View.VISIBLE);
        InstalledAppManager.getInstance().cloneApps(picked);
    }

    @Override
    public void onCloneStatus(String status) {
        // Guards a callback that arrives before onViewCreated has found the view.
        if (statusView != null) {
            statusView.setText(status);
        }
    }

    /**
     * Changes to the installed list are ignored; the grid keeps what was loaded when the view was
     * created.
     */
    @Override
    public void onInstalledAppsChanged(List<AppItemModel> apps) {
    }

    @Override
    public void onCloneFinished() {
        Activity activity = getActivity();
        // A finish that this fragment did not start, or one arriving after the fragment left its
        // activity, is ignored; cloning is cleared first, so a repeated callback does nothing.
        if (!cloning || activity == null) {
            return;
        }
        cloning = false;
        AccountPrefs.markFirstCloneDone();
        KeepAliveService.start(activity);
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(MainActivity.KEY_FIRST_INIT, true);
        startActivity(intent);
        // The result is set before finish so the caller of the activity receives RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        InstalledAppManager.getInstance().removeListener(this);
        // Marks the view as gone for any background load still running.
        adapter = null;
    }
}
