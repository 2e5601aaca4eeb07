package elements;

import model.Element;

/**
 * Элемент-приложение (сервис): пара (группа, приложение) каталога сервисов, у которого есть
 * стартовая ссылка веб-приложения.
 */
public class AppUser extends Element {

    public AppUser(int groupId, int appId) {
        super(groupId, appId);
    }
}
