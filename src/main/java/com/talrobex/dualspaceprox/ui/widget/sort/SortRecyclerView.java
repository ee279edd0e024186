/*
 * A RelativeLayout holding a full-size content RecyclerView and a narrow key strip pinned to the
 * right edge and centered vertically. setSortAdapter gives the content list its adapter and loads
 * the strip's keys from the SortSource, reloading them when that adapter reports inserts, removals
 * or full changes. Touches on the strip pass through a GestureDetector to handleTouchEvent. It
 * finds the key under the finger, tells the listener when the key changes and redraws.
 * dispatchDraw then paints a circle holding that key just left of the strip. Lifting or cancelling
 * the touch clears the key and the circle.
 */
package com.talrobex.dualspaceprox.ui.widget.sort;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.application.SuperBoostApplication;
import com.talrobex.framework.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 索引控件
 */
public class SortRecyclerView extends RelativeLayout {
    /**
     * Fills the whole layout and shows the caller's items.
     */
    private RecyclerView contentList;

    /**
     * The key strip. Its adapter is always the SortKeyAdapter set in initViews.
     */
    private RecyclerView sortRecycler;

    private OnSortKeySelectedListener keyListener;

    /**
     * The key under the finger. A null or empty value means no circle is drawn.
     */
    private String currentKey;

    /**
     * Created on the first down or move. dispatchDraw draws nothing while it is null.
     */
    private Paint keyPaint;

    private int keyColor = Color.BLACK;

    /**
     * Text size of the key drawn in the circle, in pixels.
     */
    private float textSize;

    /**
     * Radius of the circle, in pixels.
     */
    private float circleRadius;

    /**
     * Set in onLayout to the strip's rectangle in this layout's coordinates.
     */
    private Rect keyBounds = new Rect();

    private GestureDetector gestureDetector;

    /**
     * The touch point is in the strip's own coordinates, the same space
     * getDecoratedBoundsWithMargins uses for its children.
     */
    private float touchX;

    private float touchY;

    /**
     * The strip child under the finger. dispatchDraw uses it to place the circle vertically.
     */
    private View currentChildView;

    private SortSource<? extends SortItem> sortSource;

    /**
     * 查找触摸位置下的索引子视图。
     */
    private View findChildUnderTouch() {
        // Scans only the strip's children that are shown. The bounds include the 2dp top offset,
        // so a touch in the gap above a key selects that key.
        for (int i = 0; i < sortRecycler.getChildCount(); i++) {
            View child = sortRecycler.getChildAt(i);
            Rect rect = new Rect();
            sortRecycler.getDecoratedBoundsWithMargins(child, rect);
            if (rect.contains((int) touchX, (int) touchY)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns "" when no child is hit. If a key was selected, "" differs from it, so the listener
     * is told "" once and the circle is hidden.
     */
    private String findKeyUnderTouch() {
        currentChildView = findChildUnderTouch();
        if (currentChildView != null) {
            SortKeyViewHolder viewHolder = (SortKeyViewHolder) sortRecycler.getChildViewHolder(currentChildView);
            if (viewHolder != null) {
                return viewHolder.getKey();
            }
        }
        return "";
    }

    /**
     * 处理索引控件上的触摸事件。
     */
    private boolean handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Down arrives from onDown and move from onScroll, which only fires once the finger
            // has passed the touch slop.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (keyPaint == null) {
                    keyPaint = new Paint();
                    keyPaint.setAntiAlias(true);
                }
                String key = findKeyUnderTouch();
                // The listener fires only on a change, so sliding within one key does not report
                // it again.
                if (!TextUtils.equals(key, currentKey)) {
                    currentKey = key;
                    if (keyListener != null) {
                        keyListener.onSortKeySelected(currentKey);
                    }
                    invalidate();
                }
                // Returns false either way, so the strip's own touch handling still gets the
                // event.
                return false;
            default:
                // 处理ACTION_CANCEL、ACTION_UP或任何其他未在switch语句中处理的事件。
                if (isTouchFinished(event)) {
                    // Clearing the key hides the circle on the next draw. The listener is not
                    // told.
                    currentKey = null;
                    invalidate();
                }
                break;

        }
        return false;
    }

