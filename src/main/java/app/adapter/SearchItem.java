package app.adapter;

/**
 * Строка списка найденных элементов (поиск, справочник пользователей): элемент с именем,
 * подписью и аватаром, строка истории запросов или строка "Ещё" для следующей страницы.
 */
public class SearchItem {

    /** Строка истории поисковых запросов */
    public boolean isHistory;
    /** Заголовок списка истории */
    public boolean isHeader;
    /** Строка "Ещё": следующая страница с offset */
    public boolean isMore;
    /** Строка без элемента: имя, подпись и статус берутся из самой строки */
    public boolean noElement;

    public String name;
    /** Подпись под именем (организация) */
    public String company;
    /** Адрес аватара по умолчанию */
    public String defaultAvatar;
    /** Ключ аватара в кеше картинок */
    public String avatarKey;
    public int id;
    public int type;
    /** Вид поиска, которым найдена строка */
    public int searchType;
    /** Сколько всего найдено */
    public int numFound;
    public String searchText;
    /** Смещение следующей страницы (для строки "Ещё") */
    public int offset;
    /** Статус для строки без элемента */
    public boolean statusFlag;
    /** Текст строки (для строки истории - сам запрос), то же, что name */
    public String title;
    /** Запрос, которым найдена строка (то же, что searchText) */
    public String query;
    /** Второй идентификатор строки: тип элемента (для каналов - тема) */
    public int subId;
    /** Доп. параметры запроса следующей страницы (для строки "Ещё") */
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
