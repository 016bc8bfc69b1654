/*
 * Maps list positions to sections and back, for an adapter that needs section indexing. A subclass
 * supplies createSection, and buildSections walks every position once, calling it to decide where
 * a new section starts. It then swaps in three parallel results: the section labels, the section
 * of each position, and the first position of each section. While indexing is disabled, all
 * getters answer 0 or an empty array, so callers must enable it and then call buildSections before
 * lookups return real data.
 */
package com.jalnerex.libcommon.adapters;

import com.carrotsearch.hppc.IntArrayList;

import java.util.ArrayList;

public abstract class SectionIndexingHelper {

    private boolean mEnabled;
    private String[] mSections;
    private int[] mSectionForPosition;
    private int[] mPositionForSection;

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }


    public Object[] getSections() {
        return mEnabled ? mSections : new Object[0];
    }




    public int getSectionForPosition(int position) {
        return getSectionValue(mSectionForPosition, position);
    }


    public int getPositionForSection(int section) {
        return getSectionValue(mPositionForSection, section);
    }

    /**
     * Indexes that are negative or past the array end fall back to 0 rather than throwing.
     */
    private int getSectionValue(int[] sectionValues, int index) {

        if (!mEnabled) {
            return 0;
        }

        if (index < 0 || index >= sectionValues.length) {
            return 0;
        }

        return sectionValues[index];
    }

    public void buildSections(int size) {

        if (!mEnabled) {
            return;
        }

        int[] sectionForPosition = new int[size];
        ArrayList<String> sectionList = new ArrayList<>();
        IntArrayList positionForSection = new IntArrayList(256);

        // Starts at -1 so the first non-null section becomes section 0; e.g. results "A", null,
        // "B" for size 3 give sectionForPosition [0, 0, 1], positionForSection [0, 2] and sections
        // ["A", "B"].
        int currentSection = -1;
        String lastSectionString = "\0";

        String section;

        for (int i = 0; i < size; ++i) {

            section = createSection(i, lastSectionString);

            // A null result keeps the position in the current section; position 0 has no current
            // section yet, hence the assertion.
            if (section == null) {
                if (i == 0) {
                    throw new AssertionError("createSection() must return a non-null section for a first item");
                }
                sectionForPosition[i] = currentSection;
            } else {
                ++currentSection;
                lastSectionString = section;
                sectionForPosition[i] = currentSection;
                sectionList.add(lastSectionString);
                positionForSection.add(i);
            }
        }

        // Fields are replaced only after the loop completes, so a thrown AssertionError leaves the
        // previous index intact.
        mSectionForPosition = sectionForPosition;
        mPositionForSection = positionForSection.toArray();
        mSections = sectionList.toArray(new String[0]);
    }


    protected abstract String createSection(int position, String lastSection);

}