    private boolean isTouchFinished(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                return true;
            default:

        }
        return false;
    }

    private void refreshKeys() {
        // Does nothing before setSortAdapter has set a source.
        if (sortSource != null) {
            // Reloaded on each change the content adapter reports.
            List<String> keys = sortSource.getSortKeys();
            ((SortKeyAdapter)sortRecycler.getAdapter()).setKeys(keys);
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(Context context, AttributeSet attrs) {
        // Reads the size attributes from XML. All three fall back to defaults when the attributes
        // are absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SortRecyclerView);
        // Defaults are 25dp text and a 22dp radius.
        textSize = a.getDimension(R.styleable.SortRecyclerView_sortTextSize, DensityUtils.dp2px(getContext(), 25));
        circleRadius = a.getDimension(R.styleable.SortRecyclerView_sortCircleRadius, DensityUtils.dp2px(getContext(), 22));

        // Used below as the strip's bottom margin, in pixels.
        float sortBottomMargin = a.getDimension(R.styleable.SortRecyclerView_sortBottomMargin, 0);
        a.recycle();

        contentList = new RecyclerView(getContext());
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(contentList, params);

        sortRecycler = new RecyclerView(getContext());
        sortRecycler.setBackground(ContextCompat.getDrawable(SuperBoostApplication.getAppContext(),R.drawable.bg_sort_recyclerview));
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);
        params.bottomMargin = (int) sortBottomMargin;
        // Added after the content list, so the strip sits above it.
        addView(sortRecycler, params);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        sortRecycler.setLayoutManager(layoutManager);

        sortRecycler.setAdapter(new SortKeyAdapter());

        sortRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Puts a 2dp gap above every key, including the first.
                outRect.set(0, DensityUtils.dp2px(view.getContext(), 2), 0, 0);
            }
        });

        sortRecycler.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = event.getX();
                touchY = event.getY();
                // Up and cancel go straight to handleTouchEvent so the key is cleared. Everything
                // else goes through the detector, which calls onDown and onScroll. The detector is
                // assigned right after this, still inside the constructor, before any touch can
                // arrive.
                return isTouchFinished(event) ? handleTouchEvent(event) : gestureDetector.onTouchEvent(event);
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                handleTouchEvent(e);
                // The super implementation returns false, so onTouch returns false and the strip
                // also gets the event.
                return super.onDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                handleTouchEvent(e2);
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
    }

    public SortRecyclerView(Context context) {
        this(context, null);
    }

    public SortRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A circle is drawn only while a key is held, the paint exists and a child was hit.
        if (!TextUtils.isEmpty(currentKey) && keyPaint != null && currentChildView != null) {
            keyPaint.setStyle(Paint.Style.FILL);

            keyPaint.setColor(Color.parseColor("#1F6DEE"));
            // The circle sits just left of the strip, with its right edge on the strip's left
            // edge.
            float cx = sortRecycler.getLeft() - circleRadius;
            // Changes the child's vertical center from strip coordinates into this layout's. For
            // example, strip top 300, child top 40 and height 20 give cy = 350.
            float cy = currentChildView.getTop() + currentChildView.getHeight() / 2f + sortRecycler.getTop();
            canvas.drawCircle(cx, cy, circleRadius, keyPaint);


            keyPaint.setTextSize(textSize);
            keyPaint.setColor(Color.WHITE);
            keyPaint.setTextAlign(Paint.Align.CENTER);
            // Moves the baseline down by a third of the text size to center the glyphs in the
            // circle. With 60px text, the baseline is 20px below the center.
            canvas.drawText(currentKey, cx, cy + textSize / 3f, keyPaint);
        }
    }

    public void addItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
         contentList.addItemDecoration(itemDecoration);
    }

    /**
     * 将RecyclerView滚动到指定索引的位置。
     * @param index 要滚动到的索引。
     */
    public void scrollToSortIndex(int index) {
        // Negative indices are ignored. The cast below needs the content list's layout manager to
        // be a LinearLayoutManager or a subclass of it.
        if (index >= 0) {
            contentList.scrollToPosition(index);
            LinearLayoutManager contentMgr = (LinearLayoutManager) contentList.getLayoutManager();
            if (contentMgr != null) {
                // An offset of 0 puts the target item at the very top, where scrollToPosition
                // alone only brings it into view.
                contentMgr.scrollToPositionWithOffset(index, 0);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int left = sortRecycler.getLeft();
        int top = sortRecycler.getTop();
        int right = left + sortRecycler.getWidth();
        int bottom = top + sortRecycler.getHeight();
        // Records the strip's rectangle in parent coordinates after each layout pass.
        keyBounds.set(left, top, right, bottom);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        // The content list has no layout manager until this is called.
        contentList.setLayoutManager(layoutManager);
    }

    public void setOnSortKeySelectedListener(OnSortKeySelectedListener listener) {
        keyListener = listener;
    }

    public void setSortAdapter(@NonNull SortSource<?> source) {
        sortSource = source;
        // Only insert, remove and full-change events are handled below. Range changes and moves
        // keep the current keys.
        RecyclerView.Adapter<?> adapter = source.getAdapter();
        // Each call registers another observer. Keys are loaded now and again on every full or
        // range change of the adapter.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshKeys();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                refreshKeys();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                refreshKeys();
            }
        });
        contentList.setAdapter(adapter);
        // Loads the keys right away, so the strip is filled before the adapter sends any event.
        refreshKeys();
    }

    public interface OnSortKeySelectedListener{
        void onSortKeySelected(String key);
    }

    private static class SortKeyAdapter extends RecyclerView.Adapter<SortKeyViewHolder> {
        private List<String> keys = new ArrayList<>();

        private void setKeys(List<String> newKeys) {
            // Copies the keys into its own list, so later edits to the source's list do not show
            // until the next refresh.
            keys.clear();
            // A null or empty list leaves the strip empty.
            if (newKeys != null && !newKeys.isEmpty()) {
                keys.addAll(newKeys);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull SortKeyViewHolder holder, int position) {
            String key = keys.get(position);
            holder.keyView.setText(key);
            // The holder keeps the key, so findKeyUnderTouch reads it from the holder and not from
            // the TextView.
            holder.setKey(key);
        }

        @NonNull
        @Override
        public SortKeyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SortKeyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sort_key_item_layout, parent, false));
        }

        @Override
        public int getItemCount() {
            return keys.size();
        }
    }
    /**
     * Holds one key row and remembers which key it is bound to.
     */
    private static class SortKeyViewHolder extends RecyclerView.ViewHolder {
        private String key;

        private TextView keyView;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        private SortKeyViewHolder(@NonNull View itemView) {
            super(itemView);
            keyView = itemView.findViewById(R.id.key);
        }
    }
}
