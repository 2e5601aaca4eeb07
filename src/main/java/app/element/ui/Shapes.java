package app.element.ui;

import android.graphics.drawable.GradientDrawable;

/** Простые фигуры-фоны для счётчиков и кнопок. */
public class Shapes {

    /** Прямоугольник со скруглёнными углами, залитый цветом. */
    public static class RoundedRect extends GradientDrawable {
        public RoundedRect(int color) {
            setShape(GradientDrawable.RECTANGLE);
            setCornerRadius(1000f);
            setColor(color);
        }
    }
}
