/*
 * Shows the list of downloaded files. The activity inflates its layout and looks up the list,
 * delete-all and empty-state views. It hands them all to one ElementListController. After that it
 * forwards start, resume and messages to that controller and only sets the action bar title
 * itself.
 */
package ru.talvovan.app_288000054413;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.element.ui.ElementListController;

import app.animation.AppLog;

import text.StringUtils;

public class WebDavDownloadedFilesActivity extends BaseActivity
        implements View.OnClickListener
{
    @Override
    public String getDebugDescription()
    {
        return "WebDavDownloadedFilesActivity>main";
    }

    private ElementListController downloadedFilesController;

    @Override
	public void refreshActionBar()
	{
		super.refreshActionBar();
        // The title is set from the string resource on every refresh, before updateActionBarViews
        // redraws the bar.
        setActionBarTitle(StringUtils.getString(this, R.string.web_dav_downloaded_files_caption));
		updateActionBarViews();
	}

    @Override
    public boolean handleMessage(Message msg)
    {
        // Messages go to the base class first and then to the controller; the result is false when
        // there is no controller.
        if (super.handleMessage(msg))
            return true;

        if (downloadedFilesController != null)
            return downloadedFilesController.handleMessage(msg);
        else
            AppLog.warn("elementRepresentationController", "element.handleMessage");

        return false;
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(BaseActivity.getInflater(this).inflate(R.layout.activity_webdav_downloaded_files_layout, null));

        // поиск стандартных контролов формы
        //
        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesTotalLayout);
        LinearLayout listViewLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesListViewLayout);

        LinearLayout deleteAllFilesLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);
        TextView deleteAllFilesCaption = (TextView) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);

        ListView listView = (ListView) findViewById(R.id.webdavDownloadedFilesListView);

        LinearLayout noItemsLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsLayout);

        LinearLayout noItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);
        TextView noItemsCaptionText = (TextView) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);

        // создание и инициализация контроллера
        //
        downloadedFilesController = new ElementListController(this);
        downloadedFilesController.bindViews(totalLayout, listViewLayout,
                deleteAllFilesLayout, deleteAllFilesCaption,
                listView, noItemsLayout, noItemsCaptionLayout, noItemsCaptionText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resume and start reach the controller only after the base class has run them.
        if (downloadedFilesController != null)
            downloadedFilesController.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (downloadedFilesController != null)
            downloadedFilesController.onStart();
    }
}
