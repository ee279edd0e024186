/*
 * A deprecated screen that lets the user pick up to nine installed apps and clone them in one
 * batch through InstalledAppManager. onCreate reads the from-type extra, finishing if it is
 * missing, then binds views, registers as a listener, and loads the app list either from the
 * manager's cache or from a background query returned to the main thread. showAppItems splits the
 * apps into recommended and other groups, each under a full-width header, and builds a four-column
 * grid. Taps toggle selection while checkedCount follows the count, and the clone button hands the
 * checked items to the manager and shows a spinning tip. onCloneStatus updates the tip text, and
 * onCloneFinished closes the screen, opening MainActivity first when launched from home.
 */
package com.talrobex.dualspaceprox.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.elrozo.virtual.client.stub.KeepAliveService;
import com.talrobex.dualspaceprox.MainActivity;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.application.SuperBoostApplication;
import com.talrobex.dualspaceprox.base.BaseActivity;
import com.talrobex.dualspaceprox.dualspace.adapter.AppListAdapter;
import com.talrobex.dualspaceprox.dualspace.adapter.GridItemDecoration;
import com.talrobex.dualspaceprox.dualspace.model.AddAppItemModel;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.util.ListUtils;
import com.talrobex.framework.utils.ThreadUtils;
import com.talrobex.framework.utils.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AddAppActivity extends BaseActivity implements View.OnClickListener, AppListAdapter.OnItemClickListener, InstalledAppManager.InstalledAppListener {
    public static final String EXTRA_FROM_TYPE = "key_from_type";
    private static final String TAG = "AddAppActivity";

    //gridview 的排列列数控制总宽度
    private static final int GRID_SPAN_COUNT = 4;

    /**
     * A missing extra reads as 0, which is neither type, so onCreate finishes the screen.
     */
    public static final int FROM_TYPE_HOME = 1;
    public static final int FROM_TYPE_SLIDE_UP = 2;

    @IntDef({
            FROM_TYPE_HOME,
            FROM_TYPE_SLIDE_UP
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface FromTypeDef {
    }


    /**
     * 能同时选择多个
     */
    public static final int MAX_SELECTION = 9;

    private int fromType;

    private View tipsLayout;
    private TextView tipsText;
    private ImageView circleView;

    private Button cloneButton;
    private RecyclerView recyclerView;
    private List<AddAppItemModel> items = new ArrayList<>();
    private AppListAdapter adapter;
    /**
     * Kept equal to the number of checked items by onItemChecked, and gates both the clone button
     * style and the nine-item cap.
     */
    private int checkedCount = 0;
    private int totalCount = 0;


    /**
     * Set when a clone is requested and never reset in this class, so selection stays locked after
     * a clone request.
     */
    public boolean isCloning = false;
    /**
     * 当前是否正在安装
     */
    public boolean isInstalling = false;

    private ImageView loadingView;
    private ImageView backButton;

    /**
     * Returns false when there is no intent or the extra is absent or 0.
     */
    private boolean readFromType() {
        if (getIntent() == null) {
            return false;
        }
        fromType = getIntent().getIntExtra(EXTRA_FROM_TYPE, 0);
        return fromType != 0;
    }

    private void cloneSelectedApps() {
        // With nothing selected, the user gets a toast and no state changes.
        if (checkedCount == 0) {
            Toast.makeText(AddAppActivity.this, getString(R.string.add_app_not_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        //已经开始安装了
        isCloning = true;

        //获取等待安装的app
        List<AppItemModel> appItemModelList = new ArrayList<>();
        for (AddAppItemModel item : items) {
            if (item.checked) {
                item.isNeedDown = false;
                appItemModelList.add(item);
            }
        }

        // The list is empty only if the checked flags disagree with checkedCount; in that case the
        // screen simply closes.
        if (ListUtils.isEmpty(appItemModelList)) {
            finish();
            return;
        }

        tipsText.setText(SuperBoostApplication.getInstance().getString(R.string.cloning_application));
        if(!ListUtils.isEmpty(appItemModelList)) {
            //批量安装
            cloneApps(appItemModelList);

            showLoading();

            cloneButton.setVisibility(View.INVISIBLE);

        }
    }

    @NonNull
    private Animation createRotateAnimation() {
        // The pivot at 0.5 of the view's own size spins it around its center, one full turn every
        // 1000 ms, repeating forever at constant speed.
        Animation rotateAnimation = new RotateAnimation(
                0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setDuration(1000L);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        return rotateAnimation;
    }

    private void cloneApps(List<AppItemModel> appItemModelList) {
        if (appItemModelList == null || appItemModelList.size() == 0) {
            return;
        }
        // Set before the hand-off, so back presses and clicks are ignored until onCloneFinished
        // clears it.
        isInstalling = true;
        InstalledAppManager.getInstance().cloneApps(appItemModelList);
    }

    /**
     * 加载本地所有已安装app信息
     */
    private void loadInstalledApps() {
        // A cached list is shown at once; otherwise the query runs off the main thread behind the
        // loading spinner.
        if (InstalledAppManager.getInstance().isLoaded()) {
            showAppItems(InstalledAppManager.getInstance().getLoadedApps());
        } else {
            showLoadingAnim();
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final List<AppItemModel> installedApps = InstalledAppManager.getInstance().queryInstalledApps();
                    if (installedApps != null) {
                        Logger.verbose(TAG, "getSystemInstalledAppsMyWait installedApps " + installedApps.size());
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The activity may have closed during the query, so its views are
                                // left untouched in that case.
                                if (!isFinishing() && !isActivityDestroyed()) {
                                    hideLoadingAnim();
                                    showAppItems(installedApps);
                                }
                            }
                        });
                    } else {
                        // With a null result the spinner keeps running, because hideLoadingAnim is
                        // never reached.
                        Logger.trace(TAG, "getSystemInstalledAppsMyWait installedApps empty");
                    }
                }
            });
        }
    }


    /**
     * 动态调整单项数量所占个数
     */
    private void setupRecyclerView() {
        Logger.log(TAG, "show List size " + items.size());
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, GRID_SPAN_COUNT);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers take all four spans and apps take one, so each group starts on a new
                // row. Example: five recommended apps give a header row, a row of four, then a row
                // of one.
                return items.get(position).type == AddAppItemModel.TYPE_HEADER ? GRID_SPAN_COUNT : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        //类似 listview
        adapter = new AppListAdapter(items, this);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridItemDecoration());
        //避免局部刷新下第一次刷新时闪烁
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator != null && animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        //数据设置后 底部按钮默认不可用
        refreshCloneButton();
    }

    /**
     * 根据选中数量 修改{@link #cloneButton} 状态
     */
    private void refreshCloneButton() {
        // Also hides the cloning tip, so a rebuilt list never shows the tip together with the
        // button.
        tipsLayout.setVisibility(View.GONE);
        cloneButton.setVisibility(View.VISIBLE);
        cloneButton.setBackgroundResource(checkedCount > 0 ? R.drawable.bg_add_clone_enable : R.drawable.bg_add_clone_disable);

    }


    /**
     * Rows are appended to items, which also backs the adapter; empty data leaves the grid
     * unbuilt.
     */
    private void showAppItems(List<AppItemModel> data) {
        if (data == null || data.size() == 0) {
            Logger.trace(TAG, "setItemModels data is empty");
            return;
        }

        Logger.trace(TAG, "setItemModels data size " + data.size());
        List<AddAppItemModel> recommendList = new ArrayList<>();
        List<AddAppItemModel> othersList = new ArrayList<>();

        for (AppItemModel item : data) {
            if (item.isRecommend) {
                recommendList.add(new AddAppItemModel(item));
            } else {
                othersList.add(new AddAppItemModel(item));
            }
        }

        checkedCount = 0;
        if (recommendList.size() > 0) {
            items.add(new AddAppItemModel(AddAppItemModel.TYPE_HEADER, getString(R.string.add_app_recomend_title), 1));
            items.addAll(recommendList);
            totalCount += recommendList.size();
        }

        if (othersList.size() > 0) {
            items.add(new AddAppItemModel(AddAppItemModel.TYPE_HEADER, getString(R.string.add_app_others_title), 2));
            items.addAll(othersList);
            totalCount += othersList.size();
        }

        setupRecyclerView();
    }


    public static void start(Context context, @FromTypeDef int fromType) {
        Intent intent = new Intent(context, AddAppActivity.class);
        intent.putExtra(EXTRA_FROM_TYPE, fromType);
        context.startActivity(intent);
    }

    private void showLoading() {
        tipsLayout.setVisibility(View.VISIBLE);
        Animation rotateAnimation = createRotateAnimation();
        circleView.startAnimation(rotateAnimation);
    }

    private void hideTips() {
        if (tipsLayout != null) {
            tipsLayout.setVisibility(View.GONE);
        }
    }


    /*-----------------------Public-listener---------------------------------*/
    @Override
    public void onItemChecked(AddAppItemModel model, int position) {
        if (isCloning || isInstalling) {
            return;
        }

        // The cap applies only to checking; unchecking still works at the cap. Example: with nine
        // checked, tapping a checked item drops the count to eight.
        if (checkedCount == MAX_SELECTION && !model.checked) {
            Toast.makeText(this, String.format(getString(R.string.add_app_count_limit), MAX_SELECTION), Toast.LENGTH_SHORT).show();
            return;
        }
        model.checked = !model.checked;
        adapter.notifyItemChanged(position);
        checkedCount = model.checked ? checkedCount + 1 : checkedCount - 1;
        // Clamped so the count never goes below zero.
        checkedCount = checkedCount >= 0 ? checkedCount : 0;
        refreshCloneButton();
    }

    public void setTips(String tips) {
        tipsText.setText(tips);
    }


    @Deprecated
    public void showLoadingAnim() {
        // This spinner covers the initial list load; circleView spins separately during cloning.
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setImageResource(R.drawable.clone_circle_anim);
        Animation rotateAnimation = createRotateAnimation();
        loadingView.startAnimation(rotateAnimation);
    }

    @Deprecated
    public void hideLoadingAnim() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onCloneStatus(String status) {
        setTips(status);
    }

    @Override
    public void finish() {
        super.finish();
        // Sets the exit animation to slide down, matching the bottom_in enter animation set in
        // onCreate.
        if (FROM_TYPE_SLIDE_UP == fromType) {
            overridePendingTransition(R.anim.no_anim, R.anim.bottom_out);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a batch is installing.
        if (isInstalling) {
            return;

        }
        finish();
    }

    @Override
    public void onClick(View v) {
        if (isInstalling) {
            return;
        }

        if (v.getId() == R.id.btn_clone) {
            cloneSelectedApps();
        } else if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!readFromType()) {
            // The return stops view binding for a screen that is already finishing.
            finish();
            return;
        }
        if (FROM_TYPE_SLIDE_UP == fromType) {
            overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
        }

        setContentView(R.layout.activity_add_app);
        recyclerView = findViewById(R.id.recycler_view);
        loadingView = findViewById(R.id.iv_loading);
        tipsLayout = findViewById(R.id.ll_clone_tips);
        tipsText = findViewById(R.id.tv_clone_tips);
        circleView = findViewById(R.id.iv_circle);

        cloneButton = findViewById(R.id.btn_clone);
        cloneButton.setOnClickListener(this);

        backButton = findViewById(R.id.iv_back);
        backButton.setVisibility(FROM_TYPE_SLIDE_UP == fromType ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(this);

        // Registered before loading, so clone callbacks reach this screen; it is removed again in
        // onDestroy.
        InstalledAppManager.getInstance().addListener(this);
        loadInstalledApps();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so nothing is left blocked if a callback arrives while the activity is being
        // torn down.
        isInstalling = false;
        hideTips();
        InstalledAppManager.getInstance().removeListener(this);
    }

    @Override
    public void onInstalledAppsChanged(List<AppItemModel> data) {

    }

    @Override
    public void onCloneFinished() {
        isInstalling = false;

        if (FROM_TYPE_HOME == fromType) { // 首页安装完之后要和启动页衔接
            // Marks the first clone as done, starts KeepAliveService and opens MainActivity with
            // KEY_FIRST_INIT set.
            AccountPrefs.markFirstCloneDone();
            KeepAliveService.start(this);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.KEY_FIRST_INIT, true);
            startActivity(intent);
        }
        finish();
    }
}
