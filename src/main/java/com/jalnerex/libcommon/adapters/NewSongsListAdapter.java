/*
 * Shows songs under language headers, with all headers and songs held as groups in one flat array.
 * Songs whose tag contains a known language code go under that language's header; the rest go
 * under the main header. Header groups have no children and use their own layout, while song
 * groups reuse the parent's song row, details row and plugin views. When no song matches any of
 * the six codes, the list is plain songs with no headers. The grouping is rebuilt whenever
 * setSongs receives a different array.
 */
package com.jalnerex.libcommon.adapters;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalnerex.libcommon.AstApplication;
import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.db.SongInfo;

import java.util.ArrayList;
import java.util.List;

public class NewSongsListAdapter extends ExpandableSongListAdapter {

    public NewSongsListAdapter(Fragment fragment, SongInfo[] songs, ExpandableSongListViewPlugin[] plugins)
    {
        super(fragment, songs, plugins);
        // Header titles come from string resources and must be loaded before setupGroups uses
        // them.
        final Resources res = AstApplication.application().getResources();

        MAIN_UPD = res.getString(R.string.main_upd);
        KZ_UPD = res.getString(R.string.kz_upd);
        TT_UPD = res.getString(R.string.tt_upd);
        HY_UPD = res.getString(R.string.hy_upd);
        UZ_UPD = res.getString(R.string.uz_upd);
        KY_UPD = res.getString(R.string.ky_upd);
        UK_UPD = res.getString(R.string.uk_upd);

        // Runs after the parent constructor and this class's field initializers, so the language
        // codes are already set.
        setupGroups(songs);
    }

    @Override
    public void setSongs(SongInfo[] songs)
    {
        // Array equals is identity, so only the same array instance is skipped.
        if (songs.equals(mSongs))
            return;

        setupGroups(songs);
        // mSongs is kept for the parent class; this adapter's positions come from mGroups.
        mSongs = songs;
        notifyDataSetChanged();
    }

