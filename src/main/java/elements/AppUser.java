package elements;

import model.Element;

/**
 * Элемент-приложение (сервис): пара (группа, приложение) каталога сервисов, у которого есть
 * стартовая ссылка веб-приложения.
 */
public class AppUser extends Element {

    private String startUrl;

    public AppUser(int groupId, int appId) {
        super(groupId, appId);
    }

    public String getStartUrl() {
        return startUrl;
    }

    public void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }

    @Override
    protected void copyFrom(Element other) {
        super.copyFrom(other);
        if (other instanceof AppUser) {
            startUrl = ((AppUser) other).startUrl;
        }
    }
}
