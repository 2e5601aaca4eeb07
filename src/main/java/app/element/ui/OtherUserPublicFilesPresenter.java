package app.element.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import app.animation.ActivityResultUtils;
import app.animation.AppLog;
import app.animation.HttpConfigurer;
import model.Element;
import ru.talvovan.app_288000054413.BaseActivity;

/**
 * Папка общих файлов пользователя или элемента (вкладка OtherUserPublicFilesFragment): список
 * содержимого папки с файлового сервера, переход в подпапки и назад по истории, открытие файла,
 * загрузка выбранного файла в папку. Сервер отвечает на GET адреса папки списком
 * {"items":[{"name", "folder", "size"}]}; файл загружается PUT на адрес папки + имя.
 */
public class OtherUserPublicFilesPresenter {
    public String startUrl;
    public String currentUrl;
    public String topParentUrl;
    /** адреса папок, из которых перешли в текущую (назад - снятие со стека) */
    public Stack<String> pagesHistory;
    public int userFolderMode;
    public int elementId;
    public int elementType;

    private final BaseActivity activity;
    private final String title;
    private final ArrayList<JSONObject> items = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private LinearLayout noFilesLayout, preloaderLayout;
    private TextView captionText, noFilesCaptionText;
    private boolean started;
    /** номер загрузки: ответ старой загрузки (после перехода в другую папку) не показывается */
    private int loadSerial;

    public OtherUserPublicFilesPresenter(BaseActivity activity, String title, String startUrl, String currentUrl,
                                         Stack<String> pagesHistory, String topParentUrl, ArrayList<String> breadcrumbs,
                                         int elementId, int elementType, int userFolderMode) {
        this.activity = activity;
        this.title = title;
        this.startUrl = startUrl;
        this.currentUrl = currentUrl;
        this.pagesHistory = (pagesHistory != null) ? pagesHistory : new Stack<String>();
        this.topParentUrl = topParentUrl;
        this.elementId = elementId;
        this.elementType = elementType;
        this.userFolderMode = userFolderMode;
    }

