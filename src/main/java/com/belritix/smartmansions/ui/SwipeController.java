/*
 * Extends ItemTouchHelper.Callback so that a left swipe uncovers a delete button but no row is
 * ever swiped away: on release, convertToAbsoluteDirection returns 0 and the row springs back.
 * Touch listeners set on the RecyclerView decide whether the button stays open. During a swipe,
 * onChildDraw installs a listener that sets buttonShown on a release past the button width and
 * swaps in a tap listener. While buttonShown, onChildDraw keeps the row at least one button width
 * to the left. The owner has to call onDraw on each redraw: it paints the button and records the
 * rectangle that the tap listener tests.
 */
package com.belritix.smartmansions.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.tools.TourState;

/**
 * Swiping a row to the left, when its tour is AVAILABLE, uncovers a delete button on its right;
 * onDraw paints that button and a tap on it calls onRightClicked(position, status).
 */
public class SwipeController extends ItemTouchHelper.Callback {

    public interface TourAvailableCallback {
        TourState getTourAvailableStatus(int position);
    }

    private static final float BUTTON_WIDTH_DP = 96;
    private final SwipeControllerActions actions;
    private final TourAvailableCallback tourAvailableCallback;
    private final boolean rightButtonEnabled;
    /**
     * Width in pixels, 96 dp times the screen density, e.g. 192 px at density 2.0.
     */
    private final float buttonWidth;
    private final String buttonText;
    /**
     * Set on any release so that the next convertToAbsoluteDirection returns 0.
     */
    private boolean swipeBack;
    /**
     * True from a release past the button width until the next tap. While true, onChildDraw stops
     * reinstalling the swipe listener.
     */
    private boolean buttonShown;
    private RecyclerView.ViewHolder currentItemViewHolder;
    /**
     * Button area from the last onDraw, or null when no row is shifted left.
     */
    private RectF buttonInstance;

    public SwipeController(Context context, SwipeControllerActions actions,
                           TourAvailableCallback tourAvailableCallback, boolean rightButtonEnabled) {
        this.actions = actions;
        this.tourAvailableCallback = tourAvailableCallback;
        this.rightButtonEnabled = rightButtonEnabled;
        buttonWidth = BUTTON_WIDTH_DP * context.getResources().getDisplayMetrics().density;
        buttonText = context.getString(R.string.popup_button_delete);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        // NO_POSITION covers a row that is being removed or not yet laid out, so the callback is
        // never asked about -1.
        boolean deletable = rightButtonEnabled && position != RecyclerView.NO_POSITION
                && tourAvailableCallback.getTourAvailableStatus(position) == TourState.AVAILABLE;
        // No drag flags, and LEFT only for a deletable row, so all other rows cannot be swiped at
        // all.
        return makeMovementFlags(0, deletable ? ItemTouchHelper.LEFT : 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // A released row springs back instead of being swiped away; the button stays uncovered.
        if (swipeBack) {
            // Keeping swipeBack equal to buttonShown makes later calls return 0 too while the
            // button is open. It turns false once the button has closed.
            swipeBack = buttonShown;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (buttonShown) {
                // Example: with buttonWidth 192, dX -50 draws at -192 and dX -300 stays at -300.
                dX = Math.min(dX, -buttonWidth);
            } else {
                // Reinstalled on every swipe frame, so the listener holds the latest dX.
                setTouchListener(recyclerView, viewHolder, dX);
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Recorded after drawing, so onDraw paints the button beside the row that moved last.
        currentItemViewHolder = viewHolder;
    }

    private void setTouchListener(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                  final float dX) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeBack = event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_UP;
                // Only a release past the button width keeps it open: at 192 px, dX -200 opens it
                // and dX -150 springs back closed.
                if (swipeBack && dX < -buttonWidth) {
                    buttonShown = true;
                    setButtonTapListener(recyclerView, viewHolder);
                }
                // Returns false, so the event still reaches the RecyclerView and ItemTouchHelper.
                return false;
            }
        });
    }

    private void setButtonTapListener(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move events pass through, so the list still scrolls while the button is
                // open.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // Any tap closes the button, wherever it lands, but only a tap inside
                // buttonInstance calls the action.
                recyclerView.setOnTouchListener(null);
                buttonShown = false;
                swipeBack = false;
                viewHolder.itemView.setTranslationX(0);
                int position = viewHolder.getAdapterPosition();
                if (buttonInstance != null && buttonInstance.contains(event.getX(), event.getY())
                        && position != RecyclerView.NO_POSITION) {
                    // The status is read again at tap time, so the action gets the tour's current
                    // state.
                    actions.onRightClicked(position, tourAvailableCallback.getTourAvailableStatus(position));
                }
                currentItemViewHolder = null;
                buttonInstance = null;
                // The redraw finds no current row, so onDraw paints no button.
                recyclerView.invalidate();
                return true;
            }
        });
    }

    public void onDraw(Canvas c) {
        if (currentItemViewHolder == null) {
            return;
        }
        View itemView = currentItemViewHolder.itemView;
        // A row not shifted left has no button, and clearing buttonInstance makes a tap there
        // miss.
        if (itemView.getTranslationX() >= 0) {
            buttonInstance = null;
            return;
        }
        // The rectangle sits at the row's right edge, buttonWidth wide, in the RecyclerView's
        // coordinates, which are also the coordinates of the tap's getX and getY.
        buttonInstance = new RectF(itemView.getRight() - buttonWidth, itemView.getTop(),
                itemView.getRight(), itemView.getBottom());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(198, 40, 40));
        c.drawRect(buttonInstance, paint);
        paint.setColor(Color.WHITE);
        // The text is a fifth of the button width, 38.4 px at 192 px. Adding a third of the text
        // size to centerY lowers the baseline so the letters sit about mid-height.
        paint.setTextSize(buttonWidth / 5);
        paint.setTextAlign(Paint.Align.CENTER);
        c.drawText(buttonText, buttonInstance.centerX(), buttonInstance.centerY() + paint.getTextSize() / 3, paint);
    }
}
