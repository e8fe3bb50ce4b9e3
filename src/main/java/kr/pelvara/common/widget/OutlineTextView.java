/*
 * Draws text with an outline by painting it twice. First the text layout is drawn in stroke style
 * with the outline color and width, then the normal fill pass runs through super.draw; both passes
 * are shifted right by outlineSize. The defaults are white text, a black outline of width 4, and
 * the outline switched on. Each setter calls invalidate, so changes are redrawn.
 */
package kr.pelvara.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OutlineTextView extends AppCompatTextView {

    private int outlineColor;

    private int outlineSize;

    private boolean outlineState;

    public OutlineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initDefaults();
    }

    private void initDefaults() {
        setTextColor(Color.WHITE);

        outlineColor = Color.BLACK;

        // Used directly as the paint stroke width and as the horizontal shift, so the value is in
        // pixels.
        outlineSize = 4;

        outlineState = true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (outlineState) {
            // This changes the view's shared paint. The fill pass below resets its color and
            // style, so it must come after this stroke pass.
            getPaint().setColor(outlineColor);
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(outlineSize);

            canvas.save();
            // The stroke pass draws the Layout directly, so compound padding has to be applied
            // here by hand. super.draw applies padding itself, which is why the fill pass below
            // shifts by outlineSize only.
            canvas.translate(
                    getCompoundPaddingLeft() + outlineSize,
                    getCompoundPaddingTop()
            );
            getLayout().draw(canvas);
            canvas.restore();
        }

        getPaint().setColor(getCurrentTextColor());
        getPaint().setStyle(Paint.Style.FILL);

        canvas.save();

        canvas.translate(outlineSize, 0);
        super.draw(canvas);
        canvas.restore();
    }

    public int getOutlineColor() {
        return outlineColor;
    }

    public int getOutlineSize() {
        return outlineSize;
    }

    public boolean getOutlineState() {
        return outlineState;
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
        invalidate();
    }

    public void setOutlineSize(int outlineSize) {
        this.outlineSize = outlineSize;
        invalidate();
    }

    public void setOutlineState(boolean outlineState) {
        this.outlineState = outlineState;
        invalidate();
    }
}
