// Stand-in for FreeFlow's Section: only the members this app calls.
package com.comcast.freeflow.core;

import java.util.ArrayList;
import java.util.List;

public class Section {

    private final List<Object> data = new ArrayList<>();

    private Object headerData;

    /** The live list of items; callers sort and edit it in place. */
    public List<Object> a() {
        return data;
    }

    public Object a(int index) {
        return data.get(index);
    }

    public int b() {
        return data.size();
    }

    public void b(Object item) {
        data.add(item);
    }

    public Object c() {
        return headerData;
    }

    public void a(Object headerData) {
        this.headerData = headerData;
    }
}
