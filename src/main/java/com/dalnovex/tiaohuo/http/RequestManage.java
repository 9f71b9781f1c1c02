/*
 * Starts RequestDataTasks and keeps them by tag so they can be cancelled one at a time or all
 * together. Entries leave the map only through cancel or cancelAll, so a finished task stays there
 * until then.
 */
package com.dalnovex.tiaohuo.http;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestManage {

    public Map<Object, RequestDataTask> map = new HashMap<Object, RequestDataTask>();

    //add request
    public RequestDataTask addRequest(RequestDataTask worker, Object tag) {
        if (null == map) {
            map = new HashMap<Object, RequestDataTask>();
        }

        // A null tag runs the task untracked, and a tag already in use replaces the earlier entry,
        // which can then no longer be cancelled here.
        if (tag != null) {
            worker.setTag(tag);
            map.put(tag, worker);
        }

        // An AsyncTask can be executed only once, so adding the same task twice throws.
        worker.execute();
        return worker;
    }

    public RequestDataTask addRequest(RequestDataTask worker) {
        if (null == map) {
            map = new HashMap<Object, RequestDataTask>();
        }

        Object tag = worker.getTag();
        map.put(tag, worker);

        worker.execute();
        return worker;
    }

    /**
     * 取消所有未完成的异步请求
     */
    public void cancelAll() {
        if (null != map) {
            Set<Object> storeTags = map.keySet();
            for (Object tag : storeTags) {
                RequestDataTask task = map.get(tag);
                task.cancel();
            }
            // The map is cleared after the loop, since removing entries inside it would break the
            // key iteration.
            map.clear();
        }
    }

    /**
     * 取消指定tag对应的异步请求
     */
    public void cancel(Object tag) {
        if (null != map) {
            RequestDataTask task = map.get(tag);
            if (task != null) {
                task.cancel();
            }
            map.remove(tag);
        }
    }

}
