/*
 * Process-wide registry from the Model key strings to model instances. A later setModel with the
 * same key replaces the earlier model.
 */
package org.norrenex.muu.tubetter.model;

import java.util.HashMap;

public class ModelLocator {
    private static ModelLocator ourInstance = new ModelLocator();

    private HashMap<String, Model> modelMap = new HashMap<>();

    public static ModelLocator getInstance() {
        return ourInstance;
    }

    private ModelLocator() { }

    public void setModel(String key, Model model) {
        if (modelMap.containsKey(key)) {
            modelMap.remove(key);
        }
        modelMap.put(key, model);
    }

    public <T> T getModel(String key) {
        if (! modelMap.containsKey(key)) { return null; }

        // The cast is unchecked, so asking for the wrong type fails at the caller's assignment. An
        // unregistered key gives null.
        return (T) modelMap.get(key);
    }
}
