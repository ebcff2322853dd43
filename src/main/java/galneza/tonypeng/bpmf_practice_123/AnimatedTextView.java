/*
 * Draws a trace point as a grey oval behind a TextView. While the view is selected, the oval turns
 * red and the view pulses in size without end. Deselecting turns it grey again, stops the pulse
 * and puts the view back at full size.
 */
package galneza.tonypeng.bpmf_practice_123;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * One trace point: a solid dot. While selected it is the next point to take, so it turns
 * another colour and pulses.
 */
public class AnimatedTextView extends TextView {

    /**
     * The point's position in the list when BPMFRelativeLayout created it.
     */
    public int variant;

    private final GradientDrawable dot = new GradientDrawable();
    /**
     * Scales both axes together from 1 to 1.3. It is built once per view, so the start and cancel
     * calls in setSelected always act on the same animator.
     */
    private final ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(this,
            PropertyValuesHolder.ofFloat(SCALE_X, 1, 1.3f), PropertyValuesHolder.ofFloat(SCALE_Y, 1, 1.3f));

    public AnimatedTextView(Context context) {
        super(context);
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.GRAY);
        setBackground(dot);
        pulse.setDuration(400);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        dot.setColor(selected ? Color.RED : Color.GRAY);
        if (selected) {
            pulse.start();
        } else {
            // cancel leaves the view at whatever scale the pulse had reached, so the scale is set
            // back to 1 by hand.
            pulse.cancel();
            setScaleX(1);
            setScaleY(1);
        }
    }
}
