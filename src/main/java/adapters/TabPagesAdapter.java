/*
 * Backs a ViewPager2 whose pages follow an ordered list of tab keys, while each page's opening
 * parameters sit in a map of MarksSearchParamsEntry by slot. Entries are matched to pages by their
 * synced tabKey, not by slot, so setParams and findParams scan the whole map. Page ids come from
 * the key's hash so ViewPager2 keeps a page's fragment when tabs move, and containsItem must agree
 * with getItemId for that to hold. Each entry reconciles its alias fields through sync(), which
 * every reader here calls before reading.
 */
package adapters;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import model.Element;

/**
 * ViewPager2 adapter with a page per tab key: position is the key's index in tabIds, each page's
 * open parameters are in pageStates. The subclass (ElementNavigationParams) creates the fragments.
 */
public abstract class TabPagesAdapter extends FragmentStateAdapter {

    /**
     * What a tab opens with: element ("type:num"), search, folder and mark, position in messages and
     * feed, files folder. Screens write a value under several names (tabKey/tabTag,
     * scrollFromMark/scrollToMark ...); sync() sets all names of a value to the one that was set.
     */
    public static class MarksSearchParamsEntry {
        public boolean fromPush;
        public String element = "", elementRef = "";
        /** Label of the tab the screen was opened from. */
        public String startFragment = "";
        /**
         * The adapter places an entry by this key after sync; an entry with neither name set never
         * matches a page.
         */
        public String tabKey, tabTag;
        /** "true": open the reminder on start. */
        public String tryOpenReminder = "false", reminderToOpen = "false";
        public String searchString = "", marksSearch = "", marksSearchString = "";
        /**
         * For every int value here -1 means unset, because sync passes -1 to pick as the default.
         */
        public int folderId = -1, marksFolderId = -1;
        public int startMarkIncrementId = -1, markIncrementId = -1;
        public int startMarkSerId = -1, markSerId = -1;
        public int startMarkNumId = -1, markNumId = -1;
        public String messagesSearch = "", messagesSearchString = "";
        public boolean scrollToTypedMessage, needToScrollTypeMsg;
        public int scrollMsgSerId = -1, scrollToMsgSerId = -1;
        public int scrollMsgNumId = -1, scrollToMsgNumId = -1;
        public boolean scrollFromMark, scrollToMsgFromMark, scrollToMark;
        public int forumMsgSerId = -1, msgSerId = -1;
        public int forumMsgNumId = -1, msgNumId = -1;
        public int forumMsgRootSerId = -1, forumRootSerId = -1, rootMsgSerId = -1;
        public int forumMsgRootNumId = -1, forumRootNumId = -1, rootMsgNumId = -1;
        public String forumsSearch = "", forumsSearchString = "", forumSearchString = "";
        public int foldersMode = -1, filesMode = -1, publicFilesUserFoldersMode = -1;
        public Element filesElement, publicFilesElement, elementInfo;
        public String startUrl, publicFilesStartUrl;
        public String currentUrl, publicFilesCurrentUrl;
        public String topParentUrl, publicFilesTopParentUrl;

        public MarksSearchParamsEntry() {
        }

        /**
         * Fills every alias of each value at once, so an entry built here is already synced;
         * tabKey stays null until a screen sets it.
         */
        public MarksSearchParamsEntry(boolean fromPush, String element, String startFragment, String tryOpenReminder,
                                      String marksSearch, int folderId, int forumMsgSerId, int forumMsgNumId,
                                      int forumRootSerId, int forumRootNumId, String forumsSearch) {
            this.fromPush = fromPush;
            this.element = this.elementRef = element;
            this.startFragment = startFragment;
            this.tryOpenReminder = this.reminderToOpen = tryOpenReminder;
            this.searchString = this.marksSearch = this.marksSearchString = marksSearch;
            this.folderId = this.marksFolderId = folderId;
            this.forumMsgSerId = this.msgSerId = forumMsgSerId;
            this.forumMsgNumId = this.msgNumId = forumMsgNumId;
            this.forumMsgRootSerId = this.forumRootSerId = this.rootMsgSerId = forumRootSerId;
            this.forumMsgRootNumId = this.forumRootNumId = this.rootMsgNumId = forumRootNumId;
            this.forumsSearch = this.forumsSearchString = this.forumSearchString = forumsSearch;
        }

