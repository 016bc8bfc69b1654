/*
 * Collapses the previously expanded group whenever a different group of the ExpandableListView
 * expands, so groups opened through this listener stay one at a time; -1 means no group recorded
 * yet.
 */
package com.jalnerex.libcommon.fragments;

import android.widget.ExpandableListView;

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
        if (mExpandedGroupPosition != -1 && mExpandedGroupPosition != groupPosition)
        {
            mListView.collapseGroup(mExpandedGroupPosition);
        }
        mExpandedGroupPosition = groupPosition;
    }

    //  PRIVATE

    private int mExpandedGroupPosition = -1;
    private ExpandableListView mListView;
}
