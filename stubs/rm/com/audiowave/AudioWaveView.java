/*
 * Stand-in for AudioWaveView of the audiowave-progressbar library, which no registry serves: a
 * view that draws one bar per slice of the raw audio bytes, the played part in another colour.
 */
package rm.com.audiowave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws 100 bars, each the mean byte magnitude of one slice of the raw data; bars below the
 * percentage progress get the played colour.
 */
public class AudioWaveView extends View {
    private static final int BARS = 100;
    private final Paint paint = new Paint();
    private final float[] bars = new float[BARS];
    private float progress;
    private long expansionDuration;

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRawData(byte[] data) {
        int slice = Math.max(1, data.length / BARS);
        for (int i = 0; i < BARS && i * slice < data.length; i++) {
            long sum = 0;
            int end = Math.min(data.length, (i + 1) * slice);
            for (int j = i * slice; j < end; j++) {
                sum += Math.abs(data[j]);
            }
            bars[i] = sum / (128f * (end - i * slice));
        }
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public float getProgress() {
        return progress;
    }

    public void setExpansionDuration(long expansionDuration) {
        this.expansionDuration = expansionDuration;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (float) getWidth() / BARS, middle = getHeight() / 2f;
        for (int i = 0; i < BARS; i++) {
            paint.setColor(i < progress * BARS / 100 ? Color.rgb(230, 162, 60) : Color.rgb(150, 170, 190));
            float half = Math.max(1, bars[i] * middle);
            canvas.drawRect(i * width + 1, middle - half, (i + 1) * width - 1, middle + half, paint);
        }
    }
}
