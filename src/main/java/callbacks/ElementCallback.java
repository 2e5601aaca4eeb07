package callbacks;

import model.Element;

/**
 * Обратный вызов контроллера экрану: пользователь выбрал элемент (открыть его).
 */
public interface ElementCallback {

    /**
     * @param element выбранный элемент
     * @param mode    число, которое контроллер передает вместе с элементом (режим или код запроса)
     */
    void onElement(Element element, int mode);
}
