/*
 * Runnable given to the report sender that brings back the send-report link and hides its spinner
 * when run.
 */
package ru.talvovan.app_288000054413;

class HideProgressTask implements Runnable
{
    final SendLogsListener listener;
    HideProgressTask(SendLogsListener listener) { this.listener = listener; }

    @Override
    public void run()
    {
        final SendLogsListener sl = listener;
        DialogActivity.setLogsSendingState(false, sl.sendLogsView, sl.sendLogsImgLayout);
    }
}
