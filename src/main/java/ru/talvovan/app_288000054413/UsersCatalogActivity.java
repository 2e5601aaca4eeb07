/*
 * Loads the catalogue in pages on a background thread and merges each answer into the items list
 * on the UI thread; ContactsAdapter2 reads from that same list. Every row carries its SearchItem
 * as the view tag, which the item, badge and menu listeners read. A trailing "more" row stores the
 * offset of the next page. Entity rows record their joined and subscribed state in two maps, and
 * those maps drive the join dialog. Contact changes come back as handler messages and only redraw
 * the list, because contact state is read from ContactsCache when rows are drawn.
 */
package ru.talvovan.app_288000054413;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import app.adapter.ContactsAdapter2;
import app.adapter.SearchItem;
import app.animation.AddToContactsDialog;
import app.animation.AppLog;
import app.animation.ContextMenu;
import app.animation.EntityJoinActionDialog;
import app.animation.HttpConfigurer;
import app.animation.MoveContactsDialog;
import app.animation.ServerConfig;
import app.core.UserSession;
import model.ContactActions;
import model.ContactsCache;
import model.Element;
import model.ElementFactory;

/**
 * Catalogue: users and entities from the server (GET /api/catalogue), 30 a page, with a more row. A user can
 * be added to the contacts, copied or moved to another group, removed from the contacts; an entity joined or
 * left. With EXTRA_GROUP_ID the add dialog offers that group first.
 */
public class UsersCatalogActivity extends BaseActivity {

    /**
     * Sent as the count parameter. The server's numfound, not this number, decides whether a more
     * row is added.
     */
    private static final int PAGE_SIZE = 30;
    /** optional id of the contact group users are added to by default */
    public static final String EXTRA_GROUP_ID = "group_id";

    /**
     * Shared with the adapter and changed only on the UI thread, in showPage. Every change is
     * followed by notifyDataSetChanged.
     */
    private final ArrayList<SearchItem> items = new ArrayList<>();
    /**
     * Passed to the adapter and kept for the life of the screen, so photos already loaded survive
     * page reloads.
     */
    private final HashMap<String, Drawable> photoCache = new HashMap<>();
    /** entities' state from the server's answer: joined, subscribed to the channel */
    private final HashMap<Integer, Boolean> joined = new HashMap<>();
    /**
     * Keyed by entity id. Values are only ever put, never removed, and each reload overwrites them
     * with the server's latest answer.
     */
    private final HashMap<Integer, Boolean> subscribed = new HashMap<>();
    private ContactsAdapter2 adapter;
    private TextView emptyText;

    @Override
    public void setupActionBar() {
        super.setupActionBar();
        setActionBarTitle("Справочник");
        initToolbar();
    }

    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        // Inflated without a parent. The list and empty-text views are then looked up inside this
        // body.
        View body = BaseActivity.getInflater(this).inflate(R.layout.activity_users_catalog, null);
        setContentView(body);
        ListView list = body.findViewById(R.id.usersCatalogListView);
        emptyText = body.findViewById(R.id.usersCatalogEmptyText);

