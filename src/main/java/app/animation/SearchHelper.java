package app.animation;

import android.widget.EditText;

import java.util.ArrayList;

/** Строка поиска внутри экрана: текст поиска, найденные позиции и параметры. */
public class SearchHelper {

    /** Найденное место: позиция элемента и смещение в тексте. */
    public static class SearchResult {
        public final int position;
        public final int offset;

        public SearchResult(int position, int offset) {
            this.position = position;
            this.offset = offset;
        }
    }

    /** Параметры поиска. */
    public static class SearchOptions {
    }

    /** Показывает текст поиска и число найденных мест в поле поиска. */
    public static void showSearch(EditText input, String text, ArrayList<SearchResult> results, SearchOptions options) {
        if (input == null) return;
        input.setText(text);
        if (text != null) input.setSelection(text.length());
        input.setHint((results != null) ? String.valueOf(results.size()) : "");
    }
}
