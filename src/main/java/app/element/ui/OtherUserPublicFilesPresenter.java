/*
 * Browses one public folder on a file server and lets the user change it. Lists load on a
 * background thread and `loadSerial` drops answers that arrive too late. Navigation keeps the
 * previous addresses on `pagesHistory`, and `canNavigateBack` pops them. Uploads, new folders,
 * copies and moves go through `request`, which broadcasts `MSG_FOLDER_CHANGED` with the changed
 * folder address. `handleMessage` on each presenter showing that address then reloads it.
 * `bindViews` must run before `reload` shows anything, since `reload` returns while the list view
 * is null.
 */
package app.element.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Stack;

import app.animation.ActivityResultUtils;
import app.animation.AppLog;
import app.animation.CopyMoveConfirmationDialog;
import app.animation.WebdavAccount;
import app.animation.WebdavCredentialsDialog;
import app.talvovan.homepage.OtherUserPublicFilesFragment;
import common.ImagePickerUtils;
import files.FileUtils;
import model.Element;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.WebDavDownloadedFilesActivity;
import ru.talvovan.app_288000054413.WebDavPublicFilesActivity;
import ru.talvovan.app_288000054413.WebDavSettings;
import text.StringUtils;

/**
 * A public files folder of a user or element (the OtherUserPublicFilesFragment tab): the folder's
 * content from the file server, going into subfolders and back through the history, opening a
 * file, uploading a picked file, copying or moving a file to another folder, the folder menu. The
 * server answers GET of a folder address with {"items":[{"name", "folder", "size"}]}; a file is
 * uploaded with PUT to the folder address + name; on 401 login and password are asked
 * (WebdavCredentialsDialog). An opened file is downloaded to the device's downloads folder
 * (WebDavSettings.getDownloadsDir).
 */
public class OtherUserPublicFilesPresenter {
    /** to the screens: a folder's content (obj - its address) changed */
    public static final int MSG_FOLDER_CHANGED = 7401;

    /**
     * `currentUrl` starts with `startUrl`, and the part after it is the caption's folder path.
     * Folder addresses end in "/" because `openEntry` appends it, and child names are appended
     * directly.
     */
    public String startUrl;
    public String currentUrl;
    public String topParentUrl;
    /** addresses of the folders that led to the current one (back pops) */
    public Stack<String> pagesHistory;
    /**
     * `elementType` and `elementId` decide whether `showMenu` offers the two other-user items;
     * `openItem` can replace all three fields.
     */
    public int userFolderMode;
    public int elementId;
    public int elementType;

    private final BaseActivity activity;
    private final String title;
    /**
     * `items` and `names` run in parallel: `names[i]` is the shown text of `items[i]`. Taps and
     * long presses index `items` by list position.
     */
    private final ArrayList<JSONObject> items = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private LinearLayout noFilesLayout, preloaderLayout, upFolderLayout, copyMoveLayout;
    private TextView captionText, noFilesCaptionText;
    /** the file copied (move false) or moved to the folder where "Вставить" is tapped */
    private String copySourceUrl, copyName;
    private boolean copyMove;
    /**
     * Makes `onStart` load only once until `onPause` clears the flag.
     */
    private boolean started;
    /** load number: the answer of an old load (after going to another folder) is not shown */
    private int loadSerial;

