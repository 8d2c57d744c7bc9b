package org.norrenex.muu.tubetter.fragment;

import org.norrenex.muu.tubetter.data.TriggerInfo;

/**
 * Fragment that provides a view component to edit a TriggerInfo.
 */
public interface TriggerFragment {

    /**
     * Replaces the shown trigger, and the fragment refreshes its views from it.
     */
    void updateTrigger(TriggerInfo triggerInfo);

}
