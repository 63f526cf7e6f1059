/*
 * Builds the dark in-app dialogs for software updates from the activity's view helpers. Panel lays
 * out a header with icon, title and close button above a scrollable column. Its line and action
 * methods append text and full-width buttons to that column, and message() uses it for a
 * one-button notice. Progress and About add their views once in their constructors and refresh
 * them from activity.updates whenever their update() is called.
 */
package com.fenberen.mobile;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class UpdateDialogs {
    static Panel message(MainActivity activity, String text) {
        // The dialog is shown here and returned, so the caller can keep or dismiss it.
        Panel dialog = new Panel(activity, L.t("软件更新", "Software update"));
        dialog.line(text);
        dialog.action(L.t("确定", "Confirm"), false, dialog::dismiss);
        dialog.show();
        return dialog;
    }
    static class Panel extends Dialog {
        final MainActivity activity; final LinearLayout content; final FrameLayout close;
        /**
         * Hides the platform title because the header row below draws its own.
         */
        Panel(MainActivity activity, String title) { super(activity); this.activity = activity; requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = activity.column(); root.setBackground(activity.background(0xFF232326, 7));
            LinearLayout head = activity.row(); head.setPadding(activity.dp(12), 0, 0, 0); head.setBackgroundColor(0xFF343437); head.addView(new Icons(activity, "brand", 0xFFEF365F), new LinearLayout.LayoutParams(activity.dp(19), activity.dp(19)));
            TextView label = activity.text(title, 14, 0xFFEEEEEF); label.setPadding(activity.dp(9), 0, 0, 0); head.addView(label, new LinearLayout.LayoutParams(0, activity.dp(42), 1));
            // close is kept in a field so subclasses can disable it.
            close = activity.iconButton("close", 0xFFEEEEEF, this::dismiss); close.setContentDescription(L.t("关闭", "Close")); head.addView(close, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42))); root.addView(head);
            content = activity.column(); content.setPadding(activity.dp(20), activity.dp(18), activity.dp(20), activity.dp(18));
            // The content sits in a ScrollView so long text stays reachable; -1 and -2 are
            // MATCH_PARENT and WRAP_CONTENT.
            ScrollView scroll = new ScrollView(activity); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, -2)); setContentView(root);
            // The transparent window background lets root's own background show, and touches
            // outside do not dismiss the dialog.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent); setCanceledOnTouchOutside(false);
        }
        /**
         * Width is set in onStart, once the window exists, to the screen width minus 28dp capped
         * at 480dp; on a 1080-pixel screen where 28dp is 84 px and 480dp is 1440 px, the dialog is
         * 996 px wide.
         */
        @Override protected void onStart() { super.onStart(); getWindow().setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - activity.dp(28), activity.dp(480)), -2); }
        /**
         * Each line and action adds a spacer after it, so the content always ends with a gap.
         */
        TextView line(String text) { TextView view = activity.text(text, 15, 0xFFEEEEEF); view.setLineSpacing(activity.dp(3), 1); content.addView(view, new LinearLayout.LayoutParams(-1, -2)); activity.space(content, 14); return view; }
        Button action(String label, boolean primary, Runnable action) { Button button = activity.button(label, primary); button.setOnClickListener(view -> action.run()); content.addView(button, new LinearLayout.LayoutParams(-1, activity.dp(46))); activity.space(content, 10); return button; }
    }
    static final class Progress extends Panel {
        final TextView phase, amount; final ProgressBar bar;
        /**
         * The close button, the back key and outside touches cannot dismiss this dialog while an
         * update runs.
         */
        Progress(MainActivity activity) { super(activity, L.t("软件更新", "Software update")); close.setEnabled(false); close.setAlpha(.35f); setCancelable(false);
            phase = line(""); bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100);
            bar.setProgressTintList(ColorStateList.valueOf(0xFFEF365F)); bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF151517)); content.addView(bar, new LinearLayout.LayoutParams(-1, activity.dp(18))); activity.space(content, 8);
            amount = line(""); TextView warning = line(L.t(AppUpdates.WARNING_ZH, AppUpdates.WARNING_EN)); warning.setTextColor(0xFFFFB5C4); warning.setTextSize(13);
            // Keeps the screen on while shown; update() fills the still empty phase and amount
            // lines.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); update(); }
        /**
         * DOWNLOADING shows download progress, INSTALLING shows installing, and any other phase shows
         * verifying.
         */
        void update() { AppUpdates u = activity.updates; boolean download = u.phase == AppUpdates.DOWNLOADING;
            phase.setText(L.t(download ? "正在下载更新…" : u.phase == AppUpdates.INSTALLING ? "正在安装更新…" : "正在校验更新…", download ? "Downloading update…" : u.phase == AppUpdates.INSTALLING ? "Installing update…" : "Verifying update…"));
            // The bar is determinate only while downloading.
            bar.setIndeterminate(!download); if (download) bar.setProgress(u.percent);
            // For percent 50, received 5242880 and size 10485760 this shows "50%   5.0 / 10.0 MB";
            // outside downloading, or with no release, the line is blank.
            amount.setText(download && u.release != null ? String.format(Locale.US, "%d%%   %.1f / %.1f MB", u.percent, u.received / 1_048_576d, u.release.size / 1_048_576d) : "");
        }
    }
    static final class About extends Panel {
        final TextView client, server, state; final Button update, check;
        About(MainActivity activity) { super(activity, L.t("关于", "About")); TextView product = line("FenbeRen"); product.setTextSize(24); product.setTypeface(null, android.graphics.Typeface.BOLD);
            // The update and check buttons are stored so update() can show, hide or disable them.
            client = line(""); server = line(""); state = line(""); update = action(L.t("更新", "Update"), true, activity::requestAppUpdate); check = action(L.t("检查更新", "Check for updates"), false, () -> activity.updates.check());
            action(L.t("关闭", "Close"), false, this::dismiss); update(); }
        /**
         * The Update button appears only when a release is available and is disabled while busy;
         * Check is also blocked while a check is already running.
         */
        void update() { AppUpdates u = activity.updates; client.setText(L.t("客户端版本：", "Client version: ") + SupportLog.version(activity)); server.setText(L.t("服务器最新版本：", "Latest server release: ") + (u.release == null ? "—" : u.release.version)); state.setText(u.status()); update.setVisibility(u.available() ? View.VISIBLE : View.GONE); update.setEnabled(!u.busy()); check.setEnabled(!u.busy() && !u.checking); }
    }
}
