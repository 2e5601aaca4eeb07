package app.adapter;

/**
 * Row of a found-elements list (search, user directory): an element with name, caption and avatar,
 * a query history row, or the "Ещё" row for the next page.
 */
public class SearchItem {

    public boolean isHistory;
    /** Title of the history list. */
    public boolean isHeader;
    /** The "Ещё" row: next page from offset. */
    public boolean isMore;
    /** Row without an element: name, caption and status come from the row itself. */
    public boolean noElement;

    public String name;
    /** Caption under the name (organisation). */
    public String company;
    public String defaultAvatar;
    /** Avatar key in the image cache. */
    public String avatarKey;
    public int id;
    public int type;
    /** Kind of search that found the row. */
    public int searchType;
    /** Total found. */
    public int numFound;
    public String searchText;
    /** Next page's offset (for the "Ещё" row). */
    public int offset;
    /** Status for a row without an element. */
    public boolean statusFlag;
    /** Row text (for a history row, the query itself); same as name. */
    public String title;
    /** Query that found the row (same as searchText). */
    public String query;
    /** Second id of the row: element type (for channels, the topic). */
    public int subId;
    /** Extra parameters of the next page's request (for the "Ещё" row). */
    public String addParams;

    public SearchItem(boolean isHistory, boolean isHeader, String name, String company, String avatar,
                      int id, int type, int searchType, int numFound, String searchText) {
        this.isHistory = isHistory;
        this.isHeader = isHeader;
        this.name = name;
        this.company = company;
        this.defaultAvatar = avatar;
        this.avatarKey = type + ":" + id;
        this.id = id;
        this.type = type;
        this.searchType = searchType;
        this.numFound = numFound;
        this.searchText = searchText;
        this.title = name;
        this.query = searchText;
        this.subId = type;
    }
}
