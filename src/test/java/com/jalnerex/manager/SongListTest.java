package com.jalnerex.manager;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.jalnerex.libcommon.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** What the tests of the main screen's song lists share: its controls and the stand-in's songs. */
public abstract class SongListTest extends AppTest {
    /** Taps the bottom navigation's item of this index. */
    protected void tab(int index) throws Exception {
        ViewGroup items = (ViewGroup) ((ViewGroup) view(com.jalnerex.manager.R.id.bottom_navigation)).getChildAt(0);
        items.getChildAt(index).performClick();
        run(500);
    }

    protected View actionView(int item) {
        return ((Toolbar) view(com.jalnerex.manager.R.id.toolbar_catalog)).getMenu().findItem(item).getActionView();
    }

    /** Types the query into the toolbar's search field; the numbers of the catalogue's songs. */
    protected List<Integer> search(String query) throws Exception {
        ((SearchView) actionView(R.id.search_item)).setQuery(query, false);
        run(100);
        return numbers((ExpandableListView) view(R.id.catalog_list));
    }

    protected static List<Integer> numbers(List<String[]> songs) {
        List<Integer> numbers = new ArrayList<>();
        for (String[] song : songs) {
            numbers.add(Integer.parseInt(song[0]));
        }
        return numbers;
    }

    /** The stand-in's songs (fields as in songs.db) but those hidden, sorted by artist and title. */
    protected static List<String[]> songsDb(boolean cdg, boolean blacklist) throws Exception {
        List<String[]> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/player/songs.db"), StandardCharsets.UTF_8)) {
            String[] song = line.split("\t", -1);
            int number = Integer.parseInt(song[0]);
            if ((cdg || number < 78000 || number > 99999) && !(blacklist && (number == 10005 || number == 10028))) {
                songs.add(song);
            }
        }
        songs.sort(Comparator.comparing((String[] s) -> s[8].toLowerCase(Locale.ROOT))
                .thenComparing(s -> s[9].toLowerCase(Locale.ROOT)));
        return songs;
    }

    /** The catalogue's row of this song, as the list draws it. */
    protected static View row(ExpandableListView list, int number) {
        return list.getExpandableListAdapter().getGroupView(group(list, number), false, null, list);
    }

    /** The texts of the visible text views in this view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    protected static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
