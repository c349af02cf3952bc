/*
 * Report sender that hands each crash report to the mail queue under a fixed crash subject; with a
 * null context the report is dropped.
 */
package com.norvator.tools.wifiautologin;

import android.content.Context;

import com.norvator.common.util.ReportSender;

class CrashMailSender implements ReportSender {
    private Context context;

    public CrashMailSender(Context context) {
        this.context = context;
    }

    @Override
    public void send(String report) {
        if (context!=null) MailQueue.queueMail(context, "[Wifi AutoLogin 2.9.1] [CRASH]", report);
    }

}
