/*
 * A transparent overlay that draws the latest page quadrilateral, filled faintly and outlined, in
 * a colour chosen by readiness. show turns normalized corners into view pixels and requests a
 * redraw, and onDraw paints the stored path twice with one Paint.
 */
package org.syvator.scan.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Draws the detected page outline over the live preview. */
final class Outline extends View {
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    Outline(Context context) {
        super(context);
        stroke.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        stroke.setStrokeJoin(Paint.Join.ROUND);
    }

    void show(double[] corners, int sourceWidth, int sourceHeight,
              boolean ready) {
        // Null corners leave the path empty, so nothing is drawn, but the colour still updates.
        path.reset();
        if (corners != null) {
            // Map frame coordinates with a uniform fit scale, centered in
            // the view.
            float scale = Math.min(getWidth() / (float) sourceWidth,
                    getHeight() / (float) sourceHeight);
            // Example: a 640x480 source in a 1080x1920 view gives scale 1.6875, an image of
            // 1080x810, dx 0 and dy 555. This reads the current view size, so it is only right
            // after layout.
            float dx = (getWidth() - scale * sourceWidth) / 2f;
            float dy = (getHeight() - scale * sourceHeight) / 2f;
            for (int i = 0; i < 8; i += 2) {
                float x = (float) corners[i] * scale * sourceWidth + dx;
                float y = (float) corners[i + 1] * scale * sourceHeight + dy;
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            path.close();
        }
        stroke.setColor(ready ? 0xFF62F5C5 : 0xFFFFCB68);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // setAlpha after setColor keeps the RGB, so the fill and the outline share a hue; alpha
        // returns to 255 for the outline.
        stroke.setStyle(Paint.Style.FILL);
        stroke.setAlpha(28);
        canvas.drawPath(path, stroke);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setAlpha(255);
        canvas.drawPath(path, stroke);
    }
}