        /** First name whose value differs from the default, else the default. */
        private static String pick(String def, String... v) {
            // Nulls are skipped, so with a null default the first non-null name wins; e.g.
            // pick("", "", "abc") gives "abc", and when two names hold different non-default
            // values the one listed first wins.
            for (String s : v) if ((s != null) && !s.equals(def)) return s;
            return def;
        }

        private static int pick(int def, int... v) {
            for (int i : v) if (i != def) return i;
            return def;
        }

        /**
         * For elements the default is null: the first non-null of the names wins.
         */
        private static Element pick(Element... v) {
            for (Element e : v) if (e != null) return e;
            return null;
        }

        /** Sets all names of each value to the one a screen wrote. */
        public MarksSearchParamsEntry sync() {
            element = elementRef = pick("", element, elementRef);
            tabKey = tabTag = pick(null, tabKey, tabTag);
            // Any case-insensitive "true" in either name makes both "true"; every other value,
            // null included, makes both "false".
            tryOpenReminder = reminderToOpen = String.valueOf("true".equalsIgnoreCase(tryOpenReminder) || "true".equalsIgnoreCase(reminderToOpen));
            searchString = marksSearch = marksSearchString = pick("", searchString, marksSearch, marksSearchString);
            folderId = marksFolderId = pick(-1, folderId, marksFolderId);
            startMarkIncrementId = markIncrementId = pick(-1, startMarkIncrementId, markIncrementId);
            startMarkSerId = markSerId = pick(-1, startMarkSerId, markSerId);
            startMarkNumId = markNumId = pick(-1, startMarkNumId, markNumId);
            messagesSearch = messagesSearchString = pick("", messagesSearch, messagesSearchString);
            scrollToTypedMessage = needToScrollTypeMsg = scrollToTypedMessage || needToScrollTypeMsg;
            scrollMsgSerId = scrollToMsgSerId = pick(-1, scrollMsgSerId, scrollToMsgSerId);
            scrollMsgNumId = scrollToMsgNumId = pick(-1, scrollMsgNumId, scrollToMsgNumId);
            scrollFromMark = scrollToMsgFromMark = scrollToMark = scrollFromMark || scrollToMsgFromMark || scrollToMark;
            forumMsgSerId = msgSerId = pick(-1, forumMsgSerId, msgSerId);
            forumMsgNumId = msgNumId = pick(-1, forumMsgNumId, msgNumId);
            forumMsgRootSerId = forumRootSerId = rootMsgSerId = pick(-1, forumMsgRootSerId, forumRootSerId, rootMsgSerId);
            forumMsgRootNumId = forumRootNumId = rootMsgNumId = pick(-1, forumMsgRootNumId, forumRootNumId, rootMsgNumId);
            forumsSearch = forumsSearchString = forumSearchString = pick("", forumsSearch, forumsSearchString, forumSearchString);
            foldersMode = filesMode = publicFilesUserFoldersMode = pick(-1, foldersMode, filesMode, publicFilesUserFoldersMode);
            filesElement = publicFilesElement = elementInfo = pick(filesElement, publicFilesElement, elementInfo);
            startUrl = publicFilesStartUrl = pick(null, startUrl, publicFilesStartUrl);
            currentUrl = publicFilesCurrentUrl = pick(null, currentUrl, publicFilesCurrentUrl);
            topParentUrl = publicFilesTopParentUrl = pick(null, topParentUrl, publicFilesTopParentUrl);
            return this;
        }

