/*
 * Decodes animation bytes with android.graphics.Movie and draws one frame at a time, scaled to fit
 * inside the width and height of the view's layout params and centred. setContent stores the movie
 * and asks for a new layout. onMeasure then works out the scale and measured size, onLayout works
 * out the centring offsets, and drawFrame uses all three. While start has set the animating flag,
 * each onDraw computes the frame time from the wall clock and schedules the next draw, so the
 * animation runs as a redraw loop. stop clears the flag and draws once more.
 */
package no.calvadex.mobile.view.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MovieGifView extends View implements GifPlayer {
    private static final String TAG;
    public static final Companion companion = new Companion((byte) 0);
    public Map<Integer, View> viewsById = new LinkedHashMap<>();
    private boolean available = true;
    private Movie movie;
    private int movieWidth;
    private int movieHeight;
    private long startTime;
    private int currentAnimationTime;
    private boolean animating;
    private float scale;
    private float offsetX;
    private float offsetY;

    static {
        String name = MovieGifView.class.getName();
        TAG = name;
    }

    /**
     * The byte and char parameters only tell the private overloads apart. The chain ends in the
     * View constructor with default style attribute 0.
     */
    private MovieGifView(Context context, AttributeSet attrs, byte b) {
        this(context, attrs, '\0');
    }

    private MovieGifView(Context context, AttributeSet attrs, char c) {
        super(context, attrs, 0);
    }

    private final int getCurrentAnimationTime() {
        return currentAnimationTime;
    }

    /**
     * Each change of frame time schedules a redraw on the next animation frame.
     */
    private final void setCurrentAnimationTime(int value) {
        currentAnimationTime = value;
        postInvalidateOnAnimation();
    }

    @Override
    public final boolean isAvailable() {
        return available;
    }

    @Override
    public final void setContent(ByteArrayInputStream content) {
        // If decoding throws, movie keeps its earlier value and the view reports itself
        // unavailable. A null movie is handled as no content by onMeasure and drawFrame.
        try {
            movie = Movie.decodeStream(content);
            // The size and scale come from the movie, so the view is measured and drawn again.
            requestLayout();
            invalidate();
        } catch (Exception e) {
            available = false;
            AnimatedImageDrawableGifView.Companion companion = AnimatedImageDrawableGifView.Companion;
            AnimatedImageDrawableGifView.getLogTag();
            String message = "Failed to parse animation: " + e.getMessage();
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        if (animating) {
            long now = System.currentTimeMillis();
            // A startTime of 0 means no animated draw has happened yet, so the first one anchors
            // the clock.
            if (startTime == 0L) {
                startTime = now;
            }
            Movie movie = this.movie;
            if (movie != null) {
                int duration = movie.duration();
                // A zero duration would make the modulo below divide by zero, so a 1000 ms period
                // is used instead. For example, with 2500 ms elapsed and a 1000 ms duration, the
                // frame time is 500.
                int period = duration == 0 ? 1000 : movie.duration();
                setCurrentAnimationTime((int) ((now - startTime) % period));
            }
            drawFrame(canvas);
            // This keeps the loop running: every animated draw asks for the next one.
            postInvalidateOnAnimation();
            return;
        }
        drawFrame(canvas);
    }

    @Override
    public final void start() {
        // Layer type 1 is View.LAYER_TYPE_SOFTWARE. The onDraw loop begins at the view's next
        // draw.
        setLayerType(1, null);
        animating = true;
    }

    @Override
    public final void stop() {
        animating = false;
        // Moves startTime back so that the elapsed time at this moment equals the frame time now
        // shown.
        startTime = System.currentTimeMillis() - getCurrentAnimationTime();
        invalidate();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Movie movie = this.movie;
        if (movie == null) {
            this.setMeasuredDimension(this.getSuggestedMinimumWidth(), this.getSuggestedMinimumHeight());
        } else {
            int width = movie.width();
            int height = movie.height();
            // The layout params' width and height serve as the target box, so they are expected to
            // be fixed pixel sizes. Example: a 400x200 movie in 200x200 params gives ratios 1 and
            // 2, scale 0.5, and a measured size of 200x100.
            float heightRatio = (float) height / (float) this.getLayoutParams().height;
            float widthRatio = (float) width / (float) this.getLayoutParams().width;
            float maxRatio = Math.max(heightRatio, widthRatio);
            this.scale = 1.0F / maxRatio;
            this.movieWidth = (int) ((float) width * this.scale);
            this.movieHeight = (int) ((float) height * this.scale);
            this.setMeasuredDimension(this.movieWidth, this.movieHeight);
        }
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This centres the scaled movie. A 200x200 view holding a 200x100 movie gets offsetY 50.
        this.offsetX = (float) (this.getWidth() - this.movieWidth) / 2.0F;
        this.offsetY = (float) (this.getHeight() - this.movieHeight) / 2.0F;
    }

    private final void drawFrame(Canvas canvas) {
        Movie movie = this.movie;

        if (canvas != null && movie != null) {
            movie.setTime(getCurrentAnimationTime());
            // Saving and restoring confines the scale to this frame, so it does not affect later
            // drawing on the canvas.
            canvas.save();
            canvas.scale(this.scale, this.scale);
            // The offsets are in view pixels, but the canvas is scaled, so they are divided by the
            // scale. 50 / 0.5 = 100 scaled units, which lands at 50 px.
            movie.draw(canvas, this.offsetX / this.scale, this.offsetY / this.scale);
            canvas.restore();
        }
    }

    /**
     * This is the two-argument constructor used when the view is inflated from XML.
     */
    public MovieGifView(Context context, AttributeSet attrs) {
        this(context, attrs, (byte) 0);
    }

    /**
     * Declares no members of its own. It is built once, through the byte-marker constructor, for
     * the static companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