        // A tap on the more row loads the page at its stored offset. Any other row opens the
        // element's info.
        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchItem item = (SearchItem) v.getTag();
                if (item == null) return;
                if (item.isMore) {
                    loadPage(item.offset);
                } else {
                    BaseActivity.showInfo(UsersCatalogActivity.this, element(item));
                }
            }
        };
        // The badge does three things: it joins or leaves an entity, opens the move/remove dialog
        // for a user who is already a contact, or adds a new user. For a new user it offers the
        // group from EXTRA_GROUP_ID, which defaults to 0 when absent.
        View.OnClickListener badgeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchItem item = (SearchItem) v.getTag();
                if (item == null || item.isMore) return;
                if (item.noElement) {
                    joinOrLeave(item);
                } else if (ContactsCache.isContact(item.id)) {
                    moveOrRemove(item);
                } else {
                    addToGroup(item, ContactsCache.group(getIntent().getIntExtra(EXTRA_GROUP_ID, 0)));
                }
            }
        };
        View.OnClickListener menuClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchItem item = (SearchItem) v.getTag();
                if (item != null && !item.isMore) {
                    showMenu(item, v);
                }
            }
        };
        // The last listener is null, so the adapter gets no handler for that slot.
        adapter = new ContactsAdapter2(this, items, photoCache, menuClick, itemClick, badgeClick, null);
        list.setAdapter(adapter);
        // The first page is loaded with offset 0, which replaces the whole list.
        loadPage(0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first. If it consumes the message, the screen does
        // nothing more.
        if (super.handleMessage(msg)) {
            return true;
        }
        // the in-contacts marks are reread
        if (msg.what == ContactActions.RM_CONTACTLIST_CHANGED && adapter != null) {
            // Only a redraw is needed, since the adapter reads each row's contact state from
            // ContactsCache.
            adapter.notifyDataSetChanged();
        }
        // Returns false even after redrawing, so the message still counts as unhandled.
        return false;
    }

    /**
     * Builds the element from the row's own type, id and name, with no server lookup.
     */
    private Element element(SearchItem item) {
        return ElementFactory.create(item.type, item.id, item.name);
    }

    /**
     * Page 0 replaces the whole list.
     */
    private void loadPage(final int offset) {
        // Each call starts its own thread. The network request and JSON parsing happen there, and
        // every view change is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject answer = new JSONObject(HttpConfigurer.get(ServerConfig.getBaseUrl()
                            + "/api/catalogue?offset=" + offset + "&count=" + PAGE_SIZE));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPage(offset, answer);
                        }
                    });
                } catch (Exception ex) {
                    // A failed request or unparseable answer keeps the rows already shown. The
                    // "unavailable" text becomes visible only when the list is empty.
                    AppLog.error("CATALOGUE", "load failed: " + ex.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            emptyText.setText("Справочник недоступен");
                            emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            }
        }, "catalogue-load").start();
    }

    private void showPage(int offset, JSONObject answer) {
        // Page 0 starts over. A later page first drops the trailing more row, so the new rows
        // follow the old ones directly.
        if (offset == 0) {
            items.clear();
        } else if (!items.isEmpty() && items.get(items.size() - 1).isMore) {
            items.remove(items.size() - 1);
        }
        JSONArray rows = answer.optJSONArray("items");
        // A missing "items" array adds nothing. The more row and the empty text are still worked
        // out below.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            int type = row.optInt("type", ContactsCache.USER_TYPE);
            // Updates the shared element for this id and type, so other screens also see whether
            // it has a forum.
            ElementFactory.get(row.optInt("id"), type).setHasForum(row.optBoolean("forum"));
            SearchItem item = new SearchItem(false, false, row.optString("name", ""),
                    row.isNull("company") ? "" : row.optString("company", ""), null,
                    row.optInt("id"), type, 0, answer.optInt("numfound"), null);
            // Any type other than a user is treated as an entity. Its badge and menu offer join or
            // leave instead of contact actions.
            if (type != ContactsCache.USER_TYPE) {
                // an entity: a row without a user element
                item.noElement = true;
                joined.put(item.id, row.optBoolean("joined"));
                subscribed.put(item.id, row.optBoolean("subscribed"));
            }
            items.add(item);
        }
        // The next offset counts the rows actually received. For example, offset 30 with 30 rows
        // and numfound 75 gives 60, so a more row is added at offset 60. A following page of 15
        // rows reaches 75, and no more row is added.
        int next = offset + (rows != null ? rows.length() : 0);
        if (answer.optInt("numfound") > next) {
            SearchItem more = new SearchItem(false, false, "", "", "", -1, -1, 0, 0, null);
            more.isMore = true;
            more.offset = next;
            items.add(more);
        }
        adapter.notifyDataSetChanged();
        // The text is always set here, but it is only visible when no rows are left.
        emptyText.setText("Справочник пуст");
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the context menu for one row. Info is always offered. An entity gets Join or Leave
     * according to its recorded state. Another user gets Add, or Copy and Move when already a
     * contact. The current user's own row gets only Info.
     */
    private void showMenu(final SearchItem item, View anchor) {
        ArrayList<ContextMenu.ContextMenuItem> menu = new ArrayList<>();
        menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", "Информация",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.showInfo(UsersCatalogActivity.this, element(item));
                    }
                }));
        if (item.noElement) {
            // A missing entry counts as not joined, so the menu offers to join.
            boolean isMember = Boolean.TRUE.equals(joined.get(item.id));
            menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", isMember ? "Покинуть" : "Вступить",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            joinOrLeave(item);
                        }
                    }));
        } else if (item.id != UserSession.getUserId()) {
            if (!ContactsCache.isContact(item.id)) {
                menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_plus_white", "Добавить в контакты",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addToGroup(item, ContactsCache.group(getIntent().getIntExtra(EXTRA_GROUP_ID, 0)));
                            }
                        }));
            } else {
                menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "Копировать в группу",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addToGroup(item, ContactsCache.groupOf(item.id));
                            }
                        }));
                menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_move_from",
                        "Перенести или убрать из контактов",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                moveOrRemove(item);
                            }
                        }));
            }
        }
        // The menu opens at the last touch point, within the screen's menu size limits.
        Point lastTouch = getLastTouchPoint();
        ContextMenu.show(menu, this, anchor, lastTouch.x, lastTouch.y, getMenuMaxWidth(), getMenuMaxHeight(), false);
    }

    /**
     * Adds the user to a group (new or from the list); current is the group offered first, or the one the
     * user is already in (then this copies to another group).
     */
    private void addToGroup(SearchItem item, Element current) {
        // Built once here so the dialog callback acts on this row's element.
        final Element user = element(item);
        AddToContactsDialog.showAddToContactsDialog(this, item.id, null, current, new AddToContactsDialog.ResultListener() {
            @Override
            public void onResult(int result, Element.ContactGroup group, String name) {
                // Only result 0 is acted on; any other result closes the dialog without changes. A
                // chosen group wins over a typed name, and an empty name does nothing.
                if (result != 0) return;
                if (group != null) {
                    ContactActions.addToGroup(user, group, getHandler(), null);
                } else if (name != null && name.length() > 0) {
                    ContactActions.addToNewGroup(user, name, getHandler(), null);
                }
            }
        }, 0);
    }

    private void moveOrRemove(SearchItem item) {
        final Element user = element(item);
        // The current group is read once, before the dialog opens. Both the removal and the move
        // use this group as the source.
        final Element current = ContactsCache.groupOf(item.id);
        MoveContactsDialog.showMoveFromContactsDialog(this, item.id, null, current, new MoveContactsDialog.GroupChoiceListener() {
            @Override
            public void onGroupChosen(int result, Element.ContactGroup group, String name) {
                // Result 0 removes the contact and then dismisses the dialog. Result 1 moves the
                // contact to a chosen group or to a new group with a non-empty name. Any other
                // result does nothing.
                if (result == 0) {
                    ContactActions.removeFromContacts(user, current, getHandler(), MoveContactsDialog::dismiss);
                } else if (result == 1) {
                    if (group != null) {
                        ContactActions.moveToGroup(user, current, group, getHandler(), null);
                    } else if (name != null && name.length() > 0) {
                        ContactActions.moveToNewGroup(user, current, name, getHandler(), null);
                    }
                }
            }
        });
    }

    /** The catalogue is reread after the server answers. */
    private void joinOrLeave(final SearchItem item) {
        // The action is the opposite of the recorded state. An entity with no recorded state gets
        // a join.
        final boolean join = !Boolean.TRUE.equals(joined.get(item.id));
        EntityJoinActionDialog.showEntityJoinActionDialog(this, item.name, join,
                Boolean.TRUE.equals(subscribed.get(item.id)), new EntityJoinActionDialog.JoinActionListener() {
                    @Override
                    public void onJoinAction(boolean subscribe) {
                        ContactActions.joinEntity(element(item), join, subscribe, getHandler(), new Runnable() {
                            @Override
                            public void run() {
                                // Reloading from offset 0 replaces the list and refreshes the
                                // joined and subscribed maps from the server.
                                loadPage(0);
                            }
                        });
                    }
                });
    }

    @Override
    public String getLogTag() {
        return "UsersCatalogActivity";
    }
}
