// Stand-in for Twilio Video's VideoView: the view a video track renders into. With no frames it
// shows black.
package com.twilio.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class VideoView extends View {

    private boolean mirror;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether frames are drawn flipped left to right (as for a front camera). */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Always black and the mirror flag is never read, unlike Twilio's view, which renders
        // track frames.
        canvas.drawColor(Color.BLACK);
    }
}