        /** The page fragment's arguments, under the keys the fragments and screens read. */
        public Bundle toBundle() {
            // Syncing first lets a screen have written any alias, since the bundle reads only one
            // name of each value.
            sync();
            Bundle b = new Bundle();
            b.putString("bundle_param_element", element);
            // Flags go as the strings "true" or "false", like every other value in this bundle.
            b.putString("bundle_param_from_push", String.valueOf(fromPush));
            b.putString("messages_start_search_string", messagesSearch);
            b.putString("need_to_scroll_type_msg", String.valueOf(needToScrollTypeMsg));
            // The scroll target is added only if either part is positive; with both at -1 the key
            // is absent and a reader sees no target.
            if ((scrollMsgSerId > 0) || (scrollMsgNumId > 0))
                b.putString("msg_to_scroll_to_on_start", Element.makeRef(scrollMsgSerId, scrollMsgNumId));
            b.putString("scroll_to_msg_from_mark", String.valueOf(scrollFromMark));
            b.putString("forum_msg_ser_id", String.valueOf(forumMsgSerId));
            b.putString("forum_msg_num_id", String.valueOf(forumMsgNumId));
            b.putString("forum_msg_root_ser_id", String.valueOf(forumMsgRootSerId));
            b.putString("forum_msg_root_num_id", String.valueOf(forumMsgRootNumId));
            b.putString("forums_start_search_string", forumsSearch);
            return b;
        }
    }

    /**
     * Slot number to entry; slots are not page positions, they only give each entry a place in the
     * map.
     */
    protected final HashMap<Integer, MarksSearchParamsEntry> pageStates;
    /**
     * Ordered tab keys: a key's index is its page position.
     */
    protected ArrayList<String> tabIds;

    protected TabPagesAdapter(FragmentManager fm, Lifecycle lifecycle,
                              HashMap<Integer, MarksSearchParamsEntry> pageStates, ArrayList<String> tabIds) {
        super(fm, lifecycle);
        // Null arguments give empty containers, so the loops below need no null checks.
        this.pageStates = (pageStates != null) ? pageStates : new HashMap<Integer, MarksSearchParamsEntry>();
        this.tabIds = (tabIds != null) ? tabIds : new ArrayList<String>();
    }

    /** The page's parameters by tab key, or null. */
    protected MarksSearchParamsEntry findParams(String key) {
        // Every inspected entry is synced in place, so a lookup also normalises entries written
        // under alias names.
        for (MarksSearchParamsEntry e : pageStates.values()) {
            if ((e != null) && (key != null) && key.equals(e.sync().tabKey)) return e;
        }
        return null;
    }

    /** Replaces the parameters of their tab's page; the next createFragment uses them. */
    public void setParams(MarksSearchParamsEntry params) {
        if (params == null) return;
        // The key is read after sync, so a key written as tabTag still counts; a null key never
        // matches and the entry is added as new.
        String key = params.sync().tabKey;
        for (Integer slot : pageStates.keySet()) {
            MarksSearchParamsEntry e = pageStates.get(slot);
            if ((e != null) && (key != null) && key.equals(e.sync().tabKey)) {
                // The whole entry is replaced in the same slot; fields of the old entry are not
                // merged in.
                pageStates.put(slot, params);
                return;
            }
        }
        // A new entry gets the map's size as its slot: with slots 0, 1 and 2 taken, the next is 3.
        pageStates.put(pageStates.size(), params);
    }

    public void setTabIds(ArrayList<String> ids) {
        // A null list is ignored; this does not notify the adapter, so the page count changes only
        // when the caller triggers a refresh.
        if (ids != null) tabIds = ids;
    }


    protected String keyAt(int position) {
        // Out-of-range positions give null, which getItemId turns into a position-based id.
        return ((position >= 0) && (position < tabIds.size())) ? tabIds.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return tabIds.size();
    }

    /** Page id follows the tab key, so a page keeps its fragment when the tab list changes. */
    @Override
    public long getItemId(int position) {
        String key = keyAt(position);
        // E.g. key "feed" gives "feed".hashCode() whatever its position; a position with no key
        // falls back to the position itself.
        return (key != null) ? key.hashCode() : position;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Must agree with getItemId so FragmentStateAdapter can tell which saved fragments still
        // belong to a tab; one whose key left tabIds is not kept.
        for (String key : tabIds) if (key.hashCode() == itemId) return true;
        return false;
    }

    /** Created pages get fresh parameters at their next bind. */
    public void refreshTabs() {
        // Entries are synced before every current position from 0 to the count is rebound.
        for (MarksSearchParamsEntry e : pageStates.values()) if (e != null) e.sync();
        notifyItemRangeChanged(0, getItemCount());
    }
}
