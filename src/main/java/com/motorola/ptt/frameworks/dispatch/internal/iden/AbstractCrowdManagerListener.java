/*
 * Every callback takes the crowd group address and an exception, except onCrowdsQueryAllCompleted,
 * which takes only the exception. Because each body is empty, any callback a subclass does not
 * override is dropped with no logging or rethrow.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * Defines an abstract implementation of the CrowdManagerListener. This allows
 * client classes to implement only desired methods.
 *
 */
public abstract class AbstractCrowdManagerListener implements CrowdManager.CrowdManagerListener {

    /**
     * Create and delete each have a result callback here and a separate onCrowdCreated or
     * onCrowdDeleted callback below, so overriding one does not handle calls to the other.
     */
    @Override
    public void onCreateCrowdResultReceived(String crowdGroupAddress, CrowdManager.CrowdManagerException e) {
    }

    @Override
    public void onDeleteCrowdResultReceived(String crowdGroupAddress, CrowdManager.CrowdManagerException e) {
    }

    @Override
    public void onCrowdsQueryAllCompleted(CrowdManager.CrowdManagerException e) {
    }

    @Override
    public void onCrowdCreated(String crowdGroupAddress, CrowdManager.CrowdManagerException e) {
    }

    @Override
    public void onCrowdDeleted(String crowdGroupAddress, CrowdManager.CrowdManagerException e) {
    }

    @Override
    public void onCrowdUpdated(String crowdGroupAddress, CrowdManager.CrowdManagerException e) {
    }

}
