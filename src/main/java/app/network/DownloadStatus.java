/*
 * Holds one load state (LOADING, SUCCESS or ERROR) with the data or error that goes with it. The
 * constructor is private, so instances come only from the three factories.
 */
package app.network;

/**
 * A result wrapper for network data loads which indicates whether data is available to read.
 */
public final class DownloadStatus {
    public final Status status;
    /**
     * Null unless the status is SUCCESS, and success(null) also gives null data.
     */
    public final Object data;
    /**
     * Set only by error(), and null for the loading and success states.
     */
    public final LoadError errorDetail;

    /**
     * Basic network data status.
     */
    public enum Status { LOADING, SUCCESS, ERROR }

    private DownloadStatus(Status status, Object data, LoadError errorDetail) {
        this.status = status;
        this.data = data;
        this.errorDetail = errorDetail;
    }

    public static DownloadStatus error(LoadError errorDetail) {
        return new DownloadStatus(Status.ERROR, null, errorDetail);
    }

    public static DownloadStatus loading() {
        return new DownloadStatus(Status.LOADING, null, null);
    }

    public static DownloadStatus success(Object data) {
        return new DownloadStatus(Status.SUCCESS, data, null);
    }

    public boolean isError() {
        return status == Status.ERROR;
    }

    public boolean isLoading() {
        return status == Status.LOADING;
    }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }
}
