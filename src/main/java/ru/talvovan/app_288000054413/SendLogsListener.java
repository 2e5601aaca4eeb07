/*
 * Click handler for the dialog's send-report link: it joins the activity's state info with the
 * logged dialog text into one report string and passes it to ReportSender along with Show and Hide
 * tasks, which swap the link and spinner while sending.
 */
package ru.talvovan.app_288000054413;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import text.StringUtils;

import core.ReportSender;

class SendLogsListener implements View.OnClickListener
{
    final TextView sendLogsView;
    final RelativeLayout sendLogsImgLayout;
    final AppCompatActivity context;
    final String logInfo;

    SendLogsListener(AppCompatActivity context, String logInfo, TextView sendLogsView, RelativeLayout sendLogsImgLayout)
    {
        this.context = context; this.logInfo = logInfo;
        this.sendLogsView = sendLogsView; this.sendLogsImgLayout = sendLogsImgLayout;
    }

    @Override
    public void onClick(View v)
    {
        String ctxInfo = "no_info";
        try
        {
            // A failure here, including the cast to BaseActivity, is swallowed and leaves
            // "no_info".
            ctxInfo = context != null ? ((BaseActivity)context).getStateInfo() : context.toString();
        }
        catch (Exception e){}
        // For example, state info "S" with no logged text gives "S>error_dlg:(null)".
        final String sendInfo = String.format("%s>error_dlg:%s", ctxInfo, StringUtils.orDefault(logInfo, "(null)"));
        ReportSender.sendReport(context, sendInfo, "отчета", false, new ShowProgressTask(this), new HideProgressTask(this));
    }
}
