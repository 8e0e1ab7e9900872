/*
 * Draws a fixed illustration with canvas primitives on every onDraw. Phone size follows the view's
 * height. Rows, text and switches are laid out from the inner screen rectangle using dp multiples
 * of the display density. Setting selectedIndex changes only which row is drawn highlighted, so a
 * caller must invalidate the view to see a change.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The tutorial's illustration: a phone showing a settings list of three rows (notification
 * access, battery, autostart) with row selectedIndex highlighted and its switch on.
 */
public final class TutorialView extends View {
    private static final String[] ROWS = {"通知读取", "电池优化", "自启动"};
    public int selectedIndex;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public TutorialView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // A 4 dp margin is kept above and below. For example, a 200 px view at density 2 gives a
        // phone 184 px tall.
        float height = getHeight() - 8 * density;
        // The phone is 0.52 of its height wide (about 95.7 px in that example) and centred
        // horizontally. A view narrower than that leaves left negative, and the sides are clipped.
        float width = height * 0.52f;
        float left = (getWidth() - width) / 2;
        float top = 4 * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(23, 32, 51));
        rect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(rect, 14 * density, 14 * density, paint);
        paint.setColor(Color.WHITE);
        float inset = 6 * density;
        // The screen is inset 6 dp at the sides and 12 dp at top and bottom. In the example that
        // leaves 184 - 48 = 136 px of height.
        rect.set(left + inset, top + inset * 2, left + width - inset, top + height - inset * 2);
        canvas.drawRoundRect(rect, 8 * density, 8 * density, paint);
        // The screen height minus 24 dp of padding is split evenly: (136 - 48) / 3 ≈ 29.3 px per
        // row in the example.
        float rowHeight = (rect.height() - inset * 4) / ROWS.length;
        paint.setTextSize(10 * density);
        for (int i = 0; i < ROWS.length; i++) {
            float rowTop = rect.top + inset * 2 + i * rowHeight;
            // A selectedIndex outside 0..2 matches no row, so nothing is highlighted.
            boolean selected = i == selectedIndex;
            // Each row card is one inset shorter than rowHeight, which leaves a gap between cards.
            RectF row = new RectF(rect.left + inset, rowTop, rect.right - inset, rowTop + rowHeight - inset);
            paint.setColor(selected ? Color.rgb(230, 240, 255) : Color.rgb(245, 247, 251));
            canvas.drawRoundRect(row, 6 * density, 6 * density, paint);
            paint.setColor(selected ? Color.rgb(22, 119, 255) : Color.rgb(92, 102, 120));
            // The 4 dp below centerY puts the 10 dp text's baseline so the glyphs sit roughly
            // centred in the row.
            canvas.drawText(ROWS[i], row.left + inset, row.centerY() + 4 * density, paint);
            float switchWidth = 22 * density;
            float switchHeight = 12 * density;
            RectF track = new RectF(row.right - inset - switchWidth, row.centerY() - switchHeight / 2,
                    row.right - inset, row.centerY() + switchHeight / 2);
            paint.setColor(selected ? Color.rgb(22, 119, 255) : Color.rgb(200, 205, 215));
            canvas.drawRoundRect(track, switchHeight / 2, switchHeight / 2, paint);
            paint.setColor(Color.WHITE);
            // The knob sits at the right end when selected (switch on) and at the left end
            // otherwise.
            float knobX = selected ? track.right - switchHeight / 2 : track.left + switchHeight / 2;
            // Its radius is 1 dp less than half the track height, leaving a thin border of track
            // around the knob.
            canvas.drawCircle(knobX, track.centerY(), switchHeight / 2 - density, paint);
        }
    }
}
