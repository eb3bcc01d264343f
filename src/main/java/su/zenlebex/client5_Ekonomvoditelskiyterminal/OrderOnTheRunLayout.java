/*
 * Shows an offer of a follow-on order as a card with a countdown and reports the driver's answer
 * to the hosting MainActivity. showWithDelay resets the card, stores the order, and then either
 * accepts it at once or fills in the addresses and starts a Timer. That Timer's CountdownTask
 * ticks each second until expire fires at zero. Accepting goes through applyWithTime to
 * parent.startCall, while dismissing or expiring rejects through parent.service2 and resets.
 * onPause, resume, saveState and restoreState carry the countdown across pauses and recreation,
 * and all of them rely on onFinishInflate having bound the views.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

public class OrderOnTheRunLayout extends LinearLayout {

    /**
     * Holds the redline and greenline bars that CountdownTask resizes.
     */
    private LinearLayout lateProgressLayout;
    private TextView confirmTimerView;
    private TextView srcAddressView;
    private TextView dstAddressView;
    private Button dismissButton;
    private Button applyButton;

    private Order order;
    private CountdownTask countdownTask;
    private Timer timer;
    private SoundPlayer soundPlayer;
    /**
     * Set only when a countdown starts, and cleared by reset, applyWithTime, dismiss, expire and
     * reject; while it is set, showWithDelay ignores new orders and a tick reaching zero calls
     * expire.
     */
    public Boolean active = false;
    private static final String logTag = OrderOnTheRunLayout.class.getSimpleName();
    private MainActivity parent;
    /**
     * Wall-clock time in ms at which a paused countdown reaches zero; it stays 0 when nothing was
     * recorded, which makes resume expire the offer.
     */
    private long resumeDeadline = 0;
    /**
     * Set by restoreState so that resume keeps the countdown that show has just started instead of
     * rebuilding it from resumeDeadline.
     */
    private boolean paused = false;
    public boolean sending = false;

    public OrderOnTheRunLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The first tick comes one second after scheduling, so with timeout 30 the card shows 30 for a
     * second and then 29.
     */
    private void startCountdown(int timeout) {
        active = true;
        setVisibility(VISIBLE);
        confirmTimerView.setText(String.format("%s", timeout));
        countdownTask = new CountdownTask(confirmTimerView, lateProgressLayout, timeout);
        timer = new Timer();
        timer.schedule(countdownTask, 1000, 1000);

        soundPlayer.play(R.raw.following_order);
    }

    /**
     * Binds the stored order with the given wait, and restores the activity's order state even
     * when no order is stored.
     */
    public void confirm(Integer wait) {
        Log.d("skat", "Подтвержден заказ вдогонку");
        sending = false;
        if (null != parent) {
            if (null != order) parent.bindOrder(order, wait);
            parent.restoreOrderState();
        }
    }

    public void apply() {
        applyWithTime(null);
    }

    /**
     * The timer is cancelled and active is cleared, so a tick that is still posted cannot expire
     * an order that was just accepted; wait goes to startCall unchanged, and it is null when
     * coming from apply.
     */
    public void applyWithTime(Integer wait) {
        sending = true;
        if (timer != null) timer.cancel();
        if (null != parent) {
            parent.startCall(order, wait);
        }
        active = false;
        hide();
    }

    public void expire() {
        active = false;
        hide();
        // an offer left unanswered is refused like a dismissed one
        reject();
        reset();
        if (null != parent) {
            parent.onFollowingOrderExpired();
        }
    }

    public void dismiss() {
        active = false;
        hide();
        reject();
        reset();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show(Order order, int timeout) {
        showWithDelay(order, timeout, false);
    }

    /**
     * With isDelayed the timeout is not a countdown but the wait passed to applyWithTime, and no
     * card is shown.
     */
    public void showWithDelay(Order order, int timeout, boolean isDelayed) {
        if (active) return;
        reset();
        this.order = order;
        if (isDelayed) applyWithTime(timeout);
        else {
            timer = new Timer();
            srcAddressView.setText(this.order.getSource() != null ? this.order.getSource().toString() : "");
            dstAddressView.setText(this.order.getDestination() != null ? this.order.getDestination().toString() : "");
            startCountdown(timeout);
        }
    }

    public void showDefault(Order order, boolean isDelayed){
        showWithDelay(order, 30, isDelayed);
    }

    public void releaseViews() {
        lateProgressLayout = null;
        confirmTimerView = null;
        srcAddressView = null;
        dstAddressView = null;
        dismissButton = null;
        applyButton = null;
        parent = null;
    }

    /**
     * Turns the seconds left into a wall-clock deadline: with 12 seconds remaining, resumeDeadline
     * is now plus 12000 ms, and resuming 5000 ms later restarts the count at 7.
     */
    public void onPause() {
        Log.d(logTag, "onPause");
        if (timer != null) timer.cancel();

        resumeDeadline = 0;
        if (!active) return;

        if (null != countdownTask && countdownTask.remainingSeconds > 0) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.SECOND, countdownTask.remainingSeconds);
            resumeDeadline = c.getTime().getTime();
        }

        paused = false;
    }

    /**
     * Nothing is restored if this instance already has a countdown; otherwise an active saved
     * offer is shown again with its saved seconds, read from the keys that saveState writes.
     */
    public void restoreState(Bundle savedInstanceState) {
        Log.d(logTag, "onRestoreInstanceState");

        if (savedInstanceState == null) return;
        if (countdownTask != null) return;

        Boolean active = savedInstanceState.getBoolean("following_order_" + "isActive");
        if (active) {
            int remainingTime = savedInstanceState.getInt("following_order_" + "updater.counter");
            Order currentOrder = savedInstanceState.getParcelable("following_order_" + "currentOrder");
            show(currentOrder, remainingTime);
            paused = true;
        }
    }

    /**
     * The time left is cut to whole seconds, so 7999 ms gives 7; a deadline that has already
     * passed, or was never recorded, ends the offer through expire.
     */
    public void resume() {
        Log.d(logTag, "onResume");
        if (!active) return;

        if (null != countdownTask && !paused) {
            timer.cancel();

            Calendar c = Calendar.getInstance();
            c.add(Calendar.SECOND, countdownTask.remainingSeconds);
            long now = new Date().getTime();
            if (now < resumeDeadline) {
                int remainingSeconds = (int) (resumeDeadline - now) / 1000;
                countdownTask = new CountdownTask(confirmTimerView, lateProgressLayout, remainingSeconds);
                timer = new Timer();
                timer.schedule(countdownTask, 1000, 1000);
            } else {
                this.expire();
            }
        }
    }

    /**
     * Nothing is written for an inactive card, so restoreState reads isActive as false; when the
     * card is active, countdownTask exists because startCountdown sets both.
     */
    public void saveState(Bundle outState) {
        Log.d(logTag, "onSaveInstanceState");

        if (!active) return;

        outState.putBoolean("following_order_" + "isActive", active);
        outState.putInt("following_order_" + "updater.counter", countdownTask.remainingSeconds);
        outState.putParcelable("following_order_" + "currentOrder", order);
    }

    /**
     * A RemoteException from the service is only printed, and both flags are cleared either way.
     */
    public void reject() {
        Log.d("skat", "Заказ вдогонку отклонен");
        try {
            if (null != parent) parent.service2.rejectFollowingOrder();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        sending = false;
        active = false;

    }

    /**
     * Binds the child views and button handlers; alpha 245 of 255 leaves the background slightly
     * see-through.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        getBackground().setAlpha(245);
        soundPlayer = new SoundPlayer(getContext().getApplicationContext());
        lateProgressLayout = findViewById(R.id.lateProgress);
        confirmTimerView = findViewById(R.id.confirm_timer_view);
        srcAddressView = findViewById(R.id.src_address_view);
        dstAddressView = findViewById(R.id.dst_address_view);
        dismissButton = findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OrderOnTheRunLayout.this.dismiss();
            }
        });
        applyButton = findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OrderOnTheRunLayout.this.apply();

            }
        });
    }

    /**
     * Clears the order and the address texts, puts 30 back in the counter, stops the timer and
     * clears active, but does not hide the card.
     */
    public void reset() {
        Log.d(logTag, "Сброс карточки заказа вдогонку");
        order = null;
        srcAddressView.setText("");
        dstAddressView.setText("");
        confirmTimerView.setText(String.format("%s", 30));
        if (timer != null) timer.cancel();
        active = false;
    }

    public void setParent(MainActivity activity) {
        this.parent = activity;
    }

    /**
     * The Timer thread only posts each tick; the decrement and every view change run on the UI
     * thread through timerView.post.
     */
    private class CountdownTask extends TimerTask {

        private final TextView timerView;
        private int remainingSeconds;
        private int totalSeconds;
        private final LinearLayout redLine;
        private final LinearLayout greenLine;

        public CountdownTask(TextView target, LinearLayout progress, int timeout) {
            totalSeconds = timeout;
            remainingSeconds = timeout;
            timerView = target;
            redLine = progress.findViewById(R.id.redline);
            greenLine = progress.findViewById(R.id.greenline);
        }

        @Override
        public void run() {
            timerView.post(new Runnable() {

                @Override
                public void run() {
                    remainingSeconds--;
                    // The offer runs out at zero (once: a tick still queued after it finds it
                    // inactive).
                    if (remainingSeconds <= 0) {
                        if (active) expire();
                        return;
                    }

                    // Reached only with remainingSeconds at 1 or more, so totalSeconds is non-zero
                    // in the divisions below.
                    timerView.setText(String.format("%s", remainingSeconds));

                    // Bars are 5 dp tall, converted to pixels for the display's density.
                    int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                            getResources().getDisplayMetrics());

                    // The red weight simplifies to remaining/total and the green one to
                    // elapsed/total: with 30 total and 20 left, red is about 0.67 and green 0.33,
                    // so green grows as time runs out.
                    LinearLayout.LayoutParams redParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx, 1 - ((float) totalSeconds - (float) remainingSeconds) / (float) totalSeconds);
                    LinearLayout.LayoutParams greenParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx, (float) (totalSeconds - remainingSeconds) / (float) totalSeconds);
                    redLine.setLayoutParams(redParam);
                    greenLine.setLayoutParams(greenParam);

                }
            });
        }
    }
}
