package elements;

/**
 * A service of the brand's catalogue (listed among the services in demo mode): group and app
 * number, title, the web app's start link and the icon address.
 */
public class ChatItem {

    private final int groupId;
    private final int appId;
    private final String title;
    private final String startUrl;
    private final String iconUrl;

    public ChatItem(int groupId, int appId, String title, String startUrl, String iconUrl) {
        this.groupId = groupId;
        this.appId = appId;
        this.title = title;
        this.startUrl = startUrl;
        this.iconUrl = iconUrl;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getAppId() {
        return appId;
    }

    public String getTitle() {
        return title;
    }

    public String getStartUrl() {
        return startUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String toString() {
        return "ChatItem{" + groupId + ":" + appId + " " + title + " " + startUrl + "}";
    }
}
