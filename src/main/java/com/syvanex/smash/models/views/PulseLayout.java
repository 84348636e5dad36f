package com.syvanex.smash.models.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.elreria.pulse.R;

/**
 * Layout that, once started, keeps adding circles that grow from its centre and fade out. The
 * colour, timings, size and whether a circle is a ring or a disc are the pulse__ resources.
 */
public class PulseLayout extends FrameLayout {

    private final int color;
    private final boolean circlePath;
    private final int duration;
    private final int lifespan;
    private final int maxScalePercent;
    private final int respawnRate;

    private final Runnable spawnCircle = new Runnable() {
        @Override
        public void run() {
            addCircle();
            postDelayed(this, respawnRate);
        }
    };

    public PulseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        color = ContextCompat.getColor(context, R.color.pulse__color);
        circlePath = resources.getBoolean(R.bool.pulse__circle_path_default);
        duration = resources.getInteger(R.integer.pulse__duration_default);
        lifespan = resources.getInteger(R.integer.pulse__lifespan_default);
        maxScalePercent = resources.getInteger(R.integer.pulse__max_scale_percent_default);
        respawnRate = resources.getInteger(R.integer.pulse__respawn_rate_default);
    }

    public void startRippleAnimation() {
        post(spawnCircle);
    }

    private void addCircle() {
        ShapeDrawable shape = new ShapeDrawable(new OvalShape());
        shape.getPaint().setColor(color);
        if (circlePath) {
            shape.getPaint().setStyle(Paint.Style.STROKE);
            shape.getPaint().setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        }
        View circle = new View(getContext());
        circle.setBackground(shape);
        circle.setScaleX(0f);
        circle.setScaleY(0f);
        addView(circle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        float scale = maxScalePercent / 100f;
        circle.animate().scaleX(scale).scaleY(scale).alpha(0f).setDuration(duration);
        postDelayed(() -> removeView(circle), lifespan);
    }
}