    public OtherUserPublicFilesPresenter(BaseActivity activity, String title, String startUrl, String currentUrl,
                                         Stack<String> pagesHistory, String topParentUrl, ArrayList<String> breadcrumbs,
                                         int elementId, int elementType, int userFolderMode) {
        this.activity = activity;
        this.title = title;
        this.startUrl = startUrl;
        this.currentUrl = currentUrl;
        // A missing history becomes an empty stack, so push and pop need no null checks.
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
        this.upFolderLayout = upFolderLayout;
        this.copyMoveLayout = copyMoveLayout;
        // no address (public files unavailable): a caption instead of the list
        if (noItemsLayout != null) noItemsLayout.setVisibility(currentUrl == null ? View.VISIBLE : View.GONE);
        if (noItemsCaptionText != null) noItemsCaptionText.setText("Файлы недоступны");
        if (upFolderLayout != null) {
            upFolderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Searching from `length()-2` skips the trailing slash. For example,
                    // ".../a/b/" becomes ".../a/". `openFolder` pushes the subfolder, so back
                    // returns to it. `updateCaption` shows this button only below `startUrl`.
                    openFolder(currentUrl.substring(0, currentUrl.lastIndexOf('/', currentUrl.length() - 2) + 1));
                }
            });
        }
        if (copyMoveLayout != null) {
            copyMoveLayout.findViewById(R.id.webdavPublicFilesCopyMovePasteText).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paste();
                }
            });
            copyMoveLayout.findViewById(R.id.webdavPublicFilesCopyMoveCancelText).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel clears the chosen file and hides the paste bar.
                    setCopySource(null, null, false);
                }
            });
        }
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(v);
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
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Folders cannot be copied. Returning false leaves the long press unconsumed.
                if ((position >= items.size()) || items.get(position).optBoolean("folder")) return false;
                final String name = items.get(position).optString("name");
                new AlertDialog.Builder(activity).setTitle(name).setItems(new String[]{"Копировать", "Переместить"},
                        (d, which) -> setCopySource(currentUrl + Uri.encode(name), name, which == 1)).show();
                return true;
            }
        });
        updateCaption();
    }

    /**
     * A null url hides the bar. The label is only rewritten when a name is given.
     */
    private void setCopySource(String url, String name, boolean move) {
        copySourceUrl = url;
        copyName = name;
        copyMove = move;
        if (copyMoveLayout == null) return;
        copyMoveLayout.setVisibility(url != null ? View.VISIBLE : View.GONE);
        if (name != null) ((TextView) copyMoveLayout.findViewById(R.id.webdavPublicFilesCopyMovePasteText))
                .setText(String.format("%s \"%s\" сюда", move ? "Переместить" : "Копировать", name));
    }

    /** Pastes the chosen file into the current folder; a taken name asks (replace, other name, cancel). */
    private void paste() {
        if (copySourceUrl == null) return;
        // Folders are listed as "name/", so only a file of the same name counts as taken.
        if (!names.contains(copyName)) {
            copyTo(copyName);
            return;
        }
        CopyMoveConfirmationDialog.show(activity, copyMove ? "Перенос файла" : "Копирование файла",
                String.format("В папке уже есть файл \"%s\"", copyName), new CopyMoveConfirmationDialog.ChoiceListener() {
                    @Override
                    public void onChoice(int buttonIndex) {
                        // Index 0 keeps the name, and `request` sends Overwrite T to replace the
                        // file. Index 1 picks a free name. Any other choice pastes nothing.
                        if (buttonIndex == 0) copyTo(copyName);
                        else if (buttonIndex == 1) copyTo(freeName(copyName));
                    }
                });
    }

    /** "name (N).ext" with the first N not in the folder */
    private String freeName(String name) {
        // Requiring `dot > 0` keeps names like ".env" whole, giving ".env (2)". "a.txt" gives "a
        // (2).txt", or "a (3).txt" if that is listed.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name, ext = (dot > 0) ? name.substring(dot) : "";
        for (int n = 2; ; n++) {
            String candidate = base + " (" + n + ")" + ext;
            if (!names.contains(candidate)) return candidate;
        }
    }

    private void copyTo(String name) {
        // Fields are read before `setCopySource` clears them.
        final String source = copySourceUrl, folder = currentUrl, method = copyMove ? "MOVE" : "COPY";
        final String target = currentUrl + Uri.encode(name);
        setCopySource(null, null, false);
        // COPY or MOVE is sent to the source with the target as Destination. The source's own
        // folder, up to its last '/', is also broadcast, so it reloads too, which matters after a
        // move.
        request(method, source, target, null, folder, source.substring(0, source.lastIndexOf('/') + 1));
    }

    /** The folder menu: upload a file, new folder, all downloads, the user's other folders. */
    private void showMenu(View anchor) {
        PopupMenu pm = new PopupMenu(activity, anchor);
        pm.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, pm.getMenu());
        // Another user's element (type 2, not the signed-in id) gets the two per-user items.
        boolean otherUser = (elementType == 2) && (elementId != AppSettings.getSelfId());
        pm.getMenu().findItem(R.id.action_webdav_files_with_user).setVisible(otherUser);
        pm.getMenu().findItem(R.id.action_webdav_user_files).setVisible(otherUser);
        // These two items are always hidden in this menu.
        pm.getMenu().findItem(R.id.action_webdav_files_of_user_main_section).setVisible(false);
        pm.getMenu().findItem(R.id.action_webdav_files_of_my_user_main_section).setVisible(false);
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuAction(item.getItemId());
            }
        });
        pm.show();
    }

    /**
     * Returns false for ids it doesn't know, so the host can handle them; hosts may pass their own
     * menu items here.
     */
    public boolean onMenuAction(int itemId) {
        if (itemId == R.id.action_webdav_upload_file) pickFileToUpload();
        else if (itemId == R.id.action_webdav_create_folder) askFolderName();
        else if (itemId == R.id.action_webdav_show_all_downloads)
            BaseActivity.startActivitySafely(activity, new Intent(activity, WebDavDownloadedFilesActivity.class), "webdav downloads");
        else if (itemId == R.id.action_webdav_files_with_user) openItem(2, null, null, null, null);
        else if (itemId == R.id.action_webdav_user_files) openItem(3, null, null, null, null);
        else if (itemId == R.id.action_webdav_files_of_my_user) openScreen(WebdavAccount.getMyFilesLabel() + "/" + AppSettings.getSelfId() + "/");
        else if (itemId == R.id.action_webdav_files_of_root_element) openScreen(WebdavAccount.getOrgLabel() + "/");
        else return false;
        return true;
    }

    /** A server folder (path from the root) on its own WebDavPublicFilesActivity screen. */
    private void openScreen(String path) {
        Intent intent = new Intent(activity, WebDavPublicFilesActivity.class);
        // The path is resolved with settings index 0, the same index passed to the new screen.
        intent.putExtra("WEBDAV_PUBLIC_FILES_START_URL", WebDavSettings.resolveUrl(path, 0));
        intent.putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0);
        BaseActivity.startActivitySafely(activity, intent, "webdav " + path);
    }

    private void askFolderName() {
        final EditText edit = new EditText(activity);
        new AlertDialog.Builder(activity).setTitle("Создать папку").setView(edit)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String name = edit.getText().toString().trim();
                    // Blank names are ignored after trimming. MKCOL gets an address ending in "/",
                    // and the current folder is then reloaded through the broadcast.
                    if (name.length() > 0) request("MKCOL", currentUrl + Uri.encode(name) + "/", null, null, currentUrl, null);
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void updateCaption() {
        if (captionText == null) return;
        String folder = "";
        // The suffix after `startUrl` is decoded for display. For example, start ".../pub/" with
        // current ".../pub/Docs%20A/" shows "title / Docs A/".
        if ((currentUrl != null) && (startUrl != null) && currentUrl.startsWith(startUrl))
            folder = Uri.decode(currentUrl.substring(startUrl.length()));
        captionText.setText(folder.length() > 0 ? title + " / " + folder : title);
        if (upFolderLayout != null) upFolderLayout.setVisibility(folder.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void openEntry(int position) {
        // A position outside the loaded items is ignored.
        if ((position < 0) || (position >= items.size())) return;
        JSONObject item = items.get(position);
        String url = currentUrl + Uri.encode(item.optString("name"));
        if (item.optBoolean("folder")) {
            openFolder(url + "/");
        } else {
            // The file is saved under its server name in the downloads folder. `FileOutputStream`
            // overwrites a file already there.
            download(url, new File(WebDavSettings.getDownloadsDir(activity), item.optString("name")));
        }
    }

    private void openFolder(String url) {
        // The current address is pushed before it is replaced, so back returns here.
        pagesHistory.push(currentUrl);
        currentUrl = url;
        reload();
    }

    /** Downloads the file to the device's downloads folder and opens it. */
    private void download(final String url, final File file) {
        new Thread(() -> {
            boolean ok = false;
            try {
                HttpURLConnection c = WebdavAccount.open(url, "GET");
                if (c.getResponseCode() == 200) {
                    // Creates the downloads folder if it is missing.
                    file.getParentFile().mkdirs();
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                    ok = true;
                }
                c.disconnect();
            } catch (Exception e) {
                AppLog.warn("OUPFP", "download " + url + " failed: " + e.getMessage());
            }
            final boolean done = ok;
            BaseActivity.runOnUi(activity, () -> {
                // The broadcast makes `ElementListController` reread the downloads folder. The
                // file is opened only after a 200 answer was fully written.
                if (done) BaseActivity.broadcastMessage(MSG_FOLDER_CHANGED, file.getParent());
                if (done) BaseActivity.startActivitySafely(activity, new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileUtils.getUriForFile(file, activity), "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "public file " + url);
                else Toast.makeText(activity, "Не удалось скачать файл", Toast.LENGTH_SHORT).show();
            });
        }, "webdav-download").start();
    }

    /**
     * Reads until `read` returns 0 or less. Closing the streams is left to the caller's
     * try-with-resources.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** The folder at an address (mode, addresses, element as in OtherUserPublicFilesFragment.newInstance). */
    public void openItem(int mode, String start, String current, String top, Element element) {
        // A negative mode keeps the current mode, and a null element keeps the current id and
        // type.
        if (mode >= 0) userFolderMode = mode;
        if (element != null) {
            elementId = element.getId();
            elementType = element.getType();
        }
        if (start != null) startUrl = start;
        else if (mode >= 0) {
            // Without an explicit start, the last breadcrumb built for the element and mode
            // becomes the start.
            ArrayList<String> crumbs = OtherUserPublicFilesFragment.buildBreadcrumbs(elementId, elementType, mode);
            if ((crumbs != null) && !crumbs.isEmpty()) startUrl = crumbs.get(crumbs.size() - 1);
        }
        String target = (current != null) ? current : startUrl;
        // Moving to the same address pushes nothing, so history holds no duplicate entry.
        if ((target != null) && !target.equals(currentUrl)) {
            if (currentUrl != null) pagesHistory.push(currentUrl);
            currentUrl = target;
        }
        topParentUrl = (top != null) ? top : startUrl;
        reload();
    }

    /** Back to the previous folder of the history; false without history (the screen handles back). */
    public boolean canNavigateBack() {
        // Pops the previous folder and reloads it.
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
        // the answer of a load still running is not wanted after a pause
        loadSerial++;
        started = false;
        if (preloaderLayout != null) preloaderLayout.setVisibility(View.GONE);
    }

    public void onConfigurationChanged() {
        updateCaption();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** The shown folder changed (upload, copy, move on this device): reload it. */
    public boolean handleMessage(Message message) {
        // The message obj must equal the address exactly, trailing slash included.
        if ((message == null) || (message.what != MSG_FOLDER_CHANGED) || (currentUrl == null) || !currentUrl.equals(message.obj)) return false;
        reload();
        return true;
    }

    private void pickFileToUpload() {
        ActivityResultUtils.pickFile(activity);
    }

    /** The picked file (request 118) is uploaded to the current folder. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != ActivityResultUtils.REQUEST_PICK_FILE) return false;
        // Cancel or a missing URI still returns true, because this request code belongs here.
        if ((resultCode != Activity.RESULT_OK) || (data == null) || (data.getData() == null) || (currentUrl == null)) return true;
        Uri file = data.getData();
        String name = ImagePickerUtils.displayName(activity, file);
        if (name == null) name = file.getLastPathSegment();
        // Only the part after the last '/' of the name is used, encoded, with "file" when no name
        // is found.
        String target = currentUrl + Uri.encode((name != null) ? name.substring(name.lastIndexOf('/') + 1) : "file");
        request("PUT", target, null, file, currentUrl, null);
        return true;
    }

    /**
     * A change on the server (PUT of file body, MKCOL, COPY/MOVE to destination); then folders
     * changed and source (may be null) reload on every screen.
     */
    private void request(final String method, final String url, final String destination, final Uri body,
                         final String changed, final String source) {
        new Thread(() -> {
            try {
                HttpURLConnection c = WebdavAccount.open(url, method);
                if (destination != null) {
                    // Destination is set only for COPY and MOVE. Overwrite T lets the server
                    // replace an existing file of that name.
                    c.setRequestProperty("Destination", destination);
                    c.setRequestProperty("Overwrite", "T");
                }
                if (body != null) {
                    c.setDoOutput(true);
                    // The picked content is streamed from the content resolver into the request
                    // body.
                    try (InputStream in = activity.getContentResolver().openInputStream(body); OutputStream out = c.getOutputStream()) {
                        copy(in, out);
                    }
                }
                int code = c.getResponseCode();
                c.disconnect();
                // A non-2xx answer is turned into an exception so it is logged like a network
                // failure.
                if ((code < 200) || (code >= 300)) throw new IOException("HTTP " + code);
            } catch (Exception e) {
                AppLog.warn("OUPFP", method + " " + url + " failed: " + e.getMessage());
            }
            // The broadcast is sent after failures too, so affected folders are reread and show
            // the server's actual state.
            BaseActivity.runOnUi(activity, () -> {
                BaseActivity.broadcastMessage(MSG_FOLDER_CHANGED, changed);
                if (source != null) BaseActivity.broadcastMessage(MSG_FOLDER_CHANGED, source);
            });
        }, "webdav-" + method).start();
    }

    public void reload() {
        updateCaption();
        if ((currentUrl == null) || (listView == null)) return;
        // The serial and address are captured, so later navigation neither changes this request
        // nor accepts its answer.
        final int serial = ++loadSerial;
        final String url = currentUrl;
        if (preloaderLayout != null) preloaderLayout.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<JSONObject> loaded = new ArrayList<>();
                String error = null;
                int code = 0;
                try {
                    HttpURLConnection c = WebdavAccount.open(url, "GET");
                    code = c.getResponseCode();
                    // Any answer but 200, including 401, ends in the catch. `code` is kept for the
                    // unauthorized check.
                    if (code != 200) throw new IOException("HTTP " + code);
                    JSONArray arr = new JSONObject(StringUtils.readStream(c.getInputStream())).optJSONArray("items");
                    c.disconnect();
                    // A missing "items" array leaves the list empty.
                    if (arr != null) for (int i = 0; i < arr.length(); i++) loaded.add(arr.getJSONObject(i));
                } catch (Exception e) {
                    error = e.getMessage();
                    AppLog.warn("OUPFP", "list " + url + " failed: " + error);
                }
                final String failure = error;
                final boolean unauthorized = code == HttpURLConnection.HTTP_UNAUTHORIZED;
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // A newer load or a pause advanced the serial; this answer is dropped.
                        if (serial != loadSerial) return;
                        showItems(loaded, failure);
                        // The list is shown (empty after a 401) before the login dialog opens.
                        if (unauthorized) askCredentials();
                    }
                });
            }
        }, "webdav-list").start();
    }

    /** The server asks for login and password: the ones entered are kept and the folder is read again. */
    private void askCredentials() {
        WebdavCredentialsDialog.show2(activity, new WebdavCredentialsDialog.CredentialsListener() {
            @Override
            public void onResult(int result, String login, String password) {
                // Only result 0 stores the login and password and reads the folder again.
                if (result != 0) return;
                WebdavAccount.setCredentials(login, password);
                reload();
            }
        });
    }

    private void showItems(ArrayList<JSONObject> loaded, String failure) {
        if (preloaderLayout != null) preloaderLayout.setVisibility(View.GONE);
        items.clear();
        names.clear();
        for (JSONObject o : loaded) {
            items.add(o);
            // Folders get a trailing "/" for display, which also keeps them out of paste name
            // clashes.
            names.add(o.optBoolean("folder") ? o.optString("name") + "/" : o.optString("name"));
        }
        adapter.notifyDataSetChanged();
        boolean empty = items.isEmpty();
        if (noFilesLayout != null) noFilesLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The same empty layout shows either a load-failure caption or the no-files caption.
        if (noFilesCaptionText != null) noFilesCaptionText.setText(failure != null ? "Не удалось получить список файлов" : "Файлов нет");
    }
}