    private void setupGroups(SongInfo[] songs)
    {
        List<SongInfo> songsonly = new ArrayList<>();
        List<SongInfo> songskz = new ArrayList<>();
        List<SongInfo> songstt = new ArrayList<>();
        List<SongInfo> songshy = new ArrayList<>();
        List<SongInfo> songsky = new ArrayList<>();
        List<SongInfo> songsuz = new ArrayList<>();
        List<SongInfo> songsuk = new ArrayList<>();

        for (SongInfo song: songs)
        {
            // Codes are matched by substring: a song joins every group whose code appears in its
            // tag, and also the main group unless its tag equals one code exactly. For example,
            // "kz" goes only to kz, "kz,tt" goes to kz, tt and main, and "fr" goes only to main.
            String lang = song.getLang();
            if (lang.length() == 0)
            {
                // An empty tag marks an untagged song, which belongs to the main group.
                songsonly.add(song);
            } else
            {
                /* special language check*/
                if (lang.contains(KZ_lang))
                {
                    songskz.add(song);
                    if (lang.compareTo(KZ_lang) == 0)
                        continue;
                }

                if (lang.contains(TT_lang))
                {
                    songstt.add(song);
                    if (lang.compareTo(TT_lang) == 0)
                        continue;
                }

                if (lang.contains(HY_lang))
                {
                    songshy.add(song);
                    if (lang.compareTo(HY_lang) == 0)
                        continue;
                }

                if (lang.contains(KY_lang))
                {
                    songsky.add(song);
                    if (lang.compareTo(KY_lang) == 0)
                        continue;
                }

                if (lang.contains(UZ_lang))
                {
                    songsuz.add(song);
                    if (lang.compareTo(UZ_lang) == 0)
                        continue;
                }

                if (lang.contains(UK_lang))
                {
                    songsuk.add(song);
                    if (lang.compareTo(UK_lang) == 0)
                        continue;
                }
                /* Unmarked songs */
                songsonly.add(song);
            }
        }

        /* Check if there's is no title language song to sort */
        if (songskz.isEmpty() && songstt.isEmpty() && songshy.isEmpty() &&
                songsky.isEmpty() && songsuz.isEmpty() && songsuk.isEmpty())
        {
            // With no language-specific songs, every group is a song in input order and no header
            // is shown.
            mGroups = new Group[songsonly.size()];
            for (int i = 0; i < songsonly.size(); i++)
                mGroups[i] = new Group(songsonly.get(i));
            return;
        }

        List<Group> result = new ArrayList<>();
        // Pairs a header title with the songs listed under it.
        class Lang { String name;
            List<SongInfo> arr;
            Lang(String s, List<SongInfo> a) { name = s; arr = a;} }
        // Fixed header order: main, then uk, kz, tt, hy, ky, uz; a language with no songs gets no
        // header.
        Lang langs [] = { new Lang(MAIN_UPD, songsonly),
                          new Lang(UK_UPD, songsuk), new Lang(KZ_UPD, songskz), new Lang(TT_UPD, songstt),
                          new Lang(HY_UPD, songshy), new Lang(KY_UPD, songsky), new Lang(UZ_UPD, songsuz)};

        for (Lang lang : langs)
        {
            if (!lang.arr.isEmpty())
            {
                // Header first, then its songs; e.g. two kz songs yield a kz header followed by
                // both songs in the flat array.
                result.add(new Group(lang.name));
                for (SongInfo song: lang.arr)
                {
                    result.add(new Group(song));
                }
            }
        }
        mGroups = result.toArray(new Group[result.size()]);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        Group group = mGroups[groupPosition];
        if (group.type() == GROUPTYPE.SONG)
        {
            return super.getGroupView(group.song, isExpanded, convertView);
        } else
        {
            // A recycled header row is recognised by its TextView tag; anything else, including a
            // song row, is re-inflated.
            TextView holder = (convertView != null && convertView.getTag() instanceof TextView)?(TextView) convertView.getTag(): null;
            if (holder == null) {
                convertView = mInflater.inflate(R.layout.language_layout, null);
                holder = convertView.findViewById(R.id.language_text);
                convertView.setClickable(true);
                convertView.setFocusable(false);
                convertView.setTag(holder);
            }
            holder.setText(group.title);
            return convertView;
       }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                           View convertView, ViewGroup parent) {
        Group group = mGroups[groupPosition];
        // Only reached for song groups, since headers report no children.
        return getChildView(group.song, childPosition, convertView);
    }

    @Override
    public int getGroupCount() {
        return mGroups.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Headers have no children; a song has the details row plus one row per plugin.
        if (mGroups[groupPosition].type() == GROUPTYPE.SONG)
            return mViewPlugins.length + 1;
        else
            return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The position serves as the id; because grouping shifts a song's position, ids are
        // declared unstable below.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Header expand and collapse events are not forwarded to plugins.
        if (mGroups[groupPosition].type() == GROUPTYPE.SONG)
            onGroupCollapsed(mGroups[groupPosition].song);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        if (mGroups[groupPosition].type() == GROUPTYPE.SONG)
            onGroupExpanded(mGroups[groupPosition].song);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    enum GROUPTYPE {
        HEADER,
        SONG
    }

    /**
     * One row of the flat list: a header when song is null, otherwise a song.
     */
    class Group {
        String title;
        SongInfo song;

        Group (String header)
        {
            title = header;
        }

        Group (SongInfo song)
        {
            this.song = song;
        }

        GROUPTYPE type()
        {
            if (song == null)
                return GROUPTYPE.HEADER;
            return GROUPTYPE.SONG;
        }
    }

    private Group [] mGroups;
    /**
     * Language codes matched by substring in setupGroups.
     */
    final String    KZ_lang = "kz";
    final String    TT_lang = "tt";
    final String    HY_lang = "hy";
    final String    UZ_lang = "uz";
    final String    KY_lang = "ky";
    final String    UK_lang = "uk";
    /**
     * Header titles, loaded from resources in the constructor.
     */
    String MAIN_UPD;
    String KZ_UPD;
    String TT_UPD;
    String HY_UPD;
    String UZ_UPD;
    String KY_UPD;
    String UK_UPD;
}
