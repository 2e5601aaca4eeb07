/*
 * Runnable given to the report sender that hides the send-report link and shows its spinner while
 * a report is sent.
 */
package ru.talvovan.app_288000054413;

class ShowProgressTask implements Runnable
{
    final SendLogsListener listener;
    ShowProgressTask(SendLogsListener listener) { this.listener = listener; }

    @Override
    public void run()
    {
        final SendLogsListener sl = listener;
        DialogActivity.setLogsSendingState(true, sl.sendLogsView, sl.sendLogsImgLayout);
    }
}
