package com.jalnerex.libcommon.fragments;

import android.widget.ExpandableListView;

/**
 * Keeps at most one group expanded: expanding a group collapses the previously expanded one. A
 * value of -1 means none has been expanded yet.
 */
public class GroupExpandListener
    implements
        ExpandableListView.OnGroupExpandListener
{

    public GroupExpandListener(ExpandableListView listView)
    {
        mListView = listView;
    }

    @Override
    public void onGroupExpand(int groupPosition)
    {
        if (expanded != -1 && expanded != groupPosition)
        {
            mListView.collapseGroup(expanded);
        }
        expanded = groupPosition;
    }

    //  PRIVATE

    private int expanded = -1;
    private ExpandableListView mListView;
}
