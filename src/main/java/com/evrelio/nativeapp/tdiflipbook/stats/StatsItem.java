package com.evrelio.nativeapp.tdiflipbook.stats;

/**
 * One statistic for StatsService to report: a name/value pair for a page of a publication, sent to
 * the endpoint of the given environment (StatsService.PRODUCTION, TEST, DEV or SANDBOX).
 */
public class StatsItem {

    private final int environment;
    private final String publicationUrl;
    private final String name;
    private final String value;
    private final int pageNumber;
    private final long timestamp;

    public StatsItem(int environment, String publicationUrl, String name, String value, int pageNumber, long timestamp) {
        this.environment = environment;
        this.publicationUrl = publicationUrl;
        this.name = name;
        this.value = value;
        this.pageNumber = pageNumber;
        this.timestamp = timestamp;
    }

    public int getEnvironment() {
        return environment;
    }

    public String getPublicationUrl() {
        return publicationUrl;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
