/*
 * Gates a subclass's doFilter behind a list of regular expressions matched against a string the
 * subclass extracts from each element. The patterns are compiled once per thread through a
 * ThreadLocal.
 */
package com.jalvalor.zcf.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class AbstractRegexFilter<T> implements IFilter<T> {
    private ThreadLocal<List<Pattern>> regexListLocal;
    private String[] regexes;

    public AbstractRegexFilter(String... regexes) {
        initRegex(regexes);
    }

    private void initRegex(String... regs) {
        this.regexes = regs;

        /* 每个线程各自持有一份编译好的Pattern列表 */
        this.regexListLocal = new ThreadLocal<List<Pattern>>() {
            public List<Pattern> initialValue() {
                List<Pattern> list = new ArrayList<Pattern>();
                for (String regex : regexes) {
                    list.add(Pattern.compile(regex));
                }
                return list;
            }
        };
    }

    /**
     * With no patterns, doFilter always decides. Otherwise the first pattern found anywhere in the
     * string hands over to doFilter, and no match returns true. For the pattern ^a, "abc" reaches
     * doFilter and "xyz" returns true.
     */
    public boolean filter(T t) {
		/* 没有过滤条件的情况 */
        if (this.regexListLocal.get().size() == 0)
            return doFilter(t);

        for (Pattern p : this.regexListLocal.get()) {
            if (p.matcher(getFilterRegex(t)).find())
                return doFilter(t);
        }
        return true;
    }

    protected abstract boolean doFilter(T t);

    protected abstract String getFilterRegex(T t);
}
