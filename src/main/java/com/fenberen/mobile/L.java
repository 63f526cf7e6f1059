/*
 * Holds the process-wide language switch and turns failures into user-facing messages in the
 * chosen language. t returns the second argument only when english is set. error first checks an
 * Api.Failure's reason text for known server phrases, so a matching reason wins over its HTTP
 * status, then falls back to the 401, 429 and 403 statuses, then SSL errors, and finally a generic
 * connection message.
 */
package com.fenberen.mobile;

import javax.net.ssl.SSLException;

final class L {
    static boolean english;
    static String t(String chinese, String translated) { return english ? translated : chinese; }
    static String error(Throwable error) {
        if (error instanceof Api.Failure) {
            Api.Failure failure = (Api.Failure) error;
            String reason = failure.reason;
            if (reason.contains("移除")) return t("设备已被移除，请手动登录", "Device removed. Please sign in manually.");
            if (reason.contains("账号或密码")) return t("账号或密码不正确", "Incorrect account or password");
            if (reason.contains("验证码不正确")) return t("验证码不正确", "Incorrect verification code");
            if (reason.contains("对方不在线")) return t("对方不在线", "The device is offline");
            if (reason.contains("后端") || reason.contains("未就绪")) return t("对方远程服务尚未就绪", "The remote service is not ready");
            if (reason.contains("不能连接本机")) return t("不能连接本机识别码", "You cannot connect to this device");
            if (failure.status == 401) return t("登录已失效，请重新登录", "Please sign in again");
            if (failure.status == 429) return t("操作过于频繁，请稍后重试", "Too many attempts. Try again later");
            if (failure.status == 403) return t("没有连接权限", "Connection is not permitted");
        }
        if (error instanceof SSLException)
            return t("安全连接验证失败", "Secure connection verification failed");
        return t("连接暂时不可用，请稍后重试", "Connection unavailable. Please try again");
    }
}
