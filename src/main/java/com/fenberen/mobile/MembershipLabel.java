/*
 * Shows a plan label, matched case-insensitively: svip as text painted with a horizontal gradient,
 * vip in solid red, and anything else as a grey standard label.
 */
package com.fenberen.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.TextView;

final class MembershipLabel extends TextView {
    final boolean gradient;
    MembershipLabel(Context context, String plan) {
        super(context); gradient = plan.equalsIgnoreCase("svip");
        setText(gradient ? "SVIP" : plan.equalsIgnoreCase("vip") ? "VIP" : L.t("大众", "Standard"));
        setTextSize(14); setGravity(16); setTextColor(plan.equalsIgnoreCase("vip") ? 0xffef355e : 0xffa2a5af);
    }
    @Override protected void onDraw(Canvas canvas) {
        // The gradient spans the measured text width, at least 1 pixel so an empty string still
        // gets a valid shader.
        getPaint().setShader(gradient ? new LinearGradient(0,0,Math.max(1,getPaint().measureText(getText().toString())),0,0xffffce43,0xffef355e,Shader.TileMode.CLAMP) : null);
        super.onDraw(canvas);
    }
}
