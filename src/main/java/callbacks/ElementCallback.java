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
    default void onElement(Element element, int mode) {
        onAction(element, mode);
    }

    /** То же под другим именем: слушатель переопределяет одно из двух */
    default void onAction(Element element, int mode) {
    }
}
