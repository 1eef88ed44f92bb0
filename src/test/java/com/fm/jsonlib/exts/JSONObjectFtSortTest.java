package com.fm.jsonlib.exts;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JSONObjectFtSortTest {

    @Test
    public void textListsKeysSorted() {
        JSONObjectFtSort inner = new JSONObjectFtSort();
        inner.put("z", 1);
        inner.put("a", 2);
        JSONObjectFtSort json = new JSONObjectFtSort();
        json.put("port", 8080);
        json.put("cache_path", "c");
        json.put("main_domain", "localhost");
        json.put("proxy", inner);

        assertEquals("{\"cache_path\":\"c\",\"main_domain\":\"localhost\",\"port\":8080,\"proxy\":{\"a\":2,\"z\":1}}", json.toString());
    }
}
