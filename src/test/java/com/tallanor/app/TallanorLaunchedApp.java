package com.tallanor.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tallanor.app.host.TallanorHost;

import org.junit.Before;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test starts the app as the start does: the manifest's launcher activity, with the module
 * bound to a stand-in uni-app instance for it.
 */
@RunWith(TallanorAppProcessRunner.class)
public abstract class TallanorLaunchedApp {
    protected final List<String> events = new ArrayList<>();
    protected TallanorHost host;
    protected Activity activity;

    @Before
    public void launch() throws Exception {
        host = new TallanorHost((name, params) -> events.add(name + " " + JSON.toJSONString(params)));
        activity = host.controller.get();
    }

    /**
     * Calls the JS method by name; the list fills with the answers as they come.
     */
    protected List<JSONObject> call(String method, String request) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        host.call(method, JSON.parseObject(request), data -> answers.add((JSONObject) data));
        return answers;
    }

    /**
     * Calls the JS method and returns the one answer that it gives at once.
     */
    protected JSONObject answer(String method, String request) throws Exception {
        List<JSONObject> answers = call(method, request);
        assertEquals(1, answers.size());
        return answers.get(0);
    }
}
