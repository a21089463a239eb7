/*
 * Keeps one Action instance per class name. Each instance is created through its no-argument
 * constructor on first request and reused afterwards, so fields on an action are shared by all
 * requests that use it.
 */
package net.fenlenex.cms.view.controller;

import java.util.Hashtable;

public class ActionCache {

    public ActionCache() {
        actions = new Hashtable();
    }

    public Action getAction(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Action action = (Action) actions.get(className);
        if (action == null) {
            action = (Action) Class.forName(className).newInstance();
            actions.put(className, action);
        }
        return action;
    }

    private Hashtable actions;
}
