/*
 * A three-position selector built on radio buttons that reports a position of 0, 1 or 2 and tells
 * a listener only about changes the user makes by touch. Touch listeners on the buttons raise a
 * flag just before an unchecked button becomes checked. The group's checked-change listener turns
 * the checked id into a position, notifies the listener if the flag is set, then lowers the flag.
 * setPosition changes the selection from code, lowering the flag first so the resulting change
 * event stays silent, and notifies only when asked.
 */
package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.drasalix.myopia.R;

public class ThreeWaySwitch extends RadioGroup {

    public static final int POSITION_START = 0;
    public static final int POSITION_MIDDLE = 1;
    public static final int POSITION_END = 2;

    /**
     * Starts at -1 so that the constructor's setPosition(POSITION_START) is not skipped by the
     * equality check.
     */
    public int position = -1;

    RadioGroup rg_switch;
    RadioButton rb_start;
    RadioButton rb_middle;
    RadioButton rb_end;
    /**
     * Raised by a touch on an unchecked button and consumed by the next checked-change event.
     */
    private boolean positionChangedByUser = false;

    private positionChangedListener listener = null;

    public ThreeWaySwitch(Context context) {
        this(context, null);
    }

    public ThreeWaySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.layout_three_way_switch, this, true);

            this.rg_switch = findViewById(R.id.rg_switch);
            this.rb_start = findViewById(R.id.rb_start);
            this.rb_middle = findViewById(R.id.rb_middle);
            this.rb_end = findViewById(R.id.rb_end);

            // Any id other than end or middle, including -1 after the group is cleared, is taken
            // as the start position.
            this.rg_switch.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.rb_end) {
                    this.position = POSITION_END;
                } else if (checkedId == R.id.rb_middle) {
                    this.position = POSITION_MIDDLE;
                } else {
                    this.position = POSITION_START;
                }
                if (this.positionChangedByUser && this.listener != null) {
                    this.listener.onPositionChanged(this.position);
                }
                // Lowered after every event so that a later change made from code is not reported
                // as the user's.
                this.positionChangedByUser = false;
            });

            this.rb_start.setOnTouchListener((view, motionEvent) -> {
                if (!this.rb_start.isChecked()) {
                    this.positionChangedByUser = true;
                }
                // Returning false lets the radio button handle the touch and check itself as
                // usual; a touch on the already checked button raises no flag, since no change
                // event follows.
                return false;
            });

            this.rb_middle.setOnTouchListener((view, motionEvent) -> {
                if (!this.rb_middle.isChecked()) {
                    this.positionChangedByUser = true;
                }
                return false;
            });

            this.rb_end.setOnTouchListener((view, motionEvent) -> {
                if (!this.rb_end.isChecked()) {
                    this.positionChangedByUser = true;
                }
                return false;
            });
            this.setPosition(POSITION_START);
        }
    }

    /**
     * Define the position of the switch without notifying the listener.
     *
     * @param to The position to set it at.
     */
    public void setPosition(int to) {
        this.setPosition(to, false);
    }

    /**
     * Define the position of the switch.
     *
     * @param to     The position to set it at.
     * @param notify Is the event of the change to send to the listener.
     */
    public void setPosition(int to, boolean notify) {
        // An equal position does nothing, not even a notify. A value outside 0 to 2 is stored, but
        // no button is checked.
        if (this.position != to) {
            this.position = to;
            this.positionChangedByUser = false;
            switch (to) {
                case POSITION_END:
                    this.rg_switch.check(R.id.rb_end);
                    break;

                case POSITION_MIDDLE:
                    this.rg_switch.check(R.id.rb_middle);
                    break;

                case POSITION_START:
                    this.rg_switch.check(R.id.rb_start);
                    break;
            }

            if (notify && this.listener != null) {
                this.listener.onPositionChanged(to);
            }
        }
    }

    public void setOnPositionChangedListener(positionChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling a ViewGroup does not disable its children, so each button is switched as well.
        super.setEnabled(enabled);
        this.rb_start.setEnabled(enabled);
        this.rb_middle.setEnabled(enabled);
        this.rb_end.setEnabled(enabled);
    }

    /**
     * Receives the new position, 0 to 2, from user touches or from setPosition(to, true).
     */
    public interface positionChangedListener {
        void onPositionChanged(int position);
    }
}
