/*
 * Lets the user reorder grid items by long pressing and dragging them. On ACTION_DOWN,
 * dispatchTouchEvent records the touch point and the item under it, and snapshots that item's icon
 * layout into an enlarged bitmap. scheduleLongPress, called from outside after that, posts
 * longPressRunnable, which hides the item and floats the bitmap in a window-manager view.
 * onTouchEvent then moves the floating view with the finger. Past a small threshold it swaps
 * adapter items, animates the shifted neighbours and posts scrollRunnable for auto scrolling near
 * the edges. On up or cancel it restores the item, removes the floating view and notifies the
 * DragListener; all steps share state through the fields.
 */
package com.talrobex.dualspaceprox.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.talrobex.dualspaceprox.application.SuperBoostApplication;
import com.talrobex.framework.utils.DensityUtils;
import com.talrobex.framework.utils.log.Logger;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

/**
 * GridView whose items can be reordered by long pressing and dragging them.
 * The adapter must implement {@link DragAdapter} and every item view must be a {@link LauncherItemView}.
 */

public class DragGridView extends GridView {

    public static final String TAG = DragGridView.class.getSimpleName();
    /**
     * Distance in pixels, on either axis, that the finger must move from the down point before
     * dragStarted is set and swapping and auto scrolling begin; a move of 15 px across and 19 px
     * down stays below it.
     */
    private static final int DRAG_START_THRESHOLD = 20;
    /**
     * Length in milliseconds of the vibration when drag mode is entered.
     */
    private static final int VIBRATE_DURATION_MS = 30;
    /* 按下时相对DragGridView的坐标 */
    private int downX, downY;
    /* 拖动时的坐标，与downX和downY作减法判断是否移动 */
    private int moveX, moveY;
    /**
     * Screen coordinates of the down point, passed only to onDragModeEntered.
     */
    private int downRawX, downRawY;
    /**
     * 按下的position
     */
    private int downPosition;
    /* 拖动的item在DragGridView中的position */
    private int dragPosition;
    /* 拖动到该y坐标之上时向上自动滚动 */
    private int downScrollBorder;
    /* 拖动到该y坐标之下时向下自动滚动 */
    private int upScrollBorder;
    /**
     * Told about each stage of a drag and asked whether a target position is locked; set through
     * setDragMoveListener.
     */
    private DragListener dragListener;
    /**
     * The grid's adapter cast in setAdapter; it receives swaps and the position currently being
     * dragged.
     */
    private DragAdapter dragAdapter;
    private Vibrator vibrator;
    /**
     * Child view under the down point; hidden while dragging and handed to the listener callbacks.
     */
    private View dragItemView = null;
    // item中的图标布局
    private View dragIconLayout = null;
    // 是否处于拖动模式(长按之后)
    private boolean dragging = false;
    // 是否真正开始拖动
    private boolean dragStarted = false;
    /* 拖动的view的截图显示 */
    private Bitmap dragBitmap;
    /* 拖动时显示在window中 */
    private WindowManager windowManager;
    /**
     * Window layout of the floating view; x and y are rewritten on every drag move.
     */
    private WindowManager.LayoutParams dragParams;
    /**
     * A non-null dragImageView marks that the floating view is in the window, which gates
     * onTouchEvent and removeDragView.
     */
    private ImageView dragImageView;
    private FrameLayout dragContainer;
    /* 拖动view的放大倍数 */
    private float scaleFactor = 1.2f;
    /**
     * Added to the finger's grid-relative coordinates to give the floating view's window position,
     * so the icon keeps the same point under the finger; set in createDragView.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Copied from setHorizontalSpacing because onMeasure needs it to fit AUTO_FIT columns.
     */
    private int horizontalSpacing;
    /**
     * False while a reorder animation runs, so no new swap starts until the shifted items have
     * settled.
     */
    private boolean swapAllowed = true;
    /**
     * No initializer, so a value written by setNumColumns while the superclass constructor runs
     * survives until the constructor body checks it.
     */
    private boolean numColumnsSet;
    /**
     * Column count used by animateReorder; resolved from AUTO_FIT in onMeasure.
     */
    private int numColumns;
    private int columnWidth;
    /**
     * Only used to post and cancel longPressRunnable.
     */
    private Handler handler = new Handler();
    /**
     * 用于进入拖动状态的长按事件。
     */
    private Runnable longPressRunnable = new Runnable() {

        public void run() {
            // Keeps parent views from intercepting the moves that follow, so the drag stays with
            // this grid.
            requestDisallowInterceptTouchEvent(true);
            dragging = true;
            vibrator.vibrate(VIBRATE_DURATION_MS);
            /* 拖动时隐藏原item */
            dragItemView.setVisibility(INVISIBLE);
            if (dragListener != null) {
                dragListener.onDragModeEntered(dragItemView, downRawX, downRawY, dragPosition);
            }
            // Floats the snapshot over the original icon, using the down point to compute the
            // finger offsets.
            createDragView(dragBitmap, downX, downY);
        }
    };
    /**
     * Posted on each drag move once the drag has started, and decides on every run whether to
     * scroll, jump to an end or stop.
     */
    private Runnable scrollRunnable = new Runnable() {

        public void run() {
            // Without children there is no row to measure against.
            if (getChildCount() <= 0) {
                return;
            }
            Logger.log(TAG, "mScrollRunnable run getMaxRow " + getMaxRow() + " getFirstVisiblePosition " + getFirstVisiblePosition() + " getLastVisiblePosition " + getLastVisiblePosition());
            // Finger in the top sixth while the first item is visible: stop when the first row is
            // fully shown, otherwise jump to position 0.
            if (getFirstVisiblePosition() == 0 && moveY < downScrollBorder) {
                // 最前面
                if (getChildAt(0).getTop() >= getPaddingTop()) {
                    Logger.log(TAG, "mScrollRunnable top getFirstVisiblePosition " + getFirstVisiblePosition());
                    removeCallbacks(scrollRunnable);
                    return;
                }
                setSelection(0);
                smoothScrollToPosition(0);
                return;
            }
            // Finger in the bottom sixth while the last row is visible: stop when its bottom is
            // within the padding, otherwise jump to the last item.
            if ((positionToRow(getLastVisiblePosition()) == getMaxRow()) && moveY > upScrollBorder) {
                // 最后面
                Logger.log(TAG, "mScrollRunnable lastPosition " + getChildAt(getChildCount() - 1).getBottom() + " getHeight " + getHeight());
                if (getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom()) {
                    Logger.log(TAG, "mScrollRunnable bottom getLastVisiblePosition " + getLastVisiblePosition() );
                    removeCallbacks(scrollRunnable);
                    return;
                }
                setSelection(getCount() - 1);
                smoothScrollToPosition(getCount() - 1);
                return;
            }
            // Otherwise targets the row just past the visible edge; with 4 columns and last
            // visible position 11 (row 2), the target is row 3's first position, 12.
            int targetPosition = 0;
            int offset = 0;
            if (moveY > upScrollBorder) {
                int currentRow = positionToRow(getLastVisiblePosition());
                if (currentRow < getMaxRow()) {
                    int nextRow = currentRow + 1;
                    targetPosition = rowToFirstPosition(nextRow);
                    offset = -(dragItemView.getHeight());
                }
            } else if (moveY < downScrollBorder) {
                int currentRow = positionToRow(getFirstVisiblePosition());
                if (currentRow > 0) {
                    int previousRow = currentRow - 1;
                    targetPosition = rowToFirstPosition(previousRow);
                    offset = dragItemView.getHeight();
                }
            } else {
                removeCallbacks(scrollRunnable);
                return;
            }
            Logger.log(TAG, "smoothScrollByOffset " + targetPosition + " row " + positionToRow(targetPosition) + "  offset "+ offset);

            // 限制滚动频率
            long currentTime = System.currentTimeMillis();
            // Because the runnable is posted on every move, this allows at most one smooth scroll
            // per 100 ms.
            if (currentTime - lastScrollTime < 100) {
                return;
            }
            lastScrollTime = currentTime;
            // Scrolls just far enough to bring the target row into view.
            smoothScrollToPosition(targetPosition);

        }
    };
    /**
     * Time of the last smooth scroll started by scrollRunnable's row-by-row branch.
     */
    private long lastScrollTime;

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // System services are skipped in the layout editor preview.
        if (!isInEditMode()) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        // If setNumColumns already ran, the set count is kept; otherwise AUTO_FIT makes onMeasure
        // compute it.
        if (!numColumnsSet) {
            numColumns = AUTO_FIT;
        }
    }

    /**
     * Builds a pair of animators that move the view's translation from (startX, startY) to (endX,
     * endY) together.
     */
    private AnimatorSet createTranslateAnimator(View item, float startX, float endX, float startY, float endY) {
        ObjectAnimator translateX = ObjectAnimator.ofFloat(item, "translationX", startX, endX);
        ObjectAnimator translateY = ObjectAnimator.ofFloat(item, "translationY", startY, endY);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translateX, translateY);
        return animatorSet;
    }

    /**
     * With 4 columns, row 2 starts at position 8.
     */
    private int rowToFirstPosition(int row) {
        return row * getNumColumns();
    }

    /**
     * With 4 columns, position 9 is in row 2.
     */
    private int positionToRow(int position) {
        return position / getNumColumns();
    }

    // 获取状态栏高度
    private static int getStatusBarHeight(Context context) {
        Rect rectangle = new Rect();
        Window window = ((Activity)context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int result = rectangle.top;
        if (result == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resId = Integer.parseInt(field.get(o).toString());
                result = context.getResources().getDimensionPixelSize(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uses the view's bounds relative to its parent, the same frame as MotionEvent.getX and getY
     * here; edges count as inside.
     */
    private boolean isPointInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int left = view.getLeft();
        int top = view.getTop();
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();

        if (view != null && x >= left && x <= right && y >= top && y <= bottom) {
            return true;
        }
        return false;
    }

    /**
     * 拖动过程中移动item
     */
    private void onDragItem(int moveX, int moveY, int rawY) {
        Logger.log(TAG, "onDragItem moveX " + moveX + " moveY " + moveY + " mDownScrollBorder " + downScrollBorder + " mUpScrollBorder " + upScrollBorder);

        // The floating view follows the finger even before the threshold; only swapping and
        // scrolling wait for dragStarted.
        dragParams.x = dragOffsetX + moveX;
        dragParams.y = dragOffsetY + moveY;
        windowManager.updateViewLayout(dragContainer, dragParams); // 更新dragImageView的位置
        //限制开始拖动的情况
        if (!dragStarted) {
            return;
        }
        // 以下处理交换相关的
        updateDragPosition(moveX, moveY);

        // 用户长按屏幕不放手情况下的自动滑动
        post(scrollRunnable);
    }

    /**
     * Shows the child now at dragPosition, which after swaps is the slot the dragged item ended
     * in, then clears the adapter's dragging position, removes the floating view and passes the
     * view pressed at the start to the listener.
     */
    private void onDragFinished(int x, int y, int rawY) {
        // Adapter position to child index; the child is null when that slot has scrolled off
        // screen.
        int currentPosition = dragPosition - getFirstVisiblePosition();
        View itemView = getChildAt(currentPosition);
        if (itemView != null) {
            itemView.setVisibility(VISIBLE);
        }
        dragAdapter.setDraggingPosition(AdapterView.INVALID_POSITION);
        removeDragView();
        if (dragListener != null) {
            dragListener.onDragFinished(dragItemView);
        }
    }

    // item被移动到哪一个位置
    private void updateDragPosition(int moveX, int moveY) {
        // pointToPosition works in grid coordinates; a swap needs a valid target other than the
        // current slot, not locked by the listener, and no reorder animation running.
        final int position = pointToPosition(moveX, moveY);
        if (position != dragPosition && position != INVALID_POSITION && !dragListener.isPositionLocked(position) && swapAllowed) {
            dragListener.onPositionChanged(dragPosition, position);
            dragAdapter.swapItems(dragPosition, position);
            dragAdapter.setDraggingPosition(position);
            // Waits until the next layout is done but not yet drawn, so the views already sit in
            // their new slots when animateReorder offsets them back.
            final ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    animateReorder(dragPosition, position);
                    // dragPosition only moves to the new slot inside this callback, after the
                    // animation has been set up.
                    dragPosition = position;
                    return true;
                }
            });
        }
    }

    /**
     * The null check makes a second call, for example on detach after a finished drag, do nothing.
     */
    private void removeDragView() {
        if (dragImageView != null) {
            windowManager.removeView(dragContainer);
            dragContainer = null;
            dragImageView = null;
        }
    }

    private int getDeleteViewBottom() {
        return DensityUtils.dp2px(SuperBoostApplication.getInstance(), 55.0f) + 30;
    }

    /**
     * Row index of the last item; 10 items in 4 columns give (10 - 1) / 4 = 2.
     */
    private int getMaxRow() {
        return (getCount() - 1) / getNumColumns();
    }

    /**
     * Each item between the two slots has moved one slot toward oldPosition; each starts
     * translated back to where it was drawn before and slides to zero offset in 300 ms.
     */
    private void animateReorder(final int oldPosition, final int newPosition) {
        boolean isForward = newPosition > oldPosition;
        List<Animator> resultList = new LinkedList<>();
        // Forward: an item now at pos came from pos + 1. If it now sits in the last column, it
        // came from column 0 of the next row, so it starts (numColumns - 1) widths left and one
        // height down; otherwise it starts one width right.
        if (isForward) {
            for (int pos = oldPosition; pos < newPosition; pos++) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                // If any view in the range is off screen, no animation starts and swapAllowed is
                // left unchanged.
                if (view == null) {
                    return;
                }
                if ((pos + 1) % numColumns == 0) {
                    resultList.add(createTranslateAnimator(view, -view.getWidth() * (numColumns - 1), 0, view.getHeight(), 0));
                } else {
                    resultList.add(createTranslateAnimator(view, view.getWidth(), 0, 0, 0));
                }
            }
        } else {
            // Backward: an item now at pos came from pos - 1. If pos is in the first column, it
            // came from the last column of the row above, so it starts (numColumns - 1) widths
            // right and one height up; otherwise it starts one width left.
            for (int pos = oldPosition; pos > newPosition; pos--) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                if (view == null) {
                    return;
                }
                if ((pos + numColumns) % numColumns == 0) {
                    resultList.add(createTranslateAnimator(view, view.getWidth() * (numColumns - 1), 0, -view.getHeight(), 0));
                } else {
                    resultList.add(createTranslateAnimator(view, -view.getWidth(), 0, 0, 0));
                }
            }
        }
        AnimatorSet resultSet = new AnimatorSet();
        resultSet.playTogether(resultList);
        resultSet.setDuration(300);
        resultSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // Blocks swaps in updateDragPosition for as long as the animation runs.
        resultSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                swapAllowed = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                swapAllowed = false;
            }
        });
        resultSet.start();
    }

    /**
     * Sets dragStarted once, the first time the finger is 20 px or more from the down point on
     * either axis.
     */
    private void checkStartDrag() {
        if (dragItemView == null) {
            return;
        }
        // 已经开始直接返回
        if (dragStarted) {
            return;
        }
        int moveOffsetX = Math.abs(moveX - downX);
        int moveOffsetY = Math.abs(moveY - downY);
        if (moveOffsetX >= DRAG_START_THRESHOLD || moveOffsetY >= DRAG_START_THRESHOLD) {
            dragStarted = true;
            if (dragListener != null) {
                dragListener.onDragStarted(dragItemView);
            }
        }
    }

    /**
     * 创建拖动的图片
     *
     * @param downX  按下的点相对父控件的X坐标
     * @param downY  按下的点相对父控件的Y坐标
     */
    private void createDragView(Bitmap bitmap, int downX, int downY) {
        dragParams = new WindowManager.LayoutParams();
        dragParams.format = PixelFormat.TRANSLUCENT; // 图片之外的其他地方透明
        dragParams.gravity = Gravity.LEFT | Gravity.TOP;

        int[] pos = new int[2];
        dragIconLayout.getLocationOnScreen(pos);
        // 放大后在每边多出的大小
        int deltaX = (int) (dragIconLayout.getWidth() / 2 * (scaleFactor - 1));
        int deltaY = (int) (dragIconLayout.getHeight() / 2 * (scaleFactor - 1));
        // With the icon at screen x 300, deltaX 12 and downX 100, the offset is 188; the view
        // starts at x 288, and a move to x 130 places it at 318, 30 px further, as the finger
        // went.
        dragOffsetX = pos[0] - deltaX - downX;
        dragOffsetY = pos[1] - deltaY - downY;

        dragParams.x = pos[0] - deltaX;
        dragParams.y = pos[1] - deltaY;

        dragParams.alpha = 1.0f;
        dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not touchable and not focusable, so touch events keep reaching this grid while the
        // floating view covers it.
        dragParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(bitmap);
        dragContainer = new FrameLayout(getContext());
        dragContainer.addView(dragImageView);

        windowManager.addView(dragContainer, dragParams);
    }

    /**
     * Relies on dragItemView, dragIconLayout and dragBitmap set by the latest ACTION_DOWN; the
     * post is cancelled when the finger leaves the item or lifts.
     */
    public void scheduleLongPress() {
        handler.postDelayed(longPressRunnable, 10);
    }


    /**
     * 记录按下的item并截图，移出item或抬起时取消长按和自动滚动。
     */

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before interception and onTouchEvent, so it sees every event of the gesture.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                downRawX = (int) ev.getRawX();
                downRawY = (int) ev.getRawY();
                dragPosition = pointToPosition(downX, downY);
                downPosition = dragPosition;
                // A touch outside every item gets normal grid handling, and no snapshot is taken.
                if (dragPosition == AdapterView.INVALID_POSITION) {
                    return super.dispatchTouchEvent(ev);
                }
                // Adapter position to child index; a child that is not a LauncherItemView throws.
                dragItemView = getChildAt(dragPosition - getFirstVisiblePosition());
                if (dragItemView instanceof LauncherItemView) {
                    dragIconLayout = ((LauncherItemView) dragItemView).getAppIconLayout();
                } else {
                    throw new IllegalStateException("ItemView must be LauncherItemView");
                }
                int[] location = new int[2];
                dragIconLayout.getLocationOnScreen(location);
                // Auto scroll bands are the top and bottom sixths; a height of 1200 gives 200 and
                // 1000.
                downScrollBorder = getHeight() / 6;
                upScrollBorder = getHeight() * 5 / 6;
                // The drawing cache snapshots the icon layout; it is scaled by scaleFactor and
                // destroyed right away, while the scaled bitmap is kept for longPressRunnable.
                dragIconLayout.setDrawingCacheEnabled(true);
                Bitmap bitmap = dragIconLayout.getDrawingCache();
                // 创建放大后的Bitmap
                dragBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleFactor), (int) (bitmap.getHeight() * scaleFactor), true);
                dragIconLayout.destroyDrawingCache();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int moveX = (int) ev.getX();
                int moveY = (int) ev.getY();
                //移出按下的item时，取消长按事件
                if (!isPointInView(dragItemView, moveX, moveY)) {
                    handler.removeCallbacks(longPressRunnable);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Any ACTION_UP or ACTION_CANCEL cancels a pending long press and the auto scroll,
                // whether or not a drag took place.
                handler.removeCallbacks(longPressRunnable);
                removeCallbacks(scrollRunnable);
                break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumes every event while in drag mode with a floating view; otherwise the grid scrolls
        // and clicks normally.
        if (dragging && dragImageView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    moveX = (int) ev.getX();
                    moveY = (int) ev.getY();
                    // Checked before onDragItem, so the move that crosses the threshold can
                    // already swap.
                    checkStartDrag();
                    int rawY = (int) ev.getRawY();
                    // 拖动item
                    onDragItem(moveX, moveY, rawY);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    int rawY = (int) ev.getRawY();
                    onDragFinished(x, y, rawY);
                    // Reset so the next gesture starts outside drag mode.
                    dragging = false;
                    dragStarted = false;
                    removeCallbacks(scrollRunnable);
                    break;
                }
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keeps the floating window from outliving the grid.
        removeDragView();
        if (dragListener != null) {
            dragListener.onDetached();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Resolves AUTO_FIT once. With a width of 1080, columnWidth 250 and spacing 30: 4 columns
        // need 1090, too wide, so 3 (810) is used. With no column width the count is 2. Once set,
        // the field is no longer AUTO_FIT, so later measures keep it.
        if (numColumns == AUTO_FIT) {
            int numFittedColumns;
            if (columnWidth > 0) {
                int gridWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), 0);
                numFittedColumns = gridWidth / columnWidth;
                if (numFittedColumns > 0) {
                    while (numFittedColumns != 1) {
                        if (numFittedColumns * columnWidth + (numFittedColumns - 1) * horizontalSpacing <= gridWidth) {
                            break;
                        }
                        numFittedColumns--;
                    }
                }
            } else {
                numFittedColumns = 2;
            }
            numColumns = numFittedColumns <= 0 ? 1 : numFittedColumns;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setColumnWidth(int columnWidth) {
        super.setColumnWidth(columnWidth);
        this.columnWidth = columnWidth;
    }

    public void setDragMoveListener(DragListener listener) {
        dragListener = listener;
    }

    @Override
    public void setHorizontalSpacing(int horizontalSpacing) {
        super.setHorizontalSpacing(horizontalSpacing);
        this.horizontalSpacing = horizontalSpacing;
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Marks the count as explicit so the constructor does not reset it to AUTO_FIT.
        numColumnsSet = true;
        this.numColumns = numColumns;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (isInEditMode()) {
            return;
        }
        // The adapter has already been applied to the grid before this check throws.
        if (!(adapter instanceof DragAdapter)) {
            throw new IllegalStateException("the adapter must be implements DragGridAdapter");
        }
        dragAdapter = (DragAdapter) adapter;
    }

    /**
     * 拖动监听者接口
     */
    public interface DragListener {

        /**
         * Called in order: onDragModeEntered at long press, onDragStarted past the threshold,
         * isPositionLocked and onPositionChanged per swap, onDragFinished on release, onDetached
         * when the grid leaves the window.
         */
        public void onDragModeEntered(View view, int touchX, int touchY, int dragPosition);

        public void onDragStarted(View view);

        boolean isPositionLocked(int position);

        public void onPositionChanged(int oldPosition, int newPosition);

        public void onDragFinished(View movingView);

        void onDetached();
    }

    public interface DragAdapter {

        /**
         * swapItems is followed by setDraggingPosition with the new slot; at the end of a drag the
         * dragging position is set to INVALID_POSITION.
         */
        public void swapItems(int oldPosition, int newPosition);

        public void setDraggingPosition(int newPosition);

        public void removeItem(int position);
    }
}
