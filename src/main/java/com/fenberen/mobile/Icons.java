/*
 * Draws one of a fixed set of outline icons, chosen by the name string, on a 32 by 32 design grid
 * that onDraw scales uniformly and centers inside the view's actual size. The name is fixed at
 * construction and also serves as the accessibility description, while tint swaps the color and
 * invalidates so the next draw repaints. All drawing goes through the single paint field, whose
 * color and stroke settings are reset at the top of every draw; unrecognised names fall back to a
 * filled rounded square with a white letter.
 */
package com.fenberen.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

final class Icons extends View {
    final String name;
    /**
     * Color applied at each draw; tint changes it and triggers a redraw.
     */
    int color;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Icons(Context context, String name, int color) {
        super(context);
        this.name = name;
        this.color = color;
        setContentDescription(name);
    }

    void tint(int color) {
        this.color = color;
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Saved here and restored at the end so the translate and scale below do not leak into
        // later drawing on the same canvas.
        c.save();
        // The shorter side sets the scale and the leftover space on the longer side is split
        // evenly; a 64 by 48 view gives scale 1.5, a 48-unit box and an 8-pixel horizontal offset.
        float scale = Math.min(getWidth(), getHeight()) / 32f;
        c.translate((getWidth() - scale * 32f) / 2f, (getHeight() - scale * 32f) / 2f);
        c.scale(scale, scale);
        // Set on every draw because the triangle and fallback cases switch the paint to fill and
        // the fallback paints white; without this reset the next icon would inherit those
        // settings.
        paint.setColor(color);
        paint.setStrokeWidth(1.9f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        // A string switch throws on a null name, so name must be non-null.
        switch (name) {
            case "menu":
                line(c, 7, 10, 16, 4); line(c, 16, 4, 25, 10); line(c, 7, 22, 16, 28); line(c, 16, 28, 25, 22);
                break;
            case "devices":
            // These three share a monitor outline with a stand; view and control then add their
            // own marks inside the screen.
            case "view":
            case "control":
                c.drawRoundRect(3, 5, 29, 23, 2, 2, paint); line(c, 16, 23, 16, 28); line(c, 9, 28, 23, 28);
                if (name.equals("view")) { c.drawOval(9, 10, 23, 18, paint); c.drawCircle(16, 14, 2, paint); }
                if (name.equals("control")) {
                    line(c, 9, 11, 22, 11); line(c, 19, 8, 22, 11);
                    line(c, 9, 17, 22, 17); line(c, 9, 17, 12, 20);
                }
                break;
            case "remote":
                line(c, 3, 10, 27, 10); line(c, 3, 10, 9, 5); line(c, 3, 10, 9, 15);
                line(c, 29, 22, 5, 22); line(c, 29, 22, 23, 17); line(c, 29, 22, 23, 27);
                break;
            case "mouse":
                // Nested save so the rotation stays local to this shape and the outer restore
                // still pairs with the outer save.
                c.save();
                c.rotate(-35, 16, 16);
                c.drawRoundRect(8, 3, 24, 29, 8, 8, paint);
                line(c, 16, 8, 16, 14);
                c.restore();
                break;
            case "keyboard":
                c.drawRoundRect(2, 6, 30, 26, 2, 2, paint);
                // Two rows of four points give eight key dots above the space bar line.
                for (int y : new int[]{11, 16}) for (int x : new int[]{7, 13, 19, 25}) c.drawPoint(x, y, paint);
                line(c, 9, 22, 23, 22);
                break;
            case "settings":
                Path gear = new Path();
                // Builds a 48-vertex outline at 7.5 degree steps, a full turn starting straight
                // up; in each group of six vertices, positions 1 and 2 sit at radius 14 and the
                // rest at 11, which yields eight teeth. Index 1, for example, lands at -82.5
                // degrees on the outer radius.
                for (int index = 0; index < 48; index++) {
                    double angle = (-90 + index * 7.5) * Math.PI / 180;
                    float distance = index % 6 == 1 || index % 6 == 2 ? 14 : 11;
                    float x = 16 + (float) Math.cos(angle) * distance, y = 16 + (float) Math.sin(angle) * distance;
                    if (index == 0) gear.moveTo(x, y); else gear.lineTo(x, y);
                }
                gear.close(); c.drawPath(gear, paint); c.drawCircle(16, 16, 4.5f, paint);
                break;
            case "lock":
                c.drawRoundRect(6, 13, 26, 29, 2, 2, paint);
                c.drawArc(10, 2, 22, 23, 180, 180, false, paint); line(c, 16, 20, 16, 24);
                break;
            case "shield":
                Path shield = new Path();
                shield.moveTo(16, 3); shield.lineTo(28, 8); shield.lineTo(26, 21); shield.lineTo(16, 29); shield.lineTo(6, 21); shield.lineTo(4, 8); shield.close();
                c.drawPath(shield, paint); line(c, 10, 16, 14, 20); line(c, 14, 20, 22, 11);
                break;
            case "edit":
                Path pen = new Path();
                pen.moveTo(14, 5); pen.lineTo(5, 5); pen.lineTo(5, 27); pen.lineTo(27, 27); pen.lineTo(27, 17);
                c.drawPath(pen, paint); line(c, 15, 16, 27, 4);
                break;
            case "rotate":
                c.drawRoundRect(3, 8, 25, 25, 2, 2, paint);
                c.drawArc(16, 0, 31, 15, 190, 190, false, paint); line(c, 29, 5, 29, 12); line(c, 29, 12, 23, 11);
                break;
            case "refresh":
                c.drawArc(5, 5, 27, 27, 40, 295, false, paint); line(c, 26, 6, 26, 13); line(c, 26, 13, 19, 12);
                break;
            case "close":
                line(c, 7, 7, 25, 25); line(c, 25, 7, 7, 25);
                break;
            case "chevron":
                line(c, 7, 12, 16, 21); line(c, 16, 21, 25, 12);
                break;
            case "eye":
                c.drawOval(3, 8, 29, 24, paint); c.drawCircle(16, 16, 5, paint);
                break;
            case "eye-off":
                c.drawArc(3, 5, 29, 23, 0, 180, false, paint); line(c, 8, 19, 5, 25); line(c, 16, 23, 16, 29); line(c, 24, 19, 27, 25);
                break;
            case "back":
                line(c, 21, 5, 10, 16); line(c, 10, 16, 21, 27);
                break;
            case "dock-open":
                // Filled triangle; the stroke style comes back at the start of the next draw.
                paint.setStyle(Paint.Style.FILL);
                Path right = new Path(); right.moveTo(19, 10); right.lineTo(11, 16); right.lineTo(19, 22); right.close();
                c.drawPath(right, paint);
                break;
            case "dock-close":
                paint.setStyle(Paint.Style.FILL);
                Path left = new Path(); left.moveTo(13, 10); left.lineTo(21, 16); left.lineTo(13, 22); left.close();
                c.drawPath(left, paint);
                break;
            case "functions":
                c.drawRoundRect(2, 5, 30, 24, 2, 2, paint);
                line(c, 7, 11, 24, 11); line(c, 7, 17, 24, 17); line(c, 9, 28, 23, 28);
                break;
            case "mine":
                c.drawCircle(16, 10, 6, paint); c.drawArc(6, 17, 26, 32, 200, 140, false, paint);
                break;
            default:
                // Fallback for any other name; the typeface and text size set here are read only
                // by this branch.
                paint.setStyle(Paint.Style.FILL);
                c.drawRoundRect(2, 2, 30, 30, 6, 6, paint);
                paint.setColor(0xffffffff);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                paint.setTextSize(24);
                c.drawText("D", 7, 25, paint);
                break;
        }
        c.restore();
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }
}
