package com.taltenix.songs.ikhits;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager for a RecyclerView that, on large screens, picks the span count whose column width
 * comes closest to a target column width derived from the screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  //===========================================================================================
  //====================================== Instance Data ======================================
  //===========================================================================================
  /** The current span count, kept in sync by {@link #setSpanCount(int)}. */
  protected int spanCount;

  /** The span count given at construction, from which each computation starts. */
  protected final int defaultSpanCount;
 
  /** Weak reference to the RecyclerView this layout manager is bound to. */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
 
  //===========================================================================================
  //====================================== Construction =======================================
  //===========================================================================================
  /**
   * Constructs a ColumnGridLayoutManager.
   *
   * @param context The Context used by this manager (generally a reference to an hosting Activity or Fragment).
   * @param defaultSpanCount Specifies the default column tile span count to use prior to binding to a RecyclerView.
   */
  public ColumnGridLayoutManager(Context context, int defaultSpanCount) {
    super(context, defaultSpanCount);
    this.defaultSpanCount = defaultSpanCount;
  }
 
  //===========================================================================================
  //================================= Overriding & Implementing ===============================
  //===========================================================================================
 
  /**
   * Computes the span count for the bound RecyclerView. On large screens, span counts from defaultSpanCount
   * upward are tried and the one whose column width is closest to the target column width is chosen.
   *
   * @return The recommended number of column tiles to span, or defaultSpanCount if it cannot be computed.
   */
  protected final int computeSpanCount(int defaultSpanCount) {
    // The reference is weak so this manager does not keep a detached RecyclerView alive; it is
    // cleared in onDetachedFromWindow.
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      // RecyclerView is already disconnected/gone. Just return suggested span count.
      return defaultSpanCount;
    }
 
    // Not laid out yet: recompute once the global layout has happened
    if (recyclerView.getWidth() == 0) {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      // return suggested span count
      return defaultSpanCount;
    }
 
    Context context = recyclerView.getContext();
    if (ScreenMetrics.isLargeScreen(context)) {
      // Width shared by defaultSpanCount columns of the target column width.
      int targetRowWidth = ScreenMetrics.getTargetRowWidth(context);
 
      int paddingAdjustedWidth = recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
 
      // Try span counts from defaultSpanCount upward and keep the one whose column width is closest
      // to the target column width; stop as soon as the error starts growing.
      int trial = 0;
      int bestTrialCount = defaultSpanCount;
      int smallestError = Integer.MAX_VALUE;
      int previousError = Integer.MAX_VALUE;
      // At most 9 trials, so the span count returned is never more than defaultSpanCount + 8.
      final int MAX_TRIALS = 9;
      while (trial < MAX_TRIALS) {
        int countPerRowTrial = defaultSpanCount + trial;
        // Integer division, e.g. width 1080 with 4 columns gives 270 px, and the remainder is
        // dropped. defaultSpanCount must be positive or this divides by zero.
        int trialTilePixelWidth = paddingAdjustedWidth / countPerRowTrial;
        int targetColumnWidth = targetRowWidth / defaultSpanCount;
        int currentError = Math.abs(trialTilePixelWidth - targetColumnWidth);
        // With width 1080, default 3 and target width 200: trials give 360, 270, 216, 180, 154 px
        // with errors 160, 70, 16, 20, 46. The trial of 6 columns, with error 20, is worse than the
        // previous error 16, so the trials stop there. The result is 5 columns.
        if (currentError < smallestError) {
          // Better than the best so far, keep it with the error and continue trial
          smallestError = currentError;
          bestTrialCount = countPerRowTrial;
        } else if (currentError > previousError) {
          // Start getting worse, stop trial and return the best
          break;
        }
        previousError = currentError;
        trial++;
      }
 
      return bestTrialCount;
 
    } else {
      return defaultSpanCount;
    }
  }     // computeSpanCount()
 
  /**
   * Called upon binding to a RecyclerView, which is the signal that it is safe to perform operations against the RecyclerView.
   * @param recyclerView Newly bound RecyclerView.
   */
  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
 
    // Keep reference to the RecyclerView
    recyclerViewRef = new WeakReference<>(recyclerView);
 
    // Computation starts from the default span count, so each attach picks the same count for the
    // same width.
    int desiredSpanCount = computeSpanCount(defaultSpanCount);
    setSpanCount(desiredSpanCount);
  }
 
  /**
   * Releases the bound RecyclerView.
   *
   * @param recyclerView The bound RecyclerView
   * @param recycler The recycler of the RecyclerView.
   */
  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
 
    // Forget RecyclerView view connection
    recyclerViewRef = new WeakReference<>(null);
  }
 
  /**
   * Sets the span count and remembers it.
   *
   * @param spanCount
   */
  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // The value is kept here as the current span count.
    this.spanCount = spanCount;
  }
 
  /**
   * One-shot global layout listener that recomputes the span count once the RecyclerView has been laid out.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    /** The RecyclerView whose layout is awaited. */
    @SuppressWarnings("FieldCanBeLocal")
    private RecyclerView recyclerView;
 
    //===========================================================================================
    //========================================= Structors =======================================
    //===========================================================================================
 
    /**
     * @param trackedView RecyclerView that is being watched for layout callbacks.
     */
    public SpanCountUpdater(RecyclerView trackedView) {
      this.recyclerView = trackedView;
    }
 
    //===========================================================================================
    //======================================= View Structure ====================================
    //===========================================================================================
 
    /**
     * Removes this listener and applies a newly computed span count to the RecyclerView's layout manager.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      // Always remove self to prevent being called over and over again
      // removeOnGlobalLayoutListener exists only from API 16; older devices need the deprecated
      // method.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(SpanCountUpdater.this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(SpanCountUpdater.this);
      }
 
      // Compute and apply new Span count to indirectly kick off a new layout cycle
      GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
      int desiredSpanCount = computeSpanCount(defaultSpanCount);
      // Changing the span count requests a new layout pass, which applies the new column count.
      layoutManager.setSpanCount(desiredSpanCount);
    }
  }     // class SpanCountUpdater
}