    public void bindViews(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout upFolderLayout,
                          LinearLayout copyMoveLayout, ListView listView, LinearLayout noItemsLayout,
                          LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText, TextView currentTabCaptionText,
                          ImageView menuButton, LinearLayout noFilesLayout, LinearLayout noFilesCaptionTextLayout,
                          TextView noFilesCaptionText, RelativeLayout uploadFileImgLayout, ImageView uploadFileImg,
                          LinearLayout preloaderLayout, ImageView preloaderImageView) {
        this.listView = listView;
        this.noFilesLayout = noFilesLayout;
        this.noFilesCaptionText = noFilesCaptionText;
        this.preloaderLayout = preloaderLayout;
        this.captionText = currentTabCaptionText;
        // Нет адреса (общие файлы недоступны) - сообщение вместо списка.
        if (noItemsLayout != null) noItemsLayout.setVisibility(currentUrl == null ? View.VISIBLE : View.GONE);
        if (noItemsCaptionText != null) noItemsCaptionText.setText("Файлы недоступны");
        if (upFolderLayout != null) {
            upFolderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    canNavigateBack();
                }
            });
        }
        if (uploadFileImgLayout != null) {
            uploadFileImgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickFileToUpload();
                }
            });
        }
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEntry(position);
            }
        });
        updateCaption();
    }

    private void updateCaption() {
        if (captionText == null) return;
        String folder = "";
        if ((currentUrl != null) && (startUrl != null) && currentUrl.startsWith(startUrl))
            folder = Uri.decode(currentUrl.substring(startUrl.length()));
        captionText.setText(folder.length() > 0 ? title + " / " + folder : title);
    }

    private void openEntry(int position) {
        if ((position < 0) || (position >= items.size())) return;
        JSONObject item = items.get(position);
        String url = currentUrl + Uri.encode(item.optString("name"));
        if (item.optBoolean("folder")) {
            pagesHistory.push(currentUrl);
            currentUrl = url + "/";
            reload();
        } else {
            BaseActivity.startActivitySafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "public file " + url);
        }
    }

    /** Папка по адресу (mode, адреса, элемент - как у OtherUserPublicFilesFragment.newInstance). */
    public void openItem(int mode, String start, String current, String top, Element element) {
        if (mode >= 0) userFolderMode = mode;
        if (element != null) {
            elementId = element.getId();
            elementType = element.getType();
        }
        if (start != null) startUrl = start;
        String target = (current != null) ? current : startUrl;
        if ((target != null) && !target.equals(currentUrl)) {
            if (currentUrl != null) pagesHistory.push(currentUrl);
            currentUrl = target;
        }
        topParentUrl = (top != null) ? top : startUrl;
        reload();
    }

    /** Назад на папку выше по истории; false - истории нет (назад обрабатывает экран). */
    public boolean canNavigateBack() {
        if (pagesHistory.isEmpty()) return false;
        currentUrl = pagesHistory.pop();
        reload();
        return true;
    }

    public void onStart() {
        if (!started) {
            started = true;
            reload();
        }
    }

    public void onResume() {
        updateCaption();
    }

    public void onPause() {
        // Ответ загрузки, которая еще идет, после паузы не нужен.
        loadSerial++;
        started = false;
        if (preloaderLayout != null) preloaderLayout.setVisibility(View.GONE);
    }

    public void onConfigurationChanged() {
        updateCaption();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public boolean handleMessage(Message message) {
        return false;
    }

    private void pickFileToUpload() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, ActivityResultUtils.REQUEST_PICK_FILE);
        } catch (Exception e) {
            AppLog.warn("OUPFP", "no file picker: " + e.getMessage());
        }
    }

    /** Выбранный файл (запрос 118) загружается в текущую папку. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != ActivityResultUtils.REQUEST_PICK_FILE) return false;
        if ((resultCode != Activity.RESULT_OK) || (data == null) || (data.getData() == null) || (currentUrl == null)) return true;
        final Uri file = data.getData();
        String name = file.getLastPathSegment();
        final String target = currentUrl + Uri.encode((name != null) ? name.substring(name.lastIndexOf('/') + 1) : "file");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = activity.getContentResolver().openInputStream(file)) {
                    HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
                    HttpConfigurer.configure(c);
                    c.setRequestMethod("PUT");
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    int code = c.getResponseCode();
                    c.disconnect();
                    if ((code < 200) || (code >= 300)) throw new java.io.IOException("HTTP " + code);
                } catch (Exception e) {
                    AppLog.warn("OUPFP", "upload " + target + " failed: " + e.getMessage());
                }
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                });
            }
        }, "webdav-upload").start();
        return true;
    }

    /** Перечитать текущую папку с сервера. */
    public void reload() {
        updateCaption();
        if ((currentUrl == null) || (listView == null)) return;
        final int serial = ++loadSerial;
        final String url = currentUrl;
        if (preloaderLayout != null) preloaderLayout.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<JSONObject> loaded = new ArrayList<>();
                String error = null;
                try {
                    JSONArray arr = new JSONObject(HttpConfigurer.get(url)).optJSONArray("items");
                    if (arr != null) for (int i = 0; i < arr.length(); i++) loaded.add(arr.getJSONObject(i));
                } catch (Exception e) {
                    error = e.getMessage();
                    AppLog.warn("OUPFP", "list " + url + " failed: " + error);
                }
                final String failure = error;
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (serial != loadSerial) return;
                        showItems(loaded, failure);
                    }
                });
            }
        }, "webdav-list").start();
    }

    private void showItems(ArrayList<JSONObject> loaded, String failure) {
        if (preloaderLayout != null) preloaderLayout.setVisibility(View.GONE);
        items.clear();
        names.clear();
        for (JSONObject o : loaded) {
            items.add(o);
            names.add(o.optBoolean("folder") ? o.optString("name") + "/" : o.optString("name"));
        }
        adapter.notifyDataSetChanged();
        boolean empty = items.isEmpty();
        if (noFilesLayout != null) noFilesLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (noFilesCaptionText != null) noFilesCaptionText.setText(failure != null ? "Не удалось получить список файлов" : "Файлов нет");
    }
}
