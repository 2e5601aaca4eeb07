/*
 * Drives the services tab of ContactsMainMenuActivity and the AddApplicationActivity catalogue
 * against the shared stub server. Tests seed the ServicesApi tables in the store, then check both
 * the views and what the server kept. Each test starts from an empty services table, after waiting
 * for leftover services/ threads. It opens the tab through openServicesTab and works on rows
 * obtained by row and on long-press menus through chooseFromMenu. It compares names, which are the
 * adapter's item names, with serverOrder, which is the stored rows sorted by order. Catalogue apps
 * a test inserts are removed in finally, because the store is shared by the whole class.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.adapter.Application2;
import app.animation.AuthSession;
import apps.AppModel.AppInfo;
import controller.RepresentationController;
import ru.talvovan.app_288000054413.utils.DialogConfig;
import stub.Json;
import stub.ServicesApi;
import stub.Store;

/**
 * The services tab of the main menu (ServicesFragment) and the catalogue it opens
 * (AddApplicationActivity), against the server stand-in: adding a service, the catalogue's pages
 * and search, moving and removing services.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTabTest extends ServerSessionTest {

    /** Each test starts with a user without services. */
    @Before
    public void userWithoutServices() throws InterruptedException {
        // a services request of an earlier test still on its way would stand for this test's first load
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each matching thread is joined for at most 5 seconds, and threads are matched by the
            // services/ name prefix alone.
            if (t.getName().startsWith("services/")) t.join(5000);
        }
        // The predicate is always true, so every user's services rows are deleted, not only this
        // user's.
        store.delete(ServicesApi.SERVICES, r -> true);
    }

    @Test
    public void serviceAddedFromTheCatalogueShowsOnTheTabAndOpensItsPage() {
        ContactsMainMenuActivity main = openServicesTab();
        ListView services = main.findViewById(R.id.servicesView);
        View empty = main.findViewById(R.id.noServicesLayout);
        // The tab loads in the background; the empty panel shows only after the empty list has
        // come back.
        await("the empty panel", () -> empty.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.servicesNoServicesAddServiceLayout).performClick();
        // Robolectric records started activities instead of launching them, so the catalogue is
        // built by hand from this recorded intent.
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddApplicationActivity.class.getName(), add.getComponent().getClassName());

        AddApplicationActivity catalogue = Robolectric.buildActivity(AddApplicationActivity.class, add).setup().get();
        ListView apps = catalogue.findViewById(R.id.addApplicationAvailableAppsListView);
        await("the catalogue", () -> apps.getAdapter().getCount() > 0);
        // The first item is read before the click so that its name, type and id can later be
        // compared with the toast and the page intent.
        Application2 chosen = (Application2) apps.getAdapter().getItem(0);
        row(apps, 0).findViewById(R.id.applicationItemClickLayout).performClick();
        await("the catalogue closes", catalogue::isFinishing);
        assertEquals("Сервис «" + chosen.getName() + "» добавлен", ShadowToast.getTextOfLatestToast());

        // Exactly one name is expected, because the services table was emptied before this test.
        await("the service on the tab", () -> names(services).equals(Arrays.asList(chosen.getName())));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(chosen.getName(), ((TextView) row(services, 0).findViewById(R.id.applicationItemName)).getText().toString());

        row(services, 0).findViewById(R.id.applicationItemClickLayout).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(chosen.getName(), page.getStringExtra("web_app_title_param"));
        // The start URL must lie under this stub server's /webapps/ path.
        assertTrue(page.getStringExtra("web_app_start_url_param").startsWith(server.url() + "/webapps/"));
        // The element ids extra is the chosen app's type and id joined by a colon.
        assertEquals(chosen.getType() + ":" + chosen.getId(), page.getStringExtra("web_app_element_ids_param"));
    }

    @Test
    public void catalogueComesInPagesWithAMoreRowAndSearches() {
        // Eight extra apps in group 11 make the catalogue longer than one page; the finally block
        // removes them by that group id.
        for (int i = 1; i <= 8; i++) {
            store.insert(ServicesApi.APPS, Json.obj("group_id", 11, "app_id", i, "name", "Отчет " + i,
                    "parent_name", "Отчеты", "own_urls", "", "icon_url", null, "priority", 0, "screen", null,
                    "start_url", "/webapps/1"));
        }
        // The full list should hold every stored app outside the system group: the eight added
        // here plus any the store already had.
        int total = store.find(ServicesApi.APPS, r -> Store.asLong(r.get("group_id"), 0) != ServicesApi.SYSTEM_GROUP).size();
        try {
            AddApplicationActivity catalogue = Robolectric.buildActivity(AddApplicationActivity.class).setup().get();
            ListView apps = catalogue.findViewById(R.id.addApplicationAvailableAppsListView);
            ListAdapter adapter = apps.getAdapter();
            await("the first page", () -> adapter.getCount() > 0);
            int page = RepresentationController.PAGE_SIZE;
            // A first page holds PAGE_SIZE apps and one trailing More row, so the count is
            // PAGE_SIZE + 1.
            assertEquals(page + 1, adapter.getCount());
            // The row at index PAGE_SIZE is the More row; it renders with its more layout shown
            // and its text layout hidden.
            View more = adapter.getView(page, null, apps);
            assertTrue(((Application2) adapter.getItem(page)).isMore);
            assertEquals(View.VISIBLE, more.findViewById(R.id.applicationItemMoreLayout).getVisibility());
            assertEquals(View.GONE, more.findViewById(R.id.applicationItemTextLayout).getVisibility());

            more.findViewById(R.id.applicationItemClickLayout).performClick();
            // After More is clicked the adapter must hold exactly total items, with no More row at
            // the end.
            await("the rest of the catalogue", () -> adapter.getCount() == total);
            assertFalse(((Application2) adapter.getItem(total - 1)).isMore);

            EditText query = catalogue.findViewById(R.id.addApplicationSearchText);
            ListView found = catalogue.findViewById(R.id.addApplicationCurrentSearchListView);
            // A partial lower-case query must find exactly one app, shown in a separate list while
            // the main list is hidden.
            query.setText("погод");
            catalogue.findViewById(R.id.addApplicationBtnSearch).performClick();
            await("the search result", () -> found.getAdapter().getCount() > 0);
            assertEquals("Погода", ((Application2) found.getAdapter().getItem(0)).getName());
            assertEquals(1, found.getAdapter().getCount());
            assertEquals(View.GONE, apps.getVisibility());

            View nothing = catalogue.findViewById(R.id.addApplicationNothingAvailableLayout);
            query.setText("нет такого");
            catalogue.findViewById(R.id.addApplicationBtnSearch).performClick();
            await("nothing found", () -> nothing.getVisibility() == View.VISIBLE);
            assertEquals("Ничего не найдено",
                    ((TextView) catalogue.findViewById(R.id.addApplicationNothingAvailableCaption)).getText().toString());

            // Clearing the text alone, without another search click, brings the main list back and
            // hides the nothing-found panel.
            query.setText("");
            assertEquals(View.VISIBLE, apps.getVisibility());
            assertEquals(View.GONE, nothing.getVisibility());
        } finally {
            store.delete(ServicesApi.APPS, r -> Store.asLong(r.get("group_id"), 0) == 11);
        }
    }

    @Test
    public void launcherMenuAddsAnotherServiceWhileTheServicesTabShows() {
        // Inserted before the tab opens, so the tab's first load already returns group 5, app 1.
        store.insert(ServicesApi.SERVICES, Json.obj("user_id", AuthSession.getUserId(), "group_id", 5, "app_id", 1, "order", 0));
        ContactsMainMenuActivity main = openServicesTab();
        ListView services = main.findViewById(R.id.servicesView);
        await("the service", () -> names(services).equals(Arrays.asList("Календарь")));
        // The PopupMenu only supplies a Menu object for the activity to inflate into;
        // onPrepareOptionsMenu then sets which items the services tab offers.
        Menu menu = new PopupMenu(main, services).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_add_service).isVisible());
        assertFalse("the contacts tab's item is not offered here", menu.findItem(R.id.action_hide_offline).isVisible());

        // A true result means the activity handled the item, and it must have started the
        // catalogue.
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_add_service)));
        assertEquals(AddApplicationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressMovesAServiceAndTheServerKeepsTheOrder() {
        long user = AuthSession.getUserId();
        // Orders 0 and 1 set the starting sequence that the move below swaps.
        store.insert(ServicesApi.SERVICES, Json.obj("user_id", user, "group_id", 5, "app_id", 1, "order", 0));
        store.insert(ServicesApi.SERVICES, Json.obj("user_id", user, "group_id", 5, "app_id", 2, "order", 1));
        ContactsMainMenuActivity main = openServicesTab();
        ListView services = main.findViewById(R.id.servicesView);
        await("the two services", () -> names(services).equals(Arrays.asList("Календарь", "Задачи")));
        settle(); // the tab's loads at its opening have all answered before the move

        chooseFromMenu(row(services, 0), "Ниже");
        await("the new order on the tab", () -> names(services).equals(Arrays.asList("Задачи", "Календарь")));
        // serverOrder lists group:app pairs sorted by the stored order, so the swap reads 5:2
        // before 5:1.
        await("the new order on the server", () -> serverOrder(user).equals(Arrays.asList("5:2", "5:1")));

        // the last service can go no lower
        chooseFromMenu(row(services, 1), "Ниже");
        // Nothing is expected to change, so one idle is enough before checking that neither the
        // tab nor the store moved.
        idle();
        assertEquals(Arrays.asList("Задачи", "Календарь"), names(services));
        assertEquals(Arrays.asList("5:2", "5:1"), serverOrder(user));
    }

    @Test
    public void removingAServiceAsksFirstAndASystemServiceIsOnlyHidden() {
        long user = AuthSession.getUserId();
        store.insert(ServicesApi.SERVICES, Json.obj("user_id", user, "group_id", 5, "app_id", 2, "order", 0));
        // A system-group app with priority 1 that the tab lists ahead of the user's own service.
        store.insert(ServicesApi.APPS, Json.obj("group_id", ServicesApi.SYSTEM_GROUP, "app_id", 1, "name", "Помощь",
                "parent_name", null, "own_urls", "", "icon_url", null, "priority", 1, "screen", null, "start_url", "/webapps/1"));
        try {
            ContactsMainMenuActivity main = openServicesTab();
            ListView services = main.findViewById(R.id.servicesView);
            await("both services, the system one first", () -> names(services).equals(Arrays.asList("Помощь", "Задачи")));

            chooseFromMenu(row(services, 1), "Удалить");
            // The removal is confirmed through the dialog's yes button; without it nothing is
            // removed.
            ShadowDialog.getLatestDialog().findViewById(DialogConfig.BUTTON_YES).performClick();
            await("the service is gone", () -> names(services).equals(Arrays.asList("Помощь")));
            // The user's own service must leave the store as well as the tab.
            await("and gone on the server", () -> serverOrder(user).isEmpty());

            chooseFromMenu(row(services, 0), "Удалить");
            ShadowDialog.getLatestDialog().findViewById(DialogConfig.BUTTON_YES).performClick();
            // Removing the system service empties the tab while its catalogue row stays in the
            // store, which the reload below relies on.
            await("the empty panel", () -> main.findViewById(R.id.noServicesLayout).getVisibility() == View.VISIBLE);
            assertTrue(names(services).isEmpty());

            // the server still lists the system service; after the tab asks it again, it stays hidden
            main.getHandler().sendEmptyMessage(3);
            // settle gives the reload time to answer and be handled before the list is checked.
            settle();
            assertTrue(names(services).isEmpty());
        } finally {
            store.delete(ServicesApi.APPS, r -> Store.asLong(r.get("group_id"), 0) == ServicesApi.SYSTEM_GROUP);
        }
    }

    private static ContactsMainMenuActivity openServicesTab() {
        // The start_tab_activity extra makes the activity open on the services tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra("start_tab_activity", ServicesFragment.getScreenTag());
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** Long press on a service row and the menu item with this title. */
    private static void chooseFromMenu(View row, String title) {
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(row.findViewById(R.id.applicationItemClickLayout).performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            // contentEquals compares the String with the item's CharSequence title.
            if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                idle();
                return;
            }
        }
        // Reached when no item of the latest popup has this title.
        throw new AssertionError("no menu item " + title);
    }

    /** The row view of a list item as the list shows it. */
    private static View row(ListView list, int position) {
        idle();
        // getChildAt takes a position relative to the first visible row; when that row is not laid
        // out, the adapter builds a fresh, detached view instead.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        return child != null ? child : list.getAdapter().getView(position, null, list);
    }

    private static List<String> names(ListView services) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            // Every item is cast to AppInfo, so a list holding other item types fails here.
            out.add(((AppInfo) services.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    /** The user's services as the server keeps them, in their order: "group:app". */
    private static List<String> serverOrder(long user) {
        // A row without user_id or order reads as 0 through asLong's default.
        List<Map<String, Object>> rows = store.find(ServicesApi.SERVICES, r -> Store.asLong(r.get("user_id"), 0) == user);
        rows.sort((a, b) -> Long.compare(Store.asLong(a.get("order"), 0), Store.asLong(b.get("order"), 0)));
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            out.add(Store.asLong(r.get("group_id"), 0) + ":" + Store.asLong(r.get("app_id"), 0));
        }
        return out;
    }

}
