package uk.co.oblero.onelan.player.model.application;

import org.xwalk.core.JavascriptInterface;

/** Represents an application group in association with a company. */
public class ApplicationGroup {

    /**
     * All fields are final, so a group never changes once built. It carries only the id and the
     * two names, not the version or description.
     */
    private final int applicationId;
    private final String groupName;
    private final String companyName;

    /**
     * Creates a new application group with the specified id.
     *
     * @param applicationId The identity associated with this application group.
     * @param groupName     The group name.
     * @param companyName   The company name.
     */
    public ApplicationGroup(int applicationId, String groupName, String companyName) {
        this.applicationId = applicationId;
        this.groupName = groupName;
        this.companyName = companyName;
    }

    /** @return the application id */
    @JavascriptInterface
    public int getId() {
        return applicationId;
    }

    /** @return the group name */
    @JavascriptInterface
    public String getGroupName() {
        return groupName;
    }

    /** @return the company associated with this group name */
    @JavascriptInterface
    public String getCompanyName() {
        return companyName;
    }

    /**
     * toString is marked JavascriptInterface like the three getters, so page scripts can call it
     * too.
     */
    @Override
    @JavascriptInterface
    public String toString() {
        return "ApplicationGroup{" +
                "id=" + applicationId +
                ", groupName='" + groupName + '\'' +
                ", companyName='" + companyName + '\'' +
                '}';
    }
}
