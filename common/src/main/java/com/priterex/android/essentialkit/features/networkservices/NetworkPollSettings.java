/*
 * Holds the host, port and timing of network polling. The no-argument constructor keeps the field
 * defaults below, and the other constructor replaces all five values. There are no setters, so
 * values are fixed once the object is built.
 */
package com.priterex.android.essentialkit.features.networkservices;

/**
 * Host to poll and how: periods are in seconds.
 */
public class NetworkPollSettings {

    private String ipAddress = "8.8.8.8";
    private int portNumber = 53;
    /**
     * Measured in seconds, per the class comment, so this is 60 seconds.
     */
    private float connectionTimeOutPeriod = 60f;
    /**
     * Also in seconds: 2 seconds between polls.
     */
    private float timeGapBetweenPolls = 2f;
    private int maxRetryCount = 3;

    public NetworkPollSettings() {
    }

    /**
     * The values are stored as given, with no range checks.
     */
    public NetworkPollSettings(String ipAddress, int portNumber, float connectionTimeOutPeriod, float timeGapBetweenPolls, int maxRetryCount) {
        this.ipAddress = ipAddress;
        this.portNumber = portNumber;
        this.connectionTimeOutPeriod = connectionTimeOutPeriod;
        this.timeGapBetweenPolls = timeGapBetweenPolls;
        this.maxRetryCount = maxRetryCount;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public float getConnectionTimeOutPeriod() {
        return connectionTimeOutPeriod;
    }

    public float getTimeGapBetweenPolls() {
        return timeGapBetweenPolls;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }
}
