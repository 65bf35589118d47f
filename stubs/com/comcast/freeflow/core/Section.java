// Stand-in for FreeFlow's Section: only the members this app calls.
package com.comcast.freeflow.core;

import java.util.ArrayList;
import java.util.List;

public class Section {

    private final List<Object> data = new ArrayList<>();

    private Object headerData;

    /** The live list of items; callers sort and edit it in place. */
    public List<Object> getData() {
        return data;
    }

    public Object getDataAtIndex(int index) {
        return data.get(index);
    }

    public int getDataCount() {
        return data.size();
    }

    public void addItem(Object item) {
        data.add(item);
    }

    /** The data the section's header shows. */
    public Object getHeaderData() {
        return headerData;
    }

    public void setHeaderData(Object headerData) {
        this.headerData = headerData;
    }
}
